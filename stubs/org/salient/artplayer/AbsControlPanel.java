// Stand-in for ArtPlayer's AbsControlPanel (not served): the controls over a VideoView, told of
// each player state. Short names are the ones the app was compiled against.
package org.salient.artplayer;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.SeekBar;

public abstract class AbsControlPanel extends FrameLayout
        implements View.OnClickListener, View.OnTouchListener, SeekBar.OnSeekBarChangeListener {

    // The VideoView this panel is set on.
    protected VideoView w_2;

    public AbsControlPanel(Context context) {
        super(context);
        a(context);
    }

    public AbsControlPanel(Context context, AttributeSet attrs) {
        super(context, attrs);
        a(context);
    }

    public AbsControlPanel(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        a(context);
    }

    public VideoView getTarget() {
        return w_2;
    }

    protected abstract int getResourceId();

    // init
    protected void a(Context context) {
        View.inflate(context, getResourceId(), this);
    }

    // hideUI
    public void a(View... views) {
        for (View view : views) {
            if (view != null) view.setVisibility(INVISIBLE);
        }
    }

    // showUI
    public void b(View... views) {
        for (View view : views) {
            if (view != null) view.setVisibility(VISIBLE);
        }
    }

    public abstract void a(); // onStateError

    public abstract void b(); // onStateIdle

    public abstract void c(); // onStatePreparing

    public abstract void d(); // onStatePrepared

    public abstract void e(); // onStatePlaying

    public abstract void f(); // onStatePaused

    public abstract void g(); // onStatePlaybackCompleted

    public abstract void h(); // onSeekComplete

    public abstract void i(); // onEnterSecondScreen

    public abstract void j(); // onExitSecondScreen

    public abstract void a(int percent); // onBufferingUpdate

    public abstract void a(int width, int height); // onVideoSizeChanged

    public abstract void a(int progress, long position, long duration); // onProgressUpdate

    void notifyStateChange() {
        switch (e.a().b()) {
            case ERROR: a(); break;
            case IDLE: b(); break;
            case PREPARING: c(); break;
            case PREPARED: d(); break;
            case PLAYING: e(); break;
            case PAUSED: f(); break;
            case PLAYBACK_COMPLETED: g(); break;
        }
    }
}
