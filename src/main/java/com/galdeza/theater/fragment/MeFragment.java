/*
 * Builds the profile screen: it shows the user's name, avatar and membership line from
 * UserSession, routes taps to account screens, and asks the server for the user's membership
 * benefits. For a logged-out user most entries show MainActivity's login layout instead of opening
 * a screen. Benefits are fetched when the view is created, on every onResume and on login events
 * from EventBus; a successful reply writes the VIP state back into UserSession and updates the
 * membership text. The fragment registers on EventBus in onCreateView and unregisters in
 * onDestroyView, so events reach it only while its views exist.
 */
package com.galdeza.theater.fragment;

import android.content.Intent;
import android.graphics.Typeface;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.text.TextUtils;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.bumptech.glide.load.engine.DiskCacheStrategy;
import com.bumptech.glide.Glide;
import com.galdeza.theater.R;
import com.galdeza.theater.event.UserStateEvent;
import com.galdeza.theater.activity.EditInfoActivity;
import com.galdeza.theater.activity.MainActivity;
import com.galdeza.theater.activity.MyAppointmentActivity;
import com.galdeza.theater.activity.MyCollectActivity;
import com.galdeza.theater.activity.MyHistoryActivity;
import com.galdeza.theater.activity.MyNumberActivity;
import com.galdeza.theater.activity.OpenVipActivity;
import com.galdeza.theater.activity.OrderListActivity;
import com.galdeza.theater.activity.SettingActivity;
import com.galdeza.theater.activity.SuggestActivity;
import com.galdeza.theater.activity.VipContentActivity;
import com.galdeza.theater.util.JsonUtils;
import com.galdeza.theater.util.LogUtils;
import com.galdeza.theater.util.CommonUtils;
import com.galdeza.theater.util.UserSession;
import com.galdeza.theater.base.ApiConfig;
import com.galdeza.theater.bean.VipUserInfo;
import com.galdeza.theater.view.CircularImage;
import com.lzy.okgo.OkGo;
import com.lzy.okgo.callback.StringCallback;
import com.umeng.analytics.MobclickAgent;

import okhttp3.Call;
import okhttp3.Response;

import org.greenrobot.eventbus.EventBus;

public class MeFragment extends Fragment {

    private View rootView;
    private View llUser, llMe, llHeader;
    private View ivSetting;
    private View ivEdit;
    private View ivClose;
    private View llOrder;
    private View llAppoint;
    private View llMyAccount;
    private View llHistory;
    private View llFavourite;
    private View rlPhoneLogin;
    private View llSuggest;

    private View spareView;
    private View extraView;
    private View placeholderView;
    private View reserveView;
    private CircularImage avatarView;
    private TextView nameText;
    private TextView vipDescText;
    /**
     * Shown only when logged in; a tap opens membership content when the stored VIP flag is "1"
     * and the join screen otherwise.
     */
    private LinearLayout vipLayout;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Balanced by EventBus.getDefault().unregister(this) in onDestroyView. onCreateView can run again after the view is
        // destroyed, so each call here needs that matching call.
        EventBus.getDefault().register(this);
        MobclickAgent.onEvent(CommonUtils.getContext(), "个人中心页", "");
        // Inflated with a null parent, so the root's layout parameters from XML are not resolved
        // against the container.
        rootView = inflater.inflate(R.layout.fragment_me, null);
        llMe = rootView.findViewById(R.id.ll_me);
        llUser = rootView.findViewById(R.id.ll_user);
        ivSetting = rootView.findViewById(R.id.iv_setting);
        ivEdit = rootView.findViewById(R.id.iv_edit);

        MobclickAgent.onEvent(CommonUtils.getContext(), "profile");
        ivClose = rootView.findViewById(R.id.iv_close);
        llOrder = rootView.findViewById(R.id.ll_order);
        llHeader = rootView.findViewById(R.id.ll_header);
        llAppoint = rootView.findViewById(R.id.ll_appoint);
        llMyAccount = rootView.findViewById(R.id.ll_my_account);
        llHistory = rootView.findViewById(R.id.ll_history);
        llFavourite = rootView.findViewById(R.id.ll_favourate);
        llSuggest = rootView.findViewById(R.id.ll_suggest);
        rlPhoneLogin = rootView.findViewById(R.id.rl_phone_login);
        avatarView = (CircularImage) rootView.findViewById(R.id.civ_cover);
        nameText = (TextView) rootView.findViewById(R.id.tv_name);
        vipDescText = (TextView) rootView.findViewById(R.id.vip_des);
        vipLayout = (LinearLayout) rootView.findViewById(R.id.vip_layout);
        // The request's reply arrives later through its callback; until then refreshUserView fills
        // the text from values cached in UserSession. onResume fetches again right after creation.
        fetchVipBenefits();
        bindClickListeners();
        refreshUserView();
        return rootView;
    }

    /**
     * Does nothing when logged out. On code "200", status "1" stores the formatted expiry date,
     * status and times and shows the expiry; missing data or any other status clears the stored
     * VIP fields and shows the join prompt. Other codes, parse failures and network errors leave
     * the text as it was.
     */
    private void fetchVipBenefits() {
        Log.e("log--", "会员权益 ：去请求网络数据 ");
        if (UserSession.isLoggedIn()) {
            OkGo.get(ApiConfig.BASE_URL + "/20/api/mwlive/member/selectMemberBenefitsByUserId.do")
                    .tag(this)
                    .params("userId", UserSession.getUserId())
                    .execute(new StringCallback() {
                        @Override
                        public void onSuccess(String str, Call call, Response response) {
                            Log.e("log--", "会员权益 ： " + response.toString());
                            // Any exception here, including a null code or a non-numeric
                            // effectiveTime, is dropped by the empty catch, so the user sees no
                            // change.
                            try {
                                LogUtils.log("---------api-------" + str);
                                Log.e("log--", "会员权益数据 ： " + str);
                                VipUserInfo vipUserInfo = JsonUtils.fromJson(str, VipUserInfo.class);
                                if (vipUserInfo != null && vipUserInfo.code.equals("200")) {
                                    VipUserInfo.DataEntity data = vipUserInfo.data;
                                    if (data != null && "1".equals(data.status)) {
                                        // effectiveTime must parse as a decimal long; otherwise
                                        // Long.valueOf throws before anything is stored.
                                        UserSession.setVipInfo(CommonUtils.formatDate(Long.valueOf(data.effectiveTime), "yyyy-MM-dd"), data.status, data.times);
                                        if (vipDescText != null) {
                                            vipDescText.setText(UserSession.getVipEndTime());
                                        }
                                    } else {
                                        // Missing data or any status other than "1" shows the join
                                        // prompt and ends the session's membership.
                                        UserSession.setVipInfo("", "", "");
                                        vipDescText.setText("立即入会 > ");
                                    }
                                }
                            } catch (Exception ignored) {
                            }
                        }

                        @Override
                        public void onError(Call call, Response response, Exception e) {
                            // Errors are only logged; the membership text keeps whatever
                            // refreshUserView or an earlier reply set.
                            super.onError(call, response, e);
                            Log.e("log--", "会员权益 ：网络异常 ");
                        }
                    });
        }
    }

    /**
     * The entries share one pattern: a logged-out tap shows MainActivity's loginLayout, so this
     * fragment must be hosted by MainActivity or the cast fails, while a logged-in tap logs an
     * analytics event for some entries and starts the matching activity.
     */
    private void bindClickListeners() {
        llUser.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (!UserSession.isLoggedIn()) {
                    ((MainActivity) getActivity()).loginLayout.setVisibility(View.VISIBLE);
                } else {
                    Intent intent = new Intent(CommonUtils.getContext(), MyNumberActivity.class);
                    startActivity(intent);
                }

            }


        });
        llAppoint.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (!UserSession.isLoggedIn()) {
                    ((MainActivity) getActivity()).loginLayout.setVisibility(View.VISIBLE);
                } else {
                    MobclickAgent.onEvent(CommonUtils.getContext(), "个人中心页", "我的预约按钮");
                    Intent intent = new Intent(CommonUtils.getContext(), MyAppointmentActivity.class);
                    startActivity(intent);
                }
            }
        });
        llHistory.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (!UserSession.isLoggedIn()) {
                    ((MainActivity) getActivity()).loginLayout.setVisibility(View.VISIBLE);
                } else {
                    MobclickAgent.onEvent(CommonUtils.getContext(), "个人中心页", "历史记录按钮");
                    Intent intent = new Intent(CommonUtils.getContext(), MyHistoryActivity.class);
                    startActivity(intent);
                }

            }
        });
        llFavourite.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (!UserSession.isLoggedIn()) {
                    ((MainActivity) getActivity()).loginLayout.setVisibility(View.VISIBLE);
                } else {
                    MobclickAgent.onEvent(CommonUtils.getContext(), "个人中心页", "我的收藏按钮");
                    Intent intent = new Intent(CommonUtils.getContext(), MyCollectActivity.class);
                    startActivity(intent);
                }

            }

        });

        llSuggest.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (!UserSession.isLoggedIn()) {
                    ((MainActivity) getActivity()).loginLayout.setVisibility(View.VISIBLE);
                } else {
                    MobclickAgent.onEvent(CommonUtils.getContext(), "个人中心页", "帮助与反馈按钮");
                    Intent intent = new Intent(CommonUtils.getContext(), SuggestActivity.class);
                    startActivity(intent);
                }
            }
        });
        llOrder.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (!UserSession.isLoggedIn()) {
                    ((MainActivity) getActivity()).loginLayout.setVisibility(View.VISIBLE);
                } else {
                    MobclickAgent.onEvent(CommonUtils.getContext(), "个人中心页", "我的订单");
                    Intent intent = new Intent(CommonUtils.getContext(), OrderListActivity.class);
                    startActivity(intent);
                }
            }
        });
        llMyAccount.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (!UserSession.isLoggedIn()) {
                    ((MainActivity) getActivity()).loginLayout.setVisibility(View.VISIBLE);
                }
            }
        });
        ivSetting.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (!UserSession.isLoggedIn()) {
                    ((MainActivity) getActivity()).loginLayout.setVisibility(View.VISIBLE);
                } else {
                    Intent intent = new Intent(CommonUtils.getContext(), SettingActivity.class);
                    startActivity(intent);
                }
            }
        });

        // The avatar and the edit icon both open EditInfoActivity; the avatar also logs the
        // login-prompt event when tapped logged out.
        avatarView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (!UserSession.isLoggedIn()) {
                    ((MainActivity) getActivity()).loginLayout.setVisibility(View.VISIBLE);
                    MobclickAgent.onEvent(CommonUtils.getContext(), "个人中心页", "请登录按钮");
                } else {
                    Intent intent = new Intent(CommonUtils.getContext(), EditInfoActivity.class);
                    startActivity(intent);
                }
            }
        });
        ivEdit.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (!UserSession.isLoggedIn()) {
                    ((MainActivity) getActivity()).loginLayout.setVisibility(View.VISIBLE);
                } else {
                    Intent intent = new Intent(CommonUtils.getContext(), EditInfoActivity.class);
                    startActivity(intent);
                }
            }
        });
        vipLayout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Reads the stored flag, not the server, so it reflects the last successful
                // fetchVipBenefits or whatever the session held before.
                if ("1".equals(UserSession.getIsVip())) {
                    Intent intent = new Intent(CommonUtils.getContext(), VipContentActivity.class);
                    startActivity(intent);
                } else {
                    Intent intent = new Intent(CommonUtils.getContext(), OpenVipActivity.class);
                    startActivity(intent);
                }
            }
        });

    }

    /**
     * Fills the header from UserSession alone, with no network call: the name falls back to the
     * mobile number when the title is empty, and the avatar to the bundled header image when no
     * icon URL is stored.
     */
    private void refreshUserView() {
        if (UserSession.isLoggedIn()) {
            vipLayout.setVisibility(View.VISIBLE);
            nameText.setTypeface(Typeface.DEFAULT_BOLD);
            if (TextUtils.isEmpty(UserSession.getUserTitle())) {
                nameText.setText(UserSession.getMobile());
            } else {
                nameText.setText(UserSession.getUserTitle());
            }
            String isVip = UserSession.getIsVip();
            // An empty flag leaves the membership text as the layout or an earlier reply set it,
            // for fetchVipBenefits to decide later.
            if (!TextUtils.isEmpty(isVip)) {
                if ("1".equals(isVip)) {
                    vipDescText.setText(UserSession.getVipEndTime());
                } else {
                    vipDescText.setText("立即入会 > ");
                }
            }
            if(TextUtils.isEmpty(UserSession.getIconUrl())){
                Glide.with(CommonUtils.getContext())
                        .load(R.drawable.new_header)
                        .centerCrop()
                        .diskCacheStrategy(DiskCacheStrategy.ALL)
                        .into(avatarView);
            }else{
                Glide.with(CommonUtils.getContext())
                        .load(UserSession.getIconUrl())
                        .centerCrop()
                        .diskCacheStrategy(DiskCacheStrategy.ALL)
                        .into(avatarView);
            }

        } else {
            // Logged out: hides the membership row, resets the name to the login prompt in regular
            // weight and restores the default avatar.
            vipLayout.setVisibility(View.GONE);
            nameText.setText("请登录");
            nameText.setTypeface(Typeface.DEFAULT);
            Glide.with(CommonUtils.getContext())
                    .load(R.drawable.new_header)
                    .centerCrop()
                    .diskCacheStrategy(DiskCacheStrategy.ALL)
                    .into(avatarView);

        }

    }

    @org.greenrobot.eventbus.Subscribe
    public void onEventMainThread(UserStateEvent event) {
        Log.e("log-","onEventMainThread");
        refreshUserView();
        fetchVipBenefits();
    }

    @org.greenrobot.eventbus.Subscribe
    public void onEventMainThread(String msg) {
        Log.e("log-","onEventMainThread    " + msg);
        if ("LOGINUPDATE".equals(msg)) {
            fetchVipBenefits();
        }
    }

    @Override
    public void onResume() {
        super.onResume();
        Log.e("log-","onResume");
        fetchVipBenefits();
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
        // Matches the EventBus.getDefault().register(this) call in onCreateView.
        EventBus.getDefault().unregister(this);
    }


}
