// Stand-in for ArtPlayer's MediaPlayerManager (not served): the one player all VideoViews share,
// playing through android.media.MediaPlayer.
package org.salient.artplayer;

import android.content.Context;
import android.graphics.SurfaceTexture;
import android.media.MediaPlayer;
import android.os.Handler;
import android.os.Looper;
import android.view.Surface;

import java.util.Map;

public class MediaPlayerManager {

    public enum PlayerState { ERROR, IDLE, PREPARING, PREPARED, PLAYING, PAUSED, PLAYBACK_COMPLETED }

    private static final MediaPlayerManager instance = new MediaPlayerManager();

    private final Handler handler = new Handler(Looper.getMainLooper());
    private MediaPlayer player;
    private PlayerState state = PlayerState.IDLE;
    private VideoView current;
    private boolean mute;
    Object dataSource;

    // Reports the position every second while playing, once when paused.
    private final Runnable progressTask = new Runnable() {
        @Override
        public void run() {
            if (state != PlayerState.PLAYING && state != PlayerState.PAUSED) return;
            long position = getCurrentPositionWhenPlaying();
            long duration = getDuration();
            current.getControlPanel().onProgressUpdate(duration > 0 ? (int) (position * 100 / duration) : 0, position, duration);
            if (state == PlayerState.PLAYING) handler.postDelayed(this, 1000);
        }
    };

    public static MediaPlayerManager instance() {
        return instance;
    }

    public PlayerState getPlayerState() {
        return state;
    }

    public long getDuration() {
        return prepared() ? player.getDuration() : 0;
    }

    public void seekTo(long ms) {
        if (prepared()) player.seekTo((int) ms);
    }

    public void setMute(boolean mute) {
        this.mute = mute;
        if (player != null) player.setVolume(mute ? 0f : 1f, mute ? 0f : 1f);
    }

    public boolean isMute() {
        return mute;
    }

    public boolean isPlaying() {
        return state == PlayerState.PLAYING;
    }

    public void pause() {
        if (state == PlayerState.PLAYING) {
            player.pause();
            update(PlayerState.PAUSED);
        }
    }

    public void releaseMediaPlayer() {
        if (player != null) {
            player.release();
            player = null;
        }
        update(PlayerState.IDLE);
    }

    // Headers are not used.
    public void setDataSource(Object dataSource, Map<String, String> headers) {
        this.dataSource = dataSource;
    }

    public void releasePlayerAndView(Context context) {
        releaseMediaPlayer();
        current = null;
    }

    // Leaves fullscreen or the tiny window, if the current view is in one.
    public boolean backPress() {
        if (current == null || current.getWindowType() == VideoView.WindowType.NORMAL) return false;
        if (current.getWindowType() == VideoView.WindowType.FULLSCREEN) current.exitFullscreen();
        else current.exitTinyWindow();
        return true;
    }

    public void startProgressTimer() {
        cancelProgressTimer();
        handler.post(progressTask);
    }

    public void cancelProgressTimer() {
        handler.removeCallbacks(progressTask);
    }

    public long getCurrentPositionWhenPlaying() {
        return state == PlayerState.PLAYING || state == PlayerState.PAUSED ? player.getCurrentPosition() : 0;
    }

    public VideoView getCurrentVideoView() {
        return current;
    }

    void open(VideoView videoView) {
        releaseMediaPlayer();
        current = videoView;
        dataSource = videoView.getDataSourceObject();
        player = new MediaPlayer();
        player.setOnPreparedListener(mp -> {
            update(PlayerState.PREPARED);
            mp.start();
            update(PlayerState.PLAYING);
        });
        player.setOnCompletionListener(mp -> update(PlayerState.PLAYBACK_COMPLETED));
        player.setOnErrorListener((mp, what, extra) -> {
            update(PlayerState.ERROR);
            return true;
        });
        player.setOnSeekCompleteListener(mp -> current.getControlPanel().onSeekComplete());
        player.setOnBufferingUpdateListener((mp, percent) -> current.getControlPanel().onBufferingUpdate(percent));
        player.setOnVideoSizeChangedListener((mp, width, height) -> current.getControlPanel().onVideoSizeChanged(width, height));
        setMute(mute);
        show(videoView);
        update(PlayerState.PREPARING);
        try {
            player.setDataSource(String.valueOf(dataSource));
            player.prepareAsync();
        } catch (Exception ex) {
            update(PlayerState.ERROR);
        }
    }

    void start() {
        player.start();
        update(PlayerState.PLAYING);
    }

    // Makes videoView the one that shows the picture and hears the player.
    void show(VideoView videoView) {
        current = videoView;
        surface(videoView.getSurfaceTexture());
    }

    void surface(SurfaceTexture texture) {
        if (player != null) player.setSurface(texture == null ? null : new Surface(texture));
    }

    private boolean prepared() {
        return state == PlayerState.PREPARED || state == PlayerState.PLAYING || state == PlayerState.PAUSED || state == PlayerState.PLAYBACK_COMPLETED;
    }

    private void update(PlayerState newState) {
        state = newState;
        if (newState == PlayerState.PLAYING) startProgressTimer();
        else cancelProgressTimer();
        if (current != null) current.getControlPanel().notifyStateChange();
    }
}
