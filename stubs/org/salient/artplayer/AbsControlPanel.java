// Stand-in for ArtPlayer's AbsControlPanel (not served): the controls over a VideoView, told of
// each player state.
package org.salient.artplayer;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.SeekBar;

public abstract class AbsControlPanel extends FrameLayout
        implements View.OnClickListener, View.OnTouchListener, SeekBar.OnSeekBarChangeListener {

    // The VideoView this panel is set on.
    protected VideoView mTarget;

    public AbsControlPanel(Context context) {
        super(context);
        init(context);
    }

    public AbsControlPanel(Context context, AttributeSet attrs) {
        super(context, attrs);
        init(context);
    }

    public AbsControlPanel(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        init(context);
    }

    public VideoView getTarget() {
        return mTarget;
    }

    protected abstract int getResourceId();

    protected void init(Context context) {
        View.inflate(context, getResourceId(), this);
    }

    public void hideUI(View... views) {
        for (View view : views) {
            if (view != null) view.setVisibility(INVISIBLE);
        }
    }

    public void showUI(View... views) {
        for (View view : views) {
            if (view != null) view.setVisibility(VISIBLE);
        }
    }

    public abstract void onStateError();

    public abstract void onStateIdle();

    public abstract void onStatePreparing();

    public abstract void onStatePrepared();

    public abstract void onStatePlaying();

    public abstract void onStatePaused();

    public abstract void onStatePlaybackCompleted();

    public abstract void onSeekComplete();

    public abstract void onEnterSecondScreen();

    public abstract void onExitSecondScreen();

    public abstract void onBufferingUpdate(int percent);

    public abstract void onVideoSizeChanged(int width, int height);

    public abstract void onProgressUpdate(int progress, long position, long duration);

    void notifyStateChange() {
        switch (MediaPlayerManager.instance().getPlayerState()) {
            case ERROR: onStateError(); break;
            case IDLE: onStateIdle(); break;
            case PREPARING: onStatePreparing(); break;
            case PREPARED: onStatePrepared(); break;
            case PLAYING: onStatePlaying(); break;
            case PAUSED: onStatePaused(); break;
            case PLAYBACK_COMPLETED: onStatePlaybackCompleted(); break;
        }
    }
}
