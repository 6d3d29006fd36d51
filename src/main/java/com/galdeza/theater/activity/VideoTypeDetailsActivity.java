/*
 * Shows one video with its player, details, similar videos and a paged comment list, and lets the
 * user favorite the video, post and like comments, and share it. The video id comes from the
 * intent. loadVideoData fetches the details and the similar videos, and loadComments fetches one
 * comment page at a time. Each response stores its result in a field and then creates or refreshes
 * the single adapter, which builds its rows from videoInfo, similarBean, comments and the paging
 * flags. Every reload resets comments, noMoreData, isLoadingMore and pageIndex before asking for
 * page 1. Layout height changes switch the bottom bar between icon mode and send mode, and on
 * destroy the played seconds are posted as watch history.
 */
package com.galdeza.theater.activity;

import android.Manifest;
import android.content.ClipboardManager;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.res.Configuration;
import android.graphics.Color;
import android.os.Bundle;
import android.support.v4.app.ActivityCompat;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.bumptech.glide.load.engine.DiskCacheStrategy;
import com.bumptech.glide.Glide;
import com.galdeza.theater.R;
import com.galdeza.theater.base.ApiConfig;
import com.galdeza.theater.base.BaseActivity;
import com.galdeza.theater.bean.AppointStateBean;
import com.galdeza.theater.bean.CollectStateInfoBean;
import com.galdeza.theater.bean.StateInfoBean;
import com.galdeza.theater.bean.VideoCommendBean;
import com.galdeza.theater.bean.VideoCommentListBean;
import com.galdeza.theater.bean.VideoDitailsInfoBean;
import com.galdeza.theater.control.ControlPanel;
import com.galdeza.theater.event.LoginEvent;
import com.galdeza.theater.util.CommonUtils;
import com.galdeza.theater.util.DateUtils;
import com.galdeza.theater.util.JsonUtils;
import com.galdeza.theater.util.LogUtils;
import com.galdeza.theater.util.PrefsStore;
import com.galdeza.theater.util.ShareDialog;
import com.galdeza.theater.util.TimeUtils;
import com.galdeza.theater.util.ToastUtils;
import com.galdeza.theater.util.UserSession;
import com.galdeza.theater.view.CircularImage;
import com.galdeza.theater.view.LoginDialog;
import com.lzy.okgo.OkGo;
import com.lzy.okgo.callback.StringCallback;
import com.tencent.tauth.Tencent;
import com.umeng.analytics.MobclickAgent;
import com.umeng.socialize.ShareAction;
import com.umeng.socialize.UMShareAPI;
import com.umeng.socialize.bean.SHARE_MEDIA;
import com.umeng.socialize.media.UMImage;
import com.umeng.socialize.media.UMWeb;

import java.util.ArrayList;
import java.util.Date;

import okhttp3.Call;
import okhttp3.Response;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;
import org.salient.artplayer.MediaPlayerManager;
import org.salient.artplayer.VideoView;

/**
 * Registers itself in initView as the layout-change listener of the R.id.fl root, so it can tell
 * when the soft keyboard opens or closes. The inner adapter reads this activity's fields directly,
 * so a change to those fields reaches the screen only after notifyDataSetChanged or a fresh
 * adapter.
 */
public class VideoTypeDetailsActivity extends BaseActivity implements View.OnLayoutChangeListener {
    /**
     * Looked up again in bindVideoData and playVideo, and null until the first details response is
     * bound, which is why the similar-video click wraps pause() in a try.
     */
    VideoView videoView;

    private View keyboardMask;
    private RelativeLayout commentLayout;
    private RecyclerView recyclerView;
    /**
     * Holds the last parsed details response and is replaced on each loadVideoData success. The
     * header row, the share methods, postComment, setCollected and saveWatchHistory all read it.
     */
    public VideoDitailsInfoBean videoInfo;
    /**
     * Holds the last similar-videos response; the header row rebuilds its list of items from it on
     * every bind.
     */
    private VideoCommendBean similarBean;
    private VideoDetailAdapter adapter;
    private ImageView collectIcon;
    private ImageView collectFloatIcon;
    private TextView collectText;
    private TextView collectFloatText;
    private ControlPanel controlPanel;
    private ImageView questionIcon;
    /**
     * Local copy of the favorite state. bindVideoData sets it from data.isFavorite, where 0 means
     * not favorited. After that it changes only when a favorites request returns code 200 with
     * data true, and the like icon and the control panel labels follow it.
     */
    public boolean isCollected;
    private TextView commentCountView;
    private ImageView likeIcon;
    private ImageView commentIcon;
    private ImageView shareIcon;
    private TextView introText;
    private LinearLayout introLayout;
    private LoginDialog loginDialog;
    private EditText commentInput;
    private TextView sendButton;
    private View loadingView;
    private View rootLayout;
    private LinearLayoutManager layoutManager;
    private String userId;
    private String videoId;
    /**
     * The total reported by the server; it is compared with comments.size() to set noMoreData and
     * is shown in the header as the count followed by 条.
     */
    private int commentTotal;
    /**
     * The details' watchs value. It is saved as a truncated int under "watchs", so 1523.7 is
     * stored as 1523, and onDestroy writes 0 back to that key.
     */
    private double watchCount;
    /**
     * Display height in pixels, read once in initView. keyboardThreshold is a third of it, so a
     * 1920 px display gives 640.
     */
    private int screenHeight = 0;
    private int keyboardThreshold = 0;


    /**
     * Every comment page loaded so far, in order. The comment row at adapter position p shows
     * comments.get(p - 2), because two header rows come first. loadComments only appends, so each
     * reload must clear this list before asking for page 1.
     */
    private ArrayList<VideoCommentListBean.List> comments = new ArrayList<>();

    /**
     * Stops the scroll listener from asking for another page while one is pending. It is set true
     * before each page request and cleared when loadComments gets a successful response.
     */
    private boolean isLoadingMore = false;
    /**
     * True once the loaded count reaches the server total, or after a failed comment request. It
     * stops further paging and decides which footer state is drawn.
     */
    private boolean noMoreData = false;
    /**
     * 1-based page number sent as page_index. The scroll listener increments it, and every reload
     * sets it back to 1.
     */
    private int pageIndex = 1;

    private View noNetLayout;

    @Override
    protected int getLayoutResId() {
        return R.layout.activity_video_type;
    }


    @Override
    protected void initData() {
        PrefsStore.putInt("aaaa", 0);
    }

    @Override
    protected void initView(Bundle savedInstanceState) {
        // Measured once at setup. onLayoutChange compares bottom-edge moves against the derived
        // third.
        screenHeight = getWindowManager().getDefaultDisplay().getHeight();
        keyboardThreshold = screenHeight / 3;
        noNetLayout = findViewById(R.id.ll_no_net);
        findViewById(R.id.iv_return).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                VideoTypeDetailsActivity.this.finish();
            }
        });
        // Reload button. It shows the full-screen loading view, resets paging the same way the
        // login event and a posted comment do, then requests the details and page 1 again.
        findViewById(R.id.tv_refresh).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                CommonUtils.setVisible(loadingView, true);
                // Cleared first because loadComments appends. Without this, the new page 1 would
                // land after the old rows.
                comments.clear();
                noMoreData = false;
                isLoadingMore = true;
                pageIndex = 1;
                loadVideoData();
                loadComments(false);
            }
        });


        rootLayout = findViewById(R.id.fl);
        // A tap on the background dismisses the keyboard; the layout then grows back and
        // onLayoutChange restores the icons.
        rootLayout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                hideKeyboard();
            }
        });
        findViewById(R.id.fl).addOnLayoutChangeListener(this);
        loadingView = findViewById(R.id.fl_loading);
        keyboardMask = findViewById(R.id.view);
        CommonUtils.setVisible(loadingView, true);

        // Records an analytics event with a category and a label for opening this page.
        MobclickAgent.onEvent(CommonUtils.getContext(), "视频", "视频播放页");

        // Needed so onEventMainThread receives LoginEvent; onDestroy unregisters it.
        EventBus.getDefault().register(this);

        questionIcon = (ImageView) findViewById(R.id.iv_quesheng);
        commentCountView = (TextView) findViewById(R.id.tv_comments_count);
        introText = (TextView) findViewById(R.id.tv_intro);
        sendButton = (TextView) findViewById(R.id.tv_send);
        introLayout = (LinearLayout) findViewById(R.id.ll_intro);
        commentLayout = (RelativeLayout) findViewById(R.id.rl_comment);

        commentInput = (EditText) findViewById(R.id.tv_comment);
        // In touch mode the first tap on an unfocused EditText only gives it focus and does not
        // fire onClick, so this focus listener prompts for login on that first tap.
        commentInput.setOnFocusChangeListener(new View.OnFocusChangeListener() {
            @Override
            public void onFocusChange(View view, boolean b) {
                if (!UserSession.isLoggedIn()) {
                    loginDialog = new LoginDialog(VideoTypeDetailsActivity.this);
                    loginDialog.show();
                }
            }
        });
        // Covers later taps on the field while it already has focus, because no focus change fires
        // for those taps.
        commentInput.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                if (!UserSession.isLoggedIn()) {
                    loginDialog = new LoginDialog(VideoTypeDetailsActivity.this);
                    loginDialog.show();
                }
            }
        });


        commentIcon = (ImageView) findViewById(R.id.iv_comment);
        likeIcon = (ImageView) findViewById(R.id.iv_like);
        shareIcon = (ImageView) findViewById(R.id.iv_share);

        // The video id comes from the "id" intent extra. All later requests use videoId.
        videoId = getIntent().getStringExtra("id");
        // Starts the details and similar-video requests. The comment request below runs at the
        // same time, and whichever response arrives first creates the adapter.
        loadVideoData();
        // As on a reload, no scroll asks for page 2 before page 1 is in.
        isLoadingMore = true;
        pageIndex = 1;
        loadComments(false);

        // Opens the share dialog only once details with a share_url have loaded; before that, a
        // tap does nothing.
        shareIcon.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Each link in the chain can be null before the first details response, so each
                // one is checked.
                if (videoInfo != null && videoInfo.data != null && videoInfo.data.share_url != null) {
                    MobclickAgent.onEvent(CommonUtils.getContext(), "video_share");
                    ShareDialog.showShareDialogNoCard(VideoTypeDetailsActivity.this, videoInfo.data.share_url, "【云剧场】" + videoInfo.data.vodName, videoInfo.data.vodCoverUrl);
                }
            }
        });

        // Toggles the favorite. isCollected picks add or remove, and the icon changes only after
        // the server confirms in setCollected.
        likeIcon.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (UserSession.isLoggedIn()) {
                    if (isCollected) {
                        setCollected(false);
                    } else {
                        MobclickAgent.onEvent(CommonUtils.getContext(), "video_collect");
                        setCollected(true);
                    }
                } else {
                    loginDialog = new LoginDialog(VideoTypeDetailsActivity.this);
                    loginDialog.show();
                }
            }
        });


        // Posts the comment only for a logged-in user with non-blank text; otherwise it shows a
        // toast or the login dialog.
        sendButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                if (UserSession.isLoggedIn()) {
                    // The text is trimmed before the check, so an input of three spaces counts as
                    // empty and nothing is sent.
                    if (TextUtils.isEmpty(commentInput.getText().toString().trim())) {
                        ToastUtils.showToast("请添加评论");
                    } else {
                        // Hiding the keyboard first lets the layout grow back, so onLayoutChange
                        // restores the icon bar while the post is in flight.
                        InputMethodManager imm = (InputMethodManager) view.getContext().getSystemService(Context.INPUT_METHOD_SERVICE);
                        if (imm.isActive()) {
                            imm.hideSoftInputFromWindow(view.getApplicationWindowToken(), 0);
                        }
                        postComment();
                    }
                } else {
                    loginDialog = new LoginDialog(VideoTypeDetailsActivity.this);
                    loginDialog.show();
                }
            }
        });

        commentInput.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence charSequence, int i, int i1, int i2) {

            }

            @Override
            public void onTextChanged(CharSequence charSequence, int i, int i1, int i2) {
                // Checks the untrimmed text, so spaces alone already switch to the ok background
                // even though sending then shows the empty toast.
                if (TextUtils.isEmpty(charSequence)) {
                    sendButton.setBackgroundResource(R.drawable.border_comment_18dp_nook);
                } else {
                    sendButton.setBackgroundResource(R.drawable.border_comment_18dp_ok);
                }
            }

            @Override
            public void afterTextChanged(Editable editable) {

            }
        });


        // The mask is visible only while the keyboard is open, so a tap outside the input closes
        // the keyboard.
        keyboardMask.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                hideKeyboard();
            }
        });

        commentIcon.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Position 1 is the second header row, directly above the first comment.
                // scrollToPositionWithOffset(1, 0) then pins that row to the top edge instead of
                // only bringing it into view.
                recyclerView.scrollToPosition(1);
                ((LinearLayoutManager) recyclerView.getLayoutManager()).scrollToPositionWithOffset(1, 0);
            }
        });


        recyclerView = (RecyclerView) findViewById(R.id.rv);
        layoutManager = new LinearLayoutManager(this);
        // Vertical list that holds the header, the second header, the comment rows and the footer.
        recyclerView.setLayoutManager(layoutManager);



        // Paginates the comments: a near-the-end scroll asks for the next page unless a request is
        // pending or everything is loaded.
        recyclerView.addOnScrollListener(new RecyclerView.OnScrollListener() {
            @Override
            public void onScrolled(RecyclerView recyclerView, int dx, int dy) {
                super.onScrolled(recyclerView, dx, dy);
                LinearLayoutManager manager = (LinearLayoutManager) recyclerView.getLayoutManager();
                int totalItemCount = manager.getItemCount();
                int lastVisibleItem = manager.findLastVisibleItemPosition();

                if (!isLoadingMore) {
                    // The next page is requested once the last visible row is within three rows of
                    // the end. With 23 rows, position 21 or later triggers it, because 21 + 3 >
                    // 23.
                    if ((lastVisibleItem + 3) > totalItemCount) {
                        // When noMoreData is true, nothing more is requested, and the footer shows
                        // the empty state or the end state instead.
                        if (!noMoreData) {
                            // Incremented before the call because loadComments reads pageIndex
                            // when it builds the request.
                            pageIndex = pageIndex + 1;
                            loadComments(false);
                            // Setting the flag in this same handler is enough, because later
                            // scroll events are handled on the same thread after this one returns.
                            isLoadingMore = true;
                            adapter.notifyDataSetChanged();
                        }
                    }
                }
            }
        });


    }

    /**
     * Fills the intro text and the favorite icon from videoInfo, builds a new control panel and
     * loads the chosen stream. Any exception propagates to the caller's try.
     */
    public void bindVideoData() {
        // The code is compared as the string "200". Any other code only shows the data-error toast
        // and leaves the player as it was.
        if (videoInfo.code.equals("200")) {
            if (videoInfo.data.vodText != null && !TextUtils.isEmpty(videoInfo.data.vodText)) {
                introText.setText(videoInfo.data.vodText);
            } else {
                introText.setText("暂无数据");
            }

            // isCollected must be set before setupControlPanel below, which reads it to label the
            // panel's favorite button.
            if (videoInfo.data.isFavorite == 0) {
                isCollected = false;
                likeIcon.setImageResource(R.drawable.like_tab);
            } else {
                isCollected = true;
                likeIcon.setImageResource(R.drawable.like_tab_collect);
            }

            // A new panel is built on every bind, so after a reload or a switch to a similar video
            // the cover and favorite views belong to the new data.
            videoView = (VideoView) findViewById(R.id.salientVideoView);
            controlPanel = new ControlPanel(this);
            videoView.setControlPanel(controlPanel);
            setupControlPanel();
            // Picks the stream. On wifi with a non-empty video_url720 it uses 720. Off wifi with a
            // non-empty video_url480 it uses 480. Every other case, including wifi with no 720
            // URL, falls back to playM3u8Url with definition "yuanshi".
            if (CommonUtils.isWifiConnected() && videoInfo.data.video_url720 != null && !TextUtils.isEmpty(videoInfo.data.video_url720)) {
                videoView.setUp(videoInfo.data.video_url720);
                definition = "720";
            } else if (!CommonUtils.isWifiConnected() && videoInfo.data.video_url480 != null && !TextUtils.isEmpty(videoInfo.data.video_url480)) {
                videoView.setUp(videoInfo.data.video_url480);
                definition = "480";
            } else {
                videoView.setUp(videoInfo.data.playM3u8Url);
                definition = "yuanshi";
            }
            // Loads the cover into the panel's video_cover view, with quesheng_1 shown if the load
            // fails.
            Glide.with(this).load(videoInfo.data.vodCoverUrl).error(R.drawable.quesheng_1).into((ImageView) controlPanel.findViewById(R.id.video_cover));
        } else {
            ToastUtils.showToast("数据异常");
        }
    }

    /**
     * Set to "720", "480" or "yuanshi" in bindVideoData to match the URL that was loaded.
     * playVideo leaves it unchanged.
     */
    public String definition;

    /**
     * Must run after controlPanel has been replaced. It wires the panel's back button, hides
     * ll_state, and stores the panel's favorite views in fields that setCollected later updates.
     */
    private void setupControlPanel() {
        ((ImageView) controlPanel.findViewById(R.id.ivLeft)).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                onBackPressed();
            }
        });
        ((LinearLayout) controlPanel.findViewById(R.id.ll_state)).setVisibility(View.GONE);

        // These four fields point into the current panel, are replaced each time a panel is built,
        // and stay null until the first one is.
        collectFloatText = (TextView) controlPanel.findViewById(R.id.tv_share_f);
        collectText = (TextView) controlPanel.findViewById(R.id.tv_share);

        collectIcon = (ImageView) controlPanel.findViewById(R.id.tv_collect_state);
        collectFloatIcon = (ImageView) controlPanel.findViewById(R.id.tv_collect_state_f);

        if (isCollected) {
            collectIcon.setSelected(true);
            collectText.setText("取消收藏");
            collectFloatText.setText("取消收藏");
            collectIcon.setImageResource(R.drawable.like_tab_collect);
        } else {
            collectIcon.setSelected(false);
            collectText.setText("收藏视频");
            collectFloatText.setText("收藏视频");
            collectIcon.setImageResource(R.drawable.iv_2);
        }
        controlPanel.setState("4");
        controlPanel.setType("3");
    }

    /**
     * Sends two independent requests for the current videoId: the details and the similar videos.
     * Their callbacks can finish in either order.
     */
    private void loadVideoData() {
        if (UserSession.isLoggedIn()) {
            // A logged-out user is sent as an empty uid.
            userId = UserSession.getUserId();
        } else {
            userId = "";
        }

        CommonUtils.setVisible(loadingView, true);
        OkGo.post(ApiConfig.BASE_URL + "/video/get").tag(this).params("vid", videoId).params("uid", userId).execute(new StringCallback() {
            @Override
            public void onSuccess(String s, Call call, Response response) {
                try {
                    LogUtils.log("videoInfo-------" + s);
                    // Any failure in parsing, in reading data.watchs or inside bindVideoData lands
                    // in the catch, which shows one toast. The loading and no-net views are still
                    // hidden after it.
                    videoInfo = JsonUtils.fromJson(s, VideoDitailsInfoBean.class);
                    watchCount = videoInfo.data.watchs;
                    PrefsStore.putInt("watchs", (int) watchCount);
                    questionIcon.setVisibility(View.GONE);
                    bindVideoData();
                    // Same create-or-refresh step as in the other callbacks: the first response
                    // builds the adapter, and later ones only ask it to rebind.
                    if (adapter == null) {
                        adapter = new VideoDetailAdapter();
                        recyclerView.setAdapter(adapter);
                    } else {
                        adapter.notifyDataSetChanged();
                    }
                } catch (Exception e) {
                    ToastUtils.showToast("数据异常");
                }
                CommonUtils.setVisible(loadingView, false);
                noNetLayout.setVisibility(View.GONE);
                // After every successful details load, storage permission is requested with code 1
                // if it is missing. The share methods use the same request.
                if (ActivityCompat.checkSelfPermission(CommonUtils.getContext(),
                        Manifest.permission.WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED) {
                    ActivityCompat.requestPermissions(VideoTypeDetailsActivity.this, ShareDialog.storagePermissions, 1);
                }
            }

            @Override
            public void onError(Call call, Response response, Exception e) {
                // Shows the no-net layout, whose refresh button runs the full reload.
                ToastUtils.showToast("网络异常");
                noNetLayout.setVisibility(View.VISIBLE);
                CommonUtils.setVisible(loadingView, false);
            }
        });


        OkGo.get(ApiConfig.BASE_URL + "/20/api/mwlive/pc/getVodBySimilar.do").tag(this).params("vod_id", videoId).execute(new StringCallback() {
            @Override
            public void onSuccess(String s, Call call, Response response) {
                LogUtils.log("getVodBySimilar-------" + s);
                try {
                    // similarBean is assigned before the code check, so a parsed non-200 body is
                    // still used by later header binds if its data list is non-empty. A parse
                    // failure is ignored.
                    similarBean = JsonUtils.fromJson(s, VideoCommendBean.class);
                    if (similarBean.code.equals("200")) {
                        if (adapter == null) {
                            adapter = new VideoDetailAdapter();
                            recyclerView.setAdapter(adapter);
                        } else {
                            adapter.notifyDataSetChanged();
                        }
                    }
                } catch (Exception e) {
                }
            }

            @Override
            public void onError(Call call, Response response, Exception e) {
                ToastUtils.showToast("网络异常");
            }
        });

    }


    /**
     * Shows the intro overlay and, on each call, sets the close button to hide it again.
     */
    private void showIntro() {
        introLayout.setVisibility(View.VISIBLE);
        findViewById(R.id.iv_close).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                introLayout.setVisibility(View.GONE);
            }
        });
    }

    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
        // Records an analytics event on every configuration change; nothing else reacts here.
        MobclickAgent.onEvent(CommonUtils.getContext(), "live_full");
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Resets the stored watch count that the details response wrote.
        PrefsStore.putInt("watchs", 0);
        ShareDialog.dismissDialog();
        // Releases the player before the history is posted; playPosition is read from the panel
        // and not from the player.
        MediaPlayerManager.instance().releasePlayerAndView(this);
        EventBus.getDefault().unregister(this);

        try {
            // Converts milliseconds to whole seconds, so 95500 gives 95. Nothing is posted for 0.
            // The try also covers a controlPanel that was never built.
            long playedSeconds = controlPanel.playPosition / 1000;
            if (playedSeconds > 0) {
                saveWatchHistory(playedSeconds + "");
            }
            LogUtils.log("duration-------" + playedSeconds);
        } catch (Exception e) {
        }
    }

    @Override
    public void onBackPressed() {
        // An open share dialog is closed first. Otherwise the player's backPress() gets the press,
        // and only when it returns false does the activity handle back as usual.
        if (ShareDialog.dialog != null && ShareDialog.dialog.isShowing()) {
            ShareDialog.dismissDialog();
        } else if (!MediaPlayerManager.instance().backPress()) {
            super.onBackPressed();
        }
    }

    /**
     * This runs after login to reload the details and page 1 of the comments with the new user id.
     * The login may have been made elsewhere, with no prompt shown here.
     */
    @Subscribe
    public void onEventMainThread(LoginEvent event) {
        CommonUtils.setVisible(loadingView, true);
        // Closes the login prompt if one was opened from this screen.
        if (loginDialog != null) {
            loginDialog.dismiss();
        }
        // Same reset as the refresh button, so the details and comments are fetched again with the
        // new user id.
        comments.clear();
        noMoreData = false;
        isLoadingMore = true;
        pageIndex = 1;
        loadVideoData();
        loadComments(false);
    }

    /**
     * collected = true adds the video to favorites and collected = false removes it. Without a login or a loaded
     * video id, nothing is sent.
     */
    private void setCollected(boolean collected) {
        // Returns without a request when logged out or before details with an id have loaded.
        if (!UserSession.isLoggedIn() || videoInfo == null || videoInfo.data == null || videoInfo.data.id == null) {
            return;
        }
        if (collected) {
            OkGo.post(ApiConfig.BASE_URL + "/favorites/create").params("uid", UserSession.getUserId()).params("vid", videoInfo.data.id).tag(this).execute(new StringCallback() {
                @Override
                public void onSuccess(String s, Call call, Response response) {
                    LogUtils.log("favorites-----" + s);
                    try {
                        CollectStateInfoBean bean = JsonUtils.fromJson(s, CollectStateInfoBean.class);
                        // Here code is compared as a number. data true means the favorite was
                        // added; data false, another code or a parse failure each show the
                        // already-favorited toast and leave isCollected unchanged.
                        if (bean.code == 200) {
                            if (bean.data) {
                                MobclickAgent.onEvent(CommonUtils.getContext(), "视频", "视频收藏按钮");
                                ToastUtils.showToast("收藏成功");
                                isCollected = true;
                                likeIcon.setImageResource(R.drawable.like_tab_collect);
                            } else {
                                ToastUtils.showToast("您已经收藏过该视频了哦");
                            }
                        } else {
                            ToastUtils.showToast("您已经收藏过该视频了哦");
                        }
                    } catch (Exception e) {
                        ToastUtils.showToast("您已经收藏过该视频了哦");
                    }
                    // Brings the panel's favorite views in line with isCollected whatever the
                    // outcome. The try covers the case where no panel has been built yet, when
                    // these views are still null.
                    try {
                        if (isCollected) {
                            collectIcon.setSelected(true);
                            collectText.setText("取消收藏");
                            collectFloatText.setText("取消收藏");
                            collectIcon.setImageResource(R.drawable.like_tab_collect);
                        } else {
                            collectIcon.setSelected(false);
                            collectText.setText("收藏视频");
                            collectFloatText.setText("收藏视频");
                            collectIcon.setImageResource(R.drawable.iv_2);
                        }
                    } catch (Exception e) {
                    }
                }

                @Override
                public void onError(Call call, Response response, Exception e) {
                    super.onError(call, response, e);
                    ToastUtils.showToast("网络异常");
                }
            });
        } else {
            OkGo.post(ApiConfig.BASE_URL + "/favorites/destroy").params("uid", UserSession.getUserId()).params("vid", videoInfo.data.id).tag(this).execute(new StringCallback() {
                @Override
                public void onSuccess(String s, Call call, Response response) {
                    LogUtils.log("favorites_no-----" + s);
                    try {
                        CollectStateInfoBean bean = JsonUtils.fromJson(s, CollectStateInfoBean.class);
                        // data true means the favorite was removed. Every other result shows the
                        // failure toast and keeps isCollected true.
                        if (bean.code == 200) {
                            if (bean.data) {
                                ToastUtils.showToast("取消收藏成功");
                                isCollected = false;
                                likeIcon.setImageResource(R.drawable.like_tab);
                            } else {
                                ToastUtils.showToast("取消收藏失败");
                            }
                        } else {
                            ToastUtils.showToast("取消收藏失败");
                        }
                    } catch (Exception e) {
                        ToastUtils.showToast("取消收藏失败");
                    }
                    try {
                        if (isCollected) {
                            collectIcon.setSelected(true);
                            collectText.setText("取消收藏");
                            collectFloatText.setText("取消收藏");
                            collectIcon.setImageResource(R.drawable.like_tab_collect);
                        } else {
                            collectIcon.setSelected(false);
                            collectText.setText("收藏视频");
                            collectFloatText.setText("收藏视频");
                            collectIcon.setImageResource(R.drawable.iv_2);
                        }
                    } catch (Exception e2) {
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

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);

        // Every result is passed to the share library. Only request code 11101 is also passed to
        // Tencent.onActivityResultData, with no listener.
        UMShareAPI.get(this).onActivityResult(requestCode, resultCode, data);
        if (requestCode == 11101) {
            Tencent.onActivityResultData(requestCode, resultCode, data, null);
        }
    }

    @Override
    protected void onPause() {
        super.onPause();
        // Hides the keyboard and pauses playback whenever the screen leaves the foreground.
        hideKeyboard();
        MediaPlayerManager.instance().pause();
    }

    /**
     * Posts the played seconds, as a string, for the current video. It does so only for a
     * logged-in user, and the outcome is only logged.
     */
    private void saveWatchHistory(String videoWatchs) {
        if (UserSession.isLoggedIn()) {
            OkGo.post(ApiConfig.BASE_URL + "/20/api/mwlive/userwatch/create_watch_his.do").tag(this).params("user_id", UserSession.getUserId()).params("vod_id", videoInfo.data.id).params("watchs", videoWatchs).execute(new StringCallback() {
                @Override
                public void onSuccess(String s, Call call, Response response) {
                    try {
                        LogUtils.log("create_watch_his-------" + s);
                        if (JsonUtils.fromJson(s, StateInfoBean.class).code.equals("200")) {
                            LogUtils.log("保存时间状态成功");
                        } else {
                            LogUtils.log("保存时间状态失败");
                        }
                    } catch (Exception e) {
                    }
                }

                @Override
                public void onError(Call call, Response response, Exception e) {
                    super.onError(call, response, e);
                    LogUtils.log("保存时间状态网络异常");
                }
            });
        }
    }

    /**
     * Without storage permission this only asks for it with code 1 and returns, so the user has to
     * tap share again. With permission it shares a web card with the video's title, a fixed
     * description and the cover as thumbnail.
     */
    public void shareWeixin() {
        if (ActivityCompat.checkSelfPermission(CommonUtils.getContext(),
                Manifest.permission.WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED) {
            ActivityCompat.requestPermissions(this, ShareDialog.storagePermissions, 1);
        } else {
            UMWeb web = new UMWeb(videoInfo.data.share_url);
            web.setTitle("【云剧场】" + videoInfo.data.vodName);
            web.setDescription("您的好友邀您一起看戏！");
            web.setThumb(new UMImage(CommonUtils.getContext(), videoInfo.data.vodCoverUrl));

            new ShareAction(this).setPlatform(SHARE_MEDIA.WEIXIN).withText("【云剧场】" + videoInfo.data.vodName).withMedia(web).share();
        }
    }

    /**
     * Same flow as shareWeixin, but sent to the SHARE_MEDIA.WEIXIN_CIRCLE platform.
     */
    public void shareWeixinCircle() {
        if (ActivityCompat.checkSelfPermission(CommonUtils.getContext(),
                Manifest.permission.WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED) {
            ActivityCompat.requestPermissions(this, ShareDialog.storagePermissions, 1);
        } else {
            UMWeb web = new UMWeb(videoInfo.data.share_url);
            web.setTitle("【云剧场】" + videoInfo.data.vodName);
            web.setDescription("您的好友邀您一起看戏！");
            web.setThumb(new UMImage(CommonUtils.getContext(), videoInfo.data.vodCoverUrl));

            new ShareAction(this).setPlatform(SHARE_MEDIA.WEIXIN_CIRCLE).withText("【云剧场】" + videoInfo.data.vodName).withMedia(web).share();

        }
    }


    /**
     * Same permission flow; the thumbnail is the bundled iconlogin drawable instead of the cover.
     */
    public void shareQQ() {
        if (ActivityCompat.checkSelfPermission(CommonUtils.getContext(),
                Manifest.permission.WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED) {
            ActivityCompat.requestPermissions(this, ShareDialog.storagePermissions, 1);
        } else {
            UMWeb web = new UMWeb(videoInfo.data.share_url);
            web.setTitle("【云剧场】" + videoInfo.data.vodName);
            web.setDescription("您的好友邀您一起看戏！");
            web.setThumb(new UMImage(CommonUtils.getContext(), R.drawable.iconlogin));

            new ShareAction(this).setPlatform(SHARE_MEDIA.QQ).withText("【云剧场】" + videoInfo.data.vodName).withMedia(web).share();

        }
    }

    /**
     * Same permission flow. The share carries only text: the prefixed title, five spaces, then the
     * share URL.
     */
    public void shareWeibo() {
        if (ActivityCompat.checkSelfPermission(CommonUtils.getContext(),
                Manifest.permission.WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED) {
            ActivityCompat.requestPermissions(this, ShareDialog.storagePermissions, 1);
        } else {
            UMWeb web = new UMWeb(videoInfo.data.share_url);
            web.setTitle("【云剧场】" + videoInfo.data.vodName);
            web.setDescription("您的好友邀您一起看戏！");
            web.setThumb(new UMImage(CommonUtils.getContext(), R.drawable.iconlogin));

            new ShareAction(this).setPlatform(SHARE_MEDIA.SINA).withText("【云剧场】" + videoInfo.data.vodName + "     " + videoInfo.data.share_url).share();

        }
    }

    /**
     * Puts the share URL on the clipboard and confirms with a toast. It reads videoInfo.data
     * directly, so details must have loaded.
     */
    public void copyShareLink() {
        MobclickAgent.onEvent(CommonUtils.getContext(), "link_share");
        ClipboardManager clipboard = (ClipboardManager) CommonUtils.getContext().getSystemService(Context.CLIPBOARD_SERVICE);
        clipboard.setText(videoInfo.data.share_url);
        ToastUtils.showToast("复制成功");
    }

    /**
     * Makes the same decision as the like icon's handler: remove when favorited, otherwise record
     * an event and add, and prompt for login when logged out.
     */
    public void onCollectClick() {
        if (UserSession.isLoggedIn()) {
            if (isCollected) {
                setCollected(false);
            } else {
                MobclickAgent.onEvent(CommonUtils.getContext(), "video_collect");
                setCollected(true);
            }
        } else {
            loginDialog = new LoginDialog(this);
            loginDialog.show();
        }
    }

    /**
     * Replaces playback with the given URL. It releases the current player, builds a fresh panel
     * with the cover hidden, starts playing and switches to fullscreen.
     */
    public void playVideo(String playM3u8Url){
        videoView = (VideoView) findViewById(R.id.salientVideoView);
        MediaPlayerManager.instance().releaseMediaPlayer();

        MediaPlayerManager.instance().setDataSource(playM3u8Url, null);
        controlPanel = new ControlPanel(this);
        // The cover is hidden because playback starts at once.
        controlPanel.findViewById(R.id.video_cover).setVisibility(View.GONE);
        videoView.setControlPanel(controlPanel);
        setupControlPanel();
        videoView.setUp(playM3u8Url);
        videoView.start();
        controlPanel.toggleFullscreen();
    }


    /**
     * Requests page pageIndex of the comments for videoId and appends the result. When scrollToTop
     * is true, the list is moved to the first comment after the response.
     */
    private void loadComments(final boolean scrollToTop) {
        String user_id;
        if (UserSession.isLoggedIn()) {
            user_id = UserSession.getUserId();
        } else {
            user_id = "";
        }
        OkGo.get(ApiConfig.BASE_URL + "/20/api/mwlive/vodcomment/selectVodCommentList.do").params("vodId", videoId).params("user_id", user_id).params("page_index", pageIndex).tag(this).execute(new StringCallback() {
            @Override
            public void onSuccess(String s, Call call, Response response) {
                LogUtils.log("selectVodCommentList-----" + s);

                try {
                    VideoCommentListBean bean = JsonUtils.fromJson(s, VideoCommentListBean.class);
                    if (bean.code.equals("200")) {
                        if (bean.data.list != null) {
                            // A null list adds nothing but still updates the total and the flags
                            // below.
                            comments.addAll(bean.data.list);
                        }
                        commentTotal = bean.data.total;
                        commentCountView.setText("" + bean.data.total);
                        if (commentTotal > 0) {
                            commentCountView.setVisibility(View.VISIBLE);
                        } else {
                            commentCountView.setVisibility(View.GONE);
                        }
                        // For example, with a total of 25, holding 20 comments keeps paging on;
                        // reaching 25 turns it off. A total of 0 with nothing loaded also counts
                        // as done, and the footer then shows the empty state.
                        if (comments.size() >= bean.data.total) {
                            noMoreData = true;
                        } else {
                            noMoreData = false;
                        }
                        if (adapter == null) {
                            adapter = new VideoDetailAdapter();
                            recyclerView.setAdapter(adapter);
                        } else {
                            adapter.notifyDataSetChanged();
                        }
                    } else {
                        ToastUtils.showToast("数据异常");
                    }
                } catch (Exception e) {
                    ToastUtils.showToast("数据异常");
                }
                // Cleared after any response, even a data error, so a later scroll can try the
                // next page.
                isLoadingMore = false;
                CommonUtils.setVisible(loadingView, false);
                if (scrollToTop) {
                    recyclerView.scrollToPosition(1);
                    ((LinearLayoutManager) recyclerView.getLayoutManager()).scrollToPositionWithOffset(1, 0);
                }
            }

            @Override
            public void onError(Call call, Response response, Exception e) {
                // On failure, noMoreData stops paging and isLoadingMore stays as it was, until the
                // next reload resets both.
                super.onError(call, response, e);
                ToastUtils.showToast("网络异常");
                CommonUtils.setVisible(loadingView, false);
                noMoreData = true;
            }
        });
    }

    /**
     * Sends the trimmed input as a comment on videoId, with the video name as title. Nothing is
     * sent before details have loaded.
     */
    private void postComment() {
        if (videoInfo != null && videoInfo.data != null) {
            OkGo.post(ApiConfig.BASE_URL + "/20/api/mwlive/vodcomment/createVodComment.do").tag(this).params("title", videoInfo.data.vodName).params("vodId", videoId).params("content", commentInput.getText().toString().trim()).params("comment_user_id", UserSession.getUserId()).execute(new StringCallback() {
                @Override
                public void onSuccess(String s, Call call, Response response) {
                    LogUtils.log("createVodComment---" + s);
                    try {
                        StateInfoBean bean = JsonUtils.fromJson(s, StateInfoBean.class);
                        if (bean.code.equals("200")) {
                            ToastUtils.showToast("评论成功");
                            // After success the input is emptied and page 1 is reloaded with
                            // scrollToTop, so the user lands on the newest list.
                            commentInput.setText("");
                            CommonUtils.setVisible(loadingView, true);
                            comments.clear();
                            noMoreData = false;
                            isLoadingMore = true;
                            pageIndex = 1;
                            loadComments(true);
                        } else {
                            // A non-200 reply shows the server's msg text.
                            ToastUtils.showToast(bean.msg);
                        }
                    } catch (Exception e) {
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

    // a large height change of the layout means the soft keyboard was shown or hidden
    @Override
    public void onLayoutChange(View v, int left, int top, int right, int bottom, int oldLeft, int oldTop, int oldRight, int oldBottom) {
        // Zero heights come from the first layout pass, so those are skipped. With a 640
        // threshold, a bottom moving from 1800 to 1000 (a drop of 800) enters send mode; a rise of
        // more than 640 restores the icon bar, and smaller changes are ignored.
        if (oldBottom != 0 && bottom != 0 && (oldBottom - bottom) > keyboardThreshold) {
            shareIcon.setVisibility(View.GONE);
            likeIcon.setVisibility(View.GONE);
            commentIcon.setVisibility(View.GONE);
            commentLayout.setVisibility(View.GONE);
            sendButton.setVisibility(View.VISIBLE);
            keyboardMask.setVisibility(View.VISIBLE);
        } else if (oldBottom != 0 && bottom != 0 && (bottom - oldBottom) > keyboardThreshold) {
            shareIcon.setVisibility(View.VISIBLE);
            likeIcon.setVisibility(View.VISIBLE);
            commentIcon.setVisibility(View.VISIBLE);
            commentLayout.setVisibility(View.VISIBLE);
            sendButton.setVisibility(View.GONE);
            keyboardMask.setVisibility(View.GONE);
        }
    }


    /**
     * Row layout: position 0 is the header, position 1 is the second header, then one row per
     * comment, and the last row is the footer.
     */
    private class VideoDetailAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> {
        @Override
        public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
            // View type 0 is the header, 1 a comment, 2 the footer and 3 the second header,
            // matching getItemViewType.
            switch (viewType) {
                case 0:
                    return new HeaderViewHolder(LayoutInflater.from(parent.getContext()).inflate(R.layout.item_video_header_new, parent, false));
                case 1:
                    return new CommentViewHolder(LayoutInflater.from(parent.getContext()).inflate(R.layout.item_comment_type, parent, false));
                case 2:
                    return new FooterViewHolder(LayoutInflater.from(parent.getContext()).inflate(R.layout.footer_comment, parent, false));
                case 3:
                    return new Header2ViewHolder(LayoutInflater.from(parent.getContext()).inflate(R.layout.item_video_header_new_2, parent, false));
                default:
                    return new CommentViewHolder(null);
            }
        }

        @Override
        public void onBindViewHolder(RecyclerView.ViewHolder holder, final int position) {
            // Each row type is bound from the activity's current fields. Comment rows map to
            // comments.get(position - 2), and any failure while binding a comment row is
            // swallowed.
            if (holder instanceof CommentViewHolder) {
                try {
                    // The avatar falls back to no_header_comment and is cached on disk in all
                    // forms.
                    Glide.with(CommonUtils.getContext()).load(comments.get(position - 2).file_url).error(R.drawable.no_header_comment).diskCacheStrategy(DiskCacheStrategy.ALL).into(((CommentViewHolder) holder).avatarView);
                    ((CommentViewHolder) holder).contentView.setText(comments.get(position - 2).content);
                    ((CommentViewHolder) holder).nameView.setText(comments.get(position - 2).name);
                    ((CommentViewHolder) holder).zanCountView.setText(comments.get(position - 2).liked_num);
                    // is_liked "0" draws the grey unliked state; any other value draws the liked
                    // icon and the orange count.
                    if (comments.get(position - 2).is_liked.equals("0")) {
                        ((CommentViewHolder) holder).zanIcon.setImageResource(R.drawable.pinglun_no_zan);
                        ((CommentViewHolder) holder).zanCountView.setTextColor(Color.parseColor("#999999"));
                    } else {
                        ((CommentViewHolder) holder).zanIcon.setImageResource(R.drawable.pinglun_zan);
                        ((CommentViewHolder) holder).zanCountView.setTextColor(Color.parseColor("#EB6438"));
                    }
                    ((CommentViewHolder) holder).zanLayout.setOnClickListener(new View.OnClickListener() {
                        // The tap uses the position from this bind. A logged-in tap likes or
                        // unlikes, and a logged-out tap shows the login dialog.
                        @Override
                        public void onClick(View v) {
                            if (UserSession.isLoggedIn()) {
                                if (comments.get(position - 2).is_liked.equals("0")) {
                                    // Liking sends vodId, user_id and comment_id. On code 200 the
                                    // row is marked liked and its count is raised locally, without
                                    // reloading the page.
                                    OkGo.post(ApiConfig.BASE_URL + "/20/api/mwlive/vodcomment/vodCommentLiked.do").params("vodId", comments.get(position - 2).vodId).params("user_id", UserSession.getUserId()).params("comment_id", comments.get(position - 2).id).tag(this).execute(new StringCallback() {
                                        @Override
                                        public void onSuccess(String s, Call call, Response response) {
                                            LogUtils.log("vodCommentLiked-----" + s);
                                            try {
                                                if (JsonUtils.fromJson(s, AppointStateBean.class).code.equals("200")) {
                                                    ToastUtils.showToast("点赞成功");
                                                    comments.get(position - 2).is_liked = "1";
                                                    // liked_num is a string, so it is parsed and written
                                                    // back: "7" becomes "8". A non-numeric value throws
                                                    // after the toast and leaves the count unchanged.
                                                    int num = Integer.parseInt(comments.get(position - 2).liked_num);
                                                    comments.get(position - 2).liked_num = (num + 1) + "";
                                                    VideoDetailAdapter.this.notifyDataSetChanged();
                                                }
                                            } catch (Exception e) {
                                            }
                                        }
                                    });
                                } else {
                                    // Unliking posts to the same endpoint with only user_id and
                                    // comment_id. On 200 the count goes down by one, for example
                                    // "8" to "7", and is_liked returns to "0".
                                    OkGo.post(ApiConfig.BASE_URL + "/20/api/mwlive/vodcomment/vodCommentLiked.do").params("user_id", UserSession.getUserId()).params("comment_id", comments.get(position - 2).id).tag(this).execute(new StringCallback() {
                                        @Override
                                        public void onSuccess(String s, Call call, Response response) {
                                            LogUtils.log("vodCommentLiked-----" + s);
                                            try {
                                                if (JsonUtils.fromJson(s, AppointStateBean.class).code.equals("200")) {
                                                    ToastUtils.showToast("取消点赞成功");
                                                    int num = Integer.parseInt(comments.get(position - 2).liked_num);
                                                    comments.get(position - 2).liked_num = (num - 1) + "";
                                                    comments.get(position - 2).is_liked = "0";
                                                    VideoDetailAdapter.this.notifyDataSetChanged();
                                                }
                                            } catch (Exception e) {
                                            }
                                        }
                                    });
                                }

                            } else {
                                loginDialog = new LoginDialog(VideoTypeDetailsActivity.this);
                                loginDialog.show();
                            }
                        }
                    });
                    ((CommentViewHolder) holder).timeView.setText(DateUtils.format(new Date(comments.get(position - 2).createTime)));
                } catch (Exception e) {
                }
            } else if (holder instanceof HeaderViewHolder) {
                ((HeaderViewHolder) holder).commentCountView.setText(commentTotal + "条");
                // The similar list is rebuilt from scratch on every header bind: old items are
                // removed and one item is inflated per entry.
                if (similarBean != null && similarBean.data != null && similarBean.data.size() > 0) {
                    ((HeaderViewHolder) holder).commendLayout.removeAllViews();
                    for (int i = 0; i < similarBean.data.size(); i++) {
                        try {
                            View inflate = CommonUtils.inflateView(R.layout.item_search_new);
                            ImageView cover = (ImageView) inflate.findViewById(R.id.iv_cover);
                            TextView title = (TextView) inflate.findViewById(R.id.tv_title);
                            TextView time_long = (TextView) inflate.findViewById(R.id.tv_time_long);
                            TextView time = (TextView) inflate.findViewById(R.id.tv_time);
                            LinearLayout ll_all = (LinearLayout) inflate.findViewById(R.id.ll_all);
                            try {
                                // duration is parsed as a double and truncated, so "125.7" becomes
                                // 125 seconds before formatting. An unparsable value shows 00:00.
                                time_long.setText(TimeUtils.formatDuration((int) Double.parseDouble(similarBean.data.get(i).duration)));
                            } catch (Exception e) {
                                time_long.setText("00:00");
                            }
                            time.setText(CommonUtils.formatDate(similarBean.data.get(i).create_time, "MM月dd日  HH:mm"));
                            title.setText(similarBean.data.get(i).video_name);
                            Glide.with(CommonUtils.getContext()).load(similarBean.data.get(i).cover_img).fitCenter().diskCacheStrategy(DiskCacheStrategy.ALL).into(cover);
                            // The loop index is copied into a final variable so the click listener
                            // can capture it.
                            final int finalI = i;
                            ll_all.setOnClickListener(new View.OnClickListener() {
                                @Override
                                public void onClick(View v) {
                                    // videoView is null until details are bound, hence the try.
                                    try {
                                        videoView.pause();
                                    } catch (Exception e) {
                                    }
                                    try {
                                        // Switches this screen to the tapped video and performs
                                        // the usual reload. bindVideoData then builds a new panel
                                        // and stream for it.
                                        videoId = similarBean.data.get(finalI).id;
                                        loadVideoData();
                                        comments.clear();
                                        noMoreData = false;
                                        isLoadingMore = true;
                                        pageIndex = 1;
                                        loadComments(false);
                                    } catch (Exception e) {
                                    }
                                }
                            });
                            ((HeaderViewHolder) holder).commendLayout.addView(inflate);
                        } catch (Exception e) {
                        }

                    }
                }
                // Fills the name and the activity's intro text only once a details response with
                // code "200" has arrived.
                if (videoInfo != null && videoInfo.code.equals("200")) {
                    ((HeaderViewHolder) holder).nameView.setText(videoInfo.data.vodName);
                    if (videoInfo.data.vodText != null && !TextUtils.isEmpty(videoInfo.data.vodText)) {
                        introText.setText(videoInfo.data.vodText);
                    } else {
                        introText.setText("暂无数据");
                    }
                    ((HeaderViewHolder) holder).infoLayout.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            showIntro();
                        }
                    });
                }
            } else if (holder instanceof FooterViewHolder) {
                // Three footer states: everything loaded with no comments shows the empty layout;
                // everything loaded with some comments shows the bottom layout; otherwise the
                // loading view is shown.
                if (noMoreData) {
                    if (comments.size() == 0) {
                        ((FooterViewHolder) holder).noListLayout.setVisibility(View.VISIBLE);
                        ((FooterViewHolder) holder).bottomLayout.setVisibility(View.GONE);
                        ((FooterViewHolder) holder).loadingView.setVisibility(View.GONE);
                    } else {
                        ((FooterViewHolder) holder).noListLayout.setVisibility(View.GONE);
                        ((FooterViewHolder) holder).bottomLayout.setVisibility(View.VISIBLE);
                        ((FooterViewHolder) holder).loadingView.setVisibility(View.GONE);
                    }
                } else {
                    ((FooterViewHolder) holder).noListLayout.setVisibility(View.GONE);
                    ((FooterViewHolder) holder).bottomLayout.setVisibility(View.GONE);
                    ((FooterViewHolder) holder).loadingView.setVisibility(View.VISIBLE);
                }
            }
        }

        /**
         * Views of the top row: the title, the comment count, the intro trigger and the container
         * for similar videos.
         */
        class HeaderViewHolder extends RecyclerView.ViewHolder {
            private TextView nameView;
            private TextView showCountView;
            private TextView commentCountView;
            private LinearLayout infoLayout;
            private LinearLayout commendLayout;

            public HeaderViewHolder(View view) {
                super(view);
                nameView = (TextView) view.findViewById(R.id.tv_name);
                showCountView = (TextView) view.findViewById(R.id.tv_show_count);
                commentCountView = (TextView) view.findViewById(R.id.tv_comment_count);
                infoLayout = (LinearLayout) view.findViewById(R.id.ll_info);
                commendLayout = (LinearLayout) view.findViewById(R.id.ll_commend);

            }
        }

        /**
         * Views of one comment row: avatar, name, time, text, and the like button with its count.
         */
        class CommentViewHolder extends RecyclerView.ViewHolder {
            private CircularImage avatarView;
            private LinearLayout zanLayout;
            private ImageView zanIcon;
            private TextView timeView;
            private TextView nameView;
            private TextView zanCountView;
            private TextView contentView;

            public CommentViewHolder(View itemView) {
                super(itemView);
                avatarView = (CircularImage) itemView.findViewById(R.id.iv_cover);
                zanLayout = (LinearLayout) itemView.findViewById(R.id.ll_zan);
                zanIcon = (ImageView) itemView.findViewById(R.id.iv_zan);
                timeView = (TextView) itemView.findViewById(R.id.tv_time);
                nameView = (TextView) itemView.findViewById(R.id.tv_name);
                zanCountView = (TextView) itemView.findViewById(R.id.tv_zan_count);
                contentView = (TextView) itemView.findViewById(R.id.tv_msg);
            }
        }

        /**
         * Holds the three mutually exclusive footer views that the bind switches between.
         */
        class FooterViewHolder extends RecyclerView.ViewHolder {
            private LinearLayout bottomLayout;
            private RelativeLayout noListLayout;
            private View loadingView;

            public FooterViewHolder(View itemView) {
                super(itemView);
                bottomLayout = (LinearLayout) itemView.findViewById(R.id.ll_bottom);
                noListLayout = (RelativeLayout) itemView.findViewById(R.id.rl_no_list);
                loadingView = itemView.findViewById(R.id.loading);
            }
        }

        /**
         * Holds no views. It only fills position 1, which the comment icon and a posted comment
         * scroll to.
         */
        class Header2ViewHolder extends RecyclerView.ViewHolder {

            public Header2ViewHolder(View itemView) {
                super(itemView);
            }
        }

        @Override
        public int getItemCount() {
            // Comments plus the two header rows and the footer, so 5 comments give 8 rows.
            return comments.size() + 3;
        }

        @Override
        public int getItemViewType(int position) {
            // With 5 comments, position 0 gives type 0, position 1 gives 3, positions 2 to 6 give
            // 1, and position 7 gives 2.
            if (position == 0) {
                return 0;
            } else if (position == 1) {
                return 3;
            } else if (position < comments.size() + 2) {
                return 1;
            } else {
                return 2;
            }
        }
    }
}
