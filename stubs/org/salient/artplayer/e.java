// Stand-in for ArtPlayer's MediaPlayerManager (not served): the one player all VideoViews share,
// playing through android.media.MediaPlayer. Short names are the ones the app was compiled against.
package org.salient.artplayer;

import android.content.Context;
import android.graphics.SurfaceTexture;
import android.media.MediaPlayer;
import android.os.Handler;
import android.os.Looper;
import android.view.Surface;

import java.util.Map;

public class e {

    // PlayerState
    public enum b { ERROR, IDLE, PREPARING, PREPARED, PLAYING, PAUSED, PLAYBACK_COMPLETED }

    private static final e instance = new e();

    private final Handler handler = new Handler(Looper.getMainLooper());
    private MediaPlayer player;
    private b state = b.IDLE;
    private VideoView current;
    private boolean mute;
    Object dataSource;

    // Reports the position every second while playing, once when paused.
    private final Runnable progressTask = new Runnable() {
        @Override
        public void run() {
            if (state != b.PLAYING && state != b.PAUSED) return;
            long position = q();
            long duration = d();
            current.getControlPanel().a(duration > 0 ? (int) (position * 100 / duration) : 0, position, duration);
            if (state == b.PLAYING) handler.postDelayed(this, 1000);
        }
    };

    // instance
    public static e a() {
        return instance;
    }

    // getPlayerState
    public b b() {
        return state;
    }

    // getDuration
    public long d() {
        return prepared() ? player.getDuration() : 0;
    }

    // seekTo
    public void a(long ms) {
        if (prepared()) player.seekTo((int) ms);
    }

    // setMute
    public void a(boolean mute) {
        this.mute = mute;
        if (player != null) player.setVolume(mute ? 0f : 1f, mute ? 0f : 1f);
    }

    // isMute
    public boolean g() {
        return mute;
    }

    // isPlaying
    public boolean i() {
        return state == b.PLAYING;
    }

    // pause
    public void e() {
        if (state == b.PLAYING) {
            player.pause();
            update(b.PAUSED);
        }
    }

    // releaseMediaPlayer
    public void j() {
        if (player != null) {
            player.release();
            player = null;
        }
        update(b.IDLE);
    }

    // setDataSource (headers are not used)
    public void a(Object dataSource, Map<String, String> headers) {
        this.dataSource = dataSource;
    }

    // releasePlayerAndView
    public void a(Context context) {
        j();
        current = null;
    }

    // backPress: leaves fullscreen or the tiny window, if the current view is in one.
    public boolean n() {
        if (current == null || current.getWindowType() == VideoView.a.NORMAL) return false;
        if (current.getWindowType() == VideoView.a.FULLSCREEN) current.a();
        else current.b();
        return true;
    }

    // startProgressTimer
    public void o() {
        p();
        handler.post(progressTask);
    }

    // cancelProgressTimer
    public void p() {
        handler.removeCallbacks(progressTask);
    }

    // getCurrentPositionWhenPlaying
    public long q() {
        return state == b.PLAYING || state == b.PAUSED ? player.getCurrentPosition() : 0;
    }

    // getCurrentVideoView
    public VideoView r() {
        return current;
    }

    void open(VideoView videoView) {
        j();
        current = videoView;
        dataSource = videoView.getDataSourceObject();
        player = new MediaPlayer();
        player.setOnPreparedListener(mp -> {
            update(b.PREPARED);
            mp.start();
            update(b.PLAYING);
        });
        player.setOnCompletionListener(mp -> update(b.PLAYBACK_COMPLETED));
        player.setOnErrorListener((mp, what, extra) -> {
            update(b.ERROR);
            return true;
        });
        player.setOnSeekCompleteListener(mp -> current.getControlPanel().h());
        player.setOnBufferingUpdateListener((mp, percent) -> current.getControlPanel().a(percent));
        player.setOnVideoSizeChangedListener((mp, width, height) -> current.getControlPanel().a(width, height));
        a(mute);
        show(videoView);
        update(b.PREPARING);
        try {
            player.setDataSource(String.valueOf(dataSource));
            player.prepareAsync();
        } catch (Exception ex) {
            update(b.ERROR);
        }
    }

    void start() {
        player.start();
        update(b.PLAYING);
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
        return state == b.PREPARED || state == b.PLAYING || state == b.PAUSED || state == b.PLAYBACK_COMPLETED;
    }

    private void update(b newState) {
        state = newState;
        if (newState == b.PLAYING) o();
        else p();
        if (current != null) current.getControlPanel().notifyStateChange();
    }
}
