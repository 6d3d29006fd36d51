/*
 * Turns touches on a video player's control panel into gestures. In the tiny floating window one
 * finger drags it and two fingers resize it; in fullscreen a mostly horizontal swipe previews a
 * seek and a vertical swipe on the right third sets the music volume. onDown records the window's
 * start position and size and clears the gesture flags, and the first onScroll of a touch picks
 * the gesture that later scroll events keep feeding. onTouch receives the raw events as well,
 * because on ACTION_UP it commits the previewed seek, resets the base volume and brightness,
 * schedules the overlays to hide and pulls the tiny window back inside its parent.
 */
package com.galdeza.theater.control;

import android.app.Activity;
import android.content.Context;
import android.media.AudioManager;
import android.view.GestureDetector;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.SeekBar;
import android.widget.TextView;

import com.galdeza.theater.R;

import org.salient.artplayer.AbsControlPanel;
import org.salient.artplayer.MediaPlayerManager;
import org.salient.artplayer.Utils;
import org.salient.artplayer.VideoView;

public class TouchGestureListener extends GestureDetector.SimpleOnGestureListener implements View.OnTouchListener {

    /**
     * Position and size of the video view captured in onDown; drags and pinches are measured from
     * these, not from the view's current values.
     */
    private float windowStartX;
    private float windowStartY;
    private float startWidth;
    private float startHeight;
    /**
     * Finger spacing at the first two-finger move of a pinch; 0, set in onDown, means it has not
     * been measured yet.
     */
    private float lastPinchDistance;

    /**
     * Gesture kind, chosen once per touch by the first onScroll and cleared again in onDown.
     */
    private boolean isSeeking;
    private boolean isVolumeGesture;
    private boolean isBrightnessGesture;
    private boolean isFirstScroll;

    /**
     * Seek target in percent, 0 to 100, computed while scrolling and pushed to seekBar only on
     * ACTION_UP.
     */
    private int seekProgress;

    /**
     * -1 means no base level has been read for the current gesture; onTouch resets both to -1 on
     * ACTION_UP so the next swipe reads the current level afresh.
     */
    private int baseVolume = -1;
    private float baseBrightness = -1;

    private AbsControlPanel controlPanel;
    public LinearLayout operationLayout;
    public ProgressBar operationProgress;
    public ImageView operationIcon;

    private AudioManager audioManager;
    private int maxVolume;

    private SeekBar seekBar;
    private LinearLayout progressTimeLayout;
    private TextView progressTimeText;


    private TouchGestureListener(View.OnClickListener l) {
    }

    /**
     * Looks up the overlay views and seek bar by id inside the panel, so the panel's layout must
     * contain those ids; maxVolume for STREAM_MUSIC is read once here.
     */
    public TouchGestureListener(AbsControlPanel controlPanel) {
        this.controlPanel = controlPanel;

        operationLayout = (LinearLayout) this.controlPanel.findViewById(R.id.llOperation);
        operationProgress = (ProgressBar) this.controlPanel.findViewById(R.id.pbOperation);
        operationIcon = (ImageView) this.controlPanel.findViewById(R.id.imgOperation);

        audioManager = (AudioManager) this.controlPanel.getContext().getSystemService(Context.AUDIO_SERVICE);
        maxVolume = audioManager.getStreamMaxVolume(AudioManager.STREAM_MUSIC);

        seekBar = (SeekBar) this.controlPanel.findViewById(R.id.bottom_seek_progress);
        progressTimeLayout = (LinearLayout) this.controlPanel.findViewById(R.id.llProgressTime);
        progressTimeText = (TextView) this.controlPanel.findViewById(R.id.tvProgressTime);
    }

    @Override
    public boolean onDown(MotionEvent e) {
        VideoView videoView = controlPanel.getTarget();
        if (videoView == null) return false;

        lastPinchDistance = 0;
        windowStartX = videoView.getX();
        windowStartY = videoView.getY();
        startWidth = videoView.getWidth();
        startHeight = videoView.getHeight();
        // Cancels a hide still pending from the previous release so the overlay stays up while a
        // new gesture runs.
        operationLayout.getHandler().removeCallbacks(hideOverlayTask);
        // Lets the first onScroll of this touch decide between seeking and a vertical adjustment.
        isFirstScroll = true;
        isSeeking = false;
        isVolumeGesture = false;
        isBrightnessGesture = false;
        return true;
    }

    @Override
    public boolean onSingleTapConfirmed(MotionEvent event) {
        controlPanel.performClick();
        return false;
    }

    @Override
    public boolean onFling(MotionEvent e1, MotionEvent e2, float velocityX, float velocityY) {
        return super.onFling(e1, e2, velocityX, velocityY);
    }

    @Override
    public boolean onScroll(MotionEvent e1, MotionEvent e2, float distanceX, float distanceY) {
        VideoView videoView = this.controlPanel.getTarget();
        if (videoView == null) return false;
        // Tiny window: one pointer drags, two pointers resize; any other pointer count falls
        // through and returns false.
        if (videoView.getWindowType() == VideoView.WindowType.TINY) {
            if (e2.getPointerCount() == 1)
                return dragWindow(videoView, e1, e2);
            else if (e2.getPointerCount() == 2)
                return scaleWindow(videoView, e1, e2);
        }
        else if (videoView.getWindowType() == VideoView.WindowType.FULLSCREEN) { // 全屏模式
            // Travel is measured from the touch-down point e1, not from the previous scroll event,
            // so each call sees the total distance so far.
            if (e2.getPointerCount() == 1) {
                float startX = e1.getX();
                float startY = e1.getY();
                int currentX = (int) e2.getX();
                int currentY = (int) e2.getY();
                if (isFirstScroll) {
                    // If the user's finger is scrolling primarily
                    // in the horizontal direction the user is seeking
                    isSeeking = Math.abs(distanceX) >= Math.abs(distanceY);
                    if (!isSeeking) {
                        // The side is judged from where the touch began. Example: startWidth 1080,
                        // a vertical swipe starting at x=800 is past 720 and becomes a volume
                        // gesture; one at x=300 is below 360 and sets the brightness flag; in the
                        // middle third neither flag is set.
                        if (startX > startWidth * 2.0 / 3)
                            isVolumeGesture = true;
                        else if (startX < startWidth / 3.0)
                            isBrightnessGesture = true;
                    }
                    isFirstScroll = false;
                }
                // Upward travel is scaled by 2/startHeight: with startHeight 1080, a 540 px swipe
                // up gives 1.0, which adjustVolume multiplies by maxVolume for a full-range rise.
                if (isSeeking)
                    seekBy(currentX - startX);
                else if (!isBrightnessGesture && isVolumeGesture)
                    adjustVolume((startY - currentY) * 2 / startHeight);

                return true;

            }
        }
        return false;
    }

    private void seekBy(float xTraveledDistance) {
        // A player that is neither playing nor paused takes no seek: the gesture commits none.
        if (MediaPlayerManager.instance().getPlayerState() != MediaPlayerManager.PlayerState.PLAYING && MediaPlayerManager.instance().getPlayerState() != MediaPlayerManager.PlayerState.PAUSED) {
            // Clearing isSeeking also stops ACTION_UP from committing a seek for this touch.
            isSeeking = false;
            return;
        }

        // A swipe across the full view width moves 30 percentage points from the bar's current
        // progress. Example: startWidth 1080, progress 40, a 540 px swipe right adds 15 for 55;
        // results are clamped to 0..100.
        seekProgress = seekBar.getProgress() + (int) (xTraveledDistance / startWidth * 30.0f);
        if (seekProgress > 100)
            seekProgress = 100;
        else if (seekProgress < 0)
            seekProgress = 0;

        // seekProgress is widened to long before multiplying by the duration, so the product
        // cannot overflow int; the value only feeds the preview text, as the real seek happens in
        // onTouch.
        long target = seekProgress * MediaPlayerManager.instance().getDuration() / 100L;
        if (progressTimeLayout.getVisibility() != View.VISIBLE) progressTimeLayout.setVisibility(View.VISIBLE);
        progressTimeText.setText(Utils.stringForTime(target) + "/" + Utils.stringForTime(MediaPlayerManager.instance().getDuration()));

    }


    private void adjustVolume(float distance) {
        // 100 bar steps per volume level let the fractional target show smoothly even though the
        // stream only takes whole levels.
        operationProgress.setMax(maxVolume * 100);
        // The starting level is read once per gesture, on the first call after ACTION_UP resets
        // baseVolume, so the swipe's total travel is applied to that level rather than compounded.
        if (baseVolume == -1) {
            if (baseVolume < 0) baseVolume = 0;
            baseVolume = audioManager.getStreamVolume(AudioManager.STREAM_MUSIC);
            operationIcon.setImageResource(R.drawable.salient_volume);
            operationLayout.setVisibility(View.VISIBLE);
        }
        // Example: maxVolume 15, base 6, distance 0.5 gives 13.5, set as level 13 and shown as
        // 1350 of 1500.
        float targetVolume = baseVolume + distance * maxVolume;
        if (targetVolume > maxVolume)
            targetVolume = maxVolume;
        else if (targetVolume < 0)
            targetVolume = 0;

        // Flag 0 changes the level without the system volume panel or sound, so operationLayout is
        // the only feedback.
        audioManager.setStreamVolume(AudioManager.STREAM_MUSIC, (int) targetVolume, 0);
        operationProgress.setProgress((int) (targetVolume * 100));
    }

    private void adjustBrightness(float deltaBrightness) {
        operationProgress.setMax(100);
        if (baseBrightness < 0) {
            baseBrightness = ((Activity) controlPanel.getContext()).getWindow().getAttributes().screenBrightness;
            if (baseBrightness <= 0.00f)
                baseBrightness = 0.50f;
            if (baseBrightness < 0.01f)
                baseBrightness = 0.01f;
            operationIcon.setImageResource(R.drawable.salient_brightness);
            operationLayout.setVisibility(View.VISIBLE);
        }
        WindowManager.LayoutParams lp = ((Activity) controlPanel.getContext()).getWindow().getAttributes();
        lp.screenBrightness = baseBrightness + deltaBrightness;
        if (lp.screenBrightness > 1.0f)
            lp.screenBrightness = 1.0f;
        else if (lp.screenBrightness < 0.01f)
            lp.screenBrightness = 0.01f;
        ((Activity) controlPanel.getContext()).getWindow().setAttributes(lp);
        operationProgress.setProgress((int) (lp.screenBrightness * 100));
    }

    /**
     * Moves the view by the raw screen travel since touch-down, starting from its onDown position,
     * clamped so it stays inside its parent. Example: parent 1080 wide, view 400 wide, start x
     * 600, finger moved 200 right gives 800, clamped to 680.
     */
    private boolean dragWindow(VideoView view, MotionEvent e1, MotionEvent e2) {
        ViewGroup parent = (ViewGroup) view.getParent();
        int maxWidth = parent.getWidth();
        int maxHeight = parent.getHeight();
        if (e2.getAction() == MotionEvent.ACTION_MOVE) {
            float cx = windowStartX + e2.getRawX() - e1.getRawX();
            float cy = windowStartY + e2.getRawY() - e1.getRawY();
            if (cx < 0) cx = 0;
            if (cx > maxWidth - view.getWidth()) cx = maxWidth - view.getWidth();
            if (cy < 0) cy = 0;
            if (cy > maxHeight - view.getHeight()) cy = maxHeight - view.getHeight();
            view.setY(cy);
            view.setX(cx);
        }

        return true;
    }


    /**
     * Scales the touch-down size by current finger spacing over the spacing at the first
     * two-finger move, so the scale is absolute for the whole pinch rather than cumulative between
     * events.
     */
    private boolean scaleWindow(VideoView view, MotionEvent e1, MotionEvent e2) {
        if (e2.getPointerCount() == 2 && e2.getAction() == MotionEvent.ACTION_MOVE) {
            float dx = e2.getX(0) - e2.getX(1);
            float dy = e2.getY(0) - e2.getY(1);
            float distance = (float) Math.sqrt(dx * dx + dy * dy);
            if (lastPinchDistance == 0) lastPinchDistance = distance;
            else {
                // Spacing changes under 2 px leave the size as it is.
                if (Math.abs(distance - lastPinchDistance) >= 2) {
                    float scale = distance / lastPinchDistance;
                    // <1表示缩小
                    // >1表示放大
                    if (Math.abs(scale) > 0.05) {
                        float newScale = scale;
                        ViewGroup.LayoutParams lp = view.getLayoutParams();
                        float newHeight = startHeight * newScale;
                        float newWidth = startWidth * newScale;
                        float ratio = newWidth / newHeight;
                        // Width is held at least 400 times the aspect ratio and height at least
                        // 400 divided by it, and each side at most the parent's matching side.
                        float minimumSize = 400;
                        float minimumWidth = minimumSize * ratio;
                        if (newWidth < minimumWidth) {
                            newWidth = minimumWidth;
                        }
                        ViewGroup parent = (ViewGroup) view.getParent();
                        int maxWidth = parent.getWidth();
                        if (newWidth > maxWidth)
                            newWidth = maxWidth;
                        float minimumHeight = minimumSize / ratio;
                        if (newHeight < minimumHeight) {
                            newHeight = minimumHeight;
                        }
                        int maxHeight = parent.getHeight();
                        if (newHeight > maxHeight)
                            newHeight = maxHeight;
                        // Clamping can break the aspect ratio, so one side is rebuilt from the
                        // other. Example: start 640x360 (ratio about 1.78), parent 1080x1920
                        // (ratio 0.5625), scale 2 gives 1280x720; width clamps to 1080 and, as
                        // 1.78 > 0.5625, height becomes 1080/1.78, about 607.
                        if (ratio > (float) maxWidth / maxHeight) { // 宽
                            newHeight = newWidth / ratio;
                        } else {
                            newWidth = newHeight * ratio;
                        }

                        // Only the size changes here; a window grown past an edge is pulled back
                        // in by snapToEdges on release.
                        lp.width = (int) newWidth;
                        lp.height = (int) newHeight;
                        view.requestLayout();
                    }
                }
            }
        }

        return true;
    }


    /**
     * Same clamp as dragWindow but from the view's current position; run on release so a window
     * moved or enlarged ends inside its parent.
     */
    private void snapToEdges(VideoView view) {
        float cx = view.getX();
        float cy = view.getY();
        if (cx < 0) cx = 0;
        ViewGroup parent = (ViewGroup) view.getParent();
        int maxWidth = parent.getWidth();
        if (cx > maxWidth - view.getWidth()) cx = maxWidth - view.getWidth();
        if (cy < 0) cy = 0;
        int maxHeight = parent.getHeight();
        if (cy > maxHeight - view.getHeight()) cy = maxHeight - view.getHeight();
        view.setY(cy);
        view.setX(cx);
    }

    /**
     * Posted 500 ms after each release and removed in onDown, so the overlays vanish only if no
     * new touch starts in that time.
     */
    private Runnable hideOverlayTask = new Runnable() {
        @Override
        public void run() {
            operationLayout.setVisibility(View.GONE);
            progressTimeLayout.setVisibility(View.GONE);
        }
    };

    /**
     * SimpleOnGestureListener has no release callback, so ACTION_UP is handled here; returning
     * false leaves the event unconsumed.
     */
    @Override
    public boolean onTouch(View view, MotionEvent motionEvent) {
        if (motionEvent.getAction() == MotionEvent.ACTION_UP) {
            baseVolume = -1;
            operationLayout.postDelayed(hideOverlayTask, 500);

            baseBrightness = -1;
            // The seek is committed only on release: the progress goes to the bar and the panel's
            // stop-tracking handler runs as if the bar itself had been dragged.
            if (isSeeking && seekBar != null) {
                seekBar.setProgress(seekProgress);
                controlPanel.onStopTrackingTouch(seekBar);
            }

            if (view instanceof AbsControlPanel) {
                AbsControlPanel panel = (AbsControlPanel) view;
                VideoView videoView = panel.getTarget();
                if (videoView != null && (videoView.getWindowType() == VideoView.WindowType.TINY)) {
                    snapToEdges(videoView);
                }
            }
        }
        return false;
    }

    @Override
    public boolean onDoubleTap(MotionEvent event) {
        // Toggles only when the panel's target is the view currently playing, using the shared
        // MediaPlayerManager state to pick pause or start.
        if (controlPanel.getTarget() != null && controlPanel.getTarget().isCurrentPlaying()) {
            if (MediaPlayerManager.instance().isPlaying())
                controlPanel.getTarget().pause();
            else
                controlPanel.getTarget().start();
        }
        return true;
    }
}
