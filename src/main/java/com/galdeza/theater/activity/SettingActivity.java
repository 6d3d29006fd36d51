/*
 * Settings screen whose rows are wired in initView. The push rows prompt and then open system
 * settings. Other rows open the account and about pages, show and clear the cache size, open the
 * store page for rating, log out, and check for updates. The update row's behavior is fixed once,
 * when listeners are set, by comparing version data held in UserSession against the installed
 * version code. onResume re-reads the notification permission and the Wi-Fi video preference each
 * time the screen comes back, so changes made in system settings show on return. Logout clears the
 * session and stored history, posts a LogoutEvent over EventBus and closes the screen.
 */
package com.galdeza.theater.activity;

import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Color;
import android.net.Uri;
import android.os.Bundle;
import android.provider.Settings;
import android.support.v7.app.AlertDialog;
import android.text.TextUtils;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import com.galdeza.theater.R;
import com.galdeza.theater.util.CacheUtils;
import com.galdeza.theater.util.CommonUtils;
import com.galdeza.theater.util.NotificationUtils;
import com.galdeza.theater.util.PrefsStore;
import com.galdeza.theater.util.ToastUtils;
import com.galdeza.theater.util.UserSession;
import com.galdeza.theater.base.BaseActivity;
import com.galdeza.theater.event.LogoutEvent;
import com.galdeza.theater.view.DialogBuilder;
import com.galdeza.theater.view.VersionUpdateService;
import com.umeng.socialize.UMShareAPI;
import com.umeng.socialize.UMShareConfig;
import com.umeng.socialize.bean.SHARE_MEDIA;

import org.greenrobot.eventbus.EventBus;

/**
 * @description:设置页
 */
public class SettingActivity extends BaseActivity {
    private View accountLayout;//账户信息

    private TextView pushStateText;//推送状态
    /**
     * Toggle whose selected state mirrors the stored boolean wifi_see_video; it is synced and
     * given its listener in onResume.
     */
    private ImageView wifiStateImage;
    private TextView pushSettingText;//推送设置
    private TextView cacheText;//缓存大小
    private TextView versionStateText;//版本更新状态
    private TextView versionText;//版本description
    private View updateLayout;//检查更新
    private View deleteCacheLayout;//清理缓存
    private View praiseLayout;//评分
    private View aboutLayout;//关于
    private View toPraiseLayout;//去评分
    private View logoutView;//注销登录
    @Override
    protected int getLayoutResId() {
        return R.layout.activity_setting;
    }

    @Override
    protected void initData() {
    }

    @Override
    protected void initView(Bundle savedInstanceState) {

        accountLayout = findViewById(R.id.ll_zhanghao);
        pushStateText = (TextView) findViewById(R.id.iv_push_state);
        wifiStateImage = (ImageView) findViewById(R.id.iv_wifi_state);
        pushSettingText = (TextView) findViewById(R.id.tv_to_setpush);
        cacheText = (TextView) findViewById(R.id.tv_cache);
        versionStateText = (TextView) findViewById(R.id.tv_version_state);
        versionText = (TextView) findViewById(R.id.tv_version);
        // Shows the installed version name; the update check below compares version codes, not
        // names.
        versionText.setText("当前版本：" + CommonUtils.getVersionName());
        updateLayout = findViewById(R.id.ll_update);
        deleteCacheLayout = findViewById(R.id.ll_delete_cache);
        praiseLayout = findViewById(R.id.ll_pingfen);
        aboutLayout = findViewById(R.id.ll_about);
        toPraiseLayout = findViewById(R.id.ll_topingfen);
        logoutView = findViewById(R.id.tv_logout);

        // Listeners are attached only after every view is found, because setListeners also writes
        // the cache size and the update badge into these views.
        setListeners();




    }

    private void setListeners() {
        // The push-state text and the push-setting row show the same confirm dialog; only its
        // positive button acts, and it leaves the app for system settings.
        pushStateText.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                AlertDialog.Builder builder = new AlertDialog.Builder(SettingActivity.this);	//先得到构造器
                builder.setMessage("跳转设置页面开启/关闭推送权限");	//设置内容
                builder.setCancelable(true);
                builder.setTitle("提示");	//设置标题
                builder.setPositiveButton("好的", new DialogInterface.OnClickListener() {	//设置确定按钮
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        openSystemSettings();
                    }
                });
                builder.show();	//生成dialog并且显示
            }
        });
        pushSettingText.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                AlertDialog.Builder builder = new AlertDialog.Builder(SettingActivity.this);	//先得到构造器
                builder.setMessage("跳转设置页面开启/关闭推送权限");	//设置内容
                builder.setCancelable(true);
                builder.setTitle("提示");	//设置标题
                builder.setPositiveButton("好的", new DialogInterface.OnClickListener() {	//设置确定按钮
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        openSystemSettings();
                    }
                });
                builder.show();	//生成dialog并且显示
            }
        });
        accountLayout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                    startActivity(new Intent(CommonUtils.getContext(), MyNumberActivity.class));
            }
        });

        // Cache size is measured once here and not refreshed in onResume, so the label changes
        // only when the clear action overwrites it.
        cacheText.setText(CacheUtils.getCacheSize(CommonUtils.getContext()));
        deleteCacheLayout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The toast is shown before clearing, and the label is set to 0M directly rather
                // than measuring the cache again after clearCache.
                ToastUtils.showToast("清理完成");
                CacheUtils.clearCache(SettingActivity.this);
                cacheText.setText("0M");
            }
        });
        praiseLayout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Opens this app's store listing through a market URI; any failure, such as no app
                // able to handle market links, is swallowed, so the tap then does nothing.
                try {
                    Uri uri = Uri.parse("market://details?id=" + getPackageName());
                    Intent intent = new Intent(Intent.ACTION_VIEW, uri);
                    // The store opens in its own task rather than on top of this activity's stack.
                    intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                    startActivity(intent);
                } catch (Exception e) {
                }
            }
        });
        aboutLayout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                startActivity(new Intent(CommonUtils.getContext(), AboutNewActivity.class));
            }
        });
        toPraiseLayout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                openMarket();
            }
        });
        logoutView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Logout is offered as a one-item action sheet; dismissing it by tapping outside
                // or pressing back leaves the user logged in.
                new DialogBuilder(SettingActivity.this)
                        .builder()
                        .setCancelable(true)
                        .setCanceledOnTouchOutside(true)
                        .addSheetItem("退出登录?", DialogBuilder.DialogColor.Blue, new DialogBuilder.ActionSheetListener() {
                            @Override
                            public void onClick(int which) {
                                // Sets the share SDK to require authorization when fetching user
                                // info, then deletes the WEIXIN authorization with a null
                                // listener, so nothing reports whether the deletion succeeded.
                                UMShareConfig umShareConfig = new UMShareConfig();
                                umShareConfig.isNeedAuthOnGetUserInfo(true);

                                UMShareAPI.get(CommonUtils.getContext()).setShareConfig(umShareConfig);

                                UMShareAPI.get(CommonUtils.getContext()).deleteOauth(SettingActivity.this, SHARE_MEDIA.WEIXIN,null);

                                // Local state is cleared after the SDK calls: first the login
                                // info, then the stored history list is overwritten with an empty
                                // string.
                                UserSession.clearLoginInfo();
                                PrefsStore.putString("HISTORY_LIST_INFO", "");
                                ToastUtils.showToast("退出登录成功");
                                // The event is posted before finish so that subscribers elsewhere
                                // can react to the logout while this screen closes.
                                EventBus.getDefault().post(new LogoutEvent());
                                finish();
                            }
                        })
                        .show();
            }
        });

        // The update row gets one of two behaviors. If the announced version code is higher than
        // the installed one, a tap starts the update service; otherwise a tap shows an
        // already-latest toast. The badge in versionStateText is visible only in the first case.
        try {
            // A missing name or URL means there is no usable update info, so the row falls back to
            // the latest-version toast without reading the version code.
            if (TextUtils.isEmpty(UserSession.getVersionName()) || TextUtils.isEmpty(UserSession.getVersionUrl()) || UserSession.getVersionName() == null || UserSession.getVersionUrl() == null) {
                versionStateText.setVisibility(View.GONE);
                updateLayout.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        ToastUtils.showToast("当前版本为最新版本");
                    }
                });
            } else {
                // Example: a stored code "12" against an installed 11 shows the badge and arms the
                // update service, while "11" against 11 does not. parseInt throws on a null or
                // non-numeric code, which lands in the catch below.
                if (Integer.parseInt(UserSession.getVersionCode()) > CommonUtils.getVersionCode()) {
                    versionStateText.setVisibility(View.VISIBLE);
                    updateLayout.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            // All stored update fields are read at tap time, not when the listener
                            // is created, and passed to the update service.
                            VersionUpdateService.start(SettingActivity.this, UserSession.getVersionUrl(), UserSession.getVersionDescription(), UserSession.getVersionName(), UserSession.getVersionForceUpdate());
                        }
                    });
                } else {
                    versionStateText.setVisibility(View.GONE);
                    updateLayout.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            ToastUtils.showToast("当前版本为最新版本");
                        }
                    });
                }
            }
        } catch (Exception e) {
            // Any failure while deciding is treated as no update being available.
            versionStateText.setVisibility(View.GONE);
            updateLayout.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    ToastUtils.showToast("当前版本为最新版本");
                }
            });
        }

    }

    /**
     * Opens the top-level system Settings screen rather than this app's notification page, so the
     * user has to navigate to the permission from there.
     */
    protected void openSystemSettings() {

        //Open the Android system settings
        if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.BASE) {
            Intent intent = new Intent(Settings.ACTION_SETTINGS);
            startActivity(intent);
            return;
        }

        if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.LOLLIPOP) {
            Intent intent = new Intent(Settings.ACTION_SETTINGS);
            startActivity(intent);
            return;
        }
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Checked on every resume so that returning from system settings reflects a permission the
        // user just changed; enabled shows grey text, disabled shows an orange prompt.
        if (NotificationUtils.isNotificationEnabled(CommonUtils.getContext())) {
            pushStateText.setText("已开启");
            pushStateText.setTextColor(Color.parseColor("#999999"));
        } else {
            pushStateText.setText("开启");
            pushStateText.setTextColor(Color.parseColor("#EB6438"));
        }
        // Restores the toggle from the stored flag each time the screen is shown.
        if (PrefsStore.getBoolean("wifi_see_video")) {
            wifiStateImage.setSelected(true);
        }else {
            wifiStateImage.setSelected(false);
        }

        // The listener is reattached on each resume; it reads the stored value rather than the
        // view state, flips it, and then updates the view to match.
        wifiStateImage.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (PrefsStore.getBoolean("wifi_see_video")) {
                    PrefsStore.putBoolean("wifi_see_video", false);
                    wifiStateImage.setSelected(false);
                }else{
                    PrefsStore.putBoolean("wifi_see_video", true);
                    wifiStateImage.setSelected(true);
                }
            }
        });

    }

    /**
     * Same market-link launch as the first rating row's handler, used here by the second rating
     * row.
     */
    private void openMarket() {
        try {
            Uri uri = Uri.parse("market://details?id=" + getPackageName());
            Intent intent = new Intent(Intent.ACTION_VIEW, uri);
            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            startActivity(intent);
        } catch (Exception e) {
        }
    }


}
