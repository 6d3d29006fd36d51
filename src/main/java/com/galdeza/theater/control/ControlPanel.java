/*
 * Drives the overlay of an artplayer video view: the player's state callbacks show and hide the
 * portrait or fullscreen control bars, and init wires buttons for playback, mute, seeking,
 * quality, sharing, collecting, gifts, a rank list and on-screen chat. The type code picks the
 * layout, with "1" and "2" using bottomLayoutFull and chat in fullscreen. Interactions call
 * cancelHide, then scheduleHide posts hideRunnable to hide the bars 3000 ms later. Entering
 * fullscreen builds a second VideoView with its own ControlPanel copied from this one. Host
 * actions reach the top activity through CommonUtils.getTopActivity() and a cast.
 */
package com.galdeza.theater.control;

import android.animation.ValueAnimator;
import android.app.Activity;
import android.content.Context;
import android.content.SharedPreferences;
import android.content.pm.ActivityInfo;
import android.graphics.Rect;
import android.os.Build;
import android.os.Handler;
import android.os.Message;
import android.os.SystemClock;
import android.support.annotation.RequiresApi;
import android.support.v4.view.PagerAdapter;
import android.support.v4.view.ViewPager;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.text.TextUtils;
import android.util.AttributeSet;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.GestureDetector;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewParent;
import android.view.animation.LinearInterpolator;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputMethodManager;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.ScrollView;
import android.widget.SeekBar;
import android.widget.TextView;
import android.widget.Toast;

import com.anenn.flowlikeviewlib.FlowLikeView;
import com.bumptech.glide.load.engine.DiskCacheStrategy;
import com.galdeza.theater.activity.VideoDetailsActivity;
import com.galdeza.theater.activity.VideoTypeDetailsActivity;
import com.galdeza.theater.bean.BangdanBean;
import com.galdeza.theater.bean.CommentBean;
import com.galdeza.theater.bean.GiftInfoBean;
import com.galdeza.theater.util.CommonUtils;
import com.galdeza.theater.util.LogUtils;
import com.galdeza.theater.util.PrefsStore;
import com.galdeza.theater.util.ToastUtils;
import com.galdeza.theater.util.UserSession;
import com.galdeza.theater.view.BottomDialogAlt;
import com.galdeza.theater.view.CircularImage;
import com.galdeza.theater.view.gift.GiftAnimationManager;
import com.galdeza.theater.view.gift.GiftMessage;

import java.util.ArrayList;

import org.salient.artplayer.AbsControlPanel;
import org.salient.artplayer.MediaPlayerManager;
import org.salient.artplayer.Utils;
import org.salient.artplayer.VideoView;

/**
 * mTarget, inherited from AbsControlPanel, is the VideoView this panel drives; several state
 * callbacks call it without a null check, so they rely on the panel having been attached to a view
 * first.
 */
public class ControlPanel extends AbsControlPanel {
    private final String tag = ControlPanel.class.getSimpleName();
    private LinearLayout collectFullButton;
    private LinearLayout replayFullButton;
    private ImageView chatToggle;
    protected GestureDetector gestureDetector;
    /**
     * Latest position handed to onProgressUpdate; it is written inside the runnable that method
     * posts, so it changes on the UI thread, slightly after the callback.
     */
    public long playPosition = 0;
    /**
     * The selected state of collectIcon (portrait) and collectFullIcon (fullscreen) decides
     * whether onStatePlaybackCompleted labels the collect action "取消收藏" or "收藏视频";
     * toggleFullscreen copies collectIcon's state into the new panel's fullscreen icon.
     */
    public ImageView collectIcon;
    public ImageView collectFullIcon;
    /**
     * Bottom dialog built in init around commentDialogView; tapping commentInput shows it, a
     * successful send dismisses it, and onStatePlaying dismisses it whenever the window is not
     * fullscreen.
     */
    public BottomDialogAlt commentDialog;
    public TextView sendButton;
    public EditText dialogCommentInput;
    /**
     * Raw code last passed to setState; only a record, since the badge views carry the visible
     * result.
     */
    String state;
    private View topLayout;
    /**
     * 触摸、辅助类
     */
    private TouchGestureListener touchListener;
    /**
     * bottomLayout and bottomLayoutFull are alternative bottom bars: the full one is used only
     * when the window is fullscreen and type is "1" or "2", the other in every remaining case, and
     * each state callback shows one while hiding the other.
     */
    private View bottomLayout;
    private View bottomLayoutFull;
    private ImageView leftButton;
    private ImageView leftButtonFull;
    private TextView titleText;
    private SeekBar progressSeekBar;
    private SeekBar progressSeekBarFull;

    public TextView viewCountText;

    public TextView viewCountFullText;
    /**
     * Checked means sound on: onClick maps checked to setMute(false), and onStateIdle and
     * updateControls set it to the inverse of MediaPlayerManager.isMute().
     */
    private CheckBox volumeCheck;
    /**
     * playCheck and playCheckFull mirror the player: set checked in onStatePlaying, cleared in
     * onStateIdle, onStatePaused and onStatePlaybackCompleted; their state after a click picks
     * start or pause in onClick.
     */
    private CheckBox playCheck;

    private CheckBox playCheckFull;
    private ImageView fullscreenButton;
    public ImageView shareFullButtonTop;
    public TextView bangdanButton;

    private TextView yuanshiText;
    private TextView text720;
    private TextView text480;
    /**
     * Fullscreen quality label; its text is one of "原始", "超清", "高清", paired with
     * activity.definition "yuanshi", "720", "480", and tapping it opens qualityLayout.
     */
    public TextView qualityText;
    private TextView currentTime;
    private TextView currentTimeFull;
    private TextView totalTime;
    private TextView totalTimeFull;
    private LinearLayout operationLayout;
    private LinearLayout progressTimeLayout;
    private ProgressBar loadingBar;
    private ImageView coverImage;
    private LinearLayout alertLayout;
    private TextView alertText;
    private TextView confirmText;
    private ImageView startButton;
    private View replayButton;
    private View guideLayout;
    private LinearLayout completeLayout;
    private LinearLayout completeLayoutFull;
    private LinearLayout chatLayout;
    private ImageView shareQqButton;
    private ImageView shareSinaButton;
    private ImageView shareWxButton;
    private ImageView sharePyqButton;
    private ImageView shareLinkButton;
    private View collectButton;
    private ImageView likeButton;

    private ImageView shareQqFullButton;
    private ImageView shareSinaFullButton;
    private ImageView shareWxFullButton;
    private ImageView sharePyqFullButton;
    private ImageView shareLinkFullButton;
    private ImageView giftButton;
    private View buyGiftButton;
    private View shareQqNewButton;
    private View shareSinaNewButton;
    private View shareWxNewButton;
    private View sharePyqNewButton;
    private View shareLinkNewButton;
    private View shareCardNewButton;
    private View shareWwwButton;
    private View shareWwwTip;
    private ImageView refreshSmallButton;
    private ImageView refreshButton;
    private TextView stateText;
    private LinearLayout stateLayout;
    private View stateView;
    private View giftFullMask;
    /**
     * Lock toggle for fullscreen; while isLocked is true the panel ignores taps and gestures, and
     * hideRunnable leaves this button on screen so it can be unlocked.
     */
    private ImageView lockButton;
    private View shareYqkTip;
    private View liveEndedLayout;
    private TextView playbackStateText;
    /**
     * Copy of the host activity's definition taken in onStatePlaying ("yuanshi", "720" or "480");
     * used there to choose the selected quality option.
     */
    private String currentQuality;
    /**
     * Share sheet opened by shareFullButtonTop; every share target except the link copies closes
     * it, and onStatePlaying hides it outside fullscreen.
     */
    public RelativeLayout shareNewLayout;

    /**
     * 视频宽
     */

    private int videoWidth;
    /**
     * 视频高
     */
    @SuppressWarnings("unused")
    private int videoHeight;
    /**
     * 输入评论的输入框
     */
    private EditText commentInput;
    /**
     * Content kind code given through setType. "1" and "2" switch fullscreen to bottomLayoutFull
     * with the chat toggle and hide the collect buttons; "1" also hides progress and times and
     * shows refresh buttons; "3" changes only how the lock button is hidden. The default "" takes
     * the same branches as any other code.
     */
    public String type = "";
    /**
     * Private preferences file "zzsy_data"; its "zzsy_chat_on" flag restores chatToggle in init
     * and is rewritten on each toggle.
     */
    private SharedPreferences prefs;

    /**
     * True while the lock is engaged; flipped only by lockButton, and read by the panel click
     * listener and hideRunnable.
     */
    private boolean isLocked;

    private FlowLikeView likeAnimView;

    private ScrollView chatScroll;

    /**
     * Whether chatScroll was at its bottom at the last scroll event; addChatMessages reads it to
     * choose between scrolling down and showing newMessageTip.
     */
    public boolean isAtBottom = true;

    public RelativeLayout bangdanLayout;

    /**
     * Found in addChatMessages the first time messages arrive while the chat has been scrolled up.
     */
    private View newMessageTip;

    /**
     * All three constructors only forward to AbsControlPanel; views and listeners are set up in
     * init.
     */
    public ControlPanel(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
    }

    public ControlPanel(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public ControlPanel(Context context) {
        super(context);
    }

    /**
     * Measures the keyboard as the gap between this view's bottom and the bottom of the visible
     * window frame, and counts it as shown when the gap exceeds 100 dp. Example: density 3 gives a
     * 300 px threshold, so bottom 1920 with frame bottom 1200 (gap 720) returns true, while a 96
     * px gap returns false.
     */
    private boolean isKeyboardShowing(View base) {
        Rect r = new Rect();
       /* r.bottom is the position above soft keypad or device button.
        if keypad is shown, the r.bottom is smaller than that before.*/
        base.getWindowVisibleDisplayFrame(r);
        DisplayMetrics metrics = base.getResources().getDisplayMetrics();
        int keypadHeight = base.getBottom() - r.bottom;
        return keypadHeight > metrics.density * 100;
    }

    /**
     * Binds each view of the inflated layout and attaches its listener. Listeners capture fields
     * such as commentDialog, chatToggle and bottomLayoutFull that are assigned further down, which
     * works only because they read them on click, after init has finished.
     */
    @Override
    protected void init(Context context) {

        // Base setup runs before any lookup, since findViewById below needs the panel's layout.
        super.init(context);
        commentInput = (EditText) findViewById(com.galdeza.theater.R.id.et_comment);

        qualityText = (TextView) findViewById(com.galdeza.theater.R.id.tv_show_mode);
        refreshSmallButton = (ImageView) findViewById(com.galdeza.theater.R.id.iv_refresh_small);
        refreshButton = (ImageView) findViewById(com.galdeza.theater.R.id.iv_refresh);
        // The gift animation manager is bound to whichever activity is on top when this panel is
        // built and to the container where gift effects are drawn; each later panel rebinds both.
        Activity topActivity = CommonUtils.getTopActivity();
        GiftAnimationManager.setActivity(topActivity);

        LinearLayout llGiftContainers = (LinearLayout) findViewById(com.galdeza.theater.R.id.ll_gift_containers);
        GiftAnimationManager.setContainer(llGiftContainers);

        // Opens the comment dialog and then raises the keyboard: a short-lived thread waits 100 ms
        // and sends message 0 to keyboardHandler, which runs on the thread that created the panel,
        // so the input request comes after the dialog has had time to show.
        commentInput.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                hideUI(bottomLayoutFull);
                commentDialog.show();
                new Thread(new Runnable() {
                    @Override
                    public void run() {
                        SystemClock.sleep(100);
                        keyboardHandler.sendEmptyMessage(0);
                    }
                }).start();
            }
        });

        // The dialog layout is inflated without a parent; dialogCommentInput is a different
        // EditText from commentInput, though both use the id et_comment in their own layouts.
        commentDialogView = View.inflate(getContext(), com.galdeza.theater.R.layout.dialog_comment, null);
        dialogCommentInput = (EditText) commentDialogView.findViewById(com.galdeza.theater.R.id.et_comment);
        // IME_FLAG_NO_EXTRACT_UI stops the landscape keyboard from covering the screen with its
        // full-screen extract editor, so the video stays visible while typing.
        dialogCommentInput.setImeOptions(EditorInfo.IME_FLAG_NO_EXTRACT_UI);
        sendButton = (TextView) commentDialogView.findViewById(com.galdeza.theater.R.id.tv_send);
        sendButton.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View view) {
                // Sends only non-empty trimmed text of at most 41 characters, and only when
                // VideoDetailsActivity is on top. Example: a 42-character message shows the length
                // toast and keeps the dialog open; with another activity on top nothing happens
                // and the text is kept.
                String s = dialogCommentInput.getText().toString().trim();
                if (!TextUtils.isEmpty(s)) {
                    if (dialogCommentInput.getText().toString().trim().length() > 41) {
                        ToastUtils.showToast("评论输入字体过长，请重新编辑");
                    } else if (CommonUtils.getTopActivity() instanceof VideoDetailsActivity) {
                        ((VideoDetailsActivity) CommonUtils.getTopActivity()).sendBarrage(s);
                        dialogCommentInput.setText("");
                        commentDialog.dismiss();
                        ToastUtils.showToast("评论成功");
                        // After a send the controls come back as for a fullscreen type "1" or "2"
                        // panel, with chat and commentInput shown only when chatToggle is on and
                        // the window is fullscreen; the hide timer then restarts.
                        cancelHide();

                        showUI(bottomLayoutFull, topLayout, lockButton);
                        if (chatToggle.isSelected() && mTarget.getWindowType() == VideoView.WindowType.FULLSCREEN) {
                            showUI(chatLayout, commentInput);
                        } else {
                            hideUI(commentInput);
                            chatLayout.setVisibility(GONE);
                        }
                        hideUI(bottomLayout);
                        scheduleHide();
                    }
                }
            }
        });
        commentDialog = new BottomDialogAlt(getContext(), commentDialogView, true, true);

        commentDialog.setCancelable(true);
        commentDialog.setCanceledOnTouchOutside(true);
        commentDialog.getWindow().setBackgroundDrawableResource(android.R.color.transparent);//去掉白边

        // Heart animation view; each tap on likeButton adds one like to it.
        likeAnimView = (FlowLikeView) findViewById(com.galdeza.theater.R.id.flowLikeView);

        isLocked = false;

        // Gift picker pieces: giftPager pages giftList eight at a time inside giftBottomPanel, and
        // giftFullMask closes the panel when tapped.
        giftPager = (ViewPager) findViewById(com.galdeza.theater.R.id.vp_gift_full);

        giftBottomPanel = (LinearLayout) findViewById(com.galdeza.theater.R.id.ll_gift_bottom_full);
        // A listener, even an empty one, makes the panel clickable, so taps on its background are
        // consumed instead of passing to views beneath it.
        giftBottomPanel.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {

            }
        });
        buyGiftButton = findViewById(com.galdeza.theater.R.id.buy_gift);

        buyGiftButton.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                // selectedGiftPosition is a decimal index into giftList, set by tapping a gift
                // tile. Price is in hundredths: giveCurrencyValue 500 gives 5.0. A free gift
                // closes the panel and plays the gift animation locally under the user's title; a
                // paid one leaves fullscreen and asks VideoDetailsActivity to send the gift by
                // index. With nothing selected only the toast shows.
                if (!TextUtils.isEmpty(selectedGiftPosition)) {
                    GiftInfoBean.DataList giftInfo = giftList.get(Integer.parseInt(selectedGiftPosition));

                    double price = giftInfo.giveCurrencyValue / 100.0;
                    if (price == 0) {
                        giftBottomPanel.setVisibility(GONE);
                        if (PrefsStore.getBoolean("isfirst")) {
                            PrefsStore.putBoolean("isfirst", false);
                        } else {
                            PrefsStore.putBoolean("isfirst", true);
                        }
                        GiftMessage giftMessage = new GiftMessage(UserSession.getUserTitle() ,
                                giftInfo.giftImg, 1, giftInfo.giftName);
                        GiftAnimationManager.showGift(giftMessage);
                    } else {
                        exitFullscreen();

                        Activity topActivity = CommonUtils.getTopActivity();
                        if (topActivity instanceof VideoDetailsActivity) {
                            ((VideoDetailsActivity) topActivity).sendGift(selectedGiftPosition);
                        }
                    }
                } else
                    ToastUtils.showToast("请选择礼物");
            }
        });

        giftButton = (ImageView) findViewById(com.galdeza.theater.R.id.iv_gift);
        // SW_STATE gates both the gift button here and the rank button in onStatePlaying.
        if (PrefsStore.getBoolean("SW_STATE")) {
            giftButton.setVisibility(VISIBLE);
        } else {
            giftButton.setVisibility(GONE);
        }
        likeButton = (ImageView) findViewById(com.galdeza.theater.R.id.iv_zan);
        likeButton.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View view) {
                likeAnimView.addLike();
            }
        });
        // Refills giftList from the host activity's list each time the picker opens. The beans are
        // shared objects, so clearing isChoose here also clears it in the activity's list. A fresh
        // adapter is set so every page is rebuilt from the cleared state. Nothing happens when
        // another activity is on top.
        giftButton.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View view) {
                Activity topActivity = CommonUtils.getTopActivity();
                if (topActivity instanceof VideoDetailsActivity) {
                    VideoDetailsActivity videoDetailsActivity = (VideoDetailsActivity) topActivity;
                    giftList.clear();
                    for (int i = 0; i < videoDetailsActivity.giftList.size(); i++) {
                        videoDetailsActivity.giftList.get(i).isChoose = false;
                        giftList.add(videoDetailsActivity.giftList.get(i));
                    }
                    // Every highlight is cleared, and so is the chosen gift.
                    selectedGiftPosition = null;
                    giftPager.setAdapter(new GiftPagerAdapter());
                    showUI(giftBottomPanel);
                }

            }
        });

        giftFullMask = findViewById(com.galdeza.theater.R.id.view_gift_full);
        // Tapping the mask closes the picker; the chosen gift index is kept until the picker is
        // opened again.
        giftFullMask.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View view) {
                giftBottomPanel.setVisibility(GONE);
            }
        });

        shareWwwButton = findViewById(com.galdeza.theater.R.id.share_wwww);
        titleText = (TextView) findViewById(com.galdeza.theater.R.id.tv_title);

        lockButton = (ImageView) findViewById(com.galdeza.theater.R.id.iv_lock);
        lockButton.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View view) {
                isLocked = !isLocked;
                if (isLocked) {
                    lockButton.setImageResource(com.galdeza.theater.R.drawable.lock_h);
                    hideUI(topLayout, bottomLayout, bottomLayoutFull);
                    chatLayout.setVisibility(GONE);
                    // Locked: the touch listener returns false, so gestures such as seek or
                    // volume are not handled. The panel click listener also returns early
                    // while locked in fullscreen.
                    setOnTouchListener(new OnTouchListener() {
                        @Override
                        public boolean onTouch(View view, MotionEvent motionEvent) {
                            return false;
                        }
                    });
                } else {
                    // Unlocking restores the same touch routing that init installs, gesture
                    // detector first and touchListener second, then brings back the bars for the
                    // current type and restarts the hide timer.
                    lockButton.setImageResource(com.galdeza.theater.R.drawable.unlock_h);

                    setOnTouchListener(new OnTouchListener() {
                        @Override
                        public boolean onTouch(View view, MotionEvent motionEvent) {
                            if (gestureDetector.onTouchEvent(motionEvent)) {
                                return true;
                            }
                            return touchListener.onTouch(view, motionEvent);
                        }
                    });
                    cancelHide();
                    if (type.equals("2") || type.equals("1")) {
                        showUI(bottomLayoutFull, topLayout, lockButton);
                        if (chatToggle.isSelected() && mTarget.getWindowType() == VideoView.WindowType.FULLSCREEN) {
                            showUI(chatLayout, commentInput);
                        } else {
                            hideUI(commentInput);
                            chatLayout.setVisibility(GONE);
                        }
                    } else {
                        showUI(bottomLayout, topLayout, lockButton);
                    }
                    scheduleHide();
                }
            }
        });
        // The title comes from live_name for VideoDetailsActivity and vodName for
        // VideoTypeDetailsActivity; with any other activity on top it keeps the layout's text.
        Activity topActivity1 = CommonUtils.getTopActivity();
        if (topActivity1 instanceof VideoDetailsActivity) {
            VideoDetailsActivity activity = (VideoDetailsActivity) topActivity1;
            titleText.setText(activity.videoInfo.data.live_name);
        } else if (topActivity1 instanceof VideoTypeDetailsActivity) {
            VideoTypeDetailsActivity activity = (VideoTypeDetailsActivity) topActivity1;
            titleText.setText(activity.videoInfo.data.vodName);
        }

        shareWwwTip = findViewById(com.galdeza.theater.R.id.tvwwww);
        shareYqkTip = findViewById(com.galdeza.theater.R.id.tvyqk);

        bangdanLayout = (RelativeLayout) findViewById(com.galdeza.theater.R.id.rl_bangdan);
        qualityLayout = (RelativeLayout) findViewById(com.galdeza.theater.R.id.rl_qingxidu);
        shareNewLayout = (RelativeLayout) findViewById(com.galdeza.theater.R.id.rl_share_new);
        viewCountText = (TextView) findViewById(com.galdeza.theater.R.id.tv_show_count);
        viewCountFullText = (TextView) findViewById(com.galdeza.theater.R.id.tv_show_counts);
        yuanshiText = (TextView) findViewById(com.galdeza.theater.R.id.tv_yuanshi_show_mode);
        text720 = (TextView) findViewById(com.galdeza.theater.R.id.tv_720_show_mode);
        text480 = (TextView) findViewById(com.galdeza.theater.R.id.tv_480_show_mode);
        shareFullButtonTop = (ImageView) findViewById(com.galdeza.theater.R.id.iv_share_full);
        bangdanButton = (TextView) findViewById(com.galdeza.theater.R.id.tv_bangdang);
        // Opens the rank overlay, filling it from the right fragment's rankList when
        // VideoDetailsActivity is on top, and hides the bars and lock; tapping the overlay closes
        // it.
        bangdanButton.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View view) {
                showUI(bangdanLayout);
                if (CommonUtils.getTopActivity() instanceof VideoDetailsActivity) {
                    VideoDetailsActivity videoDetailsActivity = (VideoDetailsActivity) CommonUtils.getTopActivity();

                    ArrayList<BangdanBean.List> rankInfo = videoDetailsActivity.rightFragment.rankList;
                    setInfo(rankInfo);
                }
                hideUI(bottomLayoutFull, bottomLayout, topLayout, lockButton);
            }
        });

        bangdanLayout.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View view) {
                bangdanLayout.setVisibility(GONE);
            }
        });

        qualityLayout.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View view) {
                qualityLayout.setVisibility(GONE);
            }
        });
        // Switching quality first calls toggleFullscreen, which leaves fullscreen when called from
        // the fullscreen panel where this picker is shown, then, only if this option is not
        // already selected, updates the three selections and the label, stores the definition on
        // the activity and plays the matching URL. This option checks for VideoTypeDetailsActivity
        // before casting.
        yuanshiText.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View view) {
                // Saves the current position under "aaaa" before the source is switched, so that
                // onStatePlaying() can seek back to it after the new stream starts.
                PrefsStore.putInt("aaaa", (int) MediaPlayerManager.instance().getCurrentPositionWhenPlaying());
                toggleFullscreen();
                if (!yuanshiText.isSelected()) {
                    if (CommonUtils.getTopActivity() instanceof VideoTypeDetailsActivity) {
                        qualityLayout.setVisibility(GONE);
                        text720.setSelected(false);
                        text480.setSelected(false);
                        yuanshiText.setSelected(true);
                        qualityText.setText("原始");
                        VideoTypeDetailsActivity activity = (VideoTypeDetailsActivity) CommonUtils.getTopActivity();
                        activity.definition = "yuanshi";
                        activity.playVideo(activity.videoInfo.data.playM3u8Url);
                    }
                }
            }
        });


        // Same steps as the original-quality option for 720, labelled "超清"; the label and
        // definition pairs must stay in step with the mapping in onStatePlaying. The cast requires
        // VideoTypeDetailsActivity to be on top.
        text720.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View view) {
                PrefsStore.putInt("aaaa", (int) MediaPlayerManager.instance().getCurrentPositionWhenPlaying());
                toggleFullscreen();
                if (!text720.isSelected()) {
                    qualityLayout.setVisibility(GONE);
                    text720.setSelected(true);
                    text480.setSelected(false);
                    yuanshiText.setSelected(false);
                    qualityText.setText("超清");
                    VideoTypeDetailsActivity activity = (VideoTypeDetailsActivity) CommonUtils.getTopActivity();
                    activity.definition = "720";
                    activity.playVideo(activity.videoInfo.data.video_url720);
                }
            }
        });

        // For 480, labelled "高清", otherwise the same as the 720 option.
        text480.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View view) {
                PrefsStore.putInt("aaaa", (int) MediaPlayerManager.instance().getCurrentPositionWhenPlaying());
                toggleFullscreen();
                if (!text480.isSelected()) {
                    qualityLayout.setVisibility(GONE);
                    text720.setSelected(false);
                    text480.setSelected(true);
                    qualityText.setText("高清");
                    yuanshiText.setSelected(false);
                    VideoTypeDetailsActivity activity = (VideoTypeDetailsActivity) CommonUtils.getTopActivity();
                    activity.definition = "480";
                    activity.playVideo(activity.videoInfo.data.video_url480);
                }
            }
        });

        // Opens the quality picker and hides the bars and lock so they do not sit over it.
        qualityText.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View view) {
                qualityLayout.setVisibility(VISIBLE);
                hideUI(bottomLayoutFull, bottomLayout, topLayout, lockButton);
            }
        });

        // The sheet offers the card share for types "1" and "2" and the web share for every other
        // type, each shown with its tip while the other pair is hidden.
        shareFullButtonTop.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View view) {

                shareNewLayout.setVisibility(VISIBLE);
                if (type.equals("1") || type.equals("2")) {
                    shareCardNewButton.setVisibility(VISIBLE);
                    shareYqkTip.setVisibility(VISIBLE);

                    shareWwwButton.setVisibility(GONE);
                    shareWwwTip.setVisibility(GONE);
                } else {
                    shareWwwButton.setVisibility(VISIBLE);
                    shareWwwTip.setVisibility(VISIBLE);

                    shareCardNewButton.setVisibility(GONE);
                    shareYqkTip.setVisibility(GONE);
                }
            }
        });
        shareNewLayout.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View view) {
                shareNewLayout.setVisibility(GONE);
            }
        });


        startButton = (ImageView) findViewById(com.galdeza.theater.R.id.start);
        replayButton = findViewById(com.galdeza.theater.R.id.start2);
        replayFullButton = (LinearLayout) findViewById(com.galdeza.theater.R.id.start2_f);
        guideLayout = findViewById(com.galdeza.theater.R.id.ll_guide);
        chatLayout = (LinearLayout) findViewById(com.galdeza.theater.R.id.ll_chat);
        shareQqButton = (ImageView) findViewById(com.galdeza.theater.R.id.share_qq);
        shareSinaButton = (ImageView) findViewById(com.galdeza.theater.R.id.share_sina);
        shareWxButton = (ImageView) findViewById(com.galdeza.theater.R.id.share_wx);
        sharePyqButton = (ImageView) findViewById(com.galdeza.theater.R.id.share_pyq);
        shareLinkButton = (ImageView) findViewById(com.galdeza.theater.R.id.share_link);
        chatToggle = (ImageView) findViewById(com.galdeza.theater.R.id.cbBottomchat);

        // Rank rows are laid out vertically; the adapter is created on the first setInfo call.
        bangdanList = (RecyclerView) findViewById(com.galdeza.theater.R.id.rv);
        bangdanList.setLayoutManager(new LinearLayoutManager(getContext()));

        shareQqFullButton = (ImageView) findViewById(com.galdeza.theater.R.id.share_qq_f);
        shareSinaFullButton = (ImageView) findViewById(com.galdeza.theater.R.id.share_sina_f);
        shareWxFullButton = (ImageView) findViewById(com.galdeza.theater.R.id.share_wx_f);
        sharePyqFullButton = (ImageView) findViewById(com.galdeza.theater.R.id.share_pyq_f);
        shareLinkFullButton = (ImageView) findViewById(com.galdeza.theater.R.id.share_link_f);

        shareQqNewButton = findViewById(com.galdeza.theater.R.id.share_qq_new);
        shareSinaNewButton = findViewById(com.galdeza.theater.R.id.share_sina_new);
        shareWxNewButton = findViewById(com.galdeza.theater.R.id.share_wx_new);
        sharePyqNewButton = findViewById(com.galdeza.theater.R.id.share_pyq_new);
        shareLinkNewButton = findViewById(com.galdeza.theater.R.id.share_link_new);
        shareCardNewButton = findViewById(com.galdeza.theater.R.id.share_card_new);

        replayText = (TextView) findViewById(com.galdeza.theater.R.id.tv_start2);
        replayFullText = (TextView) findViewById(com.galdeza.theater.R.id.tv_start2_f);
        collectText = (TextView) findViewById(com.galdeza.theater.R.id.tv_share);
        collectFullText = (TextView) findViewById(com.galdeza.theater.R.id.tv_share_f);

        collectButton = findViewById(com.galdeza.theater.R.id.share);
        collectFullButton = (LinearLayout) findViewById(com.galdeza.theater.R.id.share_f);

        // Collecting applies only under VideoTypeDetailsActivity and leaves fullscreen first
        // through mTarget; the portrait and fullscreen buttons do the same.
        collectButton.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                if (CommonUtils.getTopActivity() instanceof VideoTypeDetailsActivity) {
                    mTarget.exitFullscreen();
                    VideoTypeDetailsActivity typeDetailsActivity = (VideoTypeDetailsActivity) CommonUtils.getTopActivity();
                    typeDetailsActivity.onCollectClick();
                }
            }
        });
        collectFullButton.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                if (CommonUtils.getTopActivity() instanceof VideoTypeDetailsActivity) {
                    mTarget.exitFullscreen();
                    VideoTypeDetailsActivity typeDetailsActivity = (VideoTypeDetailsActivity) CommonUtils.getTopActivity();
                    typeDetailsActivity.onCollectClick();
                }
            }
        });
        guideLayout.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                guideLayout.setVisibility(GONE);
            }
        });
        // Completion views: completeLayout for portrait, completeLayoutFull for fullscreen;
        // liveEndedLayout and playbackStateText serve showLiveEnded and showReplayGenerating.
        completeLayout = (LinearLayout) findViewById(com.galdeza.theater.R.id.complete_layout);
        liveEndedLayout = findViewById(com.galdeza.theater.R.id.llFinishZhibo);
        playbackStateText = (TextView) findViewById(com.galdeza.theater.R.id.tv_huifang_state);

        completeLayoutFull = (LinearLayout) findViewById(com.galdeza.theater.R.id.complete_layout_fullscreen);
        progressSeekBar = (SeekBar) findViewById(com.galdeza.theater.R.id.bottom_seek_progress);
        progressSeekBarFull = (SeekBar) findViewById(com.galdeza.theater.R.id.bottom_seek_progress_full);
        bottomLayout = findViewById(com.galdeza.theater.R.id.layout_bottom);
        bottomLayoutFull = findViewById(com.galdeza.theater.R.id.layout_bottom_full);

        // The fullscreen bar starts hidden; the state callbacks decide which bar appears.
        hideUI(bottomLayoutFull);

        topLayout = findViewById(com.galdeza.theater.R.id.layout_top);
        currentTime = (TextView) findViewById(com.galdeza.theater.R.id.current);
        currentTimeFull = (TextView) findViewById(com.galdeza.theater.R.id.current_full);
        totalTime = (TextView) findViewById(com.galdeza.theater.R.id.total);
        totalTimeFull = (TextView) findViewById(com.galdeza.theater.R.id.total_full);
        volumeCheck = (CheckBox) findViewById(com.galdeza.theater.R.id.ivVolume);

        loadingBar = (ProgressBar) findViewById(com.galdeza.theater.R.id.loading);
        leftButton = (ImageView) findViewById(com.galdeza.theater.R.id.ivLeft);
        leftButtonFull = (ImageView) findViewById(com.galdeza.theater.R.id.ivLefts);
        coverImage = (ImageView) findViewById(com.galdeza.theater.R.id.video_cover);
        alertLayout = (LinearLayout) findViewById(com.galdeza.theater.R.id.llAlert);
        alertText = (TextView) findViewById(com.galdeza.theater.R.id.tvAlert);
        confirmText = (TextView) findViewById(com.galdeza.theater.R.id.tvConfirm);
        fullscreenButton = (ImageView) findViewById(com.galdeza.theater.R.id.ivRight);
        operationLayout = (LinearLayout) findViewById(com.galdeza.theater.R.id.llOperation);
        progressTimeLayout = (LinearLayout) findViewById(com.galdeza.theater.R.id.llProgressTime);
        playCheck = (CheckBox) findViewById(com.galdeza.theater.R.id.cbBottomPlay);
        playCheckFull = (CheckBox) findViewById(com.galdeza.theater.R.id.cbBottomPlay_full);
        collectIcon = (ImageView) findViewById(com.galdeza.theater.R.id.tv_collect_state);
        collectFullIcon = (ImageView) findViewById(com.galdeza.theater.R.id.tv_collect_state_f);

        stateText = (TextView) findViewById(com.galdeza.theater.R.id.tv_state);
        stateView = findViewById(com.galdeza.theater.R.id.view_state);
        stateLayout = (LinearLayout) findViewById(com.galdeza.theater.R.id.ll_state);
        chatScroll = (ScrollView) findViewById(com.galdeza.theater.R.id.sc);

        // These controls share this class's onClick(View) and SeekBar callbacks, which branch on
        // the view id.
        fullscreenButton.setOnClickListener(this);
        leftButton.setOnClickListener(this);
        leftButtonFull.setOnClickListener(this);
        progressSeekBar.setOnSeekBarChangeListener(this);
        progressSeekBarFull.setOnSeekBarChangeListener(this);
        volumeCheck.setOnClickListener(this);
        startButton.setOnClickListener(this);
        replayButton.setOnClickListener(this);
        replayFullButton.setOnClickListener(this);
        playCheck.setOnClickListener(this);
        playCheckFull.setOnClickListener(this);


        // Tapping the panel toggles the controls. The early returns skip this with no player,
        // while locked in fullscreen, or when mTarget.isCurrentPlaying() is false.
        setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View view) {
                if (mTarget == null) {
                    return;
                }
                if (mTarget.getWindowType() == VideoView.WindowType.FULLSCREEN && isLocked) {
                    return;
                }
                if (!mTarget.isCurrentPlaying()) {
                    return;
                }
                cancelHide();

                try {
                    // With type "1" or "2" in fullscreen the tap toggles bottomLayoutFull; in
                    // every other case it toggles bottomLayout. The bar's current visibility
                    // decides whether this tap shows everything or hides it, and chat comes back
                    // only when chatToggle is on in fullscreen.
                    if (mTarget.getWindowType() == VideoView.WindowType.FULLSCREEN && (type.equals("1") || type.equals("2"))) {
                        if (bottomLayoutFull.getVisibility() != VISIBLE) {
                            if (mTarget.getWindowType() == VideoView.WindowType.FULLSCREEN) {
                                showUI(lockButton);
                            } else {
                                hideUI(lockButton);
                            }
                            showUI(bottomLayoutFull, topLayout);
                            if (chatToggle.isSelected() && mTarget.getWindowType() == VideoView.WindowType.FULLSCREEN) {
                                showUI(chatLayout);
                            }

                            hideUI(bottomLayout);
                        } else {
                            hideUI(bottomLayoutFull, topLayout, lockButton);

                            chatLayout.setVisibility(GONE);
                        }
                    } else {
                        if (bottomLayout.getVisibility() != VISIBLE) {
                            if (mTarget.getWindowType() == VideoView.WindowType.FULLSCREEN) {
                                showUI(lockButton);
                            } else {
                                hideUI(lockButton);
                            }
                            showUI(bottomLayout, topLayout);
                            if (chatToggle.isSelected() && mTarget.getWindowType() == VideoView.WindowType.FULLSCREEN) {
                                showUI(chatLayout);
                            }
                            hideUI(bottomLayoutFull);
                        } else {
                            hideUI(bottomLayout, topLayout, lockButton);
                            chatLayout.setVisibility(GONE);
                        }
                        // Outside fullscreen the top bar is put back even when the tap hid the
                        // controls, so it stays on screen in portrait.
                        if (mTarget.getWindowType() != VideoView.WindowType.FULLSCREEN) {
                            showUI(topLayout);
                        }
                    }
                } catch (Exception e) {
                    // Any exception above, for example type being null after setType(null), falls
                    // back to toggling bottomLayout alone.
                    if (bottomLayout.getVisibility() != VISIBLE) {
                        showUI(bottomLayout, topLayout);
                        if (chatToggle.isSelected() && mTarget.getWindowType() == VideoView.WindowType.FULLSCREEN) {
                            showUI(chatLayout);
                        }
                        hideUI(bottomLayoutFull);
                    } else {
                        hideUI(bottomLayout);
                        chatLayout.setVisibility(GONE);
                    }
                }
                // Reached only when playback is current, so the bars shown by this tap hide again
                // after hideDelayMs.
                scheduleHide();

            }
        });

        // The GestureDetector sees each event first; events it does not consume are passed to
        // touchListener.onTouch, whose result becomes this listener's result.
        touchListener = new TouchGestureListener(this);
        gestureDetector = new GestureDetector(getContext(), touchListener);
        setOnTouchListener(new OnTouchListener() {
            @Override
            public boolean onTouch(View view, MotionEvent motionEvent) {
                if (gestureDetector.onTouchEvent(motionEvent)) {
                    return true;
                }
                return touchListener.onTouch(view, motionEvent);
            }
        });


        // Chat starts on or off from the saved flag; only commentInput is set here, chatLayout
        // visibility is left to the state callbacks.
        prefs = getContext().getSharedPreferences("zzsy_data", Context.MODE_PRIVATE);
        if (prefs.getBoolean("zzsy_chat_on", false)) {
            chatToggle.setSelected(true);
            showUI(commentInput);
        } else {
            chatToggle.setSelected(false);
            hideUI(commentInput);
        }
        // Each tap flips chatToggle, saves the new value with commit(), which writes
        // synchronously, shows a toast and shows or hides both chatLayout and commentInput to
        // match.
        chatToggle.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View view) {
                boolean isOn = chatToggle.isSelected();
                chatToggle.setSelected(!isOn);
                SharedPreferences.Editor editor = prefs.edit();
                editor.putBoolean("zzsy_chat_on", !isOn);
                editor.commit();
                if (chatToggle.isSelected()) {
                    Toast.makeText(getContext(), "弹幕已开启", Toast.LENGTH_SHORT).show();
                    showUI(chatLayout);

                } else {
                    Toast.makeText(getContext(), "弹幕已关闭", Toast.LENGTH_SHORT).show();
                    chatLayout.setVisibility(View.GONE);
                }
                if (chatToggle.isSelected()) {
                    showUI(commentInput);
                } else {
                    hideUI(commentInput);
                }
            }
        });
        // All three WeChat buttons (inline, on the fullscreen completion screen and in the share
        // sheet) do the same: close the completion layout and share sheet, leave fullscreen
        // through exitFullscreen, then call the share method of whichever supported activity is on
        // top. The moments, QQ and Weibo groups below follow the same steps.
        shareWxButton.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View view) {
                hideUI(completeLayoutFull);
                shareNewLayout.setVisibility(GONE);
                exitFullscreen();

                if (CommonUtils.getTopActivity() instanceof VideoDetailsActivity) {
                    VideoDetailsActivity videoDetailsActivity = (VideoDetailsActivity) CommonUtils.getTopActivity();
                    videoDetailsActivity.shareWeChatMini();
                } else if (CommonUtils.getTopActivity() instanceof VideoTypeDetailsActivity) {
                    VideoTypeDetailsActivity typeDetailsActivity = (VideoTypeDetailsActivity) CommonUtils.getTopActivity();
                    typeDetailsActivity.shareWeixin();
                }
            }
        });

        shareWxFullButton.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View view) {
                hideUI(completeLayoutFull);
                shareNewLayout.setVisibility(GONE);
                exitFullscreen();
                if (CommonUtils.getTopActivity() instanceof VideoDetailsActivity) {
                    VideoDetailsActivity videoDetailsActivity = (VideoDetailsActivity) CommonUtils.getTopActivity();
                    videoDetailsActivity.shareWeChatMini();
                } else if (CommonUtils.getTopActivity() instanceof VideoTypeDetailsActivity) {
                    VideoTypeDetailsActivity typeDetailsActivity = (VideoTypeDetailsActivity) CommonUtils.getTopActivity();
                    typeDetailsActivity.shareWeixin();
                }
            }
        });

        shareWxNewButton.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View view) {
                hideUI(completeLayoutFull);
                shareNewLayout.setVisibility(GONE);
                exitFullscreen();
                if (CommonUtils.getTopActivity() instanceof VideoDetailsActivity) {
                    VideoDetailsActivity videoDetailsActivity = (VideoDetailsActivity) CommonUtils.getTopActivity();
                    videoDetailsActivity.shareWeChatMini();
                } else if (CommonUtils.getTopActivity() instanceof VideoTypeDetailsActivity) {
                    VideoTypeDetailsActivity typeDetailsActivity = (VideoTypeDetailsActivity) CommonUtils.getTopActivity();
                    typeDetailsActivity.shareWeixin();
                }
            }
        });

        sharePyqButton.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View view) {
                hideUI(completeLayoutFull);
                shareNewLayout.setVisibility(GONE);
                exitFullscreen();
                if (CommonUtils.getTopActivity() instanceof VideoDetailsActivity) {
                    VideoDetailsActivity videoDetailsActivity = (VideoDetailsActivity) CommonUtils.getTopActivity();
                    videoDetailsActivity.shareWeChatCircle();
                } else if (CommonUtils.getTopActivity() instanceof VideoTypeDetailsActivity) {
                    VideoTypeDetailsActivity typeDetailsActivity = (VideoTypeDetailsActivity) CommonUtils.getTopActivity();
                    typeDetailsActivity.shareWeixinCircle();
                }
            }
        });

        sharePyqFullButton.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View view) {
                hideUI(completeLayoutFull);
                shareNewLayout.setVisibility(GONE);
                exitFullscreen();
                if (CommonUtils.getTopActivity() instanceof VideoDetailsActivity) {
                    VideoDetailsActivity videoDetailsActivity = (VideoDetailsActivity) CommonUtils.getTopActivity();
                    videoDetailsActivity.shareWeChatCircle();
                } else if (CommonUtils.getTopActivity() instanceof VideoTypeDetailsActivity) {
                    VideoTypeDetailsActivity typeDetailsActivity = (VideoTypeDetailsActivity) CommonUtils.getTopActivity();
                    typeDetailsActivity.shareWeixinCircle();
                }
            }
        });

        sharePyqNewButton.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View view) {
                hideUI(completeLayoutFull);
                shareNewLayout.setVisibility(GONE);
                exitFullscreen();
                if (CommonUtils.getTopActivity() instanceof VideoDetailsActivity) {
                    VideoDetailsActivity videoDetailsActivity = (VideoDetailsActivity) CommonUtils.getTopActivity();
                    videoDetailsActivity.shareWeChatCircle();
                } else if (CommonUtils.getTopActivity() instanceof VideoTypeDetailsActivity) {
                    VideoTypeDetailsActivity typeDetailsActivity = (VideoTypeDetailsActivity) CommonUtils.getTopActivity();
                    typeDetailsActivity.shareWeixinCircle();
                }
            }
        });
        shareQqButton.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View view) {
                hideUI(completeLayoutFull);
                shareNewLayout.setVisibility(GONE);
                exitFullscreen();
                if (CommonUtils.getTopActivity() instanceof VideoDetailsActivity) {
                    VideoDetailsActivity videoDetailsActivity = (VideoDetailsActivity) CommonUtils.getTopActivity();
                    videoDetailsActivity.shareQQ();
                } else if (CommonUtils.getTopActivity() instanceof VideoTypeDetailsActivity) {
                    VideoTypeDetailsActivity typeDetailsActivity = (VideoTypeDetailsActivity) CommonUtils.getTopActivity();
                    typeDetailsActivity.shareQQ();
                }
            }
        });

        shareQqFullButton.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View view) {
                hideUI(completeLayoutFull);
                shareNewLayout.setVisibility(GONE);
                exitFullscreen();
                if (CommonUtils.getTopActivity() instanceof VideoDetailsActivity) {
                    VideoDetailsActivity videoDetailsActivity = (VideoDetailsActivity) CommonUtils.getTopActivity();
                    videoDetailsActivity.shareQQ();
                } else if (CommonUtils.getTopActivity() instanceof VideoTypeDetailsActivity) {
                    VideoTypeDetailsActivity typeDetailsActivity = (VideoTypeDetailsActivity) CommonUtils.getTopActivity();
                    typeDetailsActivity.shareQQ();
                }
            }
        });

        shareQqNewButton.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View view) {
                hideUI(completeLayoutFull);
                shareNewLayout.setVisibility(GONE);
                exitFullscreen();
                if (CommonUtils.getTopActivity() instanceof VideoDetailsActivity) {
                    VideoDetailsActivity videoDetailsActivity = (VideoDetailsActivity) CommonUtils.getTopActivity();
                    videoDetailsActivity.shareQQ();
                } else if (CommonUtils.getTopActivity() instanceof VideoTypeDetailsActivity) {
                    VideoTypeDetailsActivity typeDetailsActivity = (VideoTypeDetailsActivity) CommonUtils.getTopActivity();
                    typeDetailsActivity.shareQQ();
                }
            }
        });
        shareSinaButton.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View view) {
                hideUI(completeLayoutFull);
                shareNewLayout.setVisibility(GONE);
                exitFullscreen();
                if (CommonUtils.getTopActivity() instanceof VideoDetailsActivity) {
                    VideoDetailsActivity videoDetailsActivity = (VideoDetailsActivity) CommonUtils.getTopActivity();
                    videoDetailsActivity.shareWeibo();
                } else if (CommonUtils.getTopActivity() instanceof VideoTypeDetailsActivity) {
                    VideoTypeDetailsActivity typeDetailsActivity = (VideoTypeDetailsActivity) CommonUtils.getTopActivity();
                    typeDetailsActivity.shareWeibo();
                }
            }
        });

        shareSinaFullButton.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View view) {
                hideUI(completeLayoutFull);
                shareNewLayout.setVisibility(GONE);
                exitFullscreen();
                if (CommonUtils.getTopActivity() instanceof VideoDetailsActivity) {
                    VideoDetailsActivity videoDetailsActivity = (VideoDetailsActivity) CommonUtils.getTopActivity();
                    videoDetailsActivity.shareWeibo();
                } else if (CommonUtils.getTopActivity() instanceof VideoTypeDetailsActivity) {
                    VideoTypeDetailsActivity typeDetailsActivity = (VideoTypeDetailsActivity) CommonUtils.getTopActivity();
                    typeDetailsActivity.shareWeibo();
                }
            }
        });

        shareSinaNewButton.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View view) {
                hideUI(completeLayoutFull);
                shareNewLayout.setVisibility(GONE);
                exitFullscreen();
                if (CommonUtils.getTopActivity() instanceof VideoDetailsActivity) {
                    VideoDetailsActivity videoDetailsActivity = (VideoDetailsActivity) CommonUtils.getTopActivity();
                    videoDetailsActivity.shareWeibo();
                } else if (CommonUtils.getTopActivity() instanceof VideoTypeDetailsActivity) {
                    VideoTypeDetailsActivity typeDetailsActivity = (VideoTypeDetailsActivity) CommonUtils.getTopActivity();
                    typeDetailsActivity.shareWeibo();
                }
            }
        });
        // Copying the link neither closes the share sheet nor leaves fullscreen, unlike the other
        // share targets.
        shareLinkButton.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View view) {
                if (CommonUtils.getTopActivity() instanceof VideoDetailsActivity) {
                    VideoDetailsActivity videoDetailsActivity = (VideoDetailsActivity) CommonUtils.getTopActivity();
                    videoDetailsActivity.copyShareLink();
                } else if (CommonUtils.getTopActivity() instanceof VideoTypeDetailsActivity) {
                    VideoTypeDetailsActivity typeDetailsActivity = (VideoTypeDetailsActivity) CommonUtils.getTopActivity();
                    typeDetailsActivity.copyShareLink();
                }
            }
        });

        shareLinkFullButton.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View view) {
                if (CommonUtils.getTopActivity() instanceof VideoDetailsActivity) {
                    VideoDetailsActivity videoDetailsActivity = (VideoDetailsActivity) CommonUtils.getTopActivity();
                    videoDetailsActivity.copyShareLink();
                } else if (CommonUtils.getTopActivity() instanceof VideoTypeDetailsActivity) {
                    VideoTypeDetailsActivity typeDetailsActivity = (VideoTypeDetailsActivity) CommonUtils.getTopActivity();
                    typeDetailsActivity.copyShareLink();
                }
            }
        });

        shareLinkNewButton.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View view) {
                if (CommonUtils.getTopActivity() instanceof VideoDetailsActivity) {
                    VideoDetailsActivity videoDetailsActivity = (VideoDetailsActivity) CommonUtils.getTopActivity();
                    videoDetailsActivity.copyShareLink();
                } else if (CommonUtils.getTopActivity() instanceof VideoTypeDetailsActivity) {
                    VideoTypeDetailsActivity typeDetailsActivity = (VideoTypeDetailsActivity) CommonUtils.getTopActivity();
                    typeDetailsActivity.copyShareLink();
                }
            }
        });

        // The card share exists only for VideoDetailsActivity; with another activity on top the
        // sheet still closes and fullscreen is left.
        shareCardNewButton.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View view) {
                hideUI(completeLayoutFull);
                shareNewLayout.setVisibility(GONE);
                exitFullscreen();
                if (CommonUtils.getTopActivity() instanceof VideoDetailsActivity) {
                    VideoDetailsActivity videoDetailsActivity = (VideoDetailsActivity) CommonUtils.getTopActivity();
                    videoDetailsActivity.shareViaPoster();
                }
            }
        });
    }

    /**
     * Hides start, loading, top bar, lock, chat and the bottom bar in use, then shows the network
     * prompt; the catch fallback hides only the portrait bar. The play paths in onClick and
     * startPlayback also call this when no network is connected.
     */
    @Override
    public void onStateError() {

        try {
            if (mTarget.getWindowType() == VideoView.WindowType.FULLSCREEN && (type.equals("1") || type.equals("2"))) {
                hideUI(startButton, bottomLayoutFull, loadingBar, topLayout, lockButton);
            } else {
                hideUI(startButton, bottomLayout, loadingBar, topLayout, lockButton);
            }
        } catch (Exception e) {
            hideUI(startButton, bottomLayout, loadingBar, topLayout, lockButton);
        }
        chatLayout.setVisibility(GONE);
        showNetworkError();
    }

    /**
     * The alert's confirm view becomes a refresh icon with no text; its listener is replaced on
     * each call and restarts playback through mTarget.
     */
    private void showNetworkError() {
        showUI(alertLayout);
        alertText.setText("网络未连接，请检查网络设置");
        confirmText.setText("");
        confirmText.setBackgroundResource(com.galdeza.theater.R.drawable.refresh_no_net_video);
        confirmText.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                if (mTarget != null) {
                    hideUI(alertLayout);
                    mTarget.start();
                }
            }
        });
    }

    /**
     * Resets to the pre-play look: cover and start button shown, both play checkboxes cleared,
     * volume synced to the mute flag. When this panel belongs to a fullscreen copy, the live-state
     * badge is copied from the parent panel's tv_state text; any text other than the three known
     * ones hides the badge.
     */
    @Override
    public void onStateIdle() {
        try {
            if (mTarget.getWindowType() == VideoView.WindowType.FULLSCREEN && (type.equals("1") || type.equals("2"))) {
                hideUI(bottomLayoutFull, loadingBar, alertLayout);
            } else {
                hideUI(bottomLayout, loadingBar, alertLayout);
            }
        } catch (Exception e) {
            hideUI(bottomLayout, bottomLayoutFull, loadingBar, alertLayout);
        }

        chatLayout.setVisibility(GONE);
        showUI(coverImage, startButton);
        playCheck.setChecked(false);
        playCheckFull.setChecked(false);
        if (MediaPlayerManager.instance().isMute()) {
            volumeCheck.setChecked(false);
        } else {
            volumeCheck.setChecked(true);
        }

        if (mTarget != null) {
            if (mTarget.getParentVideoView() != null) {
                if (mTarget.getParentVideoView().getControlPanel() != null) {

                    TextView tvState = (TextView) mTarget.getParentVideoView().getControlPanel().findViewById(com.galdeza.theater.R.id.tv_state);

                    if (tvState.getText().toString().trim().equals("回放")) {
                        stateLayout.setVisibility(VISIBLE);
                        stateText.setText("回放");
                        stateView.setVisibility(GONE);
                        stateLayout.setBackgroundResource(com.galdeza.theater.R.drawable.border_live3_6dp_full);
                    } else if (tvState.getText().toString().trim().equals("直播中")) {
                        stateLayout.setVisibility(VISIBLE);
                        stateText.setText("直播中");
                        stateView.setVisibility(VISIBLE);
                        stateLayout.setBackgroundResource(com.galdeza.theater.R.drawable.border_live2_6dp_full);
                    } else if (tvState.getText().toString().trim().equals("预约")) {
                        stateLayout.setVisibility(VISIBLE);
                        stateText.setText("预约");
                        stateView.setVisibility(GONE);
                        stateLayout.setBackgroundResource(com.galdeza.theater.R.drawable.border_live1_6dp_full);
                    } else {
                        stateLayout.setVisibility(GONE);
                    }

                }
            }
        }
    }

    @Override
    public void onStatePreparing() {
        showUI(loadingBar);
    }

    @Override
    public void onStatePrepared() {
        hideUI(loadingBar);
    }

    /**
     * Runs each time playback starts or resumes and rebuilds the overlay for the current window
     * and content type, then restores a saved position. The quality label and the full-size
     * fullscreen icon appear only in fullscreen.
     */
    @Override
    public void onStatePlaying() {
        playCheck.setChecked(true);

        playCheckFull.setChecked(true);

        if (mTarget.getWindowType() == VideoView.WindowType.FULLSCREEN) {
            showUI(qualityText);
            fullscreenButton.setImageResource(com.galdeza.theater.R.drawable.video_full_new);
        } else {
            qualityText.setVisibility(GONE);
            fullscreenButton.setImageResource(com.galdeza.theater.R.drawable.ic_video_fullscreen);
        }
        // The bars shown here are hidden again by the scheduleHide call below after hideDelayMs;
        // the catch covers a null type.
        try {
            if (mTarget.getWindowType() == VideoView.WindowType.FULLSCREEN
                    && (type.equals("1") || type.equals("2"))) {
                showUI(bottomLayoutFull, topLayout, lockButton);
                hideUI(bottomLayout);
            } else {
                showUI(bottomLayout, topLayout);
                hideUI(bottomLayoutFull, lockButton);
            }
        } catch (Exception e) {
            showUI(bottomLayout, topLayout, lockButton);
            hideUI(bottomLayoutFull);
        }
        if (chatToggle.isSelected() && mTarget.getWindowType() == VideoView.WindowType.FULLSCREEN) {
            showUI(chatLayout);
        }
        hideUI(startButton, coverImage, loadingBar, operationLayout, progressTimeLayout, alertLayout);
        scheduleHide();
        // Types other than "1" and "2" show the collect buttons and never show chat; types "1" and
        // "2" hide collecting and show the chat toggle only in fullscreen.
        if (!type.equals("1") && !type.equals("2")) {
            showUI(collectButton, collectFullButton);
            chatLayout.setVisibility(GONE);
            chatToggle.setVisibility(GONE);
        } else {
            collectButton.setVisibility(GONE);
            collectFullButton.setVisibility(GONE);
            if (mTarget.getWindowType() == VideoView.WindowType.FULLSCREEN) {
                if (chatToggle.isSelected()) {
                    showUI(chatLayout, chatToggle);
                } else {
                    showUI(chatToggle);
                }
            } else {
                chatLayout.setVisibility(GONE);
                chatToggle.setVisibility(GONE);
            }
            // Type "1" hides both seek bars and all time texts; type "2" keeps them.
            if (type.equals("1")) {
                progressSeekBarFull.setVisibility(GONE);
                currentTimeFull.setVisibility(GONE);
                totalTimeFull.setVisibility(GONE);

                hideUI(currentTime, progressSeekBar, totalTime);


            } else if (type.equals("2")) {
            }
        }
        // For VideoTypeDetailsActivity the selected quality option and label follow
        // activity.definition; an unknown definition leaves them unchanged. The 720 and 480
        // options are only ever made visible here, when their URL is non-empty.
        Activity topActivity = CommonUtils.getTopActivity();
        if (topActivity instanceof VideoTypeDetailsActivity) {
            VideoTypeDetailsActivity activity = (VideoTypeDetailsActivity) CommonUtils.getTopActivity();
            currentQuality = activity.definition;
            if (currentQuality.equals("yuanshi")) {
                qualityText.setText("原始");
                yuanshiText.setSelected(true);
                text720.setSelected(false);
                text480.setSelected(false);
            } else if (currentQuality.equals("720")) {
                qualityText.setText("超清");
                yuanshiText.setSelected(false);
                text720.setSelected(true);
                text480.setSelected(false);

            } else if (currentQuality.equals("480")) {
                qualityText.setText("高清");
                yuanshiText.setSelected(false);
                text720.setSelected(false);
                text480.setSelected(true);
            }
            if (activity.videoInfo.data.video_url720 != null && !TextUtils.isEmpty(activity.videoInfo.data.video_url720)) {
                text720.setVisibility(VISIBLE);
            }
            if (activity.videoInfo.data.video_url480 != null && !TextUtils.isEmpty(activity.videoInfo.data.video_url480)) {
                text480.setVisibility(VISIBLE);
            }

        }
        // In fullscreen the title and lock appear, and types "1" and "2" show the view count plus,
        // with SW_STATE on, the rank button; outside fullscreen the count, top share button,
        // title, lock, rank button, comment dialog and share sheet are all closed.
        if (mTarget.getWindowType() == VideoView.WindowType.FULLSCREEN) {
            showUI(titleText);
            showUI(lockButton);
            if (!type.equals("1") && !type.equals("2")) {
                hideUI(viewCountText, bangdanButton);
            } else {
                if (PrefsStore.getBoolean("SW_STATE")) {
                    showUI(viewCountText, bangdanButton);
                } else {
                    showUI(viewCountText);
                    bangdanButton.setVisibility(GONE);

                }
            }
        } else {
            hideUI(viewCountText, shareFullButtonTop, titleText, lockButton);
            commentDialog.dismiss();
            bangdanButton.setVisibility(GONE);
            shareNewLayout.setVisibility(GONE);
        }
        // Chat messages are loaded from the left fragment only under VideoDetailsActivity in
        // fullscreen; any exception there is ignored.
        Activity topActivity1 = CommonUtils.getTopActivity();
        if (topActivity1 instanceof VideoDetailsActivity && mTarget.getWindowType() == VideoView.WindowType.FULLSCREEN) {
            try {
                VideoDetailsActivity videoDetailsActivity = (VideoDetailsActivity) topActivity1;
                addChatMessages(videoDetailsActivity.leftFragment.comments);
            } catch (Exception e) {
            }
        }
        // Two saved positions are consulted. "aaaa" holds the position stored by a quality switch
        // and is reset to 0 once used for a seek. "watchs" is scaled by 1000 before seekTo, so 75
        // becomes 75000, and it is then reset to 0 so it applies once.
        int savedPosition = PrefsStore.getInt("aaaa");
        int watchs = PrefsStore.getInt("watchs");
        if (savedPosition > 0 && mTarget != null && mTarget.getWindowType() == VideoView.WindowType.FULLSCREEN && (
                qualityText.getText().toString().trim() == "原始" && currentQuality == "yuanshi"
                        || qualityText.getText().toString().trim() == "超清" && currentQuality == "720"
                        || qualityText.getText().toString().trim() == "高清" && currentQuality == "480"
        )) {
            MediaPlayerManager.instance().seekTo(savedPosition);
            PrefsStore.putInt("aaaa", 0);
        } else if (watchs != 0) {
            MediaPlayerManager.instance().seekTo(watchs * 1000);
            PrefsStore.putInt("watchs", 0);
        }
    }

    /**
     * Shows the bar for the current mode; hideRunnable returns early while not playing, so the bar
     * stays up. Outside the type "1"/"2" fullscreen case, type "3" leaves the lock button as it is
     * while other types hide it.
     */
    @Override
    public void onStatePaused() {
        playCheck.setChecked(false);

        playCheckFull.setChecked(false);

        try {
            if (mTarget.getWindowType() == VideoView.WindowType.FULLSCREEN && (type.equals("1") || type.equals("2"))) {
                showUI(bottomLayoutFull, topLayout, lockButton);
                hideUI(bottomLayout);
            } else {
                showUI(bottomLayout, topLayout);
                if (type.equals("3")) {
                    hideUI(bottomLayoutFull);
                } else {
                    hideUI(bottomLayoutFull, lockButton);
                }
            }
        } catch (Exception e) {
            showUI(bottomLayout, topLayout, lockButton);
            hideUI(bottomLayoutFull);
        }
        if (chatToggle.isSelected() && mTarget.getWindowType() == VideoView.WindowType.FULLSCREEN) {
            showUI(chatLayout);
        }
        hideUI(coverImage, loadingBar, operationLayout, progressTimeLayout);
    }

    /**
     * Clears the play state, hides bars, lock, loading and start, and shows the completion layout
     * for the current window. The collect labels on both completion layouts follow collectFullIcon
     * in fullscreen and collectIcon otherwise.
     */
    @Override
    public void onStatePlaybackCompleted() {
        playCheck.setChecked(false);
        playCheckFull.setChecked(false);
        try {
            if (mTarget.getWindowType() == VideoView.WindowType.FULLSCREEN && (type.equals("1") || type.equals("2"))) {
                hideUI(bottomLayoutFull);
            } else {
                hideUI(bottomLayout);
            }
        } catch (Exception e) {
            hideUI(bottomLayout);
        }


        hideUI(lockButton, loadingBar, startButton, topLayout);
        chatLayout.setVisibility(GONE);
        replayText.setText("重新播放");
        replayFullText.setText("重新播放");
        if (mTarget.getWindowType() == VideoView.WindowType.FULLSCREEN || mTarget.getWindowType() == VideoView.WindowType.TINY) {
            chatLayout.setVisibility(GONE);
        }
        if (mTarget.getWindowType() == VideoView.WindowType.FULLSCREEN) {

            hideUI(completeLayout);
            showUI(completeLayoutFull);

            if (collectFullIcon.isSelected()) {
                collectText.setText("取消收藏");
                collectFullText.setText("取消收藏");
            } else {
                collectText.setText("收藏视频");
                collectFullText.setText("收藏视频");
            }
        } else {
            hideUI(completeLayoutFull);
            showUI(completeLayout);

            if (collectIcon.isSelected()) {
                collectText.setText("取消收藏");
                collectFullText.setText("取消收藏");
            } else {
                collectText.setText("收藏视频");
                collectFullText.setText("收藏视频");
            }
        }
    }

    /**
     * percent is used directly as secondary progress on the 0-100 scale the seek code reads; a 0
     * report is skipped, leaving the last buffered mark in place.
     */
    @Override
    public void onBufferingUpdate(int percent) {
        if (percent != 0) {
            progressSeekBar.setSecondaryProgress(percent);
            progressSeekBarFull.setSecondaryProgress(percent);
        }
    }

    @Override
    public void onVideoSizeChanged(final int width, final int height) {
        this.videoWidth = width;
        this.videoHeight = height;
    }

    /**
     * The update is posted so the views change on the UI thread whatever thread calls this;
     * progress drives both seek bars, and position and duration are formatted by
     * Utils.stringForTime, the fullscreen total prefixed with "/".
     */
    @Override
    public void onProgressUpdate(final int progress, final long position, final long duration) {
        post(new Runnable() {
            @Override
            public void run() {
                LogUtils.log("position---" + position);
                playPosition = position;
                progressSeekBar.setProgress(progress);
                progressSeekBarFull.setProgress(progress);
                currentTime.setText(Utils.stringForTime(position));
                currentTimeFull.setText(Utils.stringForTime(position));
                totalTime.setText(Utils.stringForTime(duration));
                totalTimeFull.setText("/" + Utils.stringForTime(duration));
            }
        });
    }

    @Override
    public void onSeekComplete() {
    }

    /**
     * Entering a second screen shows the back button and resyncs volume, start button and badge
     * through updateControls.
     */
    @Override
    public void onEnterSecondScreen() {
        if (mTarget != null) {
            VideoView.WindowType windowType = mTarget.getWindowType();
            if (windowType == VideoView.WindowType.FULLSCREEN) {
            }
        }
        showUI(leftButton);
        updateControls();
    }

    /**
     * Leaving a second screen shows the fullscreen button and resyncs the same way.
     */
    @Override
    public void onExitSecondScreen() {
        if (mTarget != null) {
            VideoView.WindowType windowType = mTarget.getWindowType();
            if (windowType == VideoView.WindowType.TINY) {
            }
        }
        showUI(fullscreenButton);
        updateControls();
    }

    @Override
    protected int getResourceId() {
        return com.galdeza.theater.R.layout.salient_layout_video_control_panel;
    }

    /**
     * Stops the progress timer so its updates do not move the thumb during a drag, stops the hide
     * timer, and asks every ancestor not to intercept touches so a scrolling parent cannot take
     * over the drag.
     */
    @Override
    public void onStartTrackingTouch(SeekBar seekBar) {
        MediaPlayerManager.instance().cancelProgressTimer();
        cancelHide();
        ViewParent parent = getParent();
        while (parent != null) {
            parent.requestDisallowInterceptTouchEvent(true);
            parent = parent.getParent();
        }
    }

    /**
     * Reverses those three steps, then seeks only while PLAYING or PAUSED. The seek bar is read as
     * a percentage: progress 25 with a duration of 240000 gives 0.25 × 240000 = 60000.
     */
    @Override
    public void onStopTrackingTouch(SeekBar sb) {
        MediaPlayerManager.instance().startProgressTimer();
        scheduleHide();
        ViewParent parent = getParent();
        while (parent != null) {
            parent.requestDisallowInterceptTouchEvent(false);
            parent = parent.getParent();
        }

        if (MediaPlayerManager.instance().getPlayerState() != MediaPlayerManager.PlayerState.PLAYING && MediaPlayerManager.instance().getPlayerState() != MediaPlayerManager.PlayerState.PAUSED) {
            return;
        }
        long duration = MediaPlayerManager.instance().getDuration();
        long target = (long) ((sb.getProgress() * 1.0 / 100) * (duration * 1.0));
        MediaPlayerManager.instance().seekTo(target);
    }

    /**
     * Only user drags update the time texts here, previewing the target with the same percentage
     * formula; onProgressUpdate sets them during playback.
     */
    @Override
    public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
        if (fromUser) {
            long duration = MediaPlayerManager.instance().getDuration();
            currentTime.setText(Utils.stringForTime((long) (progress * 1.0 / 100 * duration)));
            currentTimeFull.setText(Utils.stringForTime((long) (progress * 1.0 / 100 * duration)));
        }
    }

    /**
     * 网络不在wifi下提示
     */
    public void showMobileNetworkAlert() {
        // Hides the controls for the current mode as onStateError does, then turns the alert into
        // a prompt whose "继续播放" button starts playback; the play paths call it when the device is
        // not on Wi-Fi.
        try {
            if (mTarget.getWindowType() == VideoView.WindowType.FULLSCREEN && (type.equals("1") || type.equals("2"))) {
                hideUI(startButton, bottomLayoutFull, loadingBar, topLayout, lockButton);
            } else {
                hideUI(startButton, bottomLayout, loadingBar, topLayout, lockButton);
            }
        } catch (Exception e) {
            hideUI(startButton, bottomLayout, loadingBar, topLayout, lockButton);
        }
        chatLayout.setVisibility(GONE);
        showUI(alertLayout);
        alertText.setText("正在使用非Wifi网络，播放将产生流量费用");
        confirmText.setText("继续播放");
        confirmText.setBackgroundResource(com.galdeza.theater.R.drawable.start_icon);
        confirmText.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                if (mTarget != null) {
                    hideUI(alertLayout);
                    mTarget.start();
                }
            }
        });
    }

    /**
     * Every branch starts by cancelling the hide timer; branches that reach the end reschedule it,
     * while the early returns leave the controls up.
     */
    @Override
    public void onClick(View view) {
        cancelHide();
        int viewId = view.getId();
        // Both back buttons leave fullscreen, hiding its completion layout, or leave the tiny
        // window; in any other window they do nothing.
        if (viewId == com.galdeza.theater.R.id.ivLeft) {
            if (mTarget == null) {
                return;
            }
            if (mTarget.getWindowType() == VideoView.WindowType.FULLSCREEN) {
                hideUI(completeLayoutFull);
                mTarget.exitFullscreen();
            } else if (mTarget.getWindowType() == VideoView.WindowType.TINY) {
                mTarget.exitTinyWindow();
            }
        } else if (viewId == com.galdeza.theater.R.id.ivLefts) {
            if (mTarget == null) {
                return;
            }
            if (mTarget.getWindowType() == VideoView.WindowType.FULLSCREEN) {
                hideUI(completeLayoutFull);
                mTarget.exitFullscreen();
            } else if (mTarget.getWindowType() == VideoView.WindowType.TINY) {
                mTarget.exitTinyWindow();
            }
        } else if (viewId == com.galdeza.theater.R.id.ivRight) {
            toggleFullscreen();
        } else if (viewId == com.galdeza.theater.R.id.ivVolume) {
            // The checkbox has already flipped when this runs, so checked means sound was just
            // turned on.
            if (volumeCheck.isChecked()) {
                MediaPlayerManager.instance().setMute(false);
            } else {
                MediaPlayerManager.instance().setMute(true);
            }
        } else if (viewId == com.galdeza.theater.R.id.start) {
            startPlayback();
        } else if (viewId == com.galdeza.theater.R.id.start2) {
            // Replay gate, in this order: do nothing if already playing, show the network error if
            // offline, show the mobile-data alert if not on Wi-Fi, otherwise start. The fullscreen
            // replay, both play checkboxes and startPlayback use the same checks.
            hideUI(completeLayout);
            if (mTarget == null) {
                return;
            }
            if (mTarget.isCurrentPlaying() && MediaPlayerManager.instance().isPlaying()) {
                return;
            }
            if (!Utils.isNetConnected(getContext())) {
                onStateError();
                return;
            }
            if (!Utils.isWifiConnected(getContext())) {
                showMobileNetworkAlert();
                return;
            }
            mTarget.start();
        } else if (viewId == com.galdeza.theater.R.id.start2_f) {
            hideUI(completeLayoutFull);
            if (mTarget == null) {
                return;
            }
            if (mTarget.isCurrentPlaying() && MediaPlayerManager.instance().isPlaying()) {
                return;
            }
            if (!Utils.isNetConnected(getContext())) {
                onStateError();
                return;
            }
            if (!Utils.isWifiConnected(getContext())) {
                showMobileNetworkAlert();
                return;
            }
            mTarget.start();
        } else if (viewId == com.galdeza.theater.R.id.cbBottomPlay) {
            if (mTarget == null) {
                return;
            }
            // The checkbox's new state picks the action: checked starts through the same network
            // checks, unchecked pauses at once.
            if (playCheck.isChecked()) {
                if (mTarget.isCurrentPlaying() && MediaPlayerManager.instance().isPlaying()) {
                    return;
                }
                if (!Utils.isNetConnected(getContext())) {
                    onStateError();
                    return;
                }
                if (!Utils.isWifiConnected(getContext())) {
                    showMobileNetworkAlert();
                    return;
                }
                mTarget.start();
            } else {
                mTarget.pause();
            }
        } else if (viewId == com.galdeza.theater.R.id.cbBottomPlay_full) {
            if (mTarget == null) {
                return;
            }
            if (playCheckFull.isChecked()) {
                if (mTarget.isCurrentPlaying() && MediaPlayerManager.instance().isPlaying()) {
                    return;
                }
                if (!Utils.isNetConnected(getContext())) {
                    onStateError();
                    return;
                }
                if (!Utils.isWifiConnected(getContext())) {
                    showMobileNetworkAlert();
                    return;
                }
                mTarget.start();
            } else {
                mTarget.pause();
            }
        }

        scheduleHide();
    }

    /**
     * Reports the view start to VideoDetailsActivity (hiding state2View, setting viewStarted,
     * calling sendViewBegin) before any network check, so the report is made even when playback is
     * then blocked. After a start, type "1" swaps the progress views for the refresh buttons.
     */
    public void startPlayback() {
        Activity topActivity = CommonUtils.getTopActivity();
        if (topActivity instanceof VideoDetailsActivity) {
            VideoDetailsActivity videoDetailsActivity = (VideoDetailsActivity) topActivity;
            videoDetailsActivity.state2View.setVisibility(GONE);
            videoDetailsActivity.viewStarted = true;
            videoDetailsActivity.sendViewBegin();
            LogUtils.log("------------------------------maidian--------------------------");
        }
        hideUI(completeLayout);
        if (mTarget == null) {
            return;
        }
        if (mTarget.isCurrentPlaying() && MediaPlayerManager.instance().isPlaying()) {
            return;
        }
        if (!Utils.isNetConnected(getContext())) {
            onStateError();
            return;
        }
        if (!Utils.isWifiConnected(getContext())) {
            showMobileNetworkAlert();
            return;
        }
        mTarget.start();
        if (type.equals("1")) {
            hideUI(currentTime, progressSeekBar, totalTime);
            showUI(refreshSmallButton,refreshButton);
            // The small refresh button reloads the video in place; the large one first toggles
            // fullscreen and then restarts playback on the activity. setType wires the same two
            // actions.
            refreshSmallButton.setOnClickListener(new OnClickListener() {
                @Override
                public void onClick(View view) {
                    if (CommonUtils.getTopActivity() instanceof VideoDetailsActivity) {
                        VideoDetailsActivity activity = (VideoDetailsActivity) CommonUtils.getTopActivity();
                        activity.reloadVideo();
                    }
                }
            });
            refreshButton.setOnClickListener(new OnClickListener() {
                @Override
                public void onClick(View view) {
                    if (CommonUtils.getTopActivity() instanceof VideoDetailsActivity) {
                        toggleFullscreen();
                        VideoDetailsActivity activity = (VideoDetailsActivity) CommonUtils.getTopActivity();
                        activity.restartPlayback();
                    }
                }
            });
        }
    }

    /**
     * Entering fullscreen builds a second VideoView whose parent is mTarget, with the same data
     * source and data, and gives it a new ControlPanel. The copy receives type, both view counts
     * and the collect state with matching labels and icon, and shows the guide once, tracked by
     * "video_guide_show". It also sets "zzsy_chat_on" to true in PrefsStore. When already in
     * fullscreen, the completion layout is hidden and mTarget leaves fullscreen.
     */
    public void toggleFullscreen() {
        Log.i("devtag", "1----" + viewCountText.getText().toString().trim());
        if (mTarget == null) {
            return;
        }
        if (mTarget.getWindowType() != VideoView.WindowType.FULLSCREEN) {
            PrefsStore.putBoolean("zzsy_chat_on", true);
            hideUI(completeLayout);

            VideoView videoView = new VideoView(getContext());
            videoView.setParentVideoView(mTarget);
            videoView.setUp(mTarget.getDataSourceObject(), VideoView.WindowType.FULLSCREEN, mTarget.getData());
            fullscreenPanel = new ControlPanel(getContext());
            // setType runs before the copies so a type "1" copy hides its progress views and wires
            // its refresh buttons; fullscreenPanel keeps the reference that exitFullscreen uses.
            fullscreenPanel.setType(type);
            fullscreenPanel.viewCountText.setText(viewCountText.getText().toString().trim());
            fullscreenPanel.viewCountFullText.setText(viewCountFullText.getText().toString().trim());
            if (collectIcon.isSelected()) {
                fullscreenPanel.findViewById(com.galdeza.theater.R.id.tv_collect_state_f).setSelected(true);
                ((TextView) fullscreenPanel.findViewById(com.galdeza.theater.R.id.tv_share)).setText("取消收藏");
                ((TextView) fullscreenPanel.findViewById(com.galdeza.theater.R.id.tv_share_f)).setText("取消收藏");
                ((ImageView) fullscreenPanel.findViewById(com.galdeza.theater.R.id.tv_collect_state_f)).setImageResource(com.galdeza.theater.R.drawable.like_tab_collect);
            } else {
                fullscreenPanel.findViewById(com.galdeza.theater.R.id.tv_collect_state_f).setSelected(false);
                ((TextView) fullscreenPanel.findViewById(com.galdeza.theater.R.id.tv_share)).setText("收藏视频");
                ((TextView) fullscreenPanel.findViewById(com.galdeza.theater.R.id.tv_share_f)).setText("收藏视频");
                ((ImageView) fullscreenPanel.findViewById(com.galdeza.theater.R.id.tv_collect_state_f)).setImageResource(com.galdeza.theater.R.drawable.iv_2);
            }

            try {
                if (!PrefsStore.getBoolean("video_guide_show")) {
                    PrefsStore.putBoolean("video_guide_show", true);
                    fullscreenPanel.findViewById(com.galdeza.theater.R.id.ll_guide).setVisibility(VISIBLE);
                }
            } catch (Exception e) {
            }
            videoView.setControlPanel(fullscreenPanel);
            videoView.startFullscreen(ActivityInfo.SCREEN_ORIENTATION_SENSOR_LANDSCAPE);
        } else {
            hideUI(completeLayoutFull);
            mTarget.exitFullscreen();
        }
    }

    /**
     * Returns false for every event, so it never consumes a touch.
     */
    @Override
    public boolean onTouch(View view, MotionEvent motionEvent) {
        int action = motionEvent.getAction();
        switch (action) {
            case MotionEvent.ACTION_DOWN:
                break;
        }
        return false;
    }

    /**
     * Resyncs after a window change: volume from the mute flag, the start button hidden only while
     * PLAYING or PAUSED, and the live-state badge copied from the parent panel as in onStateIdle.
     */
    public void updateControls() {
        if (MediaPlayerManager.instance().isMute()) {
            volumeCheck.setChecked(false);
        } else {
            volumeCheck.setChecked(true);
        }
        if (MediaPlayerManager.instance().getPlayerState() == MediaPlayerManager.PlayerState.PLAYING || MediaPlayerManager.instance().getPlayerState() == MediaPlayerManager.PlayerState.PAUSED) {
            hideUI(startButton);
        } else {
            showUI(startButton);

        }

        if (mTarget != null) {
            if (mTarget.getParentVideoView() != null) {
                if (mTarget.getParentVideoView().getControlPanel() != null) {

                    TextView tvState = (TextView) mTarget.getParentVideoView().getControlPanel().findViewById(com.galdeza.theater.R.id.tv_state);

                    if (tvState.getText().toString().trim().equals("回放")) {
                        stateLayout.setVisibility(VISIBLE);
                        stateText.setText("回放");
                        stateView.setVisibility(GONE);
                        stateLayout.setBackgroundResource(com.galdeza.theater.R.drawable.border_live3_6dp_full);
                    } else if (tvState.getText().toString().trim().equals("直播中")) {
                        stateLayout.setVisibility(VISIBLE);
                        stateText.setText("直播中");
                        stateView.setVisibility(VISIBLE);
                        stateLayout.setBackgroundResource(com.galdeza.theater.R.drawable.border_live2_6dp_full);
                    } else if (tvState.getText().toString().trim().equals("预约")) {
                        stateLayout.setVisibility(VISIBLE);
                        stateText.setText("预约");
                        stateView.setVisibility(GONE);
                        stateLayout.setBackgroundResource(com.galdeza.theater.R.drawable.border_live1_6dp_full);
                    } else {
                        stateLayout.setVisibility(GONE);
                    }

                }
            }
        }
    }

    /**
     * A pending hide is cancelled when the panel leaves the window.
     */
    @Override
    protected void onDetachedFromWindow() {
        super.onDetachedFromWindow();
        cancelHide();
    }

    /**
     * Delay between the last interaction and the automatic hide: 3000 ms.
     */
    private final long hideDelayMs = 3000L;

    /**
     * Cancelling first keeps at most one hide pending, so each interaction restarts the full 3000
     * ms wait.
     */
    private void scheduleHide() {
        cancelHide();
        postDelayed(hideRunnable, hideDelayMs);
    }

    /**
     * getHandler() is null while the panel is not attached; the removal is then skipped.
     */
    private void cancelHide() {
        Handler handler = getHandler();
        if (handler != null && hideRunnable != null) {
            handler.removeCallbacks(hideRunnable);
        }
    }


    /**
     * Hides only while this panel's video view is the manager's current one and is playing;
     * otherwise the bars stay. The lock button goes with the bars only when unlocked, for types
     * "1" and "2" in fullscreen or type "3" in fullscreen; outside fullscreen the top bar is shown
     * again, and chat is hidden in every case.
     */
    private Runnable hideRunnable = new Runnable() {
        @Override
        public void run() {
            if (MediaPlayerManager.instance().getCurrentVideoView() != mTarget) {
                return;
            }
            if (!MediaPlayerManager.instance().isPlaying()) {
                return;
            }

            try {
                if (mTarget.getWindowType() == VideoView.WindowType.FULLSCREEN && (type.equals("1") || type.equals("2"))) {
                    hideUI(bottomLayoutFull, startButton, topLayout);

                    if (!isLocked) {
                        hideUI(lockButton);
                        Log.i("devtag", "111");
                    }

                } else {
                    hideUI(bottomLayout, startButton, topLayout);
                    if (type.equals("3") && mTarget.getWindowType() == VideoView.WindowType.FULLSCREEN && !isLocked) {
                        hideUI(lockButton);
                        Log.i("devtag", "222");
                    }
                    if (mTarget.getWindowType() != VideoView.WindowType.FULLSCREEN) {
                        showUI(topLayout);
                    }
                }
            } catch (Exception e) {
                hideUI(bottomLayout, startButton, topLayout);
                if (type.equals("3") && mTarget.getWindowType() == VideoView.WindowType.FULLSCREEN && !isLocked) {
                    hideUI(lockButton);
                    Log.i("devtag", "333");
                }
            }

            chatLayout.setVisibility(GONE);
        }
    };

    /**
     * Maps the code to a badge: "2" shows "回放", "1" shows "直播中" with its dot, "0" shows "预约";
     * matched codes change text, dot and background but not the layout's visibility, and any other
     * code hides the badge. s must not be null.
     */
    public void setState(String s) {
        state = s;
        if (s.equals("2")) {
            stateText.setText("回放");
            stateView.setVisibility(GONE);
            stateLayout.setBackgroundResource(com.galdeza.theater.R.drawable.border_live3_6dp_full);
        } else if (s.equals("1")) {
            stateText.setText("直播中");
            stateView.setVisibility(VISIBLE);
            stateLayout.setBackgroundResource(com.galdeza.theater.R.drawable.border_live2_6dp_full);
        } else if (s.equals("0")) {
            stateText.setText("预约");
            stateView.setVisibility(GONE);
            stateLayout.setBackgroundResource(com.galdeza.theater.R.drawable.border_live1_6dp_full);
        } else {
            stateLayout.setVisibility(GONE);
        }
    }

    /**
     * Created without a Looper, so messages run on the thread that constructed the panel. It
     * toggles the soft input and then asks for the keyboard on commentInput; the message content
     * is not read.
     */
    Handler keyboardHandler = new Handler() {
        @Override
        public void handleMessage(Message msg) {

            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.CUPCAKE) {
                InputMethodManager imm = (InputMethodManager) getContext().getSystemService(Context.INPUT_METHOD_SERVICE);
                imm.toggleSoftInput(   // 这里给的是0 而不是 InputMethodManager.SHOW_FORCED
                                       0, InputMethodManager.HIDE_NOT_ALWAYS);
            }

            InputMethodManager imm = (InputMethodManager) getContext().getSystemService(Context.INPUT_METHOD_SERVICE);
            imm.showSoftInput(commentInput, InputMethodManager.SHOW_IMPLICIT);
            super.handleMessage(msg);
        }
    };

    /**
     * Rebuilds chatLayout from the whole comment list on each call. Only comments with sys.cmd
     * 1004 get avatar, name and text; others are added with the row layout's default content. A
     * failure on one item is logged and that item skipped. Requires API 23 because
     * setOnScrollChangeListener does.
     */
    @RequiresApi(api = Build.VERSION_CODES.M)
    public void addChatMessages(ArrayList<CommentBean> comments) {
        chatLayout.removeAllViews();
        for (int i = 0; i < comments.size(); i++) {
            try {
                CommentBean comment = comments.get(i);
                View inflate = View.inflate(getContext(), com.galdeza.theater.R.layout.item_tv_chat, null);
                TextView tv = (TextView) inflate.findViewById(com.galdeza.theater.R.id.tv);
                TextView tv_name = (TextView) inflate.findViewById(com.galdeza.theater.R.id.tv_name);
                CircularImage civ_cover = (CircularImage) inflate.findViewById(com.galdeza.theater.R.id.civ_cover);
                if (comment.sys.cmd == 1004) {
                    // A missing avatar URL loads the placeholder drawable instead; both paths
                    // cache on disk and fall back to the same placeholder on error.
                    if (comment.sys.imgUrl != null && !TextUtils.isEmpty(comment.sys.imgUrl)) {
                        com.bumptech.glide.Glide.with(CommonUtils.getContext()).load(comment.sys.imgUrl).centerCrop().error(com.galdeza.theater.R.drawable.no_header).diskCacheStrategy(DiskCacheStrategy.ALL).into(civ_cover);
                    } else {
                        com.bumptech.glide.Glide.with(CommonUtils.getContext()).load(com.galdeza.theater.R.drawable.no_header).centerCrop().error(com.galdeza.theater.R.drawable.no_header).diskCacheStrategy(DiskCacheStrategy.ALL).into(civ_cover);
                    }
                    tv_name.setText(comment.sys.nickName + "： ");
                    tv.setText(comment.sys.data.msgbody);
                }
                chatLayout.addView(inflate);
            } catch (Exception e) {
                Log.i("devtag", "error");
            }
        }
        chatScroll.post(new Runnable() {
            public void run() {
                chatScroll.fullScroll(ScrollView.FOCUS_DOWN);
            }
        });
        // The view counts as at the bottom when content height minus viewport height equals
        // scrollY; with content 1200 and viewport 400, scrollY 800 is the bottom and 790 is not.
        chatScroll.setOnScrollChangeListener(new OnScrollChangeListener() {

            @Override
            public void onScrollChange(View v, int scrollX, int scrollY, int oldScrollX, int oldScrollY) {
                if (chatScroll.getChildAt(0).getHeight() - chatScroll.getHeight() == chatScroll.getScrollY()) {
                    LogUtils.log("底端");
                    isAtBottom = true;
                } else {
                    LogUtils.log("非底端");
                    isAtBottom = false;
                }
            }
        });

        // isAtBottom here reflects the last scroll event before this rebuild. When the chat had
        // been scrolled up and the fullscreen bar is visible, newMessageTip appears, and tapping
        // it scrolls down.
        if (!isAtBottom && bottomLayoutFull.getVisibility() == VISIBLE) {
            newMessageTip = findViewById(com.galdeza.theater.R.id.tv_msg);
            newMessageTip.setVisibility(VISIBLE);
            newMessageTip.setOnClickListener(new OnClickListener() {
                @Override
                public void onClick(View v) {
                    chatScroll.post(new Runnable() {
                        public void run() {
                            chatScroll.fullScroll(ScrollView.FOCUS_DOWN);
                        }
                    });
                }
            });
            // The animator runs from 2 to 0 over 2500 ms with linear timing; its int value is 2 −
            // 2f truncated, which drops below 1 once f passes 0.5, so the tip hides after about
            // 1250 ms.
            ValueAnimator time = ValueAnimator.ofInt(2, 0).setDuration(2500);
            time.setInterpolator(new LinearInterpolator());
            time.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {

                @Override
                public void onAnimationUpdate(ValueAnimator animation) {
                    int t = (int) animation.getAnimatedValue();
                    LogUtils.log("time----" + t);
                    if (t < 1) {
                        newMessageTip.setVisibility(GONE);
                    }
                }
            });
            time.start();

        } else {
            chatScroll.post(new Runnable() {
                public void run() {
                    chatScroll.fullScroll(ScrollView.FOCUS_DOWN);
                }
            });
        }

    }

    /**
     * Stores the code even when null; only "1" changes the UI here, hiding the progress views and
     * wiring the refresh buttons, with any exception ignored. A null type later sends the state
     * callbacks to their catch fallbacks.
     */
    public void setType(String type) {
        this.type = type;
        if (type != null) {
            try {
                if (type.equals("1")) {
                    hideUI(currentTime, progressSeekBar, totalTime);
                    showUI(refreshSmallButton,refreshButton);
                    refreshSmallButton.setOnClickListener(new OnClickListener() {
                        @Override
                        public void onClick(View view) {
                            if (CommonUtils.getTopActivity() instanceof VideoDetailsActivity) {
                                VideoDetailsActivity activity = (VideoDetailsActivity) CommonUtils.getTopActivity();
                                activity.reloadVideo();
                            }
                        }
                    });
                    refreshButton.setOnClickListener(new OnClickListener() {
                        @Override
                        public void onClick(View view) {
                            if (CommonUtils.getTopActivity() instanceof VideoDetailsActivity) {
                                toggleFullscreen();
                                VideoDetailsActivity activity = (VideoDetailsActivity) CommonUtils.getTopActivity();
                                activity.restartPlayback();
                            }
                        }
                    });
                }
            } catch (Exception e) {
            }
        }
    }

    /**
     * Panel created by the last toggleFullscreen; exitFullscreen prefers its mTarget over this
     * panel's.
     */
    public ControlPanel fullscreenPanel;
    private ViewPager giftPager;
    private LinearLayout giftBottomPanel;
    /**
     * Decimal index into giftList, as a string; null means no gift chosen.
     */
    private String selectedGiftPosition;
    /**
     * Working copy of the activity's gifts that the pager pages; it holds the same bean objects.
     */
    private ArrayList<GiftInfoBean.DataList> giftList = new ArrayList<>();
    public RelativeLayout qualityLayout;

    private View commentDialogView;

    private TextView replayText;
    private TextView replayFullText;
    public TextView collectText;
    public TextView collectFullText;

    /**
     * Replaces the player controls with the ended-live screen, title and viewer caption; this
     * variant says replay is unsupported, and showReplayGenerating differs only in that last text.
     */
    public void showLiveEnded() {
        hideUI(startButton, bottomLayout, loadingBar, lockButton, startButton, stateLayout);
        chatLayout.setVisibility(GONE);
        TextView tv1 = (TextView) findViewById(com.galdeza.theater.R.id.tv1);
        tv1.setText("该直播已结束，谢谢您的观看！");
        TextView tv2 = (TextView) findViewById(com.galdeza.theater.R.id.tv2);
        tv2.setText("累计观看人数");
        showUI(liveEndedLayout);
        playbackStateText.setText("该直播暂不支持回放");
    }

    public void showReplayGenerating() {
        hideUI(startButton, bottomLayout, loadingBar, lockButton, startButton, stateLayout);
        chatLayout.setVisibility(GONE);
        TextView tv1 = (TextView) findViewById(com.galdeza.theater.R.id.tv1);
        tv1.setText("该直播已结束，谢谢您的观看！");
        TextView tv2 = (TextView) findViewById(com.galdeza.theater.R.id.tv2);
        tv2.setText("累计观看人数");
        showUI(liveEndedLayout);
        playbackStateText.setText("回放生成中");
    }

    private RecyclerView bangdanList;
    private BangdanAdapter bangdanAdapter;
    private ArrayList<BangdanBean.List> rankList = new ArrayList<>();

    /**
     * Binds rank rows from rankList: positions 0 to 2 get medal backgrounds, later rows a
     * transparent one, and the rank text is position + 1. amount is a string in hundredths, so
     * "12345" gives 123.45 before CommonUtils.round2; a non-numeric amount throws from
     * parseDouble.
     */
    private class BangdanAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> {

        @Override
        public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
            View view = LayoutInflater.from(parent.getContext())
                    .inflate(com.galdeza.theater.R.layout.item_bangdan_full, parent, false);
            return new BangdanViewHolder(view);
        }

        @Override
        public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
            if (holder instanceof BangdanViewHolder) {
                BangdanViewHolder viewHolder = (BangdanViewHolder) holder;
                BangdanBean.List info = rankList.get(position);

                com.bumptech.glide.Glide.with(getContext()).load(info.imgUrl).centerCrop().into(viewHolder.coverView);
                if (position == 0) {
                    viewHolder.rankView.setBackgroundResource(com.galdeza.theater.R.drawable.border_b1_20dp);
                } else if (position == 1) {
                    viewHolder.rankView.setBackgroundResource(com.galdeza.theater.R.drawable.border_b2_20dp);
                } else if (position == 2) {
                    viewHolder.rankView.setBackgroundResource(com.galdeza.theater.R.drawable.border_b3_20dp);
                } else {
                    viewHolder.rankView.setBackgroundResource(android.R.color.transparent);
                }
                viewHolder.nameView.setText(info.userName);
                viewHolder.prizeView.setText("¥" + CommonUtils.round2(Double.parseDouble(info.amount) / 100.0));
                viewHolder.rankView.setText("" + (position + 1));
            }
        }

        @Override
        public int getItemCount() {
            return rankList.size();
        }

        class BangdanViewHolder extends RecyclerView.ViewHolder {
            private TextView nameView;
            private TextView prizeView;
            private CircularImage coverView;
            private TextView rankView;

            public BangdanViewHolder(View itemView) {
                super(itemView);
                nameView = (TextView) itemView.findViewById(com.galdeza.theater.R.id.tv_name);
                prizeView = (TextView) itemView.findViewById(com.galdeza.theater.R.id.tv_prize);
                coverView = (CircularImage) itemView.findViewById(com.galdeza.theater.R.id.iv_cover);
                rankView = (TextView) itemView.findViewById(com.galdeza.theater.R.id.tv_count);
            }
        }
    }

    /**
     * Shows the overlay and replaces rankList's contents with list's items; the first call creates
     * and attaches the adapter, later calls only notify it. list must not be null.
     */
    public void setInfo(ArrayList<BangdanBean.List> list) {
        bangdanLayout.setVisibility(VISIBLE);
        Log.i("devtag", "list.size()-------" + list.size());
        rankList.clear();
        rankList.addAll(list);
        if (bangdanAdapter == null) {
            bangdanAdapter = new BangdanAdapter();
            bangdanList.setAdapter(bangdanAdapter);
        } else {
            bangdanAdapter.notifyDataSetChanged();
        }
    }

    /**
     * Leaves fullscreen through the copy created by toggleFullscreen when one exists, otherwise
     * through this panel's own target; share and gift actions use it from either panel.
     */
    private void exitFullscreen() {
        if (fullscreenPanel != null) {
            fullscreenPanel.mTarget.exitFullscreen();
        } else {
            mTarget.exitFullscreen();
        }
    }

    /**
     * Pages giftList eight at a time; each page is a fresh inflated grid whose slot views are
     * gathered in the fixed order 1 to 8.
     */
    class GiftPagerAdapter extends PagerAdapter {
        /**
         * These lists are reassigned on each instantiateItem, so after paging they hold the last
         * page built, not necessarily the one on screen.
         */
        private ArrayList<LinearLayout> giftContainers;
        private ArrayList<ImageView> giftImages;
        private ArrayList<TextView> giftNames;
        private ArrayList<TextView> giftPrices;

        /**
         * Page count is the ceiling of size / 8: 16 gifts give 2 pages, 19 give 3, none give 0.
         */
        @Override
        public int getCount() {
            int pageCount;
            if (giftList.size() % 8 == 0) {
                pageCount = giftList.size() / 8;
            } else {
                pageCount = giftList.size() / 8 + 1;
            }
            return pageCount;
        }

        @Override
        public boolean isViewFromObject(View view, Object object) {
            return view == object;
        }

        @Override
        public Object instantiateItem(ViewGroup container, int position) {
            View inflate = CommonUtils.inflateView(com.galdeza.theater.R.layout.vp_gift_full);
            giftContainers = new ArrayList<>();
            giftContainers.add((LinearLayout) inflate.findViewById(com.galdeza.theater.R.id.ll_1));
            giftContainers.add((LinearLayout) inflate.findViewById(com.galdeza.theater.R.id.ll_2));
            giftContainers.add((LinearLayout) inflate.findViewById(com.galdeza.theater.R.id.ll_3));
            giftContainers.add((LinearLayout) inflate.findViewById(com.galdeza.theater.R.id.ll_4));
            giftContainers.add((LinearLayout) inflate.findViewById(com.galdeza.theater.R.id.ll_5));
            giftContainers.add((LinearLayout) inflate.findViewById(com.galdeza.theater.R.id.ll_6));
            giftContainers.add((LinearLayout) inflate.findViewById(com.galdeza.theater.R.id.ll_7));
            giftContainers.add((LinearLayout) inflate.findViewById(com.galdeza.theater.R.id.ll_8));

            giftImages = new ArrayList<>();
            giftImages.add((ImageView) inflate.findViewById(com.galdeza.theater.R.id.iv_gift_1));
            giftImages.add((ImageView) inflate.findViewById(com.galdeza.theater.R.id.iv_gift_2));
            giftImages.add((ImageView) inflate.findViewById(com.galdeza.theater.R.id.iv_gift_3));
            giftImages.add((ImageView) inflate.findViewById(com.galdeza.theater.R.id.iv_gift_4));
            giftImages.add((ImageView) inflate.findViewById(com.galdeza.theater.R.id.iv_gift_5));
            giftImages.add((ImageView) inflate.findViewById(com.galdeza.theater.R.id.iv_gift_6));
            giftImages.add((ImageView) inflate.findViewById(com.galdeza.theater.R.id.iv_gift_7));
            giftImages.add((ImageView) inflate.findViewById(com.galdeza.theater.R.id.iv_gift_8));

            giftNames = new ArrayList<>();
            giftNames.add((TextView) inflate.findViewById(com.galdeza.theater.R.id.tv_gift_1));
            giftNames.add((TextView) inflate.findViewById(com.galdeza.theater.R.id.tv_gift_2));
            giftNames.add((TextView) inflate.findViewById(com.galdeza.theater.R.id.tv_gift_3));
            giftNames.add((TextView) inflate.findViewById(com.galdeza.theater.R.id.tv_gift_4));
            giftNames.add((TextView) inflate.findViewById(com.galdeza.theater.R.id.tv_gift_5));
            giftNames.add((TextView) inflate.findViewById(com.galdeza.theater.R.id.tv_gift_6));
            giftNames.add((TextView) inflate.findViewById(com.galdeza.theater.R.id.tv_gift_7));
            giftNames.add((TextView) inflate.findViewById(com.galdeza.theater.R.id.tv_gift_8));

            giftPrices = new ArrayList<>();
            giftPrices.add((TextView) inflate.findViewById(com.galdeza.theater.R.id.tv_gift_prize_1));
            giftPrices.add((TextView) inflate.findViewById(com.galdeza.theater.R.id.tv_gift_prize_2));
            giftPrices.add((TextView) inflate.findViewById(com.galdeza.theater.R.id.tv_gift_prize_3));
            giftPrices.add((TextView) inflate.findViewById(com.galdeza.theater.R.id.tv_gift_prize_4));
            giftPrices.add((TextView) inflate.findViewById(com.galdeza.theater.R.id.tv_gift_prize_5));
            giftPrices.add((TextView) inflate.findViewById(com.galdeza.theater.R.id.tv_gift_prize_6));
            giftPrices.add((TextView) inflate.findViewById(com.galdeza.theater.R.id.tv_gift_prize_7));
            giftPrices.add((TextView) inflate.findViewById(com.galdeza.theater.R.id.tv_gift_prize_8));

            try {
                ArrayList<GiftInfoBean.DataList> pageList = new ArrayList<>();
                // Number of gifts left from this page's start. Example: 19 gifts, page 2 gives
                // 19-16 = 3 items; page 0 gives 19, which is not 8, so the else loop takes all 19.
                // fillGiftItems then fills slots 0-7 and throws on images.get(8); the catch
                // swallows it, so the step that hides unused slots is skipped.
                int i = giftList.size() - (8 * position);
                if (i == 8) {
                    for (int j = 0; j < 8; j++) {
                        pageList.add(giftList.get(8 * position + j));
                    }
                } else {
                    for (int j = 0; j < i; j++) {
                        pageList.add(giftList.get(8 * position + j));
                    }
                }
                fillGiftItems(giftContainers, giftImages, giftNames, giftPrices, pageList);
            } catch (Exception ignored) {
            }
            // The inflated page is both added to the container and returned as its key, which is
            // why isViewFromObject compares identity.
            container.addView(inflate);
            return inflate;
        }

        @Override
        public void destroyItem(ViewGroup container, int position, Object object) {
            container.removeView((View) object);
        }

        /**
         * Fills one page's slots from pageList: image, name and price ("免费" when zero, otherwise
         * "¥" plus the value in units, e.g. 250 gives "¥2.5"), a red border for the chosen gift,
         * and a click listener; slots past pageList are then hidden.
         */
        public void fillGiftItems(ArrayList<LinearLayout> containers, ArrayList<ImageView> images,
                                  ArrayList<TextView> names, ArrayList<TextView> prices,
                                  ArrayList<GiftInfoBean.DataList> pageList) {
            for (int i = 0; i < pageList.size(); i++) {
                com.bumptech.glide.Glide.with(CommonUtils.getContext()).load(pageList.get(i).giftImg).into(images.get(i));

                names.get(i).setText(pageList.get(i).giftName);

                double price = pageList.get(i).giveCurrencyValue / 100.0;
                prices.get(i).setText("¥" + price);
                if (price == 0.0) {
                    prices.get(i).setText("免费");
                } else {
                    prices.get(i).setText("¥" + price);
                }
                images.get(i).setVisibility(VISIBLE);
                names.get(i).setVisibility(VISIBLE);
                prices.get(i).setVisibility(VISIBLE);
                if (pageList.get(i).isChoose) {
                    containers.get(i).setBackgroundResource(com.galdeza.theater.R.drawable.border_red_trans);
                } else {
                    containers.get(i).setBackgroundResource(com.galdeza.theater.R.color.transparent);
                }
                // Tapping a tile turns page and slot into a global index, e.g. page 1 slot 3 gives
                // 11, stores it as the selection and on VideoDetailsActivity, marks only that gift
                // chosen, and rebuilds the pager on the same page so the border moves; a new
                // adapter would otherwise start at page 0.
                final int finalI = i;
                containers.get(i).setOnClickListener(new OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        int p = giftPager.getCurrentItem() * 8 + finalI;
                        selectedGiftPosition = "" + p;
                        try {
                            Activity topActivity = CommonUtils.getTopActivity();

                            if (topActivity instanceof VideoDetailsActivity) {
                                VideoDetailsActivity activity = (VideoDetailsActivity) topActivity;
                                activity.selectedGiftId = selectedGiftPosition;
                            }
                        } catch (Exception e) {
                        }
                        for (int j = 0; j < giftList.size(); j++) {
                            if (j == p) {
                                giftList.get(j).isChoose = true;
                            } else {
                                giftList.get(j).isChoose = false;
                            }
                        }
                        int currentPage = giftPager.getCurrentItem();
                        giftPager.setAdapter(new GiftPagerAdapter());
                        giftPager.setCurrentItem(currentPage);
                    }
                });
            }
            // Slots beyond the item count lose image, name and price; their containers stay in the
            // layout.
            for (int i = pageList.size(); i < 8; i++) {
                images.get(i).setVisibility(GONE);
                names.get(i).setVisibility(GONE);
                prices.get(i).setVisibility(GONE);
            }
        }
    }
}
