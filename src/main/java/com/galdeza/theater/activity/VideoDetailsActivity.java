/*
 * Runs one live-show page: it loads the show named by the intent's id extra and, from the show's
 * status, payment rule, login and appointment state, opens either the live room with chat tabs or
 * a detail page with an action button, then wires playback, gifts, booking, sharing and payment
 * around it. videoInfo, filled by /live/get, is state that nearly every method reads. Control goes
 * from loadLiveData to checkLivePermission, or straight to showReplayPlayer, then to
 * showLivePlayer or showReplayPlayer, and each of those ends in updateStateView. Payments load in
 * a WebView that hands off to a pay app, and onResume later queries the order using orderNo and
 * payingForGift.
 */
package com.galdeza.theater.activity;

import android.Manifest;
import android.animation.ValueAnimator;
import android.content.ClipboardManager;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.res.Configuration;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.net.Uri;
import android.net.http.SslError;
import android.os.Build;
import android.os.Bundle;
import android.support.v4.app.ActivityCompat;
import android.support.v4.app.Fragment;
import android.support.v4.view.PagerAdapter;
import android.support.v4.view.ViewPager;
import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.util.Log;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.view.animation.LinearInterpolator;
import android.view.inputmethod.InputMethodManager;
import android.webkit.SslErrorHandler;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.ScrollView;
import android.widget.TextView;

import com.anenn.flowlikeviewlib.FlowLikeView;
import com.bumptech.glide.Glide;
import com.bumptech.glide.request.RequestListener;
import com.bumptech.glide.request.target.Target;
import com.galdeza.theater.R;
import com.galdeza.theater.base.ApiConfig;
import com.galdeza.theater.base.BaseActivity;
import com.galdeza.theater.base.MainAdapter;
import com.galdeza.theater.bean.AppointStateBean;
import com.galdeza.theater.bean.CommentBean;
import com.galdeza.theater.bean.GiftInfoBean;
import com.galdeza.theater.bean.PayStateBean;
import com.galdeza.theater.bean.StateInfoPayBean;
import com.galdeza.theater.bean.VideoBuyStateBean;
import com.galdeza.theater.bean.VideoIntroBean;
import com.galdeza.theater.bean.VideoMainDetailsInfoBean;
import com.galdeza.theater.control.ControlPanel;
import com.galdeza.theater.event.AppointEvent;
import com.galdeza.theater.event.LoginEvent;
import com.galdeza.theater.fragment.video_detail.VideoLeftFragment;
import com.galdeza.theater.fragment.video_detail.VideoMiddleFragment;
import com.galdeza.theater.fragment.video_detail.VideoRightFragment;
import com.galdeza.theater.util.DensityUtils;
import com.galdeza.theater.util.ImageUtils;
import com.galdeza.theater.util.JsonUtils;
import com.galdeza.theater.util.LogUtils;
import com.galdeza.theater.util.PrefsStore;
import com.galdeza.theater.util.ShareDialog;
import com.galdeza.theater.util.ToastUtils;
import com.galdeza.theater.util.CommonUtils;
import com.galdeza.theater.util.UserSession;
import com.galdeza.theater.view.CenterDialog;
import com.galdeza.theater.view.LoginDialog;
import com.galdeza.theater.view.TranslucentScrollView;
import com.lzy.okgo.OkGo;
import com.lzy.okgo.callback.StringCallback;
import com.lzy.okgo.model.HttpParams;
import com.tencent.mm.opensdk.modelmsg.SendMessageToWX;
import com.tencent.mm.opensdk.modelmsg.WXMediaMessage;
import com.tencent.mm.opensdk.modelmsg.WXMiniProgramObject;
import com.tencent.mm.opensdk.openapi.IWXAPI;
import com.tencent.mm.opensdk.openapi.WXAPIFactory;
import com.tencent.tauth.Tencent;
import com.umeng.analytics.MobclickAgent;
import com.umeng.socialize.ShareAction;
import com.umeng.socialize.UMShareAPI;
import com.umeng.socialize.UMShareListener;
import com.umeng.socialize.bean.SHARE_MEDIA;
import com.umeng.socialize.media.UMImage;
import com.umeng.socialize.media.UMWeb;

import java.io.File;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.UUID;

import okhttp3.Call;
import okhttp3.Response;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;
import org.salient.artplayer.VideoView;

public class VideoDetailsActivity extends BaseActivity implements View.OnLayoutChangeListener {
    /**
     * Storage permissions requested before QQ and Weibo sharing and before a payment page loads;
     * the other permission checks pass ShareDialog.storagePermissions instead.
     */
    private static String[] storagePermissions = {
            Manifest.permission.READ_EXTERNAL_STORAGE,
            Manifest.permission.WRITE_EXTERNAL_STORAGE
    };
    /**
     * Parsed response of /live/get. It stays null until the first load, and almost every method
     * dereferences videoInfo.data, so those methods may only run after a successful load. Each
     * reload replaces it wholesale.
     */
    public VideoMainDetailsInfoBean videoInfo;
    /**
     * Chat tab fragment, assigned only in initTabs; sendBarrage, gifts, likes and onDestroy reach
     * its socket and animator through this field.
     */
    public VideoLeftFragment leftFragment;
    /**
     * Third tab fragment, created only when the SW_STATE preference is on; a successful gift
     * payment refreshes it.
     */
    public VideoRightFragment rightFragment;
    private LinearLayout liveLayout;
    private TextView titleText;
    /**
     * state1, state2 and state3 repeat the same status header, so each counter exists three times
     * and every update writes all three copies so that whichever copy is visible agrees.
     */
    public TextView playCountText1;
    public TextView playCountText2;
    public TextView playCountText3;
    public TextView viewerCountText1;
    public TextView viewerCountText2;
    public TextView viewerCountText3;
    /**
     * state1View and state2View are the in-page header copies; state3View is a further copy that
     * the scroll listener reveals once the page has scrolled far enough.
     */
    public View state1View;
    public View state2View;
    private View state3View;
    private RelativeLayout state1LiveLayout;
    private RelativeLayout state2LiveLayout;
    private RelativeLayout state3LiveLayout;
    private RelativeLayout state1ReplayLayout;
    private RelativeLayout state2ReplayLayout;
    private RelativeLayout state3ReplayLayout;

    private View infoLayout;
    private View mainMiddleTab;
    private View mainRightTab;
    private View middleTabText;
    private View rightTabText;
    private View middleTabLine;
    private View rightTabLine;
    private LinearLayout replayLayout;
    private TextView nameText;
    private TextView timeText;
    private TextView appointCountText;
    private View mainLeftTab;
    public TextView commentTab;
    private View leftTabLine;
    private ViewPager viewPager;
    /**
     * True once live_ismake reports the user as appointed. It gates appointLive both from the
     * button and from the payment-result path, and an unparsable reply leaves the previous value
     * in place.
     */
    private boolean isAppointed = false;
    private TextView appointText;
    private TextView stateText;
    private View stateDot;
    private View bottomLayout;
    private TextView shareText;
    /**
     * Each of the three header copies has four layouts (no-start, prepare, live, replay).
     * updateStateView and the countdown ticker always set all four together, so at most one is
     * visible per copy.
     */
    public RelativeLayout state1NoStartLayout;
    public RelativeLayout state2NoStartLayout;
    public RelativeLayout state3NoStartLayout;
    public RelativeLayout state1PrepareLayout;
    public RelativeLayout state2PrepareLayout;
    public RelativeLayout state3PrepareLayout;

    private TranslucentScrollView scrollView;
    /**
     * Index into giftList, as a decimal string, of the gift tapped in the panel. Empty or null
     * means nothing is chosen; sendGift parses it back with Integer.parseInt.
     */
    public String selectedGiftId;
    private View titleBar;
    private View noNetView;
    private FrameLayout rootLayout;
    private TextView liveTimeText;
    /**
     * Player controls for whichever VideoView was set up last. showLivePlayer, showReplayPlayer
     * and reloadVideo each replace it with a new instance, so references to an older panel go
     * stale.
     */
    public ControlPanel controlPanel;
    private View giftIcon;
    private View maskView;
    private EditText commentInput;
    private ImageView zanIcon;
    private TextView sendText;
    /**
     * Display height read in initView; a third of it is the bottom-edge shift that onLayoutChange
     * treats as the soft keyboard opening or closing.
     */
    private int screenHeight = 0;
    private int keyboardThreshold = 0;
    private VideoView videoView;
    private LinearLayout giftPanel;
    /**
     * Gift catalogue, filled by queryGift in loadLiveData or showGiftPanel. Its isChoose flags
     * hold the panel's selection, and GiftPagerAdapter pages it eight gifts at a time.
     */
    public ArrayList<GiftInfoBean.DataList> giftList = new ArrayList<>();
    private ViewPager giftPager;
    private LinearLayout giftBottomLayout;
    private LinearLayout pointLayout;
    /**
     * Name and image of the gift last sent, kept so that onResume and onActivityResult can show
     * the same gift after the payment round trip.
     */
    private String giftName;
    private String giftImage;

    private LinearLayout ticketLayout;
    private TextView prizeText;
    public FlowLikeView likeView;
    /**
     * Only read here, in onDestroy: when true, the viewing record opened by sendViewBegin is
     * closed with sendViewEnd.
     */
    public boolean viewStarted = false;
    /**
     * Order number from the last payView or payGift response; onResume and checkViewPayResult
     * query the payment result with it.
     */
    private String orderNo;
    private TextView phoneText;
    private CenterDialog shareDialog;
    private LoginDialog loginDialog;
    private CenterDialog tipDialog;
    /**
     * Set by a LoginEvent so that, after the reload, showReplayPlayer clicks the action button
     * once on the user's behalf and then clears the flag.
     */
    private boolean autoClickAppoint = false;
    /**
     * Value of the isrecord extra, or "0" when it is absent. Together with live_status 5 it picks
     * the ended-show handling, and it also picks the replay-support label.
     */
    public String recordFlag;
    private String beginTimeText;
    private LinearLayout stateLayout;
    private View commentLayout;
    private View spareView;
    private View barLayout;
    private View viewPagerLayout;
    private View wxShareButton, qqShareButton, sinaShareButton, pyqShareButton, okButton;
    private ImageView shareIcon;
    /**
     * Single ticker shared by the start countdown and the elapsed-time display. Every new start
     * cancels the previous one, and onDestroy cancels whichever is running.
     */
    private ValueAnimator countdownAnimator;
    /**
     * Wall-clock time in milliseconds, taken afresh on each ticker frame.
     */
    private long currentTime;
    public TextView buyGiftText;
    private View loadingView;
    /**
     * ViewPager pages for the live room, built once by initTabs; an empty list means the tabs were
     * never set up.
     */
    ArrayList<Fragment> fragments = new ArrayList<>();
    public int tabIndex = 0;
    /**
     * Payment page view, looked up only by loadPayWebPage; onDestroy destroys it when it is set.
     */
    private WebView webView;
    private TextView stateMinutes1, stateSeconds1, stateHours1;
    private TextView stateMinutes2, stateSeconds2, stateHours2;
    private TextView stateMinutes3, stateSeconds3, stateHours3;

    /**
     * Writes two preference values under the keys as they stand, then reads the isrecord extra.
     * The "0" default lets later status checks compare recordFlag with "0" and "1" without a null
     * check.
     */
    @Override
    protected void initData() {
        PrefsStore.putBoolean("zzsy_chat_on", true);
        PrefsStore.putInt("aaaa", 0);
        if (this.getIntent().hasExtra("isrecord")) {
            recordFlag = this.getIntent().getStringExtra("isrecord");
        } else {
            recordFlag = "0";
        }
    }

    @Override
    protected int getLayoutResId() {
        return R.layout.activity_video_details;
    }

    /**
     * Binds views, wires listeners and the scroll-driven title fade, then builds the comment bar
     * before loadLiveData starts. The comment bar must exist first because showLivePlayer and
     * selectTab set commentLayout's visibility.
     */
    @Override
    protected void initView(Bundle savedInstanceState) {
        // Default display height in pixels; on a 1920-pixel screen keyboardThreshold becomes 640.
        screenHeight = getWindowManager().getDefaultDisplay().getHeight();
        keyboardThreshold = screenHeight / 3;

        ticketLayout = (LinearLayout) this.findViewById(R.id.ll_is_fufei);
        prizeText = (TextView) this.findViewById(R.id.tv_prize);
        noNetView = this.findViewById(R.id.ll_no_net);
        findViewById(R.id.iv_return).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                finish();
            }
        });
        findViewById(R.id.tv_refresh).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                CommonUtils.setVisible(loadingView, true);
                loadLiveData();
            }
        });
        rootLayout = (FrameLayout) this.findViewById(R.id.fl);
        rootLayout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                hideKeyboard();
            }
        });
        // Layout changes of the root frame are how this activity senses the soft keyboard; see
        // onLayoutChange.
        findViewById(R.id.fl).addOnLayoutChangeListener(this);
        // Registered for LoginEvent. onDestroy unregisters, so the two calls must stay paired for
        // each instance.
        EventBus.getDefault().register(this);
        maskView = this.findViewById(R.id.view);
        loadingView = findViewById(R.id.fl_loading);
        // The loading overlay stays up until a load callback or one of the player methods hides
        // it.
        CommonUtils.setVisible(loadingView, true);
        pointLayout = (LinearLayout) this.findViewById(R.id.ll_point);
        giftPanel = (LinearLayout) this.findViewById(R.id.ll_gift);
        giftBottomLayout = (LinearLayout) this.findViewById(R.id.ll_gift_bottom);
        // An empty listener makes this area clickable, so taps on it are consumed here and do not
        // pass to the views beneath it.
        giftBottomLayout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
            }
        });

        // The three header copies share one layout and therefore share child ids, so each lookup
        // is scoped to its parent; an unscoped findViewById would return only the first match.
        state1View = findViewById(R.id.state1);
        state2View = findViewById(R.id.state2);
        liveTimeText = (TextView) this.findViewById(R.id.tv_zhibo_ing_time);
        stateHours1 = (TextView) state1View.findViewById(R.id.tv_state_time_shi);
        stateHours2 = (TextView) state2View.findViewById(R.id.tv_state_time_shi);
        stateHours3 = (TextView) findViewById(R.id.state3).findViewById(R.id.tv_state_time_shi);
        stateMinutes1 = (TextView) state1View.findViewById(R.id.tv_state_time_fen);
        stateMinutes2 = (TextView) state2View.findViewById(R.id.tv_state_time_fen);
        stateMinutes3 = (TextView) findViewById(R.id.state3).findViewById(R.id.tv_state_time_fen);
        stateSeconds1 = (TextView) state1View.findViewById(R.id.tv_state_time_miao);
        stateSeconds2 = (TextView) state2View.findViewById(R.id.tv_state_time_miao);
        stateSeconds3 = (TextView) findViewById(R.id.state3).findViewById(R.id.tv_state_time_miao);

        playCountText1 = (TextView) state1View.findViewById(R.id.tv_state_counts);
        playCountText2 = (TextView) state2View.findViewById(R.id.tv_state_counts);
        playCountText3 = (TextView) findViewById(R.id.state3).findViewById(R.id.tv_state_counts);
        viewerCountText1 = (TextView) state1View.findViewById(R.id.tv_state_count);
        viewerCountText2 = (TextView) state2View.findViewById(R.id.tv_state_count);
        viewerCountText3 = (TextView) findViewById(R.id.state3).findViewById(R.id.tv_state_count);
        state3View = findViewById(R.id.state3);
        // The third header copy starts hidden; the scroll listener reveals it.
        state3View.setVisibility(View.GONE);
        titleText = (TextView) this.findViewById(R.id.tv_title);
        liveLayout = (LinearLayout) this.findViewById(R.id.ll_zbj);
        replayLayout = (LinearLayout) this.findViewById(R.id.ll_xqy);

        state1NoStartLayout = (RelativeLayout) state1View.findViewById(R.id.rl_zhibo_no_start);
        state1PrepareLayout = (RelativeLayout) state1View.findViewById(R.id.rl_zhibo_prepare);
        state1LiveLayout = (RelativeLayout) state1View.findViewById(R.id.rl_zhibo_ing);
        state1ReplayLayout = (RelativeLayout) state1View.findViewById(R.id.rl_huifang);

        state2NoStartLayout = (RelativeLayout) state2View.findViewById(R.id.rl_zhibo_no_start);
        state2PrepareLayout = (RelativeLayout) state2View.findViewById(R.id.rl_zhibo_prepare);
        state2LiveLayout = (RelativeLayout) state2View.findViewById(R.id.rl_zhibo_ing);
        state2ReplayLayout = (RelativeLayout) state2View.findViewById(R.id.rl_huifang);

        state3NoStartLayout = (RelativeLayout) findViewById(R.id.state3).findViewById(R.id.rl_zhibo_no_start);
        state3PrepareLayout = (RelativeLayout) findViewById(R.id.state3).findViewById(R.id.rl_zhibo_prepare);
        state3LiveLayout = (RelativeLayout) findViewById(R.id.state3).findViewById(R.id.rl_zhibo_ing);
        state3ReplayLayout = (RelativeLayout) findViewById(R.id.state3).findViewById(R.id.rl_huifang);
        buyGiftText = (TextView) findViewById(R.id.buy_gift);

        nameText = (TextView) this.findViewById(R.id.tv_name);
        timeText = (TextView) this.findViewById(R.id.tv_time);
        appointCountText = (TextView) this.findViewById(R.id.tv_appoint_count);
        shareText = (TextView) this.findViewById(R.id.tv_share);
        appointText = (TextView) this.findViewById(R.id.tv_appoint);
        infoLayout = this.findViewById(R.id.ll_info);
        bottomLayout = this.findViewById(R.id.ll_bottom);
        viewPagerLayout = findViewById(R.id.ll_vp);
        barLayout = findViewById(R.id.ll_bar);
        titleBar = findViewById(R.id.rl_bar);
        giftIcon = findViewById(R.id.iv_gifts);
        findViewById(R.id.iv_returns).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                onBackPressed();
            }
        });
        // The SW_STATE preference switches the gift feature: the gift icon here and the third tab
        // in initTabs.
        if (PrefsStore.getBoolean("SW_STATE")) {
            giftIcon.setVisibility(View.VISIBLE);
        } else {
            giftIcon.setVisibility(View.GONE);
        }
        giftIcon.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                showGiftPanel();
            }
        });
        // Sending needs a selected gift; selectedGiftId is set by tapping a gift in the panel and
        // cleared each time the panel opens.
        buyGiftText.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (!TextUtils.isEmpty(selectedGiftId)) {
                    sendGift(selectedGiftId);
                } else {
                    ToastUtils.showToast("请选择礼物");
                }
            }
        });
        shareText.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                shareLive();
            }
        });
        maskView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                hideKeyboard();
            }
        });

        // The title bar starts fully transparent and fades in as the page scrolls.
        titleBar.setAlpha(0);
        scrollView = (TranslucentScrollView) this.findViewById(R.id.scrollview);
        scrollView.setOnScrollChangedListener(new TranslucentScrollView.OnScrollChangedListener() {
            @Override
            public void onScrollChanged(ScrollView scrollView, int x, int y, int oldx, int oldy) {
                // Alpha is the scroll offset measured in eighths of the screen height: on a
                // 1600-pixel screen one unit is 200 pixels, so 100 pixels of scroll gives 0.5, and
                // past 2.5 units (500 pixels) the third header copy appears.
                float metrics = getResources().getDisplayMetrics().heightPixels;
                float y1 = VideoDetailsActivity.this.scrollView.getScrollY() / (metrics / 8);

                LogUtils.log(VideoDetailsActivity.this.scrollView.getScrollY() + "----" + metrics + "----" + y1);
                titleBar.setAlpha(y1);
                if (y1 > 2.5) {
                    state3View.setVisibility(View.VISIBLE);
                } else {
                    state3View.setVisibility(View.GONE);
                }
            }
        });
        //初始化评论栏
        initCommentBar();
        loadLiveData();
    }

    /**
     * Formats the start time into beginTimeText, which shareViaPoster reuses, and opens the shared
     * share dialog; videoInfo must already be loaded.
     */
    public void shareLive() {
        MobclickAgent.onEvent(CommonUtils.getContext(), "直播间页", "邀请按钮");
        beginTimeText = CommonUtils.formatDate(videoInfo.data.begin_time, "MM月dd日  HH:mm");
        ShareDialog.showShareDialog(this, videoInfo.data.live_name, videoInfo.data.live_cover_url, beginTimeText, videoInfo.data.share_url);
    }

    /**
     * Starts two independent requests: the show record, which drives the whole page, and the gift
     * catalogue. It is called from initView, the refresh button, a LoginEvent and the appointment
     * dialog's OK button, so it runs repeatedly; each successful run rebuilds the player and
     * control panel.
     */
    private void loadLiveData() {
        CommonUtils.setVisible(loadingView, true);
        Log.e("log--", "/live/get------ id=" + getIntent().getStringExtra("id"));
        //第一个接口
        OkGo.<String>post(ApiConfig.BASE_URL + "/live/get").tag(VideoDetailsActivity.this)
                .params("liveId", getIntent().getStringExtra("id"))
                .execute(new StringCallback() {
                    @Override
                    public void onSuccess(String s, Call call, Response response) {
                        LogUtils.log("/live/get-------" + s);
                        Log.e("/live/get-------", s);
                        try {
                            // A parse failure or a missing data field lands in the catch below and
                            // only shows a toast; either way the overlay and the no-network view
                            // are reset afterwards.
                            videoInfo = JsonUtils.fromJson(s, VideoMainDetailsInfoBean.class);
                            if (videoInfo.code == 200) {
                                // Both the play counters and the viewer counters are filled from
                                // play_count.
                                playCountText1.setText(videoInfo.data.play_count + "");
                                playCountText2.setText(videoInfo.data.play_count + "");
                                playCountText3.setText(videoInfo.data.play_count + "");
                                viewerCountText1.setText(videoInfo.data.play_count + "");
                                viewerCountText2.setText(videoInfo.data.play_count + "");
                                viewerCountText3.setText(videoInfo.data.play_count + "");
                                titleText.setText(videoInfo.data.live_name);
                                //进行权限判断
                                if (videoInfo.data.live_status == 5 && !recordFlag.equals("0")) {
                                    // Status 5 with a record flag other than "0" skips the
                                    // entitlement check: the price strip is hidden and the detail
                                    // page opens directly.
                                    ticketLayout.setVisibility(View.GONE);
                                    showReplayPlayer();
                                } else {
                                    // Every other case, including status 5 with recordFlag "0",
                                    // goes through the payment and appointment checks.
                                    checkLivePermission();
                                }
                            } else {
                                ToastUtils.showToast("数据异常");
                            }
                        } catch (Exception e1) {
                            ToastUtils.showToast("数据异常");
                        }
                        CommonUtils.setVisible(loadingView, false);
                        noNetView.setVisibility(View.GONE);
                        // Storage access is requested after each load because WeChat sharing saves
                        // the cover to a file; the answer is not awaited here.
                        if (ActivityCompat.checkSelfPermission(CommonUtils.getContext(), Manifest.permission.WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED) {
                            // Permission is not granted
                            ActivityCompat.requestPermissions(VideoDetailsActivity.this,
                                    ShareDialog.storagePermissions,
                                    1
                            );
                        }
                    }

                    @Override
                    public void onError(Call call, Response response, Exception e) {
                        // On a network failure the no-network view replaces the page, and its
                        // refresh button retries loadLiveData.
                        ToastUtils.showToast("网络异常");
                        CommonUtils.setVisible(loadingView, false);
                        noNetView.setVisibility(View.VISIBLE);
                    }
                });
        //获取礼物列表
        LogUtils.log("获取礼物列表1");
        // Catalogue query with fixed paging of up to 100 gifts. Failures are silent here because
        // showGiftPanel fetches again while giftList is still empty.
        OkGo.<String>get(ApiConfig.BASE_URL + "/20/service/queryGift.action").tag(this)
                .params("userID", "1")
                .params("pageNo", 1)
                .params("pageSize", 100)
                .execute(new StringCallback() {
                    @Override
                    public void onSuccess(String s, Call call, Response response) {
                        LogUtils.log("queryGift-------" + s);
                        Log.e("queryGift-------", s);
                        try {
                            GiftInfoBean data = JsonUtils.fromJson(s, GiftInfoBean.class);
                            // The list is replaced only on resultCode "01" with a non-empty list,
                            // so an earlier list survives a bad reply.
                            if (data.resultCode.equals("01") && data.params != null && data.params.list.size() > 0) {
                                giftList = data.params.list;
                            }
                        } catch (Exception e1) {
                        }
                    }

                    @Override
                    public void onError(Call call, Response response, Exception e) {
                        super.onError(call, response, e);
                    }
                });
    }

    /**
     * Handles orientation changes in place: the keyboard is hidden in both directions, and
     * landscape adds the full-screen window flag that portrait clears.
     */
    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
        MobclickAgent.onEvent(CommonUtils.getContext(), "live_full");
        if (newConfig.orientation == Configuration.ORIENTATION_PORTRAIT) {  //竖屏
            InputMethodManager imm = (InputMethodManager) this.getSystemService(INPUT_METHOD_SERVICE);
            //强制隐藏键盘
            imm.hideSoftInputFromWindow(getWindow().getDecorView().getWindowToken(), 0);
            getWindow().clearFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN);
        } else if (newConfig.orientation == Configuration.ORIENTATION_LANDSCAPE) {//横屏
            InputMethodManager imm = (InputMethodManager) this.getSystemService(INPUT_METHOD_SERVICE);
            //强制隐藏键盘
            imm.hideSoftInputFromWindow(getWindow().getDecorView().getWindowToken(), 0);
            getWindow().addFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN);
        }
    }

    /**
     * Tears down in order: it closes the viewing record while videoInfo is still usable, dismisses
     * the shared dialog, releases the player bound to this activity, unregisters from EventBus and
     * stops the ticker before the view hierarchy is dropped.
     */
    @Override
    protected void onDestroy() {
        if (viewStarted) {
            sendViewEnd();
            LogUtils.log("------------------------------quxiao---maidian--------------------------");
        }
        ShareDialog.dismissDialog();
        // The player manager is a singleton, so this activity's player and view must be released
        // explicitly or they outlive the activity.
        org.salient.artplayer.MediaPlayerManager.instance().releasePlayerAndView(this);
        EventBus.getDefault().unregister(this);
        if (countdownAnimator != null) {
            countdownAnimator.cancel();
        }
        try {
            // webView is made only when a payment page was opened.
            if (webView != null) {
                webView.removeAllViews();
                webView.destroy();
            }
            // Swapping in an empty view detaches the old hierarchy from the window.
            setContentView(new View(CommonUtils.getContext()));
            //取消动画
            if (leftFragment.enterAnimator != null) {
                leftFragment.enterAnimator.removeAllUpdateListeners();
                leftFragment.enterAnimator.cancel();
            }
        } catch (Exception e) {
        }
        super.onDestroy();
    }


    /**
     * Back first closes the static share dialog if it is showing; only a later press leaves the
     * page.
     */
    @Override
    public void onBackPressed() {
        if (ShareDialog.dialog != null && ShareDialog.dialog.isShowing()) {
            ShareDialog.dismissDialog();
        } else {
            super.onBackPressed();
        }
    }

    /**
     * Fired after a login: it closes the login dialog and reloads, flagging autoClickAppoint so
     * that the action the user tapped before logging in is retried.
     */
    @Subscribe
    public void onEventMainThread(LoginEvent event) {
        if (loginDialog != null) {
            loginDialog.dismiss();
        }
        autoClickAppoint = true;
        loadLiveData();
    }

    /**
     * Books a reminder for this show for the signed-in user. Code "200" posts AppointEvent and
     * shows the appointment dialog; for a paid show that is member-free to a VIP user it also
     * records one member use. "412" shows an already-booked toast, and anything else a failure
     * toast.
     */
    private void appointLive() {
        final HttpParams params = new HttpParams();
        params.put("user_id", UserSession.getUserId());
        params.put("live_id", getIntent().getStringExtra("id"));
        params.put("mobile", UserSession.getMobile());
        OkGo.<String>post(ApiConfig.BASE_URL + "/20/api/mwlive/live/live_make.do").params(params).tag(VideoDetailsActivity.this)
                .execute(new StringCallback() {
                    @Override
                    public void onSuccess(String s, Call call, Response response) {
                        LogUtils.log("live_make-----" + s);
                        Log.e("live_make-----", "预约" + response.toString() + ",params=" + params.toString() + ",s=" + s);
                        try {
                            AppointStateBean data = JsonUtils.fromJson(s, AppointStateBean.class);
                            if (data.code.equals("200")) {
                                //广播预约成功事件
                                EventBus.getDefault().post(new AppointEvent());
                                MobclickAgent.onEvent(CommonUtils.getContext(), "freeSubscribe");
                                showAppointDialog(videoInfo.data.share_url, videoInfo.data.live_name);
                                // A paid show (permit 2) counts as free here only when the show's
                                // isMemberFree and the user's VIP flag are both "1".
                                if (videoInfo.data.live_permit == 2 && "1".equals(videoInfo.data.isMemberFree) && "1".equals(UserSession.getIsVip())) {
                                    //会员免费， 发起一次会员消费接口请求
                                    HttpParams params = new HttpParams();
                                    params.put("userId", UserSession.getUserId());
                                    params.put("liveId", getIntent().getStringExtra("id"));
                                    Log.e("log--", " 观看次数params= " + params.toString());
                                    OkGo.<String>post(ApiConfig.BASE_URL + "/20/api/mwlive/member/createMemberConsumeRecord.do").params(params).tag(this)
                                            .execute(new StringCallback() {
                                                @Override
                                                public void onSuccess(String s, Call call, Response response) {
                                                    Log.e("live_make-----", "会员  会员免费 s=" + s + ",response=" + response.toString());
                                                }

                                                @Override
                                                public void onError(Call call, Response response, Exception e) {
                                                    super.onError(call, response, e);
                                                    Log.e("live_make-----", "会员  会员免费 e=" + e.getMessage() + ",response=" + response.toString());
                                                }
                                            });
                                }
                            } else if (data.code.equals("412")) {
                                ToastUtils.showToast("已预约");
                            } else {
                                ToastUtils.showToast("预约失败");
                            }
                        } catch (Exception e1) {
                            ToastUtils.showToast("预约失败");
                        }
                    }

                    @Override
                    public void onError(Call call, Response response, Exception e) {
                        super.onError(call, response, e);
                        ToastUtils.showToast("网络异常");
                    }
                });
    }

    private String groupId;

    /**
     * Opens a viewing record under a fresh group id: the UUID's 36 characters minus its four
     * hyphens leave 32 hex digits. sendViewEnd reuses groupId, so the two calls pair up only when
     * this ran first. Nothing is sent for statuses other than 1 and 2 or when the user is logged
     * out.
     */
    public void sendViewBegin() {
        groupId = UUID.randomUUID().toString().replace("-", "");
        //正在直播或者直播结束
        if ((videoInfo.data.live_status == 1 || videoInfo.data.live_status == 2) &&
                UserSession.isLoggedIn()) {
            OkGo.<String>post(ApiConfig.BASE_URL + "/20/api/mwlive/live/videoview_begin.do").params("group_id", groupId)
                    .params("id", getIntent().getStringExtra("id"))
                    .params("user_id", UserSession.getUserId())
                    .params("source_type", "7")
                    .params("video_type", videoInfo.data.live_status)
                    .tag(VideoDetailsActivity.this)
                    .execute(new StringCallback() {
                        @Override
                        public void onSuccess(String s, Call call, Response response) {
                            LogUtils.log("videoview_begin-----" + s);
                        }
                    });
        }
    }

    /**
     * Closes the record opened by sendViewBegin under the same group id and with the same status
     * and login guard. The status is read afresh, so a reload that changed it can skip this call.
     */
    public void sendViewEnd() {
        if ((videoInfo.data.live_status == 1 || videoInfo.data.live_status == 2) && UserSession.isLoggedIn()) {
            OkGo.<String>post(ApiConfig.BASE_URL + "/20/api/mwlive/live/videoview_end.do").params("group_id", groupId)
                    .params("id", getIntent().getStringExtra("id"))
                    .params("user_id", UserSession.getUserId())
                    .params("source_type", "7")
                    .params("video_type", videoInfo.data.live_status)
                    .tag(VideoDetailsActivity.this)
                    .execute(new StringCallback() {
                        @Override
                        public void onSuccess(String s, Call call, Response response) {
                            LogUtils.log("videoview_end-----" + s);
                        }
                    });
        }
    }

    /**
     * Sets the status badge, the four-way layouts in all three header copies and the control
     * panel's start button for the current live_status. play is true on the detail-page path and
     * false in the live room, and appoint hides the start button. For example, status 1 with play
     * false hides all twelve layouts and, with appoint false, starts playback at once.
     */
    private void updateStateView(boolean play, boolean appoint) {
        controlPanel.viewCountText.setText(videoInfo.data.play_count + "人观看");
        controlPanel.viewCountFullText.setText(videoInfo.data.play_count + "");

        // The badge views live inside the current controlPanel, so they are looked up again on
        // every call after the panel has been replaced.
        stateLayout = (LinearLayout) controlPanel.findViewById(R.id.ll_state);
        stateText = (TextView) controlPanel.findViewById(R.id.tv_state);
        stateDot = controlPanel.findViewById(R.id.view_state);
        if (videoInfo.data.live_status == 1) {
            stateText.setText("直播中");
            stateDot.setVisibility(View.VISIBLE);
            stateLayout.setBackgroundResource(R.drawable.border_live2_6dp_full);
            //直播中
            if (!play) {
                state1NoStartLayout.setVisibility(View.GONE);
                state1PrepareLayout.setVisibility(View.GONE);
                state1LiveLayout.setVisibility(View.GONE);
                state1ReplayLayout.setVisibility(View.GONE);

                state2NoStartLayout.setVisibility(View.GONE);
                state2PrepareLayout.setVisibility(View.GONE);
                state2LiveLayout.setVisibility(View.GONE);
                state2ReplayLayout.setVisibility(View.GONE);

                state3NoStartLayout.setVisibility(View.GONE);
                state3PrepareLayout.setVisibility(View.GONE);
                state3LiveLayout.setVisibility(View.GONE);
                state3ReplayLayout.setVisibility(View.GONE);
            } else {
                state1NoStartLayout.setVisibility(View.GONE);
                state1PrepareLayout.setVisibility(View.GONE);
                state1LiveLayout.setVisibility(View.VISIBLE);
                state1ReplayLayout.setVisibility(View.GONE);

                state2NoStartLayout.setVisibility(View.GONE);
                state2PrepareLayout.setVisibility(View.GONE);
                state2LiveLayout.setVisibility(View.VISIBLE);
                state2ReplayLayout.setVisibility(View.GONE);

                state3NoStartLayout.setVisibility(View.GONE);
                state3PrepareLayout.setVisibility(View.GONE);
                state3LiveLayout.setVisibility(View.VISIBLE);
                state3ReplayLayout.setVisibility(View.GONE);
            }
        } else if (videoInfo.data.live_status == 0) {
            stateText.setText("预约");
            stateDot.setVisibility(View.GONE);
            stateLayout.setBackgroundResource(R.drawable.border_live1_6dp_full);
            //未开始
            state1NoStartLayout.setVisibility(View.VISIBLE);
            state1PrepareLayout.setVisibility(View.GONE);
            state1LiveLayout.setVisibility(View.GONE);
            state1ReplayLayout.setVisibility(View.GONE);

            state2NoStartLayout.setVisibility(View.VISIBLE);
            state2PrepareLayout.setVisibility(View.GONE);
            state2LiveLayout.setVisibility(View.GONE);
            state2ReplayLayout.setVisibility(View.GONE);

            state3NoStartLayout.setVisibility(View.VISIBLE);
            state3PrepareLayout.setVisibility(View.GONE);
            state3LiveLayout.setVisibility(View.GONE);
            state3ReplayLayout.setVisibility(View.GONE);

            // Draws the countdown once immediately so the header is filled before the first ticker
            // frame.
            currentTime = System.currentTimeMillis();
            updateCountdown(videoInfo.data.begin_time - currentTime);
            long duration = 60000;
            // One countdown at a time: a reload replaces it, and onDestroy ends it.
            if (countdownAnimator != null) {
                countdownAnimator.cancel();
            }
            // The animator serves only as a frame ticker: its animated value is ignored, and each
            // frame recomputes the gap from the wall clock. 60000 × 1000 ms makes one run last
            // 60,000 seconds.
            countdownAnimator = ValueAnimator.ofInt((int) duration, 0).setDuration(duration * 1000);
            // A start more than the 16.7 hours of one run away is still counted down.
            countdownAnimator.setRepeatCount(ValueAnimator.INFINITE);
            countdownAnimator.setInterpolator(new LinearInterpolator());
            countdownAnimator.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {
                public void onAnimationUpdate(ValueAnimator animation) {
                    currentTime = System.currentTimeMillis();
                    updateCountdown(videoInfo.data.begin_time - currentTime);
                    // Once begin_time has passed, every frame switches all three copies to the
                    // prepare layouts. The digits keep showing the absolute gap, so they count
                    // upward after the start.
                    if (videoInfo.data.begin_time - currentTime <= 0) {
                        //直播即将开始
                        state1NoStartLayout.setVisibility(View.GONE);
                        state1PrepareLayout.setVisibility(View.VISIBLE);
                        state1LiveLayout.setVisibility(View.GONE);
                        state1ReplayLayout.setVisibility(View.GONE);

                        state2NoStartLayout.setVisibility(View.GONE);
                        state2PrepareLayout.setVisibility(View.VISIBLE);
                        state2LiveLayout.setVisibility(View.GONE);
                        state2ReplayLayout.setVisibility(View.GONE);

                        state3NoStartLayout.setVisibility(View.GONE);
                        state3PrepareLayout.setVisibility(View.VISIBLE);
                        state3LiveLayout.setVisibility(View.GONE);
                        state3ReplayLayout.setVisibility(View.GONE);
                    }
                }
            });
            countdownAnimator.start();
        } else {
            stateText.setText("回放");
            stateDot.setVisibility(View.GONE);
            stateLayout.setBackgroundResource(R.drawable.border_live3_6dp_full);
            if (!play) {
                state1NoStartLayout.setVisibility(View.GONE);
                state1PrepareLayout.setVisibility(View.GONE);
                state1LiveLayout.setVisibility(View.GONE);
                state1ReplayLayout.setVisibility(View.GONE);

                state2NoStartLayout.setVisibility(View.GONE);
                state2PrepareLayout.setVisibility(View.GONE);
                state2LiveLayout.setVisibility(View.GONE);
                state2ReplayLayout.setVisibility(View.GONE);

                state3NoStartLayout.setVisibility(View.GONE);
                state3PrepareLayout.setVisibility(View.GONE);
                state3LiveLayout.setVisibility(View.GONE);
                state3ReplayLayout.setVisibility(View.GONE);
            } else {
                state1NoStartLayout.setVisibility(View.GONE);
                state1PrepareLayout.setVisibility(View.GONE);
                state1LiveLayout.setVisibility(View.GONE);
                state1ReplayLayout.setVisibility(View.VISIBLE);

                state2NoStartLayout.setVisibility(View.GONE);
                state2PrepareLayout.setVisibility(View.GONE);
                state2LiveLayout.setVisibility(View.GONE);
                state2ReplayLayout.setVisibility(View.VISIBLE);

                state3NoStartLayout.setVisibility(View.GONE);
                state3PrepareLayout.setVisibility(View.GONE);
                state3LiveLayout.setVisibility(View.GONE);
                state3ReplayLayout.setVisibility(View.VISIBLE);
            }
        }
        //更新liveControlPanel状态栏
        controlPanel.setState(videoInfo.data.live_status + "");

        // The start button shows unless appoint is set, and in the live room a live show starts
        // playing without a tap.
        if (!appoint) {
            controlPanel.findViewById(R.id.start).setVisibility(View.VISIBLE);
            if (!play && videoInfo.data.live_status == 1) {
                //自动开始直播
                controlPanel.startPlayback();
            }
        } else {
            controlPanel.findViewById(R.id.start).setVisibility(View.GONE);
        }
        controlPanel.findViewById(R.id.ivLeft).setVisibility(View.VISIBLE);
        // The badge is hidden on the detail page and shown in the live room.
        if (play) {
            stateLayout.setVisibility(View.GONE);
        } else {
            stateLayout.setVisibility(View.VISIBLE);
        }
        // These two status-5 checks are independent: recordFlag "0" gets only the generating
        // notice, "1" gets only the ended state, and any other value gets both, with showLiveEnded
        // called second.
        if (videoInfo.data.live_status == 5 && !recordFlag.equals("1")) {
            //回放生成中
            controlPanel.showReplayGenerating();
        }
        if (videoInfo.data.live_status == 5 && !recordFlag.equals("0")) {
            //直播结束
            controlPanel.showLiveEnded();
            bottomLayout.setVisibility(View.GONE);

            state1NoStartLayout.setVisibility(View.GONE);
            state1PrepareLayout.setVisibility(View.GONE);
            state1LiveLayout.setVisibility(View.GONE);
            state1ReplayLayout.setVisibility(View.GONE);

            state2NoStartLayout.setVisibility(View.GONE);
            state2PrepareLayout.setVisibility(View.GONE);
            state2LiveLayout.setVisibility(View.GONE);
            state2ReplayLayout.setVisibility(View.GONE);

            state3NoStartLayout.setVisibility(View.GONE);
            state3PrepareLayout.setVisibility(View.GONE);
            state3LiveLayout.setVisibility(View.GONE);
            state3ReplayLayout.setVisibility(View.GONE);
        }
    }

    /**
     * Puts the share URL on the clipboard and confirms with a toast; videoInfo must already be
     * loaded.
     */
    public void copyShareLink() {
        MobclickAgent.onEvent(CommonUtils.getContext(), "link_share");
        ClipboardManager clipboard = (ClipboardManager) CommonUtils.getContext().getSystemService(Context.CLIPBOARD_SERVICE);
        clipboard.setText(videoInfo.data.share_url);
        ToastUtils.showToast("复制成功");
    }

    /**
     * Binds the three tab headers and, only on the first call, builds the fragments and the
     * adapter. Later calls only rewire the header listeners, so a reload keeps the fragments built
     * from the first videoInfo.
     */
    private void initTabs() {
        mainLeftTab = findViewById(R.id.rl_main_left);
        mainMiddleTab = findViewById(R.id.rl_main_middle);
        mainRightTab = findViewById(R.id.rl_main_right);
        commentTab = (TextView) findViewById(R.id.tv_main_left);
        commentTab.setText("评论");
        middleTabText = findViewById(R.id.tv_main_middle);
        rightTabText = findViewById(R.id.tv_main_right);
        leftTabLine = findViewById(R.id.line_main_left);
        middleTabLine = findViewById(R.id.line_main_middle);
        rightTabLine = findViewById(R.id.line_main_right);
        viewPager = (ViewPager) findViewById(R.id.vp);
        mainLeftTab.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                selectTab(0);
            }
        });
        mainMiddleTab.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                selectTab(1);
            }
        });
        mainRightTab.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                selectTab(2);
            }
        });
        if (fragments.size() == 0) {
            if (PrefsStore.getBoolean("SW_STATE")) {
                mainRightTab.setVisibility(View.VISIBLE);
                // Both branches create the chat fragment from the room id and the socket URL; only
                // the gift-enabled branch adds the third page.
                this.leftFragment = VideoLeftFragment.newInstance(videoInfo.data.roomId + "", videoInfo.data.wssUrl);
                fragments.add(this.leftFragment);
                fragments.add(VideoMiddleFragment.newInstance(videoInfo));
                rightFragment = VideoRightFragment.newInstance(videoInfo);
                fragments.add(rightFragment);
            } else {
                mainRightTab.setVisibility(View.GONE);
                this.leftFragment = VideoLeftFragment.newInstance(videoInfo.data.roomId + "", videoInfo.data.wssUrl);
                fragments.add(this.leftFragment);
                fragments.add(VideoMiddleFragment.newInstance(videoInfo));
            }
            viewPager.setAdapter(new MainAdapter(getSupportFragmentManager(), fragments));
            // A limit of 2 keeps all three pages alive, so the chat fragment is not destroyed when
            // the user switches to another tab.
            viewPager.setOffscreenPageLimit(2);
            selectTab(0);
            viewPager.addOnPageChangeListener(new ViewPager.OnPageChangeListener() {
                @Override
                public void onPageScrolled(int i, float v, int i1) {
                }

                // Swipes and header taps both end in selectTab, which keeps the headers, the
                // underlines and the comment bar in step with the page.
                @Override
                public void onPageSelected(int i) {
                    hideKeyboard();
                    selectTab(i);
                }

                @Override
                public void onPageScrollStateChanged(int i) {
                }
            });
        }
    }

    /**
     * Highlights one header, shows its underline and moves the pager. The comment bar is visible
     * only on the chat page, index 0.
     */
    private void selectTab(int i) {
        if (i == 0) {
            commentLayout.setVisibility(View.VISIBLE);
            commentTab.setEnabled(true);
            middleTabText.setEnabled(false);
            rightTabText.setEnabled(false);
            leftTabLine.setVisibility(View.VISIBLE);
            middleTabLine.setVisibility(View.GONE);
            rightTabLine.setVisibility(View.GONE);
            viewPager.setCurrentItem(0);
        } else if (i == 1) {
            commentLayout.setVisibility(View.GONE);
            MobclickAgent.onEvent(this, "live");
            commentTab.setEnabled(false);
            middleTabText.setEnabled(true);
            rightTabText.setEnabled(false);
            leftTabLine.setVisibility(View.GONE);
            middleTabLine.setVisibility(View.VISIBLE);
            rightTabLine.setVisibility(View.GONE);
            viewPager.setCurrentItem(1);
        } else if (i == 2) {
            commentLayout.setVisibility(View.GONE);
            MobclickAgent.onEvent(this, "live");
            commentTab.setEnabled(false);
            middleTabText.setEnabled(false);
            rightTabText.setEnabled(true);
            leftTabLine.setVisibility(View.GONE);
            middleTabLine.setVisibility(View.GONE);
            rightTabLine.setVisibility(View.VISIBLE);
            viewPager.setCurrentItem(2);
        }
    }

    /**
     * Decides whether the user may enter the live room. A paid show (permit 2) shows its price
     * strip and asks queryTicket: resultCode "01" with params opens the live room, and anything
     * else, including errors and logged-out users, opens the detail page. A free show opens the
     * live room for logged-in users at status 1, 2 or 5, and otherwise only when live_ismake
     * reports an appointment.
     */
    private void checkLivePermission() {
        if (videoInfo.data.live_permit == 2) {
            //付费
            ticketLayout.setVisibility(View.VISIBLE);
            prizeText.setText(videoInfo.data.view_pass + "");
            if (UserSession.isLoggedIn()) {
                //请求
                final HttpParams params = new HttpParams();
                params.put("userID", UserSession.getUserId());
                params.put("liveID", getIntent().getStringExtra("id"));
                Log.e("请求参数", "queryTicket " + params.toString());
                OkGo.<String>post(ApiConfig.BASE_URL + "/20/service/queryTicket.action").tag(VideoDetailsActivity.this)
                        .params(params)
                        .execute(new StringCallback() {
                            @Override
                            public void onSuccess(String s, Call call, Response response) {
                                LogUtils.log("queryTicket-----" + s);
                                Log.e("请求参数", "queryTicket " + " " + params.toString());
                                try {
                                    VideoBuyStateBean bean = JsonUtils.fromJson(s, VideoBuyStateBean.class);
                                    if (bean.resultCode.equals("01") && bean.params != null) {
                                        //已经购买
                                        showLivePlayer();
                                    } else {
                                        //没有权限看直播
                                        showReplayPlayer();
                                    }
                                } catch (Exception e1) {
                                    showReplayPlayer();
                                }
                            }

                            @Override
                            public void onError(Call call, Response response, Exception e) {
                                super.onError(call, response, e);
                                showReplayPlayer();
                            }
                        });
            } else {
                //无权限
                showReplayPlayer();
            }
        } else {
            //非付费
            ticketLayout.setVisibility(View.GONE);
            if (UserSession.isLoggedIn()) {
                //判断状态
                if (videoInfo.data.live_status == 1 || videoInfo.data.live_status == 2 || videoInfo.data.live_status == 5) {
                    //显示直播
                    showLivePlayer();
                } else {
                    //判断预约状态
                    OkGo.<String>post(ApiConfig.BASE_URL + "/20/api/mwlive/live/live_ismake.do")
                            .params("user_id", UserSession.getUserId())
                            .params("live_id", getIntent().getStringExtra("id"))
                            .tag(VideoDetailsActivity.this)
                            .execute(new StringCallback() {
                                @Override
                                public void onSuccess(String s, Call call, Response response) {
                                    LogUtils.log("live_ismake-----" + s);
                                    try {
                                        AppointStateBean data = JsonUtils.fromJson(s, AppointStateBean.class);
                                        // Appointed means code "200" with data "1". An unparsable
                                        // reply leaves isAppointed as it was and falls through to
                                        // the check below.
                                        if (data.code.equals("200") && data.data.equals("1")) {
                                            isAppointed = true;
                                        } else {
                                            isAppointed = false;
                                        }
                                    } catch (Exception e1) {
                                    }
                                    if (isAppointed) {
                                        //显示直播
                                        showLivePlayer();
                                    } else {
                                        //无权限
                                        showReplayPlayer();
                                    }
                                }

                                @Override
                                public void onError(Call call, Response response, Exception e) {
                                    super.onError(call, response, e);
                                    showReplayPlayer();
                                }
                            });
                }
            } else {
                //无权限
                showReplayPlayer();
            }
        }
    }

    /**
     * Switches to the live room: tabs and comment bar on, detail page off, then a fresh
     * ControlPanel is bound to the live VideoView. Status 1 plays the m3u8 URL and statuses 2 and
     * 5 play new_play_url; status 0 sets up no source and passes appoint=true, so the start button
     * stays hidden.
     */
    private void showLivePlayer() {
        liveLayout.setVisibility(View.VISIBLE);
        replayLayout.setVisibility(View.GONE);
        MobclickAgent.onEvent(CommonUtils.getContext(), "live");
        MobclickAgent.onEvent(CommonUtils.getContext(), "live_VC");
        CommonUtils.setVisible(loadingView, false);
        viewPagerLayout.setVisibility(View.VISIBLE);
        barLayout.setVisibility(View.VISIBLE);
        infoLayout.setVisibility(View.GONE);
        bottomLayout.setVisibility(View.GONE);
        commentLayout.setVisibility(View.VISIBLE);
        // Tabs come first so that leftFragment exists before any chat, like or gift action can
        // reach it.
        initTabs();
        videoView = (VideoView) findViewById(R.id.salientVideoView_zbj);
        // A new panel is made on every call, and updateStateView's badge lookups read from this
        // instance.
        controlPanel = new ControlPanel(this);
        videoView.setControlPanel(controlPanel);
        ((ImageView) controlPanel.findViewById(R.id.ivLeft)).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                onBackPressed();
            }
        });
        Glide.with(VideoDetailsActivity.this).load(videoInfo.data.live_cover_url).into(
                (ImageView) controlPanel.findViewById(R.id.video_cover));
        controlPanel.setType(videoInfo.data.live_status + "");
        if (videoInfo.data.live_status == 1) {
            videoView.setUp(videoInfo.data.play_m3u8_url);
        } else if (videoInfo.data.live_status == 2 || videoInfo.data.live_status == 5) {
            videoView.setUp(videoInfo.data.new_play_url);
        }
        if (videoInfo.data.live_status == 1) {
            updateStateView(false, false);
        } else if (videoInfo.data.live_status == 0) {
            updateStateView(false, true);
        } else {
            updateStateView(false, false);
        }
    }

    /**
     * Shows the detail page, used when the user may not enter the live room and for ended shows
     * that carry a record flag. It binds a ControlPanel to the page's own VideoView, sets up a
     * source by status, sets the action button's label, colour and click for statuses 0, 1 and 2,
     * fills the intro list, then calls updateStateView with play set.
     */
    private void showReplayPlayer() {

        liveLayout.setVisibility(View.GONE);
        replayLayout.setVisibility(View.VISIBLE);
        CommonUtils.setVisible(loadingView, false);
        viewPagerLayout.setVisibility(View.GONE);
        barLayout.setVisibility(View.GONE);
        infoLayout.setVisibility(View.VISIBLE);
        bottomLayout.setVisibility(View.VISIBLE);
        videoView = (VideoView) findViewById(R.id.salientVideoView);
        controlPanel = new ControlPanel(this);
        videoView.setControlPanel(controlPanel);
        ((ImageView) controlPanel.findViewById(R.id.ivLeft)).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                onBackPressed();
            }
        });
        // The cover load is skipped once the activity is finishing, since this runs from network
        // callbacks that can arrive after the user has left.
        if (videoInfo.data != null && !isFinishing()) {
            Glide.with(VideoDetailsActivity.this).load(videoInfo.data.live_cover_url).into(
                    (ImageView) controlPanel.findViewById(R.id.video_cover));
        }
        // Source by status: 1 plays the m3u8 stream, 2 plays new_play_url and 0 plays the pre-show
        // video if there is one; other statuses set up nothing here.
        if (videoInfo.data != null && videoInfo.data.live_status == 1) {
            videoView.setUp(videoInfo.data.play_m3u8_url);
        } else if (videoInfo.data != null && videoInfo.data.live_status == 2) {
            videoView.setUp(videoInfo.data.new_play_url);
        } else if (videoInfo.data != null && videoInfo.data.live_status == 0) {
            // Before the show starts, only a non-empty live_before_url gives the page something to
            // play; the same URL later decides the appoint argument.
            if (videoInfo.data.live_before_url != null && !TextUtils.isEmpty(videoInfo.data.live_before_url)) {
                videoView.setUp(videoInfo.data.live_before_url);
            }
        }

        if (videoInfo.data != null && videoInfo.data.live_status == 1) {
            //显示直播时长
            if (videoInfo.data.notifyBeginTime != null) {
                // notifyBeginTime is parsed as epoch milliseconds on every frame, and each frame
                // shows now minus it through updateLiveProgress.
                liveTimeText.setVisibility(View.VISIBLE);
                long duration = 60000;
                if (countdownAnimator != null) {
                    countdownAnimator.cancel();
                }
                // Reuses the shared ticker field, so it also replaces any countdown started
                // earlier.
                countdownAnimator = ValueAnimator.ofInt((int) duration, 0).setDuration(duration * 1000);
                countdownAnimator.setInterpolator(new LinearInterpolator());
                countdownAnimator.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {
                    public void onAnimationUpdate(ValueAnimator animation) {
                        currentTime = System.currentTimeMillis();
                        updateLiveProgress(currentTime - Long.parseLong(videoInfo.data.notifyBeginTime));
                    }
                });
                countdownAnimator.start();
            }
        } else if (videoInfo.data != null && videoInfo.data.live_status == 2) {
            liveTimeText.setVisibility(View.GONE);
        } else {
            liveTimeText.setVisibility(View.GONE);
        }
        if (videoInfo.data != null && videoInfo.data.live_status == 2) {
            //已结束的直播
            if (videoInfo.data.live_permit == 2 && (!"1".equals(videoInfo.data.isMemberFree) || !"1".equals(UserSession.getIsVip()))) {
                // The show is paid unless it is member-free and the user is a VIP: permit 2 with
                // isMemberFree "1" and VIP "0" still shows the price, as does permit 2 with
                // isMemberFree "0".
                appointText.setText("¥" + videoInfo.data.view_pass + " 付费观看");
                appointText.setBackgroundColor(Color.parseColor("#EB6438"));
            } else {
                appointText.setText("观看回放");
                appointText.setBackgroundColor(Color.parseColor("#EB6438"));
            }
            // For ended and live shows the button only starts payment or login; a tap by an
            // entitled, logged-in user does nothing beyond the log line.
            appointText.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    if (UserSession.isLoggedIn()) {
                        if (videoInfo.data.live_permit == 2 && (!"1".equals(videoInfo.data.isMemberFree) || !"1".equals(UserSession.getIsVip()))) {
                            payForView();
                        }
                    } else {
                        // After a successful login the LoginEvent handler reloads and replays this
                        // tap through autoClickAppoint.
                        loginDialog = new LoginDialog(VideoDetailsActivity.this);
                        loginDialog.show();
                    }
                    LogUtils.log("------------1");
                }
            });
        } else if (videoInfo.data != null && videoInfo.data.live_status == 1) {
            //正在直播
            if (videoInfo.data.live_permit == 2 && (!"1".equals(videoInfo.data.isMemberFree) || !"1".equals(UserSession.getIsVip()))) {
                appointText.setText("¥" + videoInfo.data.view_pass + " 付费观看");
                appointText.setBackgroundColor(Color.parseColor("#EB6438"));
            } else {
                appointText.setText("观看直播");
                appointText.setBackgroundColor(Color.parseColor("#EB6438"));
            }
            appointText.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    if (UserSession.isLoggedIn()) {
                        if (videoInfo.data.live_permit == 2 && (!"1".equals(videoInfo.data.isMemberFree) || !"1".equals(UserSession.getIsVip()))) {
                            payForView();
                        }
                    } else {
                        loginDialog = new LoginDialog(VideoDetailsActivity.this);
                        loginDialog.show();
                    }
                    LogUtils.log("------------2");
                }
            });
        } else if (videoInfo.data != null && videoInfo.data.live_status == 0) {
            //未开播，预约
            Log.e("log--", "info.data.live_permit=" + videoInfo.data.live_permit + ",UserUtils.getIsVip()=" + UserSession.getIsVip() + ",info.data.isMemberFree=" + videoInfo.data.isMemberFree + "," + (videoInfo.data.live_permit == 2 && (!"1".equals(videoInfo.data.isMemberFree) || !"1".equals(UserSession.getIsVip()))));
            if (videoInfo.data.live_permit == 2 && (!"1".equals(videoInfo.data.isMemberFree) || !"1".equals(UserSession.getIsVip()))) {
                appointText.setText("¥" + videoInfo.data.view_pass + " 付费预约");
                appointText.setBackgroundColor(Color.parseColor("#FF3ECFA3"));
            } else {
                appointText.setText("预约提醒");
                appointText.setBackgroundColor(Color.parseColor("#FF3ECFA3"));
            }
            // Before the start the same price rule applies, but an entitled user who is not yet
            // appointed books a reminder instead of paying.
            appointText.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    if (UserSession.isLoggedIn()) {
                        if (videoInfo.data.live_permit == 2 && (!"1".equals(videoInfo.data.isMemberFree) || !"1".equals(UserSession.getIsVip()))) {
                            payForView();
                        } else if (!isAppointed) {
                            appointLive();
                        }
                    } else {
                        loginDialog = new LoginDialog(VideoDetailsActivity.this);
                        loginDialog.show();
                    }
                    LogUtils.log("------------3");
                }
            });
        }
        // Replays the tap that asked for a login. The flag is cleared first, so the reload that a
        // booking can trigger does not click again.
        if (autoClickAppoint) {
            autoClickAppoint = false;
            appointText.performClick();
        }
        if (videoInfo.data != null) {
            // beginTimeText is refreshed here too, so shareViaPoster has it even if shareLive was
            // never called.
            beginTimeText = CommonUtils.formatDate(videoInfo.data.begin_time, "MM月dd日  HH:mm");
            timeText.setText(beginTimeText);
            nameText.setText(videoInfo.data.live_name);
            appointCountText.setText(videoInfo.data.appointCount + "人已预约");
        }
        // Cleared before filling so repeated loads do not stack intro items.
        LinearLayout contentTextsLayout = (LinearLayout) findViewById(R.id.ll_intro);
        contentTextsLayout.removeAllViews();
        TextView replaySupportText = (TextView) findViewById(R.id.is_can_huifang);
        replaySupportText.setVisibility(View.VISIBLE);
        // The replay-support label follows recordFlag: "0" gets the blue wording, anything else
        // the orange one.
        if (recordFlag.equals("0")) {
            replaySupportText.setText("支持回放");
            replaySupportText.setTextColor(Color.parseColor("#2694FF"));
        } else {
            replaySupportText.setText("不支持回放");
            replaySupportText.setTextColor(Color.parseColor("#FF6634"));
        }
        try {
            // live_text_imgs holds a bare JSON array, so it is wrapped as the data field of an
            // object that VideoIntroBean can parse. A missing or malformed value ends in the outer
            // catch and leaves the intro empty.
            VideoIntroBean data = JsonUtils.fromJson("{\"data\":" + videoInfo.data.live_text_imgs + "}", VideoIntroBean.class);
            for (int i = 0; i < data.data.size(); i++) {
                try {
                    final VideoIntroBean.DataEntity entity = data.data.get(i);
                    // Entries without text are images. Each item has its own try, so one bad entry
                    // does not stop the rest.
                    if (entity.img_text == null) {
                        View inflate = CommonUtils.inflateView(R.layout.item_iv_details);
                        final ImageView iv = (ImageView) inflate.findViewById(R.id.iv);
                        Glide.with(VideoDetailsActivity.this).load(entity.img_url).asBitmap().listener(new RequestListener<String, Bitmap>() {
                            @Override
                            public boolean onException(Exception e, String s, Target<Bitmap> target, boolean b) {
                                return false;
                            }

                            @Override
                            public boolean onResourceReady(Bitmap bitmap, String s, Target<Bitmap> target, boolean b, boolean b1) {
                                int width = bitmap.getWidth();
                                int height = bitmap.getHeight();

                                // 按屏幕宽度等比缩放图片
                                int w = CommonUtils.getScreenWidth() - DensityUtils.dp2px(30);
                                // Keeps the aspect ratio: a 600×400 bitmap on a 1080-pixel screen
                                // at density 3 gets w = 1080 − 90 = 990 and h = 400 × 990 / 600 =
                                // 660.
                                int h = height * w / width;


                                ViewGroup.LayoutParams linearLayoutparams = iv.getLayoutParams();
                                linearLayoutparams.width = w;
                                linearLayoutparams.height = h;
                                iv.setLayoutParams(linearLayoutparams);
                                iv.setImageBitmap(bitmap);
                                // Returning false lets Glide go on to deliver the bitmap into the
                                // view as usual.
                                return false;
                            }
                        }).into(iv);
                        contentTextsLayout.addView(inflate);
                    } else {
                        View inflate = CommonUtils.inflateView(R.layout.item_tv_details);
                        ((TextView) inflate.findViewById(R.id.tv)).setText(entity.img_text);
                        contentTextsLayout.addView(inflate);
                    }
                } catch (Exception e1) {

                }
            }
        } catch (Exception e1) {
        }
        // A pre-show video means there is something to start, so the start button is kept (appoint
        // false); otherwise it is hidden.
        if (videoInfo.data != null && videoInfo.data.live_before_url != null && !TextUtils.isEmpty(videoInfo.data.live_before_url)) {
            updateStateView(true, false);
        } else {
            updateStateView(true, true);
        }
    }

    /**
     * Passes every result to the share SDK first. Request 1000 with RESULT_OK hides the gift panel
     * and shows the last gift, and request 11101 is forwarded to the Tencent SDK.
     */
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        UMShareAPI.get(this).onActivityResult(requestCode, resultCode, data);
        if (requestCode == 1000 && resultCode == RESULT_OK) {
            giftPanel.setVisibility(View.GONE);
            leftFragment.showGift(UserSession.getUserTitle(), giftImage, 1, giftName);
        }
        if (requestCode == 11101) {
            Tencent.onActivityResultData(requestCode, resultCode, data, null);
        }
    }

    /**
     * Builds the booking confirmation with four share buttons and the user's masked mobile number.
     * Its OK button reloads the page so the new appointment state shows.
     */
    private void showAppointDialog(String url, String name) {
        View inflate = CommonUtils.inflateView(R.layout.dialog_appointment);
        wxShareButton = inflate.findViewById(R.id.tv_share_wx);
        qqShareButton = inflate.findViewById(R.id.tv_share_qq);
        sinaShareButton = inflate.findViewById(R.id.tv_share_sina);
        pyqShareButton = inflate.findViewById(R.id.tv_share_pyq);
        okButton = inflate.findViewById(R.id.tv_ok);
        phoneText = (TextView) inflate.findViewById(R.id.tv_phone);
        // Masks the mobile number to its first three and last four characters around four
        // asterisks, so an 11-digit number keeps digits 1–3 and 8–11. The number needs at least
        // four characters.
        phoneText.setText(UserSession.getMobile().substring(0, 3) + "****" +
                UserSession.getMobile().substring(UserSession.getMobile().length() - 4, UserSession.getMobile().length()));
        okButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                shareDialog.dismiss();
                loadLiveData();
            }
        });
        wxShareButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                MobclickAgent.onEvent(CommonUtils.getContext(), "wx_share");
                MobclickAgent.onEvent(CommonUtils.getContext(), "live_Share");
                shareWeChatMini();
            }
        });
        pyqShareButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                MobclickAgent.onEvent(CommonUtils.getContext(), "wx_share");
                MobclickAgent.onEvent(CommonUtils.getContext(), "live_Share");
                shareWeChatCircle();
            }
        });
        qqShareButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                MobclickAgent.onEvent(CommonUtils.getContext(), "qq_share");
                MobclickAgent.onEvent(CommonUtils.getContext(), "live_Share");
                shareQQ();
            }
        });
        sinaShareButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                MobclickAgent.onEvent(CommonUtils.getContext(), "wb_share");
                MobclickAgent.onEvent(CommonUtils.getContext(), "live_Share");
                shareWeibo();
            }
        });
        // Stored in shareDialog so that shareListener can close it after a successful share.
        shareDialog = new CenterDialog(this, inflate, false, false);
        //设置能否取消
        shareDialog.setCancelable(true);
        //设置点击其他区域能否取消
        shareDialog.setCanceledOnTouchOutside(true);
        shareDialog.show();
    }

    /**
     * Splits a millisecond gap into day, hour, minute and second fields, builds a zero-padded
     * day:hour:minute:second: string, then folds days into hours for the three header copies.
     * Example: 90,061,000 ms is 90,061 s, or 1 day, 1 h, 1 min and 1 s, giving "01:01:01:01:" and
     * hours of 1 × 24 + 1 = 25, with minutes and seconds both "01".
     */
    public String updateCountdown(long diffTime) {
        String totalTime;
        long time = diffTime / 1000;
        long minute = time / 60;
        long hour = minute / 60;
        // Math.abs keeps each field non-negative, so a gap of −5,000 ms after the start shows as
        // 00:00:05.
        long day = Math.abs(hour / 24);
        long hourRemain = Math.abs(hour % 24);
        long minutes = Math.abs(minute % 60);
        long second = Math.abs(time % 60);
        if (day > 0) {
            if (day < 10) {
                totalTime = "0" + day + ":";
            } else {
                totalTime = day + ":";
            }
        } else {
            totalTime = "00:";
        }
        if (hourRemain < 10) {
            totalTime = totalTime + "0" + hourRemain + ":";
        } else {
            totalTime = totalTime + hourRemain + ":";
        }
        if (minutes < 10) {
            totalTime = totalTime + "0" + minutes + ":";
        } else {
            totalTime = totalTime + (minutes) + ":";
        }
        if (second < 10) {
            totalTime = totalTime + "0" + second + ":";
        } else {
            totalTime = totalTime + (second) + ":";
        }
        // split drops the trailing empty piece after the final colon, leaving exactly four parts;
        // a day count of 100 or more still parses, for example as "100".
        String[] times = totalTime.split(":");
        int totalHours = Integer.parseInt(times[0]) * 24 + Integer.parseInt(times[1]);
        // Hours below 10 get a leading zero, while 25 stays 25, so the hour field can grow past
        // two digits.
        if (totalHours < 10) {
            stateHours1.setText("0" + totalHours);
            stateHours2.setText("0" + totalHours);
            stateHours3.setText("0" + totalHours);
        } else {
            stateHours1.setText("" + totalHours);
            stateHours2.setText("" + totalHours);
            stateHours3.setText("" + totalHours);
        }
        stateMinutes1.setText(times[2]);
        stateMinutes2.setText(times[2]);
        stateMinutes3.setText(times[2]);
        stateSeconds1.setText(times[3]);
        stateSeconds2.setText(times[3]);
        stateSeconds3.setText(times[3]);
        return totalTime;
    }


    /**
     * Same field split as updateCountdown, used for elapsed live time: the gap runs from
     * notifyBeginTime to now and is written into the single live-time line, with days folded into
     * hours. Example: 3,725,000 ms is 3,725 s, or 1 h, 2 min and 5 s, shown with hours "01".
     */
    public String updateLiveProgress(long diffTime) {
        String totalTime;
        long time = diffTime / 1000;
        long minute = time / 60;
        long hour = minute / 60;
        long day = Math.abs(hour / 24);
        long hourRemain = Math.abs(hour % 24);
        long minutes = Math.abs(minute % 60);
        long second = Math.abs(time % 60);
        if (day > 0) {
            if (day < 10) {
                totalTime = "0" + day + ":";
            } else {
                totalTime = day + ":";
            }
        } else {
            totalTime = "00:";
        }
        if (hourRemain < 10) {
            totalTime = totalTime + "0" + hourRemain + ":";
        } else {
            totalTime = totalTime + hourRemain + ":";
        }
        if (minutes < 10) {
            totalTime = totalTime + "0" + minutes + ":";
        } else {
            totalTime = totalTime + (minutes) + ":";
        }
        if (second < 10) {
            totalTime = totalTime + "0" + second + ":";
        } else {
            totalTime = totalTime + (second) + ":";
        }
        String[] times = totalTime.split(":");

        int totalHours = Integer.parseInt(times[0]) * 24 + Integer.parseInt(times[1]);
        if (totalHours < 10) {

            String ee = "0" + totalHours + "时" + times[2] +
                    "分" + times[3] + "秒";
            liveTimeText.setText("当前直播已进行 " + ee);
        } else {
            String ff = totalHours + "时" +
                    times[2] + "分" + times[3] + "秒";
            liveTimeText.setText("当前直播已进行 " + ff);
        }
        return totalTime;
    }

    /**
     * Sends one chat message over the chat fragment's socket, in the same frame the send button
     * builds. The nickname falls back to the mobile number when the title is empty. toJson output
     * is spliced in without added quotes, so it must yield a quoted JSON value, while user_id is
     * placed inside quotes as it is.
     */
    public void sendBarrage(String message) {
        String barrageFrame = "42[\"msg\",{\"cmd\":1004,\"msg\":\"弹幕\",\"nickName\":" +
                JsonUtils.toJson(TextUtils.isEmpty(UserSession.getUserTitle()) ? UserSession.getMobile() : UserSession.getUserTitle()) +
                ",\"imgUrl\":" + JsonUtils.toJson(UserSession.getIconUrl()) +
                ",\"user_id\":\"" + UserSession.getUserId() +
                "\",\"show_id\":\"\",\"barrage\":0,\"data\":{\"msgbody\":" + JsonUtils.toJson(message) + "}}]";
        // Needs leftFragment, so this only works after the live room has been opened.
        leftFragment.socketClient.sendText(barrageFrame);
        commentInput.setText("");
    }

    /**
     * Wires the comment bar: share, like and send buttons, plus a watcher that greys the send text
     * while the input is empty. commentInput is bound after the listeners that read it, which
     * works because they read it only when clicked.
     */
    private void initCommentBar() {
        commentLayout = findViewById(R.id.ll_comment);
        sendText = (TextView) findViewById(R.id.tv_send);
        shareIcon = (ImageView) findViewById(R.id.iv_share);
        zanIcon = (ImageView) findViewById(R.id.iv_zan);
        likeView = (FlowLikeView) findViewById(R.id.flowLikeView);
        shareIcon.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                shareLive();
            }
        });
        zanIcon.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // A like both notifies the room through the chat fragment and plays the local
                // floating animation.
                leftFragment.sendLikeMessage();
                likeView.addLike();
            }
        });
        sendText.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Whitespace-only input is ignored, and trimmed input longer than 41 characters is
                // refused with a toast, so the longest message sent is 41 characters.
                if (!TextUtils.isEmpty(commentInput.getText().toString().trim())) {
                    if (commentInput.getText().toString().trim().length() > 41) {
                        ToastUtils.showToast("评论输入字体过长，请重新编辑");
                    } else {
                        InputMethodManager imm = (InputMethodManager) v.getContext().getSystemService(INPUT_METHOD_SERVICE);
                        if (imm.isActive()) {
                            imm.hideSoftInputFromWindow(v.getApplicationWindowToken(), 0);
                        }
                        // The same frame as sendBarrage, built inline from the trimmed text.
                        String barrageFrame = "42[\"msg\",{\"cmd\":1004,\"msg\":\"弹幕\",\"nickName\":" +
                                JsonUtils.toJson(TextUtils.isEmpty(UserSession.getUserTitle()) ? UserSession.getMobile() : UserSession.getUserTitle()) +
                                ",\"imgUrl\":" + JsonUtils.toJson(UserSession.getIconUrl()) +
                                ",\"user_id\":\"" + UserSession.getUserId() +
                                "\",\"show_id\":\"\",\"barrage\":0,\"data\":{\"msgbody\":" +
                                JsonUtils.toJson(commentInput.getText().toString().trim()) + "}}]";
                        leftFragment.socketClient.sendText(barrageFrame);
                        commentInput.setText("");
                    }
                }
            }
        });
        commentInput = (EditText) findViewById(R.id.et_msg);
        commentInput.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
                // Grey while empty, accent colour once there is text. The colour is only a hint,
                // since the click handler checks for emptiness itself.
                if (TextUtils.isEmpty(s)) {
                    sendText.setTextColor(Color.parseColor("#aaaaaa"));
                } else {
                    sendText.setTextColor(Color.parseColor("#EB6438"));
                }
            }

            @Override
            public void afterTextChanged(Editable s) {
            }
        });
    }

    /**
     * Infers the soft keyboard from the root frame's bottom edge: a shrink larger than
     * keyboardThreshold shows the mask, and a growth of the same size hides it. On a 1920-pixel
     * screen (threshold 640), a bottom moving from 1920 to 1100 shrinks by 820 and shows the mask.
     * Zero bottoms from the first layout are ignored, and tapping the mask hides the keyboard.
     */
    @Override
    public void onLayoutChange(View v, int left, int top, int right, int bottom, int oldLeft, int oldTop, int oldRight, int oldBottom) {

        if (oldBottom != 0 && bottom != 0 && (oldBottom - bottom) > keyboardThreshold) {
            maskView.setVisibility(View.VISIBLE);
        } else if (oldBottom != 0 && bottom != 0 && (bottom - oldBottom) > keyboardThreshold) {
            maskView.setVisibility(View.GONE);
        }
    }

    /**
     * Opens the gift picker. With a cached list it clears any earlier selection and rebuilds the
     * pager and one page dot per eight gifts. With an empty list it fetches the catalogue first
     * and does the same setup in the callback, or shows a toast on failure.
     */
    private void showGiftPanel() {
        hideKeyboard();
        if (giftList.size() > 0) {
            giftPanel.setVisibility(View.VISIBLE);
            for (int i = 0; i < giftList.size(); i++) {
                giftList.get(i).isChoose = false;
                selectedGiftId = "";
            }
            findViewById(R.id.view_gift).setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    giftPanel.setVisibility(View.GONE);
                }
            });
            giftPager = (ViewPager) findViewById(R.id.vp_gift);
            giftPager.setAdapter(new GiftPagerAdapter());
            int pageCount;
            // Ceiling division by eight: 16 gifts give 2 pages and 17 give 3. The adapter's
            // getCount uses the same rule, so dots and pages stay equal in number.
            if (giftList.size() % 8 == 0) {
                pageCount = giftList.size() / 8;
            } else {
                pageCount = giftList.size() / 8 + 1;
            }
            LinearLayout.LayoutParams pointLayoutParams;
            // Old dots are removed so that reopening the panel does not add a second row.
            pointLayout.removeAllViews();
            for (int i = 0; i < pageCount; i++) {
                View pointView = new View(CommonUtils.getContext());
                pointLayoutParams = new LinearLayout.LayoutParams(DensityUtils.dp2px(6), DensityUtils.dp2px(6));
                pointLayoutParams.setMargins(DensityUtils.dp2px(8), 0, 0, 0);
                pointView.setLayoutParams(pointLayoutParams);
                if (i == 0) {
                    pointView.setBackgroundResource(R.drawable.border_point_4dp);
                } else {
                    pointView.setBackgroundResource(R.drawable.border_point_trans_4dp);
                }
                pointLayout.addView(pointView);
            }
            giftPager.setOnPageChangeListener(new ViewPager.OnPageChangeListener() {
                @Override
                public void onPageScrolled(int i, float v, int i1) {

                }

                @Override
                public void onPageSelected(int position) {
                    // Fills only the dot whose index matches the selected page and clears the
                    // rest.
                    for (int j = 0; j < pointLayout.getChildCount(); j++) {
                        if (j == position) {
                            pointLayout.getChildAt(j).setBackgroundResource(R.drawable.border_point_4dp);
                        } else {
                            pointLayout.getChildAt(j).setBackgroundResource(R.drawable.border_point_trans_4dp);
                        }
                    }
                }

                @Override
                public void onPageScrollStateChanged(int i) {
                }
            });
        } else {
            LogUtils.log("获取礼物列表2");
            // Same query and setup as the cached branch. The list is kept only when resultCode is
            // "01" and the list is non-empty; otherwise the panel stays closed without a message.
            OkGo.<String>get(ApiConfig.BASE_URL + "/20/service/queryGift.action").tag(this)
                    .params("userID", "1")
                    .params("pageNo", 1)
                    .params("pageSize", 100)
                    .execute(new StringCallback() {
                        @Override
                        public void onSuccess(String s, Call call, Response response) {
                            LogUtils.log("queryGift-------" + s);
                            try {
                                GiftInfoBean data = JsonUtils.fromJson(s, GiftInfoBean.class);
                                if (data.resultCode.equals("01") && data.params != null && data.params.list.size() > 0) {
                                    giftList = data.params.list;
                                    giftPanel.setVisibility(View.VISIBLE);
                                    for (int j = 0; j < giftList.size(); j++) {
                                        giftList.get(j).isChoose = false;
                                        selectedGiftId = "";
                                    }
                                    findViewById(R.id.view_gift).setOnClickListener(new View.OnClickListener() {
                                        @Override
                                        public void onClick(View v) {
                                            giftPanel.setVisibility(View.GONE);
                                        }
                                    });
                                    giftPager = (ViewPager) findViewById(R.id.vp_gift);
                                    giftPager.setAdapter(new GiftPagerAdapter());
                                    int pageCount;
                                    if (giftList.size() % 8 == 0) {
                                        pageCount = giftList.size() / 8;
                                    } else {
                                        pageCount = giftList.size() / 8 + 1;
                                    }
                                    LinearLayout.LayoutParams pointLayoutParams;
                                    pointLayout.removeAllViews();
                                    LogUtils.log("vp_gift.getChildCount(----" + pageCount);
                                    for (int j = 0; j < pageCount; j++) {
                                        View pointView = new View(CommonUtils.getContext());
                                        pointLayoutParams = new LinearLayout.LayoutParams(DensityUtils.dp2px(6), DensityUtils.dp2px(6));
                                        pointLayoutParams.setMargins(DensityUtils.dp2px(8), 0, 0, 0);
                                        pointView.setLayoutParams(pointLayoutParams);
                                        if (j == 0) {
                                            pointView.setBackgroundResource(R.drawable.border_point_4dp);
                                        } else {
                                            pointView.setBackgroundResource(R.drawable.border_point_trans_4dp);
                                        }
                                        pointLayout.addView(pointView);
                                    }
                                    giftPager.setOnPageChangeListener(new ViewPager.OnPageChangeListener() {
                                        @Override
                                        public void onPageScrolled(int i, float v, int i1) {

                                        }

                                        @Override
                                        public void onPageSelected(int position) {
                                            for (int j = 0; j < pointLayout.getChildCount(); j++) {
                                                if (j == position) {
                                                    pointLayout.getChildAt(j).setBackgroundResource(R.drawable.border_point_4dp);
                                                } else {
                                                    pointLayout.getChildAt(j).setBackgroundResource(R.drawable.border_point_trans_4dp);
                                                }
                                            }
                                        }

                                        @Override
                                        public void onPageScrollStateChanged(int i) {
                                        }
                                    });
                                }
                            } catch (Exception e1) {
                                ToastUtils.showToast("数据异常");
                            }
                        }

                        @Override
                        public void onError(Call call, Response response, Exception e) {
                            super.onError(call, response, e);
                            ToastUtils.showToast("网络异常");
                        }
                    });
        }
    }

    /**
     * Creates a view-purchase order priced at view_pass and opens its payment page. payingForGift
     * is cleared so that onResume checks the purchase rather than a gift.
     */
    private void payForView() {
        OkGo.<String>post(ApiConfig.H5_URL + "/mwh5/api/mwh5/pay/payView.do").tag(VideoDetailsActivity.this)
                .params("userId", UserSession.getUserId())
                .params("open_id", "")
                .params("video_id", "")
                .params("live_id", getIntent().getStringExtra("id"))
                .params("receive_user_id", "1")
                .params("type", "2")
                .params("money", videoInfo.data.view_pass)
                .params("source", "2")
                .execute(new StringCallback() {
                    @Override
                    public void onSuccess(String s, Call call, Response response) {
                        LogUtils.log("payView-------" + s);
                        Log.e("payView-------", s);
                        try {
                            PayStateBean data = JsonUtils.fromJson(s, PayStateBean.class);
                            if (data.code.equals("200")) {
                                orderNo = data.data.orderNo;
                                payingForGift = false;
                                // The view order's page URL arrives as mwebUrl, unlike the gift
                                // order's mweb_url.
                                loadPayWebPage(data.data.mwebUrl);
                            } else {
                                ToastUtils.showToast("网络异常");
                            }
                        } catch (Exception e1) {
                            ToastUtils.showToast("数据异常");
                        }
                    }

                    @Override
                    public void onError(Call call, Response response, Exception e) {
                        super.onError(call, response, e);
                        ToastUtils.showToast("网络异常");
                    }
                });
    }

    /**
     * Treats selectedGiftId as an index into giftList. A gift with value 0 is shown at once
     * without payment; otherwise a gift order is created and its payment page opened with
     * payingForGift set, so that onResume checks the gift result.
     */
    public void sendGift(String id) {
        // id must be a valid index into the current giftList, as set by a gift tap.
        GiftInfoBean.DataList gift = giftList.get(Integer.parseInt(id));
        giftName = gift.giftName;
        giftImage = gift.giftImg;
        if (gift.giveCurrencyValue == 0) {
            //赠送礼物，不需要支付
            giftPanel.setVisibility(View.GONE);
            leftFragment.showGift(UserSession.getUserTitle(), giftImage, 1, giftName);
        } else {
            // giveCurrencyValue is divided by 100.0 both for the money field and for the price
            // label, so a value of 990 is sent as 9.9.
            OkGo.<String>post(ApiConfig.H5_URL + "/mwh5/api/mwh5/pay/payGift.do").tag(VideoDetailsActivity.this)
                    .params("userId", UserSession.getUserId())
                    .params("userName", UserSession.getUserTitle())
                    .params("gender", "")
                    .params("address", "")
                    .params("phoneNumber", UserSession.getMobile())
                    .params("imgUrl", UserSession.getIconUrl())
                    .params("receiveUserID", "1")
                    .params("receiveLiveID", videoInfo.data.id)
                    .params("receiveVideoID", videoInfo.data.id)
                    .params("giftID", gift.id)
                    .params("giftCount", "1")
                    .params("thirdKey", "")
                    .params("money", gift.giveCurrencyValue / 100.0)
                    .params("source", "2")
                    .params("type", "2")
                    .params("open_id", "")
                    .execute(new StringCallback() {
                        @Override
                        public void onSuccess(String s, Call call, Response response) {
                            LogUtils.log("payGift-------" + s);
                            Log.e("payGift-------", s);
                            try {
                                PayStateBean data = JsonUtils.fromJson(s, PayStateBean.class);
                                if (data.code.equals("200")) {
                                    orderNo = data.data.orderNo;
                                    payingForGift = true;
                                    loadPayWebPage(data.data.mweb_url);
                                } else {
                                    ToastUtils.showToast("网络异常");
                                }
                            } catch (Exception e1) {
                                ToastUtils.showToast("数据异常");
                            }
                        }

                        @Override
                        public void onError(Call call, Response response, Exception e) {
                            super.onError(call, response, e);
                            ToastUtils.showToast("网络异常");
                        }
                    });
        }
    }

    /**
     * Pages the gift list eight to a page over the vp_gift layout, whose eight slots are looked up
     * by id on each page. The selection lives in the activity's giftList, so a tap rebuilds the
     * whole adapter to redraw the highlights.
     */
    class GiftPagerAdapter extends PagerAdapter {
        /**
         * These slot lists are overwritten by each instantiateItem call; bindGiftPage receives
         * them as arguments, so each page's listeners keep their own lists.
         */
        private ArrayList<LinearLayout> giftItemLayouts;
        private ArrayList<ImageView> giftImageViews;
        private ArrayList<TextView> giftNameViews;
        private ArrayList<TextView> giftPriceViews;

        @Override
        public int getCount() {
            // Ceiling of size / 8; an empty list gives 0 pages.
            if (giftList.size() % 8 == 0) {
                return giftList.size() / 8;
            } else {
                return giftList.size() / 8 + 1;
            }
        }

        @Override
        public boolean isViewFromObject(View view, Object object) {
            // The page view itself is the key object returned by instantiateItem.
            return view == object;
        }

        @Override
        public Object instantiateItem(ViewGroup container, final int position) {
            View inflate = CommonUtils.inflateView(R.layout.vp_gift);
            giftItemLayouts = new ArrayList<>();
            giftItemLayouts.add((LinearLayout) inflate.findViewById(R.id.ll_1));
            giftItemLayouts.add((LinearLayout) inflate.findViewById(R.id.ll_2));
            giftItemLayouts.add((LinearLayout) inflate.findViewById(R.id.ll_3));
            giftItemLayouts.add((LinearLayout) inflate.findViewById(R.id.ll_4));
            giftItemLayouts.add((LinearLayout) inflate.findViewById(R.id.ll_5));
            giftItemLayouts.add((LinearLayout) inflate.findViewById(R.id.ll_6));
            giftItemLayouts.add((LinearLayout) inflate.findViewById(R.id.ll_7));
            giftItemLayouts.add((LinearLayout) inflate.findViewById(R.id.ll_8));

            giftImageViews = new ArrayList<>();
            giftImageViews.add((ImageView) inflate.findViewById(R.id.iv_gift_1));
            giftImageViews.add((ImageView) inflate.findViewById(R.id.iv_gift_2));
            giftImageViews.add((ImageView) inflate.findViewById(R.id.iv_gift_3));
            giftImageViews.add((ImageView) inflate.findViewById(R.id.iv_gift_4));
            giftImageViews.add((ImageView) inflate.findViewById(R.id.iv_gift_5));
            giftImageViews.add((ImageView) inflate.findViewById(R.id.iv_gift_6));
            giftImageViews.add((ImageView) inflate.findViewById(R.id.iv_gift_7));
            giftImageViews.add((ImageView) inflate.findViewById(R.id.iv_gift_8));

            giftNameViews = new ArrayList<>();
            giftNameViews.add((TextView) inflate.findViewById(R.id.tv_gift_1));
            giftNameViews.add((TextView) inflate.findViewById(R.id.tv_gift_2));
            giftNameViews.add((TextView) inflate.findViewById(R.id.tv_gift_3));
            giftNameViews.add((TextView) inflate.findViewById(R.id.tv_gift_4));
            giftNameViews.add((TextView) inflate.findViewById(R.id.tv_gift_5));
            giftNameViews.add((TextView) inflate.findViewById(R.id.tv_gift_6));
            giftNameViews.add((TextView) inflate.findViewById(R.id.tv_gift_7));
            giftNameViews.add((TextView) inflate.findViewById(R.id.tv_gift_8));

            giftPriceViews = new ArrayList<>();
            giftPriceViews.add((TextView) inflate.findViewById(R.id.tv_gift_prize_1));
            giftPriceViews.add((TextView) inflate.findViewById(R.id.tv_gift_prize_2));
            giftPriceViews.add((TextView) inflate.findViewById(R.id.tv_gift_prize_3));
            giftPriceViews.add((TextView) inflate.findViewById(R.id.tv_gift_prize_4));
            giftPriceViews.add((TextView) inflate.findViewById(R.id.tv_gift_prize_5));
            giftPriceViews.add((TextView) inflate.findViewById(R.id.tv_gift_prize_6));
            giftPriceViews.add((TextView) inflate.findViewById(R.id.tv_gift_prize_7));
            giftPriceViews.add((TextView) inflate.findViewById(R.id.tv_gift_prize_8));

            try {
                ArrayList<GiftInfoBean.DataList> pageGifts = new ArrayList<>();
                // On the last page the remaining count is taken: with 17 gifts, page 2 gets 17 −
                // 16 = 1 gift, and a remainder of exactly 8 takes all eight.
                if (giftList.size() - position * 8 == 8) {
                    for (int i = 0; i < 8; i++) {
                        pageGifts.add(giftList.get(position * 8 + i));
                    }
                } else {
                    for (int i = 0; i < giftList.size() - position * 8; i++) {
                        pageGifts.add(giftList.get(position * 8 + i));
                    }
                }

                // The try keeps a failed binding from stopping the page from being added to the
                // pager.
                bindGiftPage(giftItemLayouts, giftImageViews, giftNameViews, giftPriceViews, pageGifts);
            } catch (Exception e1) {

            }
            container.addView(inflate);
            return inflate;
        }

        @Override
        public void destroyItem(ViewGroup container, int position, Object object) {
            container.removeView((View) object);
        }

        /**
         * Fills the first giftList.size() slots of one page, highlighting chosen gifts and pricing
         * them at value / 100 (990 shows ¥9.9, and 0 shows the free label), then hides the unused
         * slots. The giftList parameter is this page's slice and shadows the activity field.
         */
        public void bindGiftPage(final ArrayList<LinearLayout> giftItemLayouts, ArrayList<ImageView> giftImageViews,
                                 ArrayList<TextView> giftNameViews, ArrayList<TextView> giftPriceViews, final ArrayList<GiftInfoBean.DataList> giftList) {
            for (int i = 0; i < giftList.size(); i++) {
                Glide.with(VideoDetailsActivity.this).load(giftList.get(i).giftImg).into(giftImageViews.get(i));
                giftNameViews.get(i).setText(giftList.get(i).giftName);
                double priceValue = giftList.get(i).giveCurrencyValue / 100.0;
                if (priceValue == 0) {
                    giftPriceViews.get(i).setText("免费");
                } else {
                    giftPriceViews.get(i).setText("¥" + priceValue);
                }
                giftImageViews.get(i).setVisibility(View.VISIBLE);
                giftNameViews.get(i).setVisibility(View.VISIBLE);
                giftPriceViews.get(i).setVisibility(View.VISIBLE);
                if (giftList.get(i).isChoose) {
                    giftItemLayouts.get(i).setBackgroundResource(R.drawable.border_red_trans);
                } else {
                    giftItemLayouts.get(i).setBackgroundResource(R.color.transparent);
                }
                final int itemIndex = i;
                giftItemLayouts.get(i).setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        int currentItem = giftPager.getCurrentItem();
                        // The global index is page × 8 + slot: slot 3 on page 1 is gift 11, which
                        // sendGift later reads back.
                        int chooseItem = currentItem * 8 + itemIndex;
                        selectedGiftId = chooseItem + "";
                        LogUtils.log("currentItem-----" + chooseItem);
                        // 选中状态记录在完整的礼物列表上
                        ArrayList<GiftInfoBean.DataList> allGifts = VideoDetailsActivity.this.giftList;
                        // Exactly one gift across the whole list is marked chosen, so the
                        // highlight survives paging.
                        for (int m = 0; m < allGifts.size(); m++) {
                            if (m == chooseItem) {
                                allGifts.get(m).isChoose = true;
                            } else {
                                allGifts.get(m).isChoose = false;
                            }
                        }

                        // A new adapter redraws every page with the new highlight, and the page
                        // that was showing is set back afterwards.
                        int currentItem1 = giftPager.getCurrentItem();
                        giftPager.setAdapter(new GiftPagerAdapter());
                        giftPager.setCurrentItem(currentItem1);
                    }
                });
            }
            // Slots past the page's gift count are hidden, so a short last page shows no empty
            // placeholders.
            for (int i = giftList.size(); i < 8; i++) {
                giftImageViews.get(i).setVisibility(View.GONE);
                giftNameViews.get(i).setVisibility(View.GONE);
                giftPriceViews.get(i).setVisibility(View.GONE);
            }
        }
    }

    /**
     * Forwards a batch of chat messages to the fullscreen panel, when one exists, and to the
     * inline control panel.
     */
    public void dispatchComments(ArrayList<CommentBean> messages) {
        if (controlPanel.fullscreenPanel != null) {
            controlPanel.fullscreenPanel.addChatMessages(messages);
        }
        if (controlPanel != null) {
            controlPanel.addChatMessages(messages);
        }
    }

    /**
     * Shares the show as a WeChat mini-program card to a chat. Without storage permission it only
     * requests it, so the user must tap again. The thumbnail is the current cover view saved to a
     * file, decoded, scaled to 256×211 and encoded as PNG bytes.
     */
    public void shareWeChatMini() {
        if (ActivityCompat.checkSelfPermission(CommonUtils.getContext(), Manifest.permission.WRITE_EXTERNAL_STORAGE)
                != PackageManager.PERMISSION_GRANTED) {
            ActivityCompat.requestPermissions(this, ShareDialog.storagePermissions, 1);
        } else {
            IWXAPI wxApi = WXAPIFactory.createWXAPI(this, "YOUR_WECHAT_APP_ID");
            WXMiniProgramObject miniProgramObj = new WXMiniProgramObject();
            miniProgramObj.webpageUrl = videoInfo.data.share_url;
            miniProgramObj.userName = "YOUR_MINI_PROGRAM_ID";
            // The mini-program path carries the show id from the intent as its liveid query.
            miniProgramObj.path = "pages/liveKing/mwLive" +
                    "?liveid=" + getIntent().getStringExtra("id");
            WXMediaMessage msg = new WXMediaMessage(miniProgramObj);
            msg.title = "【云剧场】" + videoInfo.data.live_name;
            msg.description = "您的好友邀您一起看戏！";
            String path = ImageUtils.saveViewToFile(controlPanel.findViewById(R.id.video_cover));
            Bitmap bmp = BitmapFactory.decodeFile(path);
            Bitmap thumbBmp = Bitmap.createScaledBitmap(bmp, 256, 211, true);
            // The full-size bitmap is recycled once the scaled copy exists; only the copy is used
            // after this point.
            bmp.recycle();
            File f = new File(path);
            LogUtils.log(f.length() + "-----file-length");
            msg.thumbData = ShareDialog.bitmapToPngBytes(thumbBmp, true); // 设置缩略图
            SendMessageToWX.Req req = new SendMessageToWX.Req();
            req.transaction = "";
            // WXSceneSession sends the card to a single chat rather than to the moments feed.
            req.scene = SendMessageToWX.Req.WXSceneSession;
            req.message = msg;
            wxApi.sendReq(req);
        }
    }

    /**
     * Shares the show's web page to the WeChat moments feed through the Umeng share API, with the
     * remote cover image as thumbnail. Unlike the other channels it does not check storage
     * permission first.
     */
    public void shareWeChatCircle() {
        UMWeb web = new UMWeb(videoInfo.data.share_url);
        web.setTitle("【云剧场】" + videoInfo.data.live_name);
        web.setDescription("您的好友邀您一起看戏！");
        web.setThumb(new UMImage(CommonUtils.getContext(), videoInfo.data.live_cover_url));
        new ShareAction(this).setPlatform(SHARE_MEDIA.WEIXIN_CIRCLE).withText("【云剧场】" + videoInfo.data.live_name).withMedia(web)
                .setCallback(shareListener).share();
    }

    /**
     * QQ share of the same web card, with the bundled logo as thumbnail; without storage
     * permission it only requests it.
     */
    public void shareQQ() {
        if (ActivityCompat.checkSelfPermission(CommonUtils.getContext(), Manifest.permission.WRITE_EXTERNAL_STORAGE)
                != PackageManager.PERMISSION_GRANTED) {
            ActivityCompat.requestPermissions(this, storagePermissions, 1);
        } else {
            UMWeb web = new UMWeb(videoInfo.data.share_url);
            web.setTitle("【云剧场】" + videoInfo.data.live_name);//标题
            web.setDescription("您的好友邀您一起看戏！");//描述
            web.setThumb(new UMImage(CommonUtils.getContext(), R.drawable.iconlogin));  //缩略图
            new ShareAction(this).setPlatform(SHARE_MEDIA.QQ).withText("【云剧场】" + videoInfo.data.live_name).withMedia(web)
                    .setCallback(shareListener).share();
        }
    }

    /**
     * Weibo share as plain text, the show name followed by the share URL; without storage
     * permission it only requests it.
     */
    public void shareWeibo() {
        if (ActivityCompat.checkSelfPermission(CommonUtils.getContext(), Manifest.permission.WRITE_EXTERNAL_STORAGE)
                != PackageManager.PERMISSION_GRANTED) {
            ActivityCompat.requestPermissions(this, storagePermissions, 1);
        } else {
            UMWeb web = new UMWeb(videoInfo.data.share_url);
            web.setTitle("【云剧场】" + videoInfo.data.live_name);//标题
            web.setDescription("您的好友邀您一起看戏！");//描述
            web.setThumb(new UMImage(CommonUtils.getContext(), R.drawable.iconlogin));  //缩略图
            new ShareAction(this).setPlatform(SHARE_MEDIA.SINA).withText("【云剧场】" + videoInfo.data.live_name + "     " + videoInfo.data.share_url)
                    .setCallback(shareListener).share();
        }
    }

    /**
     * Opens the share dialog and immediately triggers its card button. It relies on beginTimeText
     * having been set by shareLive or showReplayPlayer.
     */
    public void shareViaPoster() {
        ShareDialog.showShareDialog(this, videoInfo.data.live_name, videoInfo.data.live_cover_url, beginTimeText, videoInfo.data.share_url);
        ShareDialog.shareCard.callOnClick();
    }

    /**
     * Common callback for the Umeng shares; only success is handled.
     */
    UMShareListener shareListener = new UMShareListener() {
        @Override
        public void onStart(SHARE_MEDIA share_media) {
            LogUtils.log("onStart");
        }

        @Override
        public void onResult(SHARE_MEDIA platform) {
            // shareDialog is only created by showAppointDialog, so the dismiss is wrapped for
            // shares started from elsewhere.
            try {
                shareDialog.dismiss();
            } catch (Exception e) {
            }
            ToastUtils.showToast("分享成功");
        }

        @Override
        public void onError(SHARE_MEDIA platform, Throwable t) {
        }

        @Override
        public void onCancel(SHARE_MEDIA platform) {
        }
    };

    /**
     * Tells which kind of order the next payment return refers to: true after payGift, false after
     * payView.
     */
    public boolean payingForGift = false;

    /**
     * Loads a payment page in the in-layout WebView with JavaScript on. The first URL is passed to
     * PayWebViewClient.shouldOverrideUrlLoading directly, so it gets the same handling as later
     * navigations: a pay-app link opens externally, and anything else loads with the added Referer
     * header. A null or empty URL loads nothing.
     */
    private void loadPayWebPage(String url) {
        webView = (WebView) findViewById(R.id.webView);
        webView.getSettings().setJavaScriptEnabled(true);
        if (ActivityCompat.checkSelfPermission(CommonUtils.getContext(), Manifest.permission.WRITE_EXTERNAL_STORAGE)
                != PackageManager.PERMISSION_GRANTED) {
            ActivityCompat.requestPermissions(this, storagePermissions, 2);
        }
        webView.requestFocus();
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            // From API 21 the default blocks HTTP content on HTTPS pages; this setting allows it.
            webView.getSettings().setMixedContentMode(WebSettings.MIXED_CONTENT_ALWAYS_ALLOW);
        }
        if (url != null && !"".equals(url)) {
            PayWebViewClient payWebViewClient = new PayWebViewClient();
            payWebViewClient.shouldOverrideUrlLoading(webView, url);
            webView.setWebViewClient(payWebViewClient);
        }
    }

    /**
     * Routes every payment navigation either to an external pay app or back into this WebView with
     * the extra header.
     */
    class PayWebViewClient extends WebViewClient {
        @Override
        public boolean shouldOverrideUrlLoading(WebView view, String url) {
            LogUtils.log("url-----" + url);
            Log.e("===10=====", "=====3=======" + url);
            // A WeChat pay-scheme link is handed to the system as a view intent, and
            // returningFromPay makes the next onResume query the order.
            if (url.startsWith("weixin://wap/pay?")) {
                Log.e("===10=====", "=======4=====");
                //启动微信支付
                returningFromPay = true;
                Intent intent = new Intent();
                intent.setAction(Intent.ACTION_VIEW);
                intent.setData(Uri.parse(url));
                startActivity(intent);
                return true;
            } else {
                Log.e("===10=====", "======5======" + url);
                // 加载的url  添加 referer
                HashMap<String, String> extraHeaders = new HashMap<>();
                extraHeaders.put("Referer", "http://wap.pay-referer.example/");
                view.loadUrl(url, extraHeaders);
                return true;
            }
        }

        @Override
        public void onReceivedSslError(WebView view, SslErrorHandler handler, SslError error) {
            // Any certificate error cancels the load.
            handler.cancel();
        }
    }

    /**
     * Set when control leaves for the pay app; onResume consumes it once.
     */
    private boolean returningFromPay = false;

    /**
     * On the first resume after a pay-app handoff, queries the order named by orderNo. A gift
     * payment that succeeded closes the panel, shows the gift and refreshes the third tab; a view
     * purchase goes through checkViewPayResult.
     */
    @Override
    protected void onResume() {
        super.onResume();
        if (returningFromPay) {
            // Cleared before the query so that a second resume does not repeat it.
            returningFromPay = false;
            //尝试获取支付结果，更改UI
            if (payingForGift) {
                //礼物支付返回
                OkGo.<String>post(ApiConfig.H5_URL + "/mwh5/api/mwh5/pay/gitfWebPayResult.do")
                        .tag(this)
                        .params("orderNum", orderNo)
                        .execute(new StringCallback() {
                            @Override
                            public void onSuccess(String s, Call call, Response response) {
                                LogUtils.log("gitfWebPayResult-------" + s);
                                Log.e("gitfWebPayResult-------", s);
                                StateInfoPayBean data = JsonUtils.fromJson(s, StateInfoPayBean.class);
                                // Success means code "200" with data "1"; any other reply shows
                                // the retry toast.
                                if (data.code.equals("200") && data.data.equals("1")) {
                                    ToastUtils.showToast("支付成功");
                                    giftPanel.setVisibility(View.GONE);
                                    leftFragment.showGift(UserSession.getUserTitle(), giftImage, 1, giftName);
                                    // rightFragment exists only when the SW_STATE preference is
                                    // on, the same switch that shows the gift icon.
                                    rightFragment.refresh();
                                } else {
                                    ToastUtils.showToast("支付失败，请重新支付");
                                }
                            }

                            @Override
                            public void onError(Call call, Response response, Exception e) {
                                super.onError(call, response, e);
                                ToastUtils.showToast("网络异常");
                            }
                        });
            } else {
                //购买权限支付返回
                checkViewPayResult();
            }
        }
    }

    /**
     * Confirms a view purchase. On success it books the show through appointLive unless the user
     * is already appointed, and appointLive's dialog then offers a reload.
     */
    private void checkViewPayResult() {
        OkGo.<String>post(ApiConfig.H5_URL + "/mwh5/api/mwh5/pay/liveViewPayResult.do")
                .tag(this)
                .params("orderNum", orderNo)
                .execute(new StringCallback() {
                    @Override
                    public void onSuccess(String s, Call call, Response response) {
                        LogUtils.log("gitfWebPayResult-------" + s);
                        Log.e("gitfWebPayResult-------", s);
                        StateInfoPayBean data = JsonUtils.fromJson(s, StateInfoPayBean.class);
                        if (data.code.equals("200") && data.data.equals("1")) {
                            ToastUtils.showToast("支付成功");
                            if (!isAppointed) {
                                appointLive();
                            }
                        } else {
                            ToastUtils.showToast("支付失败，请重新支付");
                        }
                    }

                    @Override
                    public void onError(Call call, Response response, Exception e) {
                        super.onError(call, response, e);
                        ToastUtils.showToast("网络异常");
                    }
                });
    }

    /**
     * Reloads the stream, then toggles fullscreen on the newly created panel.
     */
    public void restartPlayback() {
        reloadVideo();
        controlPanel.toggleFullscreen();
    }

    /**
     * Releases the shared media player, points it at the m3u8 URL and rebuilds the control panel.
     * showLivePlayer then replaces the panel again and reruns setUp for the current status, and
     * start() begins playback.
     */
    public void reloadVideo() {
        LogUtils.log("refresh");
        org.salient.artplayer.MediaPlayerManager.instance().releaseMediaPlayer();
        org.salient.artplayer.MediaPlayerManager.instance().setDataSource(videoInfo.data.play_m3u8_url, null);
        controlPanel = new ControlPanel(this);
        controlPanel.findViewById(R.id.video_cover).setVisibility(View.GONE);
        videoView.setControlPanel(controlPanel);
        videoView.setUp(videoInfo.data.play_m3u8_url);
        showLivePlayer();
        videoView.start();
    }
}
