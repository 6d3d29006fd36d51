// Stand-in for ArtPlayer's VideoView (not served): shows the shared player's picture under its
// control panel.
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

    public enum WindowType { NORMAL, FULLSCREEN, TINY }

    private final TextureView textureView;
    private AbsControlPanel controlPanel;
    private VideoView parentVideoView;
    private Object dataSource;
    private Object data;
    private WindowType windowType = WindowType.NORMAL;

    public VideoView(Context context) {
        this(context, null);
    }

    public VideoView(Context context, AttributeSet attrs) {
        super(context, attrs);
        textureView = new TextureView(context);
        textureView.setSurfaceTextureListener(new TextureView.SurfaceTextureListener() {
            @Override
            public void onSurfaceTextureAvailable(SurfaceTexture texture, int width, int height) {
                if (MediaPlayerManager.instance().getCurrentVideoView() == VideoView.this) MediaPlayerManager.instance().surface(texture);
            }

            @Override
            public void onSurfaceTextureSizeChanged(SurfaceTexture texture, int width, int height) {
            }

            @Override
            public boolean onSurfaceTextureDestroyed(SurfaceTexture texture) {
                if (MediaPlayerManager.instance().getCurrentVideoView() == VideoView.this) MediaPlayerManager.instance().surface(null);
                return true;
            }

            @Override
            public void onSurfaceTextureUpdated(SurfaceTexture texture) {
            }
        });
        addView(textureView, new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT));
    }

    public void setUp(String url) {
        setUp(url, WindowType.NORMAL, null);
    }

    public void setUp(Object dataSource, WindowType windowType, Object data) {
        this.dataSource = dataSource;
        this.windowType = windowType;
        this.data = data;
    }

    public void setControlPanel(AbsControlPanel panel) {
        if (controlPanel != null) removeView(controlPanel);
        controlPanel = panel;
        panel.mTarget = this;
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

    public WindowType getWindowType() {
        return windowType;
    }

    SurfaceTexture getSurfaceTexture() {
        return textureView.getSurfaceTexture();
    }

    // The player holds this view's source.
    public boolean isCurrentPlaying() {
        return dataSource != null && dataSource.equals(MediaPlayerManager.instance().dataSource);
    }

    // Opens the source, or resumes it when paused or finished.
    public void start() {
        MediaPlayerManager player = MediaPlayerManager.instance();
        if (!isCurrentPlaying() || player.getPlayerState() == MediaPlayerManager.PlayerState.IDLE
                || player.getPlayerState() == MediaPlayerManager.PlayerState.ERROR) {
            player.open(this);
        } else if (player.getPlayerState() == MediaPlayerManager.PlayerState.PAUSED
                || player.getPlayerState() == MediaPlayerManager.PlayerState.PLAYBACK_COMPLETED) {
            player.start();
        }
    }

    public void pause() {
        if (isCurrentPlaying()) MediaPlayerManager.instance().pause();
    }

    // For a copy made with setParentVideoView: puts it over the activity's content.
    public void startFullscreen(int screenOrientation) {
        Activity activity = (Activity) getContext();
        ((ViewGroup) activity.findViewById(android.R.id.content))
                .addView(this, new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT));
        windowType = WindowType.FULLSCREEN;
        activity.getWindow().addFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN);
        activity.setRequestedOrientation(screenOrientation);
        MediaPlayerManager.instance().show(this);
        controlPanel.onEnterSecondScreen();
        controlPanel.notifyStateChange();
    }

    public void exitFullscreen() {
        if (leave(WindowType.FULLSCREEN)) {
            Activity activity = (Activity) getContext();
            activity.getWindow().clearFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN);
            activity.setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
        }
    }

    public void exitTinyWindow() {
        leave(WindowType.TINY);
    }

    // Takes this copy off the screen and hands the player back to the view it was made from.
    private boolean leave(WindowType type) {
        if (windowType != type || getParent() == null) return false;
        ((ViewGroup) getParent()).removeView(this);
        MediaPlayerManager.instance().show(parentVideoView);
        parentVideoView.controlPanel.onExitSecondScreen();
        parentVideoView.controlPanel.notifyStateChange();
        return true;
    }
}
