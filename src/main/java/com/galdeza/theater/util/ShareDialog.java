/*
 * Builds a bottom share sheet as one static dialog, then routes each target tap either to a video
 * page's own share methods or to a generic web-link share. show closes any open sheet, then wires
 * the optional invitation card, five target buttons and cancel. Each target tap dismisses the
 * sheet before sharing. dialog and shareCard are static, so only the latest sheet is tracked, and
 * dismissDialog closes that one.
 */
package com.galdeza.theater.util;

import android.Manifest;
import android.app.Activity;
import android.app.Dialog;
import android.content.ClipboardManager;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.text.TextUtils;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.ImageView;
import android.widget.TextView;

import com.bumptech.glide.Glide;
import com.galdeza.theater.R;
import com.galdeza.theater.activity.VideoDetailsActivity;
import com.galdeza.theater.activity.VideoTypeDetailsActivity;
import com.umeng.socialize.ShareAction;
import com.umeng.socialize.UMShareListener;
import com.umeng.socialize.bean.SHARE_MEDIA;
import com.umeng.socialize.media.UMImage;
import com.umeng.socialize.media.UMWeb;

import java.io.ByteArrayOutputStream;

/**
 * Bottom share sheet: WeChat, moments, QQ, Weibo, copy link and, for a live show, the invitation
 * card (cover, name and start time).
 */
public class ShareDialog {
    /**
     * Static, so the dialog stays referenced after its activity until it is dismissed or replaced.
     */
    public static Dialog dialog;
    public static View shareCard;
    public static String[] storagePermissions = {Manifest.permission.READ_EXTERNAL_STORAGE, Manifest.permission.WRITE_EXTERNAL_STORAGE};

    public static void showShareDialog(Activity activity, String title, String coverUrl, String timeText, String shareUrl) {
        // The arguments are passed in a different order than they are received: shareUrl goes
        // first. coverUrl becomes the image used both on the card and as the share thumbnail.
        show(activity, shareUrl, title, coverUrl, timeText, true);
    }

    public static void showShareDialogNoCard(Activity activity, String shareUrl, String title, String imageUrl) {
        // With no card, the time text is empty and the card button is hidden.
        show(activity, shareUrl, title, imageUrl, "", false);
    }

    public static void dismissDialog() {
        if (dialog != null) {
            dialog.dismiss();
        }
    }

    /**
     * PNG is lossless, so the quality value 100 has no effect. When recycle is true, the bitmap's
     * pixels are freed after encoding and the caller must not use it again.
     */
    public static byte[] bitmapToPngBytes(Bitmap bitmap, boolean recycle) {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        if (recycle) {
            bitmap.recycle();
        }
        return out.toByteArray();
    }

    private static void show(final Activity activity, final String url, final String title, final String image, final String time, boolean withCard) {
        // Closing the previous sheet first keeps repeated calls from stacking dialogs.
        dismissDialog();
        final View view = LayoutInflater.from(activity).inflate(R.layout.dialog_share, null);
        dialog = new Dialog(activity);
        dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
        dialog.setContentView(view);
        Window window = dialog.getWindow();
        // A transparent window background shows the layout's own shape instead of the default
        // dialog frame. Bottom gravity and full width make the dialog a sheet.
        window.setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
        window.setGravity(Gravity.BOTTOM);
        window.setLayout(WindowManager.LayoutParams.MATCH_PARENT, WindowManager.LayoutParams.WRAP_CONTENT);

        final View card = view.findViewById(R.id.ll_card);
        shareCard = view.findViewById(R.id.share_card);
        shareCard.setVisibility(withCard ? View.VISIBLE : View.GONE);
        // The card is filled only when its button is tapped, so the cover image loads only if the
        // card is wanted. The button then hides itself.
        shareCard.setOnClickListener(v -> {
            ((TextView) view.findViewById(R.id.tv_title)).setText(title);
            ((TextView) view.findViewById(R.id.tv_time)).setText(time);
            Glide.with(CommonUtils.getContext()).load(image).centerCrop().into((ImageView) view.findViewById(R.id.iv_cover));
            card.setVisibility(View.VISIBLE);
            v.setVisibility(View.GONE);
        });
        // One listener serves all five targets; the tapped view's id picks the target.
        View.OnClickListener shareClick = v -> {
            dismissDialog();
            // The sheet is dismissed before sharing, because sharing may open another page or app
            // on top of it.
            share(activity, v.getId(), url, title, image);
        };
        for (int id : new int[]{R.id.share_wx, R.id.share_pyq, R.id.share_qq, R.id.share_sina, R.id.share_link}) {
            view.findViewById(id).setOnClickListener(shareClick);
        }
        view.findViewById(R.id.tv_cancel).setOnClickListener(v -> dismissDialog());
        dialog.show();
    }

    private static void share(Activity activity, int id, String url, String title, String image) {
        // The two video pages share through their own methods (WeChat mini program, permission checks).
        if (activity instanceof VideoDetailsActivity) {
            VideoDetailsActivity page = (VideoDetailsActivity) activity;
            if (id == R.id.share_wx) {
                page.shareWeChatMini();
            } else if (id == R.id.share_pyq) {
                page.shareWeChatCircle();
            } else if (id == R.id.share_qq) {
                page.shareQQ();
            } else if (id == R.id.share_sina) {
                page.shareWeibo();
            } else {
                page.copyShareLink();
            }
        } else if (activity instanceof VideoTypeDetailsActivity) {
            VideoTypeDetailsActivity page = (VideoTypeDetailsActivity) activity;
            if (id == R.id.share_wx) {
                page.shareWeixin();
            } else if (id == R.id.share_pyq) {
                page.shareWeixinCircle();
            } else if (id == R.id.share_qq) {
                page.shareQQ();
            } else if (id == R.id.share_sina) {
                page.shareWeibo();
            } else {
                page.copyShareLink();
            }
        } else if (id == R.id.share_link) {
            ClipboardManager clipboard = (ClipboardManager) CommonUtils.getContext().getSystemService(Context.CLIPBOARD_SERVICE);
            // Writes the share url to the clipboard as plain text.
            clipboard.setText(url);
            ToastUtils.showToast("复制成功");
        } else {
            UMWeb web = new UMWeb(url);
            web.setTitle(title);
            web.setDescription("您的好友邀您一起看戏！");
            // Without an image url, a bundled drawable is used as the thumbnail.
            web.setThumb(TextUtils.isEmpty(image) ? new UMImage(activity, R.drawable.iconlogin) : new UMImage(activity, image));
            // Only the wx, pyq, qq and sina buttons reach here, because share_link was handled
            // above. Any id that is not wx, pyq or qq maps to SINA.
            SHARE_MEDIA platform = id == R.id.share_wx ? SHARE_MEDIA.WEIXIN
                    : id == R.id.share_pyq ? SHARE_MEDIA.WEIXIN_CIRCLE
                    : id == R.id.share_qq ? SHARE_MEDIA.QQ : SHARE_MEDIA.SINA;
            // The outcome is reported later through shareListener, not by this call.
            new ShareAction(activity).setPlatform(platform).withText(title).withMedia(web).setCallback(shareListener).share();
        }
    }

    /**
     * Only a successful share gives feedback, as a toast. Start, error and cancel do nothing.
     */
    private static final UMShareListener shareListener = new UMShareListener() {
        @Override
        public void onStart(SHARE_MEDIA platform) {
        }

        @Override
        public void onResult(SHARE_MEDIA platform) {
            ToastUtils.showToast("分享成功");
        }

        @Override
        public void onError(SHARE_MEDIA platform, Throwable t) {
        }

        @Override
        public void onCancel(SHARE_MEDIA platform) {
        }
    };
}
