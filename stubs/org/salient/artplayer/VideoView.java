// Stand-in for ArtPlayer's VideoView (not served): shows the shared player's picture under its
// control panel. Short names are the ones the app was compiled against.
package org.salient.artplayer;

import android.app.Activity;
import android.content.Context;
import android.content.pm.ActivityInfo;
import android.graphics.SurfaceTexture;
import android.util.AttributeSet;
import android.view.TextureView;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.FrameLayout;

public class VideoView extends FrameLayout {

    // WindowType
    public enum a { NORMAL, FULLSCREEN, TINY }

    private final TextureView textureView;
    private AbsControlPanel controlPanel;
    private VideoView parentVideoView;
    private Object dataSource;
    private Object data;
    private a windowType = a.NORMAL;

    public VideoView(Context context) {
        this(context, null);
    }

    public VideoView(Context context, AttributeSet attrs) {
        super(context, attrs);
        textureView = new TextureView(context);
        textureView.setSurfaceTextureListener(new TextureView.SurfaceTextureListener() {
            @Override
            public void onSurfaceTextureAvailable(SurfaceTexture texture, int width, int height) {
                if (e.a().r() == VideoView.this) e.a().surface(texture);
            }

            @Override
            public void onSurfaceTextureSizeChanged(SurfaceTexture texture, int width, int height) {
            }

            @Override
            public boolean onSurfaceTextureDestroyed(SurfaceTexture texture) {
                if (e.a().r() == VideoView.this) e.a().surface(null);
                return true;
            }

            @Override
            public void onSurfaceTextureUpdated(SurfaceTexture texture) {
            }
        });
        addView(textureView, new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT));
    }

    public void setUp(String url) {
        a(url, a.NORMAL, null);
    }

    // setUp
    public void a(Object dataSource, a windowType, Object data) {
        this.dataSource = dataSource;
        this.windowType = windowType;
        this.data = data;
    }

    public void setControlPanel(AbsControlPanel panel) {
        if (controlPanel != null) removeView(controlPanel);
        controlPanel = panel;
        panel.w_2 = this;
        addView(panel, new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT));
    }

    public AbsControlPanel getControlPanel() {
        return controlPanel;
    }

    public void setParentVideoView(VideoView parentVideoView) {
        this.parentVideoView = parentVideoView;
    }

    public VideoView getParentVideoView() {
        return parentVideoView;
    }

    public Object getDataSourceObject() {
        return dataSource;
    }

    public Object getData() {
        return data;
    }

    public a getWindowType() {
        return windowType;
    }

    SurfaceTexture getSurfaceTexture() {
        return textureView.getSurfaceTexture();
    }

    // isCurrentPlaying: the player holds this view's source.
    public boolean f() {
        return dataSource != null && dataSource.equals(e.a().dataSource);
    }

    // start: opens the source, or resumes it when paused or finished.
    public void c() {
        e player = e.a();
        if (!f() || player.b() == e.b.IDLE || player.b() == e.b.ERROR) {
            player.open(this);
        } else if (player.b() == e.b.PAUSED || player.b() == e.b.PLAYBACK_COMPLETED) {
            player.start();
        }
    }

    // pause
    public void e() {
        if (f()) e.a().e();
    }

    // startFullscreen, for a copy made with setParentVideoView: puts it over the activity's content.
    public void a(int screenOrientation) {
        Activity activity = (Activity) getContext();
        ((ViewGroup) activity.findViewById(android.R.id.content))
                .addView(this, new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT));
        windowType = a.FULLSCREEN;
        activity.getWindow().addFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN);
        activity.setRequestedOrientation(screenOrientation);
        e.a().show(this);
        controlPanel.i();
        controlPanel.notifyStateChange();
    }

    // exitFullscreen
    public void a() {
        if (leave(a.FULLSCREEN)) {
            Activity activity = (Activity) getContext();
            activity.getWindow().clearFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN);
            activity.setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
        }
    }

    // exitTinyWindow
    public void b() {
        leave(a.TINY);
    }

    // Takes this copy off the screen and hands the player back to the view it was made from.
    private boolean leave(a type) {
        if (windowType != type || getParent() == null) return false;
        ((ViewGroup) getParent()).removeView(this);
        e.a().show(parentVideoView);
        parentVideoView.controlPanel.j();
        parentVideoView.controlPanel.notifyStateChange();
        return true;
    }
}
