/*
 * Plays one media URL, passed in the launching intent, full screen with a Media3 ExoPlayer on a
 * TV-style remote, and mirrors its playback with a shared renderer service. The URL's extension
 * picks one of two layouts: a video layout with auto-hiding bars, or a music layout with a
 * spinning cover, a blurred backdrop and title and artist text. A background thread fills in that
 * text from a partial download. A main-thread handler drives progress polling, bar hiding, cover
 * rotation and delayed finishes, and metadataGeneration makes metadata results from an earlier URL
 * be thrown away. onCreate must build okHttpFactory before the first initPlayer call; onNewIntent
 * tears everything down with stopImmediately before building it again. Remote keys seek, change
 * speed, and open a three-way decoder menu that can replace the player or hand the URL to an
 * external app.
 */
package com.bramenex.AIXIANGTV;

import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.RenderEffect;
import android.graphics.Shader;
import android.media.AudioManager;
import android.media.MediaMetadataRetriever;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.text.TextUtils;
import android.util.Log;
import android.view.KeyEvent;
import android.view.View;
import android.view.animation.LinearInterpolator;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.SeekBar;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;
import androidx.media3.common.MediaItem;
import androidx.media3.common.MimeTypes;
import androidx.media3.common.PlaybackException;
import androidx.media3.common.PlaybackParameters;
import androidx.media3.common.Player;
import androidx.media3.datasource.DefaultDataSource;
import androidx.media3.datasource.okhttp.OkHttpDataSource;
import androidx.media3.exoplayer.DefaultLoadControl;
import androidx.media3.exoplayer.DefaultRenderersFactory;
import androidx.media3.exoplayer.ExoPlayer;
import androidx.media3.exoplayer.source.DefaultMediaSourceFactory;
import androidx.media3.extractor.DefaultExtractorsFactory;
import androidx.media3.extractor.mp4.FragmentedMp4Extractor;
import androidx.media3.ui.PlayerView;

import io.github.anilbeesetti.nextlib.media3ext.ffdecoder.NextRenderersFactory;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.Locale;
import java.util.concurrent.TimeUnit;

import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.Response;

/**
 * Besides local key and touch handling, the activity takes play, pause, stop, seek and volume
 * commands through the PlaybackControl callbacks near the end. It reports position back with
 * updatePosition so both sides stay in step.
 */
public class video extends AppCompatActivity implements DlnaRendererService.PlaybackControl {

    private static final String TAG = "video";
    /**
     * A second up press less than 350 ms after the first counts as a double click. The same delay
     * is how long a lone press waits before its single-click action runs.
     */
    private static final long DOUBLE_CLICK_TIMEOUT = 350;

    // 速度档位
    private static final float SPEED_NORMAL = 1.0f;
    private static final float SPEED_FAST_2X = 2.0f;
    private static final float SPEED_FAST_3X = 3.0f;
    /**
     * The 1.1x speed has its own toggle on a single up press, outside the 1x/2x/3x cycle that
     * fastSpeedState indexes.
     */
    private static final float SPEED_MEDIUM = 1.1f;

    private PlayerView playerView;
    private ProgressBar loading;

    // 视频模式 UI
    private TextView tvTitle;
    private TextView tvTimeCurrent;
    private TextView tvTimeTotal;
    private View topBar;
    private View bottomBar;
    private SeekBar seekBar;
    /**
     * Set only while the user drags the seek bar. While it is true, progressRunnable leaves the
     * bar and time labels alone and the play/pause overlay stays hidden.
     */
    private boolean isUserSeeking = false;

    // 倍速徽标（右上角）
    private TextView tvSpeedLabel;

    // 音乐模式 UI
    private View layoutMusic;
    private ImageView ivAlbum;
    private ImageView ivBgBlur;
    private View vBgMask;
    private TextView tvMusicTitle;
    private TextView tvMusicArtist;
    private ImageView ivPlayPause;

    // 解码模式选择UI
    private LinearLayout layoutDecodeMode;
    private TextView btnDecodeHardware;
    private TextView btnDecodeSoftware;
    private TextView btnDecodeSystem;  // 系统播放器按钮
    private boolean isDecodeModeVisible = false; // 解码菜单是否显示
    private int currentFocusIndex = 0; // 当前焦点索引：0=硬件，1=软件，2=系统播放器

    // 遥控器快进/快退期间隐藏大播放按钮
    private boolean isSeekingByKey = false;
    /**
     * seekBy posts this 800 ms after each seek and removes any pending copy first. During a burst
     * of presses the overlay therefore stays hidden until 800 ms after the last one.
     */
    private final Runnable seekKeyResetRunnable = () -> {
        isSeekingByKey = false;
        updatePlayPauseIcon();
    };

    private boolean isMusicMode = false;
    /**
     * True only after an explicit pause. onResume and the READY listener read it to decide whether
     * playback may restart on its own.
     */
    private boolean userPaused = false;

    private ExoPlayer player;

    // 投屏控制接口
    private DlnaRendererService rendererService;

    private String currentUrl = "";
    private String currentTitle = "";
    private int currentDecodeMode = 0; // 解码模式：0=硬件（默认），1=软件（FFmpeg优先），2=系统播放器

    // SharedPreferences
    private SharedPreferences prefs;
    private static final String PREFS_NAME = "player_settings";
    private static final String KEY_DECODE_MODE = "decode_mode";

    // position fallback
    private long lastPos = -1;
    private long lastPosChangeTime = 0;

    // 一次性记录元数据解析任务（版本号），避免老任务覆盖新内容
    private volatile int metadataGeneration = 0;

    // 防重复刷新相同封面
    private Bitmap lastAppliedAlbum = null;

    // IPTV tolerant OkHttp client for metadata download
    private final OkHttpClient metaHttpClient = new OkHttpClient.Builder()
            .connectTimeout(10, TimeUnit.SECONDS)
            .readTimeout(20, TimeUnit.SECONDS)
            .writeTimeout(10, TimeUnit.SECONDS)
            .retryOnConnectionFailure(true)
            .followRedirects(true)
            .followSslRedirects(true)
            .build();

    /**
     * Every delayed UI task goes through this handler. stopImmediately and onDestroy wipe all of
     * them with removeCallbacksAndMessages(null), progressRunnable included, which is why
     * onNewIntent has to post it again.
     */
    private final Handler ui = new Handler(Looper.getMainLooper());

    /**
     * Built in onCreate just before the first initPlayer call. initPlayer passes it to the media
     * source factory, so it must not be null by then.
     */
    private OkHttpDataSource.Factory okHttpFactory;

    // 倍速状态机
    private int fastSpeedState = 0; // 0->1.0,1->2.0,2->3.0
    private boolean isMediumSpeed = false; // 1倍速 / 1.1倍速 过渡

    // 按键双击与长按定时
    private final Handler keyHandler = new Handler(Looper.getMainLooper());
    /**
     * 0 means no first press is waiting for a partner. handleUpKeyDown checks this before treating
     * a press as a double click.
     */
    private long lastUpDownTime = 0;
    private boolean upDownHandledAsDouble = false;
    /**
     * Posted DOUBLE_CLICK_TIMEOUT after a first up press. A second press inside that window
     * removes it before it runs, so only a lone press changes to or from 1.1x.
     */
    private final Runnable upSingleClickRunnable = new Runnable() {
        @Override
        public void run() {
            if (upDownHandledAsDouble) return; // 已在双击分支处理了
            toggleMediumSpeed(); // ↑的单击逻辑（升档动作）
        }
    };
    private boolean downLongPressTriggered = false;
    /**
     * Runs 500 ms after the down key goes down unless onKeyUp removes it first. The flag it sets
     * tells the key release to drop back to 1x.
     */
    private final Runnable downLongPressRunnable = new Runnable() {
        @Override
        public void run() {
            downLongPressTriggered = true;
            enableFastSpeed(true);
        }
    };

    // hide bars
    private final Runnable hideBarsRunnable = () -> {
        if (topBar != null) topBar.setVisibility(View.GONE);
        if (bottomBar != null) bottomBar.setVisibility(View.GONE);
    };

    // progress updater
    private final Runnable progressRunnable = new Runnable() {
        @Override
        public void run() {
            if (player != null && !isUserSeeking) {
                long pos = player.getCurrentPosition();
                long dur = player.getDuration();
                if (dur > 0) {
                    // The bar works on a 0–1000 scale, and the product is taken in long before the
                    // int cast. For example, 30,000 ms of 120,000 ms gives 30,000,000 / 120,000 =
                    // 250.
                    int progress = (int) (pos * 1000 / dur);
                    seekBar.setProgress(progress);
                    tvTimeTotal.setText(formatTime(dur));
                }
                tvTimeCurrent.setText(formatTime(pos));

                // 同步播放位置到 Hub
                if (rendererService != null && dur > 0) {
                    rendererService.updatePosition(pos, dur);
                }
            }
            ui.postDelayed(this, 500);
        }
    };

    // rotation
    private final Runnable discRotateRunnable = new Runnable() {
        @Override
        public void run() {
            if (ivAlbum != null) {
                ivAlbum.animate()
                        .rotationBy(360)
                        .setDuration(12000)
                        .setInterpolator(new LinearInterpolator())
                        .withEndAction(this)
                        .start();
            }
        }
    };

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Registers this activity as the current instance. onDestroy clears the holder only if it
        // still points here.
        VideoInstanceHolder.set(this);
        setContentView(R.layout.activity_video);

        // 读取解码模式设置（默认：硬件）
        prefs = getSharedPreferences(PREFS_NAME, MODE_PRIVATE);
        // The mode is saved by changeDecodeMode and defaults to 0 (hardware). The menu focus
        // starts on it so the highlight shows the saved choice.
        currentDecodeMode = prefs.getInt(KEY_DECODE_MODE, 0);
        currentFocusIndex = currentDecodeMode; // 初始化焦点索引

        initFullScreen();

        // 获取投屏控制接口
        rendererService = DlnaRendererService.getInstance(getApplicationContext());
        // From here on, remote commands arrive through the onRemote* methods below. onDestroy
        // passes null to undo this.
        rendererService.setPlaybackControl(this);

        playerView = findViewById(R.id.player_view);
        loading = findViewById(R.id.loading);

        // video ui
        tvTitle = findViewById(R.id.tv_title);
        tvTimeCurrent = findViewById(R.id.tv_time_current);
        tvTimeTotal = findViewById(R.id.tv_time_total);
        topBar = findViewById(R.id.top_bar);
        bottomBar = findViewById(R.id.bottom_bar);
        seekBar = findViewById(R.id.seek_bar);

        // 倍速徽标（可能为 null，访问需判空）
        tvSpeedLabel = findViewById(R.id.tv_speed_label);

        // music ui
        layoutMusic = findViewById(R.id.layout_music);
        ivAlbum = findViewById(R.id.iv_album);
        ivBgBlur = findViewById(R.id.iv_bg_blur);
        vBgMask = findViewById(R.id.v_bg_mask);
        tvMusicTitle = findViewById(R.id.tv_music_title);
        tvMusicArtist = findViewById(R.id.tv_music_artist);
        ivPlayPause = findViewById(R.id.iv_play_pause);

        // 解码模式选择UI
        layoutDecodeMode = findViewById(R.id.layout_decode_mode);
        btnDecodeHardware = findViewById(R.id.btn_decode_hardware);
        btnDecodeSoftware = findViewById(R.id.btn_decode_software);
        btnDecodeSystem = findViewById(R.id.btn_decode_system);
        // Called now, while the menu is still hidden, so the highlight is already right the first
        // time MENU opens it.
        updateDecodeModeUI();

        // While the user drags, only the time label follows the thumb. The player seeks once, when
        // the drag ends, so it is not asked to seek for every step.
        seekBar.setOnSeekBarChangeListener(
                new SeekBar.OnSeekBarChangeListener() {
                    @Override
                    public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                        if (fromUser && player != null) {
                            long dur = player.getDuration();
                            if (dur > 0) {
                                // Maps the 0–1000 progress back to milliseconds. For example,
                                // progress 500 of a 200,000 ms duration gives 100,000 ms, shown as
                                // 01:40.
                                long newPos = progress * dur / 1000;
                                tvTimeCurrent.setText(formatTime(newPos));
                            }
                        }
                    }

                    @Override
                    public void onStartTrackingTouch(SeekBar seekBar) {
                        isUserSeeking = true;
                        updatePlayPauseIcon();  // 拖动时立即隐藏大暂停按钮
                        showBars();
                    }

                    @Override
                    public void onStopTrackingTouch(SeekBar seekBar) {
                        if (player != null) {
                            long dur = player.getDuration();
                            if (dur > 0) {
                                long seekPos = seekBar.getProgress() * dur / 1000;
                                player.seekTo(seekPos);

                                // 拖动结束后立即同步位置到 Hub
                                if (rendererService != null) {
                                    rendererService.updatePosition(seekPos, dur);
                                }
                            }
                        }
                        isUserSeeking = false;
                        showBars();
                        // The overlay check runs again 300 ms after the seek, because right after
                        // seekTo the player state may still be changing.
                        ui.postDelayed(() -> updatePlayPauseIcon(), 300);
                    }
                }
        );

        currentUrl = getIntent().getStringExtra("video_url");
        currentTitle = getIntent().getStringExtra("video_title");

        // Without a URL the activity closes before the player and okHttpFactory exist. Later
        // lifecycle callbacks cope because they check player for null.
        if (TextUtils.isEmpty(currentUrl)) {
            Toast.makeText(this, "无效的媒体地址", Toast.LENGTH_SHORT).show();
            finish();
            return;
        }
        // Falls back to the URL's last path segment, or to the unknown-media text.
        if (TextUtils.isEmpty(currentTitle)) currentTitle = guessTitle(currentUrl);

        // The mode must be known before applyUiByMode and before the loading spinner decision
        // below.
        isMusicMode = isAudio(currentUrl);
        applyUiByMode();

        // OkHttp
        OkHttpClient okHttp = new OkHttpClient.Builder()
                .connectTimeout(15, TimeUnit.SECONDS)
                .readTimeout(60, TimeUnit.SECONDS)
                .writeTimeout(15, TimeUnit.SECONDS)
                .retryOnConnectionFailure(true)
                .followRedirects(true)
                .followSslRedirects(true)
                .build();
        okHttpFactory = new OkHttpDataSource.Factory(okHttp).setUserAgent("AIXIANGTV/1.0");

        // 如果当前是系统播放模式，直接拉起系统播放器
        if (currentDecodeMode == 2) {
            // 延迟拉起，让界面先显示
            ui.postDelayed(() -> playWithSystemPlayer(), 300);
        }

        initPlayer();

        // 延迟 500ms 启动一次元数据解析
        if (isMusicMode) {
            metadataGeneration++;
            int gen = metadataGeneration;
            ui.postDelayed(
                    () -> loadMetadataFromUrl(currentUrl, gen),
                    500
            );
        }

        if (rendererService != null) {
            rendererService.notifyExternalMediaChanged(currentUrl, currentTitle);
        }
        if (!isMusicMode) {
            // 视频先转圈直到真正缓存好开始播
            loading.setVisibility(View.VISIBLE);
        }

        // Starts the 500 ms polling loop, which runs until the handler is wiped.
        ui.post(progressRunnable);
    }

    /* ========== 解码模式选择菜单 ========== */

    /**
     * 显示解码模式选择菜单
     */
    private void showDecodeMode() {
        isDecodeModeVisible = true;
        layoutDecodeMode.setVisibility(View.VISIBLE);
        // 初始化焦点位置为当前模式
        currentFocusIndex = currentDecodeMode;
        updateDecodeModeUI();
        // 移除之前的隐藏定时器
        ui.removeCallbacks(hideDecodeModeRunnable);
        // 设置3秒后自动隐藏
        resetHideDecodeModeTimer();
    }

    /**
     * 隐藏解码模式选择菜单
     */
    private void hideDecodeMode() {
        isDecodeModeVisible = false;
        layoutDecodeMode.setVisibility(View.GONE);
        // 移除自动隐藏定时器
        ui.removeCallbacks(hideDecodeModeRunnable);
    }

    /**
     * 重置隐藏定时器（3秒后自动隐藏）
     */
    private void resetHideDecodeModeTimer() {
        // Every key handled in the menu calls this, so the menu closes 3 s after the last key
        // press, not 3 s after it opened.
        ui.removeCallbacks(hideDecodeModeRunnable);
        ui.postDelayed(hideDecodeModeRunnable, 3000);
    }

    /**
     * 隐藏菜单的Runnable
     */
    private final Runnable hideDecodeModeRunnable = () -> {
        if (isDecodeModeVisible) {
            hideDecodeMode();
        }
    };

    /**
     * 更新解码模式UI显示
     */
    private void updateDecodeModeUI() {
        // Returns early only if the hardware button is missing from the layout. The other two
        // buttons are then used without their own null checks.
        if (btnDecodeHardware == null) return;

        // 重置所有按钮
        btnDecodeHardware.setBackgroundResource(R.drawable.bg_decode_mode_normal);
        btnDecodeSoftware.setBackgroundResource(R.drawable.bg_decode_mode_normal);
        btnDecodeSystem.setBackgroundResource(R.drawable.bg_decode_mode_normal);
        btnDecodeHardware.setTextColor(0xFFFFFFFF);
        btnDecodeSoftware.setTextColor(0xFFFFFFFF);
        btnDecodeSystem.setTextColor(0xFFFFFFFF);

        // 根据焦点位置设置高亮（方便遥控器操作）
        if (currentFocusIndex == 0) {
            btnDecodeHardware.setBackgroundResource(R.drawable.bg_decode_mode_selected);
            btnDecodeHardware.setTextColor(0xFFFFD54F); // 黄字（高对比）
        } else if (currentFocusIndex == 1) {
            btnDecodeSoftware.setBackgroundResource(R.drawable.bg_decode_mode_selected);
            btnDecodeSoftware.setTextColor(0xFFFFD54F); // 黄字（高对比）
        } else if (currentFocusIndex == 2) {
            btnDecodeSystem.setBackgroundResource(R.drawable.bg_decode_mode_selected);
            btnDecodeSystem.setTextColor(0xFFFFD54F); // 黄字（高对比）
        }
    }

    /**
     * 切换解码模式并重新初始化播放器
     */
    private void changeDecodeMode(int mode) {
        if (currentDecodeMode == mode) {
            return; // 模式未改变，不需要重新初始化
        }


        currentDecodeMode = mode;

        // 保存到 SharedPreferences
        prefs.edit().putInt(KEY_DECODE_MODE, mode).apply();

        // 更新UI
        updateDecodeModeUI();
        resetHideDecodeModeTimer(); // 切换时重置隐藏定时器

        ExoPlayer oldPlayer = player;

        // 如果切换到系统播放器模式，不初始化 ExoPlayer
        if (mode == 2) {
            // 停止当前 ExoPlayer 播放（避免后台继续出声）
            if (oldPlayer != null) {
                try {
                    oldPlayer.setVolume(0f);
                    oldPlayer.pause();
                } catch (Exception ignored) {}
            }
            // 拉起系统播放器
            playWithSystemPlayer();
            return;
        }

        // 保存当前播放位置（从旧播放器获取）
        long currentPos = (oldPlayer != null) ? oldPlayer.getCurrentPosition() : 0;

        if (playerView != null && !isMusicMode) {
            playerView.setVisibility(View.GONE);
            playerView.setVisibility(View.VISIBLE);
        }

        // 初始化新播放器（initPlayer 会释放旧播放器）
        initPlayer();

        // 恢复到切换解码前的位置
        if (currentPos > 0) {
            // Runs after prepare on the new player. A switch at 95,000 ms resumes there, while a
            // position of 0 needs no seek because playback starts at 0 anyway.
            player.seekTo(currentPos);
        }

        // 通知投屏端媒体变更（同步信息）
        if (rendererService != null) {
            rendererService.notifyExternalMediaChanged(currentUrl, currentTitle);
        }

    }

    /* ========== 系统播放器 ========== */

    /**
     * 使用系统播放器播放视频/音频（拉起第三方播放器）
     */
    private void playWithSystemPlayer() {

        try {
            Intent intent = new Intent(Intent.ACTION_VIEW);
            Uri uri = Uri.parse(currentUrl);

            // 设置数据和类型
            if (isMusicMode) {
                intent.setDataAndType(uri, "audio/*");
            } else {
                intent.setDataAndType(uri, "video/*");
            }

            intent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);

            startActivity(intent);

        } catch (Exception e) {
            Toast.makeText(this, "无法拉起系统播放器", Toast.LENGTH_SHORT).show();
        }
    }

    /* ========== UI mode ========== */

    private void applyUiByMode() {
        if (isMusicMode) {
            playerView.setVisibility(View.GONE);
            layoutMusic.setVisibility(View.VISIBLE);
            ivBgBlur.setVisibility(View.VISIBLE);
            vBgMask.setVisibility(View.VISIBLE);

            topBar.setVisibility(View.GONE);

            // 清空文本，等元数据到达再显示
            tvMusicTitle.setText("");
            tvMusicArtist.setText("");
            tvMusicTitle.setVisibility(View.INVISIBLE);
            tvMusicArtist.setVisibility(View.INVISIBLE);

            applyDefaultAlbum();
            startDiscRotation();
            bottomBar.setVisibility(View.VISIBLE);
        } else {
            playerView.setVisibility(View.VISIBLE);
            layoutMusic.setVisibility(View.GONE);
            ivBgBlur.setVisibility(View.GONE);
            vBgMask.setVisibility(View.GONE);

            tvTitle.setText(currentTitle);
            showBars();
        }
    }

    @Override
    protected void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
        setIntent(intent);

        String newUrl = intent.getStringExtra("video_url");
        String newTitle = intent.getStringExtra("video_title");
        if (TextUtils.isEmpty(newUrl)) return;

        // The same URL again is ignored, so the current playback carries on without restarting.
        if (newUrl.equals(currentUrl)) return;

        // stop old
        stopImmediately();

        // new state
        metadataGeneration++;
        lastAppliedAlbum = null;

        currentUrl = newUrl;
        currentTitle = TextUtils.isEmpty(newTitle) ? guessTitle(newUrl) : newTitle;
        userPaused = false;

        fastSpeedState = 0;
        isMediumSpeed = false;

        isMusicMode = isAudio(currentUrl);

        applyUiByMode();
        initPlayer();

        // 系统播放器模式时，拉起系统播放器
        if (currentDecodeMode == 2) {
            ui.postDelayed(() -> playWithSystemPlayer(), 300);
        }

        if (isMusicMode) {
            // 新一轮元数据
            metadataGeneration++;
            final int gen = metadataGeneration;
            ui.postDelayed(
                    () -> loadMetadataFromUrl(currentUrl, gen),
                    500
            );
        } else {
            loading.setVisibility(View.VISIBLE);
        }

        if (rendererService != null) {
            rendererService.notifyExternalMediaChanged(currentUrl, currentTitle);
        }

        // keep progress thread alive
        ui.removeCallbacks(progressRunnable);
        ui.post(progressRunnable);
    }

    /* ========== ExoPlayer ========== */

    private void initPlayer() {
        if (player != null) {
            try {
                player.release();
            } catch (Exception ignored) {}
            player = null;
        }

        DefaultExtractorsFactory extractors = new DefaultExtractorsFactory()
                .setFragmentedMp4ExtractorFlags(FragmentedMp4Extractor.FLAG_WORKAROUND_IGNORE_TFDT_BOX);

        // In DefaultLoadControl's order these are a 60 s minimum buffer, a 300 s maximum, 2.5 s
        // buffered before first playback and 5 s after a rebuffer. Time limits take priority over
        // the size limit.
        DefaultLoadControl loadControl = new DefaultLoadControl.Builder()
                .setBufferDurationsMs(60_000, 300_000, 2500, 5000)
                .setPrioritizeTimeOverSizeThresholds(true)
                .build();

        // NextRenderersFactory 在 nextlib 里提供 FFmpeg 音频/视频扩展解码器

        // 根据当前解码模式决定优先级
        // 硬件解码模式：平台解码器优先，扩展解码器兜底
        // 软件解码模式：优先 NEXT(FFmpeg)
        int extensionMode = (currentDecodeMode == 1)
                ? DefaultRenderersFactory.EXTENSION_RENDERER_MODE_PREFER   // 软件解码优先
                : DefaultRenderersFactory.EXTENSION_RENDERER_MODE_ON;      // 硬件解码优先

        DefaultRenderersFactory renderersFactory =
                new NextRenderersFactory(this)
                        .setExtensionRendererMode(extensionMode)
                        .setEnableDecoderFallback(true); // 任何一路解码失败，尝试其他解码器.

        // Network loads for every media type go through the OkHttp factory with its own user agent
        // and timeouts; local file paths and content URIs are opened by DefaultDataSource.
        player = new ExoPlayer.Builder(this, renderersFactory)
                .setMediaSourceFactory(
                        new DefaultMediaSourceFactory(new DefaultDataSource.Factory(this, okHttpFactory), extractors)
                )
                .setLoadControl(loadControl)
                .build();

        playerView.setPlayer(player);
        player.setVolume(1f);
        player.setPlayWhenReady(true);

        // A new player starts at 1x, so the speed state and the badge are reset to match it.
        fastSpeedState = 0;
        isMediumSpeed = false;
        updateSpeedLabel();

        player.addListener(new Player.Listener() {
            @Override
            public void onPlaybackStateChanged(int state) {
                // The spinner shows only for video, and only while buffering. In music mode it is
                // always hidden, whatever the state.
                boolean shouldShowLoading =
                        (!isMusicMode && state == Player.STATE_BUFFERING);

                loading.setVisibility(shouldShowLoading ? View.VISIBLE : View.GONE);

                // 进入READY后确实开始播放
                if (state == Player.STATE_READY) {
                    tvTimeTotal.setText(formatTime(player.getDuration()));

                    // 如果当前不是处于暂停恢复状态，但状态是READY且playWhenReady=true
                    if (!userPaused && !player.isPlaying() && player.getPlayWhenReady()) {
                        player.play();
                    }

                    // 主动同步一次进度给 Hub
                    if (rendererService != null) {
                        rendererService.updatePosition(player.getCurrentPosition(), player.getDuration());
                    }
                }

                if (state == Player.STATE_ENDED) {
                    // Reaching the end closes the activity after 300 ms.
                    ui.postDelayed(() -> finish(), 300);
                }

                updatePlayPauseIcon();
            }

            @Override
            public void onIsPlayingChanged(boolean isPlaying) {
                updatePlayPauseIcon();
            }

            @Override
            public void onPlayerError(PlaybackException error) {

                // Known error codes become short messages, and any other code shows the exception
                // text. The activity closes 3 s later whatever the cause.
                loading.setVisibility(View.GONE);
                String msg;
                switch (error.errorCode) {
                    case PlaybackException.ERROR_CODE_IO_NETWORK_CONNECTION_FAILED:
                    case PlaybackException.ERROR_CODE_IO_NETWORK_CONNECTION_TIMEOUT:
                        msg = "网络连接失败";
                        break;
                    case PlaybackException.ERROR_CODE_IO_FILE_NOT_FOUND:
                        msg = "视频文件不存在";
                        break;
                    case PlaybackException.ERROR_CODE_PARSING_CONTAINER_MALFORMED:
                    case PlaybackException.ERROR_CODE_PARSING_MANIFEST_MALFORMED:
                        msg = "视频文件已损坏，无法播放";
                        break;
                    case PlaybackException.ERROR_CODE_PARSING_CONTAINER_UNSUPPORTED:
                    case PlaybackException.ERROR_CODE_PARSING_MANIFEST_UNSUPPORTED:
                        msg = "视频格式不支持";
                        break;
                    // 统一提示“视频编码电视不支持”
                    case PlaybackException.ERROR_CODE_DECODER_INIT_FAILED:
                    case PlaybackException.ERROR_CODE_DECODING_FAILED:
                        msg = "视频编码电视不支持";
                        break;
                    default:
                        msg = "播放出错：" + error.getMessage();
                        break;
                }
                Toast.makeText(video.this, msg, Toast.LENGTH_LONG).show();

                ui.postDelayed(() -> finish(), 3000);
            }
        });

        // Because playWhenReady was set above, playback starts by itself once preparation is done.
        player.setMediaItem(buildMediaItem(currentUrl));
        player.prepare();
    }

    /**
     * Order matters here. Rotation and every pending task on both handlers go first, so nothing
     * runs against the old media. The view is then detached, and the player is muted, stopped and
     * released. Used by onNewIntent before a new URL is loaded.
     */
    public void stopImmediately() {
        stopDiscRotation();

        ui.removeCallbacksAndMessages(null);
        keyHandler.removeCallbacksAndMessages(null);

        if (playerView != null) {
            try { playerView.setPlayer(null); } catch (Exception ignored) {}
        }

        if (player != null) {
            try {
                player.setVolume(0f);
                player.stop();
                player.release();
            } catch (Exception ignored) {}
            player = null;
        }
    }

    /* ========== UI ========== */

    private void initFullScreen() {
        // Hides the status and navigation bars. With the sticky immersive flag, bars brought back
        // by a swipe hide again by themselves.
        getWindow().getDecorView().setSystemUiVisibility(
                View.SYSTEM_UI_FLAG_LAYOUT_STABLE
                        | View.SYSTEM_UI_FLAG_LAYOUT_HIDE_NAVIGATION
                        | View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN
                        | View.SYSTEM_UI_FLAG_FULLSCREEN
                        | View.SYSTEM_UI_FLAG_HIDE_NAVIGATION
                        | View.SYSTEM_UI_FLAG_IMMERSIVE_STICKY
        );
    }

    /**
     * Every call restarts the 3 s hide countdown in video mode. In music mode it also cancels any
     * countdown left over from video mode and keeps the bottom bar showing.
     */
    private void showBars() {
        if (isMusicMode) {
            if (topBar != null) topBar.setVisibility(View.GONE);
            if (bottomBar != null) bottomBar.setVisibility(View.VISIBLE);
            ui.removeCallbacks(hideBarsRunnable);
            return;
        }
        if (topBar != null) topBar.setVisibility(View.VISIBLE);
        if (bottomBar != null) bottomBar.setVisibility(View.VISIBLE);
        ui.removeCallbacks(hideBarsRunnable);
        ui.postDelayed(hideBarsRunnable, 3000);
    }

    /**
     * Cancels the current spin and any queued restart before posting, so calling it again never
     * stacks two rotations.
     */
    private void startDiscRotation() {
        if (ivAlbum == null) return;
        ivAlbum.animate().cancel();
        ui.removeCallbacks(discRotateRunnable);
        ui.post(discRotateRunnable);
    }

    private void stopDiscRotation() {
        if (ivAlbum != null) ivAlbum.animate().cancel();
        ui.removeCallbacks(discRotateRunnable);
    }

    /* ========== Metadata ========== */

    private void loadMetadataFromUrl(String url, int generation) {
        // Runs off the main thread. HTTP sources are part-downloaded to a temp file, and any other
        // string is opened as a file path. Title, artist and picture come from
        // MediaMetadataRetriever first, and MediaTagParser fills only what is missing. The
        // generation is checked before parsing and again on the UI thread. The retriever is
        // released and the temp file deleted on every path, errors included.
        new Thread(() -> {
            MediaMetadataRetriever mmr = new MediaMetadataRetriever();
            File tempFile = null;
            try {
                if (isHttpUrl(url)) {
                    tempFile = fetchMetaTempFile(url);
                    if (tempFile == null || !tempFile.exists() || tempFile.length() == 0) {
                        throw new IOException("meta temp file empty");
                    }
                    try (FileInputStream fis = new FileInputStream(tempFile)) {
                        mmr.setDataSource(fis.getFD());
                    }
                } else {
                    // The string is opened as a plain file path, so a URI that is not a path fails
                    // here and ends in the fallback branch.
                    try (FileInputStream fis = new FileInputStream(url)) {
                        mmr.setDataSource(fis.getFD());
                    }
                }

                // At most 8 MB is read, from the temp file when there is one (itself at most about
                // 5 MB) or else straight from the local path. These bytes feed the manual tag
                // parser.
                final byte[] rawHeadBytes =
                        tempFile != null
                                ? readFilePrefix(tempFile.getAbsolutePath(), 8 * 1024 * 1024)
                                : readFilePrefix(url, 8 * 1024 * 1024);

                // 任务已过期（已切换到新媒体）则放弃
                if (generation != metadataGeneration) {
                    try { mmr.release(); } catch (Exception ignored) {}
                    if (tempFile != null) tempFile.delete();
                    return;
                }

                String title = null;
                String artist = null;
                byte[] embeddedPic = null;
                Bitmap albumBmp = null;

                try {
                    title = mmr.extractMetadata(MediaMetadataRetriever.METADATA_KEY_TITLE);
                    artist = mmr.extractMetadata(MediaMetadataRetriever.METADATA_KEY_ARTIST);
                    embeddedPic = safeGetEmbeddedPicture(mmr);
                } catch (Exception ignored) {}

                // The manual parse runs when any of picture, title or artist is missing. It only
                // fills in missing fields and never replaces a value the retriever found.
                if ((embeddedPic == null || embeddedPic.length == 0)
                        || (TextUtils.isEmpty(title) || TextUtils.isEmpty(artist))) {
                    MediaTagParser.Result manual =
                            MediaTagParser.parse(rawHeadBytes, url);
                    if (manual != null) {
                        if (TextUtils.isEmpty(title) && !TextUtils.isEmpty(manual.title)) {
                            title = manual.title;
                        }
                        if (TextUtils.isEmpty(artist) && !TextUtils.isEmpty(manual.artist)) {
                            artist = manual.artist;
                        }
                        if ((embeddedPic == null || embeddedPic.length == 0)
                                && manual.picture != null && manual.picture.length > 0) {
                            embeddedPic = manual.picture;
                        }
                    }
                }

                if (embeddedPic != null && embeddedPic.length > 0) {
                    // Large covers are scaled down by powers of two toward 1024 px before reaching
                    // the UI thread.
                    albumBmp = decodeSampledBitmap(embeddedPic, 1024, 1024);
                }

                final String fTitle = title;
                final String fArtist = artist;
                final Bitmap fAlbum = albumBmp;

                ui.post(() -> {
                    // Checked again here because decoding can take long enough for a newer URL to
                    // arrive in between.
                    if (generation != metadataGeneration) return;

                    String showTitle = TextUtils.isEmpty(fTitle) ? currentTitle : fTitle;
                    if (TextUtils.isEmpty(showTitle)) showTitle = "未知媒体";
                    tvMusicTitle.setText(showTitle);
                    tvMusicTitle.setVisibility(View.VISIBLE);

                    String showArtist = TextUtils.isEmpty(fArtist) ? "未知歌手" : fArtist;
                    tvMusicArtist.setText(showArtist);
                    tvMusicArtist.setVisibility(View.VISIBLE);

                    if (fAlbum != null) {
                        applyAlbumAndBlur(fAlbum);
                    } else {
                        applyDefaultAlbum();
                    }
                });

                try { mmr.release(); } catch (Exception ignored) {}
                if (tempFile != null) tempFile.delete();

            } catch (Exception e) {
                // 解析失败兜底
                ui.post(() -> {
                    if (generation != metadataGeneration) return;
                    tvMusicTitle.setText(
                            TextUtils.isEmpty(currentTitle) ? "未知媒体" : currentTitle
                    );
                    tvMusicTitle.setVisibility(View.VISIBLE);

                    tvMusicArtist.setText("未知歌手");
                    tvMusicArtist.setVisibility(View.VISIBLE);
                    applyDefaultAlbum();
                });

                try { mmr.release(); } catch (Exception ignored) {}
                if (tempFile != null) tempFile.delete();
            } catch (Error err) {
                try { mmr.release(); } catch (Exception ignored) {}
                if (tempFile != null) tempFile.delete();
                throw err;
            }
        }).start();
    }

    private boolean isHttpUrl(String url) {
        // Matches the scheme without regard to case, so an upper-case HTTPS prefix also counts.
        if (url == null) return false;
        String lower = url.toLowerCase(Locale.ROOT);
        return lower.startsWith("http://") || lower.startsWith("https://");
    }

    // 下载一部分到临时文件
    private File fetchMetaTempFile(String url) {
        long contentLength = -1;
        try {
            Request headReq = new Request.Builder()
                    .url(url)
                    .head()
                    .header("User-Agent", "AIXIANGBGTV/1.0")
                    .build();
            try (Response headResp = metaHttpClient.newCall(headReq).execute()) {
                if (headResp.isSuccessful() && headResp.body() != null) {
                    contentLength = headResp.body().contentLength();
                }
            }
        } catch (Exception ignored) {}

        File out = null;
        try {
            String lower = url.toLowerCase(Locale.ROOT);
            // Unlike isAudio, this looks for the extension anywhere in the URL, query included.
            boolean isAudio =
                    lower.contains(".flac") || lower.contains(".mp3") || lower.contains(".ogg") ||
                            lower.contains(".ape") || lower.contains(".wma") || lower.contains(".wav");

            int headChunk = 4 * 1024 * 1024;
            byte[] headPart = downloadRange(url, 0, headChunk - 1);

            if (headPart == null || headPart.length == 0) return null;

            // Head only when the URL looks like audio, when the size is unknown, or when the head
            // already covers the whole file.
            if (isAudio || contentLength <= 0 || contentLength <= headPart.length) {
                out = File.createTempFile("meta_", ".tmp", getCacheDir());
                try (FileOutputStream fos = new FileOutputStream(out)) {
                    fos.write(headPart);
                }
                return out;
            }

            // 非音频文件再补下载尾部（元数据可能在文件末尾）
            int tailChunk = 1 * 1024 * 1024;
            // Starting at least at the end of the head keeps the two parts from overlapping. For
            // 50,000,000 bytes the tail is 48,951,424 to 49,999,999. For 4,500,000 bytes it starts
            // at 4,194,304.
            long start = Math.max(headPart.length, contentLength - tailChunk);
            byte[] tailPart = downloadRange(url, start, contentLength - 1);

            // If the tail cannot be fetched, the head alone is still written, so the retriever
            // gets something to work on.
            if (tailPart == null || tailPart.length == 0) {
                out = File.createTempFile("meta_", ".tmp", getCacheDir());
                try (FileOutputStream fos = new FileOutputStream(out)) {
                    fos.write(headPart);
                }
            } else {
                out = File.createTempFile("meta_", ".tmp", getCacheDir());
                try (FileOutputStream fos = new FileOutputStream(out)) {
                    fos.write(headPart);
                    fos.write(tailPart);
                }
            }
            return out;
        } catch (Exception e) {
            if (out != null) out.delete();
            return null;
        }
    }

    // Range GET
    private byte[] downloadRange(String url, long startInclusive, long endInclusive) {
        try {
            Request req = new Request.Builder()
                    .url(url)
                    .header("User-Agent", "AIXIANGTV/1.0")
                    .header("Range",
                            "bytes=" + startInclusive + "-" +
                                    endInclusive)
                    .build();
            try (Response resp = metaHttpClient.newCall(req).execute()) {
                if (!resp.isSuccessful() && resp.code() != 206) return null;
                return resp.body() != null ? resp.body().bytes() : null;
            }
        } catch (Exception e) {
            return null;
        }
    }

    // 读取文件前 maxBytes 字节（最多 8MB），用于手动解析标签
    private byte[] readFilePrefix(String path, int maxBytes) {
        try (FileInputStream fis = new FileInputStream(path)) {
            int limit = Math.min(maxBytes, 8 * 1024 * 1024);
            byte[] buffer = new byte[limit];
            int readTotal = 0;
            int len;
            while (readTotal < limit &&
                    (len = fis.read(buffer, readTotal, limit - readTotal)) > 0) {
                readTotal += len;
            }
            if (readTotal <= 0) return null;
            byte[] out = new byte[readTotal];
            System.arraycopy(buffer, 0, out, 0, readTotal);
            return out;
        } catch (Exception e) {
            return null;
        }
    }

    /**
     * Any exception from the retriever counts as having no picture, so the manual parser can still
     * supply one.
     */
    private byte[] safeGetEmbeddedPicture(MediaMetadataRetriever mmr) {
        try {
            return mmr.getEmbeddedPicture();
        } catch (Exception e) {
            return null;
        }
    }

    /**
     * Two passes over the bytes: the first reads only the size, the second decodes at the chosen
     * sample size. RGB_565 uses half the memory of ARGB_8888 but drops transparency. If the bytes
     * are not an image, the result is null and the caller shows the default cover.
     */
    private Bitmap decodeSampledBitmap(byte[] data, int reqW, int reqH) {
        BitmapFactory.Options opts = new BitmapFactory.Options();
        opts.inJustDecodeBounds = true;
        BitmapFactory.decodeByteArray(data, 0, data.length, opts);
        opts.inSampleSize = calculateInSampleSize(opts, reqW, reqH);
        opts.inJustDecodeBounds = false;
        opts.inPreferredConfig = Bitmap.Config.RGB_565;
        return BitmapFactory.decodeByteArray(data, 0, data.length, opts);
    }

    /**
     * Keeps doubling while both halved sides divided by the factor still reach the request. For
     * 3000×3000 against 1024: 1500/1 ≥ 1024 gives 2, then 1500/2 = 750 stops, so the decode is
     * 1500×1500. A 1000×800 image keeps factor 1.
     */
    private int calculateInSampleSize(BitmapFactory.Options options, int reqW, int reqH) {
        int height = options.outHeight;
        int width = options.outWidth;
        int inSampleSize = 1;
        if (height > reqH || width > reqW) {
            int halfH = height / 2;
            int halfW = width / 2;
            while ((halfH / inSampleSize) >= reqH &&
                    (halfW / inSampleSize) >= reqW) {
                inSampleSize *= 2;
            }
        }
        return inSampleSize;
    }

    private void applyAlbumAndBlur(Bitmap bmp) {
        if (bmp == null) {
            applyDefaultAlbum();
            return;
        }
        // Skips the work when the very same Bitmap object is applied twice.
        if (bmp == lastAppliedAlbum) return;
        lastAppliedAlbum = bmp;

        ivAlbum.setImageBitmap(bmp);
        ivBgBlur.setImageBitmap(bmp);
        // RenderEffect needs API 31, so older devices show the backdrop sharp, without blur.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {
            ivBgBlur.setRenderEffect(
                    RenderEffect.createBlurEffect(60f, 60f, Shader.TileMode.CLAMP)
            );
        }
    }

    /**
     * Clears lastAppliedAlbum so that a later real cover is never skipped as a duplicate.
     */
    private void applyDefaultAlbum() {
        lastAppliedAlbum = null;
        int resId = R.drawable.music;
        ivAlbum.setImageResource(resId);
        ivBgBlur.setImageResource(resId);
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {
            ivBgBlur.setRenderEffect(
                    RenderEffect.createBlurEffect(60f, 60f, Shader.TileMode.CLAMP)
            );
        }
    }

    /* ========== Utils ========== */

    private boolean isAudio(String url) {
        // The query is cut off only when '?' appears after the first character. The check is the
        // last extension, in lower case, so a URL ending in .MP3 followed by a token query counts
        // as audio.
        if (TextUtils.isEmpty(url)) return false;
        String u = url.toLowerCase();
        int idx = u.indexOf('?');
        if (idx > 0) u = u.substring(0, idx);
        return u.endsWith(".mp3") ||
                u.endsWith(".m4a") ||
                u.endsWith(".aac") ||
                u.endsWith(".flac") ||
                u.endsWith(".wav") ||
                u.endsWith(".ogg") ||
                u.endsWith(".wma") ||
                u.endsWith(".ape");
    }

    /**
     * Each extension is looked for anywhere in the lowercased URL, query included, and the first
     * match in this order wins; for example a URL containing both .mp4 and .m3u8 is treated as
     * M3U8. Anything unmatched goes to fromUri with no MIME hint, so ExoPlayer works out the
     * format itself.
     */
    private MediaItem buildMediaItem(String url) {
        Uri uri = Uri.parse(url);
        String u = url.toLowerCase();

        if (u.contains(".m3u8")) {
            return new MediaItem.Builder()
                    .setUri(uri)
                    .setMimeType(MimeTypes.APPLICATION_M3U8)
                    .build();
        } else if (u.contains(".mp4") || u.contains(".m4v")) {
            return new MediaItem.Builder()
                    .setUri(uri)
                    .setMimeType(MimeTypes.VIDEO_MP4)
                    .build();
        } else if (u.contains(".mkv")) {
            return new MediaItem.Builder()
                    .setUri(uri)
                    .setMimeType(MimeTypes.VIDEO_MATROSKA)
                    .build();
        } else if (u.contains(".webm")) {
            return new MediaItem.Builder()
                    .setUri(uri)
                    .setMimeType(MimeTypes.VIDEO_WEBM)
                    .build();
        } else if (u.contains(".mp3")) {
            return new MediaItem.Builder()
                    .setUri(uri)
                    .setMimeType(MimeTypes.AUDIO_MPEG)
                    .build();
        } else if (u.contains(".m4a") || u.contains(".aac")) {
            return new MediaItem.Builder()
                    .setUri(uri)
                    .setMimeType(MimeTypes.AUDIO_AAC)
                    .build();
        } else if (u.contains(".flac")) {
            return new MediaItem.Builder()
                    .setUri(uri)
                    .setMimeType(MimeTypes.AUDIO_FLAC)
                    .build();
        } else if (u.contains(".wav")) {
            return new MediaItem.Builder()
                    .setUri(uri)
                    .setMimeType(MimeTypes.AUDIO_RAW)
                    .build();
        } else {
            return MediaItem.fromUri(uri);
        }
    }

    /**
     * Uses the last path segment, so a path ending in movie.mkv with a query gives movie.mkv; the
     * query is not part of the segment. An empty segment or a parse error gives the unknown-media
     * text.
     */
    private String guessTitle(String url) {
        if (TextUtils.isEmpty(url)) return "未知媒体";

        try {
            // 使用 Uri 解析 URL 的最后部分
            Uri uri = Uri.parse(url);
            String lastSegment = uri.getLastPathSegment();

            if (TextUtils.isEmpty(lastSegment)) {
                return "未知媒体";
            }
            return lastSegment;

        } catch (Exception e) {
            return "未知媒体";
        }
    }

    /**
     * Zero and negative values, such as an unknown duration, show as 00:00. 65,000 ms shows as
     * 01:05, and 3,725,000 ms as 1:02:05, since hours appear only when there is at least one.
     */
    private String formatTime(long ms) {
        if (ms <= 0) return "00:00";
        long sec = ms / 1000;
        long h = sec / 3600;
        long m = (sec % 3600) / 60;
        long s = sec % 60;
        if (h > 0) {
            return String.format(Locale.getDefault(), "%d:%02d:%02d", h, m, s);
        } else {
            return String.format(Locale.getDefault(), "%02d:%02d", m, s);
        }
    }

    /* ========== 倍速控制 ========== */

    /** 检测倍速是否支持 */
    private boolean canSetSpeed(float targetSpeed) {
        if (player == null) return false;
        try {
            PlaybackParameters old = player.getPlaybackParameters();
            player.setPlaybackSpeed(targetSpeed);
            boolean ok = Math.abs(player.getPlaybackParameters().speed - targetSpeed) < 0.01f;
            player.setPlaybackParameters(old);
            return ok;
        } catch (Exception e) {
            return false;
        }
    }

    /** 更新右上角倍速文字 */
    private void updateSpeedLabel() {
        if (tvSpeedLabel == null) return;
        float s;
        if (player != null) {
            try {
                s = player.getPlaybackParameters().speed;
            } catch (Exception e) {
                s = SPEED_NORMAL;
            }
        } else {
            s = SPEED_NORMAL;
        }

        String text;
        // Whole speeds show without decimals, such as 2X. Others show one decimal, such as 1.1X.
        if (Math.abs(s - Math.round(s)) < 0.01f) {
            text = Math.round(s) + "X";
        } else {
            text = String.format(Locale.getDefault(), "%.1fX", s);
        }
        tvSpeedLabel.setText(text);
    }

    /** 双击循环切换倍速 1→2→3 */
    private void toggleFastSpeedByDoubleClick() {
        if (player == null) return;

        // Steps through 0→1→2→0, that is 2x, then 3x, then back to 1x. The state moves only if the
        // new speed was accepted, so a rejected speed leaves the cycle where it was.
        int next = (fastSpeedState + 1) % 3;
        float target;
        if (next == 1) target = SPEED_FAST_2X;
        else if (next == 2) target = SPEED_FAST_3X;
        else target = SPEED_NORMAL;

        if (canSetSpeed(target)) {
            try {
                player.setPlaybackSpeed(target);
                fastSpeedState = next;
                isMediumSpeed = false;
                updateSpeedLabel();
                showBars();
            } catch (Exception e) {
                Log.e(TAG, "toggleFastSpeedByDoubleClick fail", e);
            }
        }
    }

    /** 长按交互 */
    private void enableFastSpeed(boolean enable) {
        if (player == null) return;

        if (enable) {
            if (canSetSpeed(SPEED_FAST_3X)) {
                try {
                    player.setPlaybackSpeed(SPEED_FAST_3X);
                    fastSpeedState = 0;
                    isMediumSpeed = false;
                    updateSpeedLabel();
                    showBars();
                } catch (Exception ignored) {}
            }
        } else {
            try {
                player.setPlaybackSpeed(SPEED_NORMAL);
                fastSpeedState = 0;
                isMediumSpeed = false;
                updateSpeedLabel();
                showBars();
            } catch (Exception ignored) {}
        }
    }

    /** ↑ 单击交互 1.0/1.1 */
    private void toggleMediumSpeed() {
        if (player == null) return;

        if (isMediumSpeed) {
            // 1.1 -> 1.0
            try {
                player.setPlaybackSpeed(SPEED_NORMAL);
                isMediumSpeed = false;
                fastSpeedState = 0;
                updateSpeedLabel();
                showBars();
            } catch (Exception ignored) {}
            return;
        }

        // 1.0 -> 1.1
        if (fastSpeedState != 0) {
            fastSpeedState = 0; // 清成1.0状态以防混乱
        }
        if (canSetSpeed(SPEED_MEDIUM)) {
            try {
                player.setPlaybackSpeed(SPEED_MEDIUM);
                isMediumSpeed = true;
                updateSpeedLabel();
                showBars();
            } catch (Exception ignored) {}
        }
    }

    /** ↑ 按键 */
    private void handleUpKeyDown() {
        if (player == null) return;
        long now = System.currentTimeMillis();

        if (now - lastUpDownTime < DOUBLE_CLICK_TIMEOUT && lastUpDownTime > 0) {
            // 双击
            upDownHandledAsDouble = true;
            keyHandler.removeCallbacks(upSingleClickRunnable);
            lastUpDownTime = 0;
            toggleFastSpeedByDoubleClick();
        } else {
            // 等待看是否第二次
            upDownHandledAsDouble = false;
            lastUpDownTime = now;
            keyHandler.removeCallbacks(upSingleClickRunnable);
            keyHandler.postDelayed(upSingleClickRunnable, DOUBLE_CLICK_TIMEOUT);
        }
    }

    /** ↓ 长按按下 */
    private void handleDownKeyDown() {
        if (player == null) return;
        downLongPressTriggered = false;
        keyHandler.removeCallbacks(downLongPressRunnable);
        keyHandler.postDelayed(downLongPressRunnable, 500);
    }

    /* ========== Play/Pause overlay ========== */

    private void updatePlayPauseIcon() {
        if (ivPlayPause == null) return;

        // 拖动进度条或按键快进快退时，直接隐藏
        if (isUserSeeking || isSeekingByKey) {
            ivPlayPause.setVisibility(View.GONE);
            return;
        }

        // player null 或 STATE_IDLE / STATE_BUFFERING 时，隐藏
        if (player == null || player.getPlaybackState() == Player.STATE_BUFFERING
                || player.getPlaybackState() == Player.STATE_IDLE) {
            ivPlayPause.setVisibility(View.GONE);
            return;
        }

        // 用户暂停或未在播放时显示
        boolean show = userPaused || !player.isPlaying();
        ivPlayPause.setVisibility(show ? View.VISIBLE : View.GONE);
    }

    /* ========== KeyEvents ========== */

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        // 检查MENU键（遥控器菜单键，keyCode=82）打开切换菜单
        if (keyCode == KeyEvent.KEYCODE_MENU) {
            if (event.getRepeatCount() == 0) {
                if (isDecodeModeVisible) {
                    hideDecodeMode();
                } else {
                    showDecodeMode();
                }
            }
            return true;
        }

        // 如果解码菜单显示中，优先处理解码菜单的按键事件
        if (isDecodeModeVisible) {
            if (event.getRepeatCount() == 0) {
                switch (keyCode) {
                    case KeyEvent.KEYCODE_DPAD_CENTER:
                    case KeyEvent.KEYCODE_ENTER:
                        // 确认选中的解码模式
                        changeDecodeMode(currentFocusIndex);
                        resetHideDecodeModeTimer(); // 确认后重置隐藏定时器
                        return true;
                    case KeyEvent.KEYCODE_DPAD_LEFT:
                        // 向左移动焦点
                        if (currentFocusIndex > 0) {
                            currentFocusIndex--;
                            updateDecodeModeUI();
                        }
                        resetHideDecodeModeTimer(); // 焦点移动后重置定时器
                        return true;
                    case KeyEvent.KEYCODE_DPAD_RIGHT:
                        // 向右移动焦点
                        if (currentFocusIndex < 2) {
                            currentFocusIndex++;
                            updateDecodeModeUI();
                        }
                        resetHideDecodeModeTimer(); // 焦点移动后重置定时器
                        return true;
                    case KeyEvent.KEYCODE_BACK:
                        // 返回键关闭菜单
                        hideDecodeMode();
                        return true;
                }
            }
            // 菜单显示中，屏蔽其他按键（包括方向键）
            return true;
        }

        if (player == null) {
            return super.onKeyDown(keyCode, event);
        }

        switch (keyCode) {
            case KeyEvent.KEYCODE_DPAD_LEFT:
                // Only the first event of an auto-repeat seeks, so holding a key moves a single 10
                // s step instead of scrubbing.
                if (event.getRepeatCount() == 0) seekBy(-10_000);
                return true;
            case KeyEvent.KEYCODE_DPAD_RIGHT:
                if (event.getRepeatCount() == 0) seekBy(10_000);
                return true;

            case KeyEvent.KEYCODE_DPAD_CENTER:
            case KeyEvent.KEYCODE_ENTER:
            case KeyEvent.KEYCODE_HEADSETHOOK:
            case KeyEvent.KEYCODE_MEDIA_PLAY_PAUSE:
                if (event.getRepeatCount() == 0) togglePlay();
                return true;

            case KeyEvent.KEYCODE_MEDIA_PAUSE:
                // 遥控器暂停键：直接pause
                userPaused = true;
                player.pause();
                if (rendererService != null) rendererService.pause();
                if (isMusicMode) stopDiscRotation();
                showBars();
                updatePlayPauseIcon();
                return true;
            case KeyEvent.KEYCODE_MEDIA_PLAY:
                userPaused = false;
                if (player.getPlaybackState() == Player.STATE_IDLE) player.prepare();
                player.play();
                if (rendererService != null) rendererService.play();
                if (isMusicMode) startDiscRotation();
                showBars();
                updatePlayPauseIcon();
                return true;

            // Stopping leaves the activity open. The player goes idle, so the overlay stays hidden
            // and the position is kept until play or centre prepares it again.
            case KeyEvent.KEYCODE_MEDIA_STOP:
                // 遥控器STOP键：停止播放
                player.stop();
                if (rendererService != null) rendererService.stopPlayback();
                if (isMusicMode) stopDiscRotation();
                showBars();
                updatePlayPauseIcon();
                return true;

            // 快退（长按重复不触发）
            case KeyEvent.KEYCODE_MEDIA_REWIND:
                if (event.getRepeatCount() == 0) seekBy(-10_000);
                return true;

            // 快进（长按重复不触发）
            case KeyEvent.KEYCODE_MEDIA_FAST_FORWARD:
                if (event.getRepeatCount() == 0) seekBy(10_000);
                return true;

            // ↑ / ↓：倍速控制
            case KeyEvent.KEYCODE_DPAD_UP:
                if (event.getRepeatCount() == 0) handleUpKeyDown();
                return true;

            case KeyEvent.KEYCODE_DPAD_DOWN:
                if (event.getRepeatCount() == 0) handleDownKeyDown();
                return true;

            // Volume goes through the renderer service's percentage in steps of 5, clamped to 100
            // or 0; 97 plus one press gives 100. Because the key is consumed, the system volume
            // panel never sees it.
            case KeyEvent.KEYCODE_VOLUME_UP: {
                if (rendererService != null) {
                    int p = rendererService.getVolumePercent();
                    p = Math.min(100, p + 5);
                    rendererService.setVolume(p);
                    Toast.makeText(video.this, "音量 " + p + "%", Toast.LENGTH_SHORT).show();
                }
                showBars();
                return true;
            }
            case KeyEvent.KEYCODE_VOLUME_DOWN: {
                if (rendererService != null) {
                    int p = rendererService.getVolumePercent();
                    p = Math.max(0, p - 5);
                    rendererService.setVolume(p);
                    Toast.makeText(video.this, "音量 " + p + "%", Toast.LENGTH_SHORT).show();
                }
                showBars();
                return true;
            }

            case KeyEvent.KEYCODE_BACK:
                finish();
                return true;

            default:
                return super.onKeyDown(keyCode, event);
        }
    }

    @Override
    public boolean onKeyUp(int keyCode, KeyEvent event) {
        // 如果解码菜单显示中，屏蔽所有按键抬起事件
        if (isDecodeModeVisible) {
            return true;
        }

        // The up release does nothing but clear the double-click flag. The single-click decision
        // is left to the timer.
        if (keyCode == KeyEvent.KEYCODE_DPAD_UP) {
            if (upDownHandledAsDouble) {
                upDownHandledAsDouble = false;
            }
            return true;
        }
        if (keyCode == KeyEvent.KEYCODE_DPAD_DOWN) {
            // A short press only removes the pending long-press task. A release after the 500 ms
            // task has run drops back to 1x.
            keyHandler.removeCallbacks(downLongPressRunnable);
            if (downLongPressTriggered) {
                downLongPressTriggered = false;
                enableFastSpeed(false);
            }
            return true;
        }
        return super.onKeyUp(keyCode, event);
    }

    /**
     * Callers check that player is not null first. Volume is set back to 1 before playing because
     * onPause and changeDecodeMode may have muted the player.
     */
    private void togglePlay() {
        if (player.isPlaying()) {
            player.pause();
            if (rendererService != null) rendererService.pause();
            stopDiscRotation();
            userPaused = true;
        } else {
            try { player.setVolume(1f); } catch (Exception ignored) {}
            if (player.getPlaybackState() == Player.STATE_IDLE) player.prepare();
            player.play();
            if (rendererService != null) rendererService.play();
            startDiscRotation();
            userPaused = false;
        }
        showBars();
        updatePlayPauseIcon();
    }

    /**
     * Clamped to 0..duration only when the duration is known. From 5,000 ms, -10,000 gives 0.
     * Without a known duration (for example a live stream) the raw target is used and nothing is
     * reported to the service.
     */
    private void seekBy(long deltaMs) {
        if (player == null) return;
        // 按键快进快退期间隐藏大播放按钮
        isSeekingByKey = true;
        ui.removeCallbacks(seekKeyResetRunnable);
        updatePlayPauseIcon();
        long pos = player.getCurrentPosition();
        long dur = player.getDuration();
        long target = pos + deltaMs;
        if (dur > 0) {
            if (target < 0) target = 0;
            if (target > dur) target = dur;
        }
        player.seekTo(target);

        // 快进快退后立刻同步到 Hub
        if (rendererService != null && dur > 0) {
            rendererService.updatePosition(target, dur);
        }

        showBars();
        // 0.8s 后恢复大播放按钮的显示判断
        ui.postDelayed(seekKeyResetRunnable, 800);
    }

    /* ========== PlaybackControl (remote control) ========== */

    @Override
    public void onRemotePlay() {
        userPaused = false;
        if (player != null) {
            try { player.setVolume(1f); } catch (Exception ignored) {}
            player.play();
        }
        if (rendererService != null) rendererService.play();
        if (isMusicMode) startDiscRotation();
        showBars();
        updatePlayPauseIcon();
    }

    @Override
    public void onRemotePause() {
        userPaused = true;
        if (player != null) player.pause();
        if (rendererService != null) rendererService.pause();
        if (isMusicMode) stopDiscRotation();
        showBars();
        updatePlayPauseIcon();
    }

    @Override
    public void onRemoteStop() {
        userPaused = false;
        if (player != null) {
            try { player.setVolume(0f); } catch (Exception ignored) {}
        }
        if (player != null) {
            try { player.stop(); } catch (Exception ignored) {}
        }
        if (isMusicMode) stopDiscRotation();
        if (rendererService != null) rendererService.stopPlayback();
        ui.postDelayed(this::finish, 200);
    }

    @Override
    public void onRemoteSeek(long positionMs) {
        if (player != null) {
            player.seekTo(positionMs);
            long dur = player.getDuration();
            if (rendererService != null && dur > 0) {
                rendererService.updatePosition(positionMs, dur);
            }
        }
        showBars();
    }

    @Override
    public void onRemoteVolume(int volumePercent) {
        AudioManager am = (AudioManager) getSystemService(AUDIO_SERVICE);
        if (am != null) {
            int max = am.getStreamMaxVolume(AudioManager.STREAM_MUSIC);
            int target = (volumePercent * max) / 100;
            am.setStreamVolume(AudioManager.STREAM_MUSIC, target, 0);
        }
        showBars();
    }

    /* ========== lifecycle ========== */

    @Override
    protected void onPause() {
        super.onPause();

        // 避免后台继续出声
        if (player != null) {
            try {
                player.setVolume(0f);
                player.pause();
            } catch (Exception ignored) {}
        }
    }

    @Override
    protected void onResume() {
        super.onResume();
        if (!userPaused && player != null && !player.isPlaying()) {
            // 系统播放器模式时，不自动恢复内部播放器
            if (currentDecodeMode == 2) {
                // 确保保持暂停状态
                try {
                    player.setVolume(0f);
                    player.pause();
                } catch (Exception ignored) {}
            } else {
                // 其他解码模式：正常恢复播放
                try { player.setVolume(1f); } catch (Exception ignored) {}
                player.play();
            }
        }
        if (isMusicMode && !userPaused) startDiscRotation();
        updatePlayPauseIcon();
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Unbinds from the holder and the renderer service only if no newer instance has
        // registered since, so that instance keeps its registration.
        if (VideoInstanceHolder.get() == this) {
            VideoInstanceHolder.clear();
            if (rendererService != null) {
                rendererService.setPlaybackControl(null);
                rendererService.resetPosition();
            }
        }
        stopDiscRotation();
        ui.removeCallbacksAndMessages(null);
        keyHandler.removeCallbacksAndMessages(null);
        if (player != null) {
            try { player.release(); } catch (Exception ignored) {}
            player = null;
        }
    }
}
