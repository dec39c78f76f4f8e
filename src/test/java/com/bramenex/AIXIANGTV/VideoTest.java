/*
 * Robolectric tests of the playback screen. Each test launches the video activity with video_url
 * and video_title extras, waits on the player through TestMedia.waitFor, sends remote key events,
 * and checks views, toasts, preferences and started intents. setUp starts a fresh loopback server
 * and makes animations run on the simulated clock. tearDown destroys the activity, closes the
 * server and resets the renderer singleton, so tests do not share state. Delays are measured with
 * TestMedia.idle, which moves looper time faster than real time.
 */
package com.bramenex.AIXIANGTV;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.animation.ValueAnimator;
import android.content.Context;
import android.content.Intent;
import android.graphics.drawable.BitmapDrawable;
import android.view.KeyEvent;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import java.io.File;
import java.nio.file.Files;

import androidx.media3.common.Player;
import androidx.media3.ui.PlayerView;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowChoreographer;
import org.robolectric.shadows.ShadowToast;

/** 播放页：视频、音乐模式、遥控按键、解码菜单与新的投屏。 */
@RunWith(RobolectricTestRunner.class)
public class VideoTest {

    private TestMedia.Server server;
    /**
     * The controller is kept so tearDown can run the rest of the lifecycle; it stays null in a
     * test that never calls open.
     */
    private ActivityController<video> controller;
    private video screen;

    @Before
    public void setUp() throws Exception {
        server = new TestMedia.Server();
        // 唱片旋转是无限动画：Robolectric 默认关闭动画（时长倍率 0），结束回调会在同一帧里无限重启，
        // 电视的默认倍率是 1；帧也只随时钟推进，否则 idle 永不结束
        ValueAnimator.setDurationScale(1f);
        ShadowChoreographer.setPaused(true);
    }

    @After
    public void tearDown() throws Exception {
        if (controller != null) controller.pause().stop().destroy();
        server.close();
        // The renderer is reset after the activity is destroyed, so stop runs on an instance the
        // screen no longer uses.
        TestMedia.resetRenderer();
    }

    private video open(String url, String title) {
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), video.class)
                .putExtra("video_url", url).putExtra("video_title", title);
        // 不挂到窗口（不调 visible）：播放页的逻辑不依赖布局
        controller = Robolectric.buildActivity(video.class, intent).create().start().postCreate(null).resume();
        return screen = controller.get();
    }

    private Player player() {
        // The player is looked up afresh on each call because a decoder switch puts a new Player
        // into the view.
        return ((PlayerView) screen.findViewById(R.id.player_view)).getPlayer();
    }

    private String text(int id) {
        return ((TextView) screen.findViewById(id)).getText().toString();
    }

    private int visibility(int id) {
        return screen.findViewById(id).getVisibility();
    }

    private void key(int code) {
        // Sends both down and up, as a remote press does; long presses are sent by hand elsewhere.
        screen.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, code));
        screen.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_UP, code));
    }

    /** 打开一段回环地址上的媒体（无扩展名：视频模式），等到播放器就绪。 */
    private void openReadyClip() throws Exception {
        // 1000 frames give about 26 s of media, and the path "/clip" has no extension.
        open(server.url("/clip", TestMedia.mp3Frames(1000)), "片段");
        TestMedia.waitFor("READY", 10000, () -> player().getPlaybackState() == Player.STATE_READY);
    }

    @Test
    public void videoPlaysWithDurationAndBarsHide() throws Exception {
        openReadyClip();
        assertEquals("片段", text(R.id.tv_title));
        // 1000 frames at 1152 samples and 44.1 kHz is 26.1 s, shown with the seconds truncated.
        assertEquals("00:26", text(R.id.tv_time_total));
        assertEquals(View.GONE, visibility(R.id.loading));
        assertTrue(player().getPlayWhenReady());
        // After 3100 ms of looper time with no key pressed, both bars are expected to be gone.
        TestMedia.idle(3100);
        assertEquals(View.GONE, visibility(R.id.top_bar));
        assertEquals(View.GONE, visibility(R.id.bottom_bar));
    }

    @Test
    public void localFilePathPlays() throws Exception {
        File clip = new File(RuntimeEnvironment.getApplication().getCacheDir(), "clip");
        // A plain absolute path with no scheme is passed as the URL.
        Files.write(clip.toPath(), TestMedia.mp3Frames(1000));
        open(clip.getAbsolutePath(), "本地");
        TestMedia.waitFor("READY", 10000, () -> player().getPlaybackState() == Player.STATE_READY);
        assertEquals("00:26", text(R.id.tv_time_total));
    }

    @Test
    public void badUrlShowsErrorAndCloses() throws Exception {
        // Nothing in the test listens on loopback port 9, so the load is expected to fail.
        open("http://127.0.0.1:9/none", null);
        TestMedia.waitFor("error toast", 20000, () -> "网络连接失败".equals(ShadowToast.getTextOfLatestToast()));
        // The screen is still open when the toast shows and is expected to finish within a further
        // 3100 ms.
        assertFalse(screen.isFinishing());
        TestMedia.idle(3100);
        assertTrue(screen.isFinishing());
    }

    @Test
    public void musicShowsTagsAndCover() throws Exception {
        // The ".mp3" path selects music mode. A 3×2 cover lets the width check prove that the
        // tag's picture, not a default image, was shown.
        open(server.url("/song.mp3", TestMedia.taggedMp3("晴天", "周杰伦", TestMedia.png(3, 2, 0xFF0000))), null);
        assertEquals(View.VISIBLE, visibility(R.id.layout_music));
        // The test waits on the artist because the tags arrive asynchronously; the title is
        // checked once the artist is there.
        TestMedia.waitFor("artist", 10000, () -> text(R.id.tv_music_artist).equals("周杰伦"));
        assertEquals("晴天", text(R.id.tv_music_title));
        ImageView album = screen.findViewById(R.id.iv_album);
        assertEquals(3, ((BitmapDrawable) album.getDrawable()).getBitmap().getWidth());
    }

    @Test
    public void musicWithoutTagsShowsUrlTitleAndDefaults() throws Exception {
        // An untagged 200‑frame file, which should fall back to the URL's last path segment as its
        // title.
        open(server.url("/plain.mp3", TestMedia.mp3Frames(200)), null);
        TestMedia.waitFor("artist", 10000, () -> text(R.id.tv_music_artist).equals("未知歌手"));
        assertEquals("plain.mp3", text(R.id.tv_music_title));
        ImageView album = screen.findViewById(R.id.iv_album);
        // Without a cover, the album view is expected to hold the default music drawable.
        assertEquals(R.drawable.music, shadowOf(album.getDrawable()).getCreatedFromResId());
    }

    @Test
    public void remoteKeysSeekPauseSpeedAndVolume() throws Exception {
        openReadyClip();
        key(KeyEvent.KEYCODE_DPAD_RIGHT);
        // One press of right is expected to seek about 10 s forward from near 0. The upper bound
        // of 11000 leaves room for playback progress.
        assertTrue(player().getCurrentPosition() >= 10000 && player().getCurrentPosition() < 11000);
        key(KeyEvent.KEYCODE_DPAD_LEFT);
        // Two presses of left from about 10 s should land near the start, below 1 s.
        key(KeyEvent.KEYCODE_DPAD_LEFT);
        assertTrue(player().getCurrentPosition() < 1000);

        // The test waits until the player is actually playing, so the pause that follows changes
        // an observable state.
        TestMedia.waitFor("playing", 5000, () -> player().isPlaying());
        key(KeyEvent.KEYCODE_DPAD_CENTER);
        assertFalse(player().getPlayWhenReady());
        // The play/pause icon is checked after 900 ms of looper time.
        TestMedia.idle(900);
        assertEquals(View.VISIBLE, visibility(R.id.iv_play_pause));
        key(KeyEvent.KEYCODE_DPAD_CENTER);
        assertTrue(player().getPlayWhenReady());

        key(KeyEvent.KEYCODE_DPAD_UP);
        TestMedia.idle(400);
        // One press of up gives 1.1X; two more reach 2X.
        assertEquals("1.1X", text(R.id.tv_speed_label));
        key(KeyEvent.KEYCODE_DPAD_UP);
        key(KeyEvent.KEYCODE_DPAD_UP);
        assertEquals("2X", text(R.id.tv_speed_label));

        // Only the down event is sent, holding the key. After 600 ms the label reads 3X, and the
        // up event brings it back to 1X.
        screen.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_DPAD_DOWN));
        TestMedia.idle(600);
        assertEquals("3X", text(R.id.tv_speed_label));
        screen.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_DPAD_DOWN));
        assertEquals("1X", text(R.id.tv_speed_label));

        // The same singleton the screen uses. From 50, one press of volume up is expected to give
        // 55.
        DlnaRendererService service = DlnaRendererService.getInstance(screen);
        service.setVolume(50);
        key(KeyEvent.KEYCODE_VOLUME_UP);
        assertEquals(55, service.getVolumePercent());
    }

    @Test
    public void decoderMenuSwitchesAndHides() throws Exception {
        openReadyClip();
        // Seeking to about 10 s first lets the test check that the position survives the decoder
        // switch.
        key(KeyEvent.KEYCODE_DPAD_RIGHT);
        Player hardware = player();
        key(KeyEvent.KEYCODE_MENU);
        assertEquals(View.VISIBLE, visibility(R.id.layout_decode_mode));
        key(KeyEvent.KEYCODE_DPAD_RIGHT);
        key(KeyEvent.KEYCODE_DPAD_CENTER);
        // Confirming the next menu entry replaces the Player, keeps the position and saves
        // decode_mode as 1.
        assertNotSame(hardware, player());
        assertTrue(player().getCurrentPosition() >= 10000);
        assertEquals(1, screen.getSharedPreferences("player_settings", Context.MODE_PRIVATE).getInt("decode_mode", 0));

        key(KeyEvent.KEYCODE_DPAD_RIGHT);
        key(KeyEvent.KEYCODE_DPAD_CENTER);
        Intent external = shadowOf(screen).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, external.getAction());
        assertEquals("video/*", external.getType());
        assertEquals(player().getCurrentMediaItem().localConfiguration.uri, external.getData());

        // The panel stays visible at 2900 ms after the last key and is gone by 3100 ms.
        TestMedia.idle(2900);
        assertEquals(View.VISIBLE, visibility(R.id.layout_decode_mode));
        TestMedia.idle(200);
        assertEquals(View.GONE, visibility(R.id.layout_decode_mode));
    }

    @Test
    public void newCastReplacesMediaButSameUrlIsIgnored() throws Exception {
        openReadyClip();
        String second = server.url("/second", TestMedia.mp3Frames(100));
        // newIntent delivers a second cast to the running activity without creating it again.
        controller.newIntent(new Intent().putExtra("video_url", second).putExtra("video_title", "第二个"));
        Player replaced = player();
        assertEquals(second, replaced.getCurrentMediaItem().localConfiguration.uri.toString());
        assertEquals("第二个", text(R.id.tv_title));
        // Casting the same URL again must leave both the player instance and the title unchanged.
        controller.newIntent(new Intent().putExtra("video_url", second).putExtra("video_title", "又一次"));
        assertSame(replaced, player());
        assertEquals("第二个", text(R.id.tv_title));
    }
}
