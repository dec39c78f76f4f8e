package com.bramenex.AIXIANGTV;

import android.content.Context;
import android.media.AudioManager;

/**
 * DLNA 媒体渲染器（MediaRenderer）。每个进程一个实例，由 getInstance 取得。
 *
 * <p>播放页面（video）通过 {@link PlaybackControl} 接收手机端的播放控制，
 * 并把位置、时长、播放状态和当前媒体上报到这里，供 DLNA 查询应答。</p>
 */
public class DlnaRendererService {

    private static final String TAG = "DlnaRendererService";

    /** 手机端遥控命令的接收方（当前的播放页面）。 */
    public interface PlaybackControl {
        void onRemotePlay();

        void onRemotePause();

        void onRemoteStop();

        void onRemoteSeek(long positionMs);

        void onRemoteVolume(int volumePercent);
    }

    /** 传输状态，取值与 AVTransport 的 TransportState 一致。 */
    static final String STATE_PLAYING = "PLAYING";
    static final String STATE_PAUSED = "PAUSED_PLAYBACK";
    static final String STATE_STOPPED = "STOPPED";
    static final String STATE_NO_MEDIA = "NO_MEDIA_PRESENT";

    private static DlnaRendererService instance;

    private final Context appContext;
    private final AudioManager audioManager;
    private volatile PlaybackControl playbackControl;

    private volatile long positionMs = 0;
    private volatile long durationMs = 0;
    private volatile String transportState = STATE_NO_MEDIA;
    private volatile String currentUrl = "";
    private volatile String currentTitle = "";
    private volatile int volumePercent;

    private DlnaRendererService(Context context) {
        appContext = context.getApplicationContext();
        audioManager = (AudioManager) appContext.getSystemService(Context.AUDIO_SERVICE);
        int max = audioManager.getStreamMaxVolume(AudioManager.STREAM_MUSIC);
        volumePercent = max > 0 ? audioManager.getStreamVolume(AudioManager.STREAM_MUSIC) * 100 / max : 0;
    }

    public static synchronized DlnaRendererService getInstance(Context context) {
        if (instance == null) {
            instance = new DlnaRendererService(context);
        }
        return instance;
    }

    public void setPlaybackControl(PlaybackControl control) {
        playbackControl = control;
    }

    PlaybackControl getPlaybackControl() {
        return playbackControl;
    }

    /* ========== 播放页上报的状态 ========== */

    public void updatePosition(long position, long duration) {
        positionMs = position;
        durationMs = duration;
    }

    public void resetPosition() {
        positionMs = 0;
        durationMs = 0;
    }

    public void play() {
        transportState = STATE_PLAYING;
    }

    public void pause() {
        transportState = STATE_PAUSED;
    }

    public void stopPlayback() {
        transportState = STATE_STOPPED;
    }

    /** 播放页换了新媒体（新投屏或切换解码），新媒体会自动开始播放。 */
    public void notifyExternalMediaChanged(String url, String title) {
        currentUrl = url == null ? "" : url;
        currentTitle = title == null ? "" : title;
        transportState = STATE_PLAYING;
    }

    /* ========== 音量（媒体音量的百分比，由本服务保存） ========== */

    public int getVolumePercent() {
        return volumePercent;
    }

    public void setVolume(int percent) {
        volumePercent = Math.max(0, Math.min(100, percent));
        int max = audioManager.getStreamMaxVolume(AudioManager.STREAM_MUSIC);
        audioManager.setStreamVolume(AudioManager.STREAM_MUSIC, volumePercent * max / 100, 0);
    }
}
