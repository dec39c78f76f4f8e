/*
 * Receives a screen mirror from a phone over WebRTC. A background thread opens a TCP socket to the
 * phone's host_ip on port 8888 and reads newline-delimited signalling lines, while the main thread
 * owns the peer connection, the renderer and all timers. The phone sends a Base64 SDP offer and
 * its ICE candidates; this side answers and returns its own candidates over the same socket. Once
 * a video track arrives it is drawn into a full-screen renderer. The activity closes on a stop
 * broadcast, the back key, a closed or failed socket, ICE failure, a 30 s connect timeout or 8 s
 * of ICE disconnection, and onDestroy releases everything.
 */
package com.bramenex.AIXIANGTV;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.util.Base64;
import android.util.Log;
import android.view.KeyEvent;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;

import java.io.BufferedReader;
import java.io.DataOutputStream;
import java.io.InputStreamReader;
import java.net.InetSocketAddress;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;

import org.webrtc.DataChannel;
import org.webrtc.DefaultVideoDecoderFactory;
import org.webrtc.EglBase;
import org.webrtc.IceCandidate;
import org.webrtc.MediaConstraints;
import org.webrtc.MediaStream;
import org.webrtc.PeerConnection;
import org.webrtc.PeerConnectionFactory;
import org.webrtc.RendererCommon;
import org.webrtc.RtpReceiver;
import org.webrtc.SdpObserver;
import org.webrtc.SessionDescription;
import org.webrtc.SurfaceViewRenderer;
import org.webrtc.VideoTrack;

public class MirrorReceiverActivity extends AppCompatActivity {

    private static final String TAG = "WebRtcReceiver";
    /**
     * Broadcast action that closes a running mirror; stopReceiver matches it, is registered in
     * onCreate and is unregistered in onDestroy.
     */
    public static final String ACTION_STOP_MIRROR = "com.bramenex.AIXIANGTV.STOP_MIRROR";

    /** ICE 断开后延迟退出的时长 */
    private static final long ICE_DISCONNECTED_EXIT_DELAY_MS = 8000;
    /** 连接超时：开始连接后多少毫秒内未连通则退出 */
    private static final long ICE_CONNECT_TIMEOUT_MS = 30000;

    /**
     * Process-wide flag shared by every instance so PeerConnectionFactory.initialize runs at most
     * once; volatile so the unlocked first check in initWebRtcOnce sees a write made under the
     * lock.
     */
    private static volatile boolean sWebRtcInitialized = false;

    private SurfaceViewRenderer videoRenderer;
    private PeerConnectionFactory factory;
    private PeerConnection peerConnection;
    private EglBase eglBase;
    private DataOutputStream outputStream;
    private TextView tvStatus;

    private Socket socket;
    private String hostIp;
    private static final int PORT = 8888;
    /**
     * Cleared by onDestroy so the signalling loop stops and the error from closing the socket
     * under a blocked read is not reported as a network failure.
     */
    private volatile boolean isRunning = false;

    private final Handler mainHandler = new Handler(Looper.getMainLooper());
    /**
     * Written on the WebRTC observer thread when ICE reaches CONNECTED or COMPLETED and read by
     * the connect-timeout runnable on the main thread, hence volatile.
     */
    private volatile boolean iceConnected = false;
    /**
     * Both timer runnables are read and written only on the main thread, inside code posted to
     * mainHandler or run from lifecycle callbacks.
     */
    private Runnable pendingExitRunnable;
    private Runnable iceConnectTimeoutRunnable;

    private final BroadcastReceiver stopReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            if (ACTION_STOP_MIRROR.equals(intent.getAction())) {
                Log.d(TAG, "收到 ACTION_STOP_MIRROR，退出投屏");
                finish();
            }
        }
    };

    /**
     * Double-checked initialisation: the first check skips the lock once done, and the second,
     * under the class lock, stops two activities created at the same moment from both
     * initialising.
     */
    private void initWebRtcOnce() {
        if (sWebRtcInitialized) return;
        synchronized (MirrorReceiverActivity.class) {
            if (sWebRtcInitialized) return;
            PeerConnectionFactory.InitializationOptions initOptions =
                    PeerConnectionFactory.InitializationOptions.builder(getApplicationContext())
                            .setEnableInternalTracer(false)
                            .createInitializationOptions();
            PeerConnectionFactory.initialize(initOptions);
            sWebRtcInitialized = true;
            Log.d(TAG, "★ PeerConnectionFactory 全局初始化完成");
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        requestWindowFeature(Window.FEATURE_NO_TITLE);
        getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN,
                WindowManager.LayoutParams.FLAG_FULLSCREEN);
        getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);

        setContentView(R.layout.activity_mirror_receiver);

        videoRenderer = findViewById(R.id.video_renderer);
        tvStatus = findViewById(R.id.tv_status);

        // host_ip is the only required extra; without it there is nothing to connect to, so the
        // activity closes before registering the receiver or building any WebRTC objects.
        hostIp = getIntent().getStringExtra("host_ip");
        if (hostIp == null) {
            tvStatus.setText("无效的投屏请求");
            finish();
            return;
        }

        IntentFilter filter = new IntentFilter(ACTION_STOP_MIRROR);
        // On Android 13 and later the export flag is passed explicitly, and RECEIVER_EXPORTED lets
        // the stop broadcast arrive from outside this app too.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
            registerReceiver(stopReceiver, filter, Context.RECEIVER_EXPORTED);
        } else {
            registerReceiver(stopReceiver, filter);
        }

        initWebRtcOnce();

        // A single EGL context is shared by the decoder factory and the renderer so both work
        // against the same GL context; releaseWebRtc frees it only after the renderer.
        eglBase = EglBase.create();
        factory = PeerConnectionFactory.builder()
                .setVideoDecoderFactory(new DefaultVideoDecoderFactory(eglBase.getEglBaseContext()))
                .createPeerConnectionFactory();

        videoRenderer.init(eglBase.getEglBaseContext(), null);
        videoRenderer.setScalingType(RendererCommon.ScalingType.SCALE_ASPECT_FIT);

        // isRunning has to be true before the thread starts, because the read loop exits as soon
        // as it sees false.
        isRunning = true;
        new Thread(this::connectToSender, "MirrorSignalThread").start();
    }

    @Override
    protected void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
        Log.d(TAG, "onNewIntent: 收到新的镜像请求，重建 Activity");
        // A new mirror request to a live instance restarts the activity: this instance finishes
        // and the new intent launches a fresh one, which reads the new host_ip and opens its own
        // socket.
        finish();
        startActivity(intent);
    }

    /**
     * Runs on MirrorSignalThread. Connects with a 5 s timeout, hands peer connection creation to
     * the main thread, then blocks reading lines and passes each to handleSignal until the phone
     * closes the stream, which ends the mirror.
     */
    private void connectToSender() {
        try {
            Log.d(TAG, ">>> 正在连接手机: " + hostIp + ":" + PORT);
            socket = new Socket();
            socket.connect(new InetSocketAddress(hostIp, PORT), 5000);
            Log.d(TAG, ">>> Socket 连接成功!");

            outputStream = new DataOutputStream(socket.getOutputStream());
            BufferedReader inputStream = new BufferedReader(
                    new InputStreamReader(socket.getInputStream()));

            // The peer connection is created on the main thread, where every later call on it is
            // also posted; nothing is built if the activity is already closing.
            mainHandler.post(() -> {
                if (isFinishing() || isDestroyed()) return;
                // With an empty ICE server list there is no STUN or TURN, so only local interface
                // candidates are gathered, and GATHER_ONCE stops after the first gathering pass.
                List<PeerConnection.IceServer> iceServers = new ArrayList<>();
                PeerConnection.RTCConfiguration config =
                        new PeerConnection.RTCConfiguration(iceServers);
                config.sdpSemantics = PeerConnection.SdpSemantics.UNIFIED_PLAN;
                config.iceTransportsType = PeerConnection.IceTransportsType.ALL;
                config.continualGatheringPolicy =
                        PeerConnection.ContinualGatheringPolicy.GATHER_ONCE;
                if (factory != null) {
                    peerConnection = factory.createPeerConnection(config, pcObserver);
                    if (tvStatus != null) tvStatus.setText("连接成功，等待画面...");
                    iceConnected = false;
                    // The 30 s timer starts when the peer connection is made; reaching CONNECTED
                    // or COMPLETED cancels it, otherwise it closes the activity.
                    iceConnectTimeoutRunnable = () -> {
                        if (!iceConnected && !isFinishing()) {
                            Log.w(TAG, "ICE 连接超时，退出投屏");
                            finishOnMain("ICE 连接超时");
                        }
                    };
                    mainHandler.postDelayed(iceConnectTimeoutRunnable, ICE_CONNECT_TIMEOUT_MS);
                }
            });
            Log.d(TAG, ">>> 开始等待手机发来的信令...");
            String line;
            // readLine returns null when the phone closes its side; it throws once onDestroy
            // closes the socket, and the catch below ignores that because isRunning is false by
            // then.
            while (isRunning && (line = inputStream.readLine()) != null) {
                handleSignal(line);
            }
            Log.d(TAG, ">>> 信令通道已关闭（手机端断开），退出投屏");
            finishOnMain("信令通道关闭");
        } catch (Exception e) {
            if (isRunning) {
                Log.e(TAG, ">>> Network error", e);
                finishOnMain("网络异常");
            }
        }
    }

    /**
     * Parses one signalling line on the signal thread and posts the resulting WebRTC calls to the
     * main thread; lines with any other prefix are ignored. An SDP line carries the UTF-8 offer
     * text as Base64 without line wrapping.
     */
    private void handleSignal(String raw) {
        if (raw.startsWith("SDP:")) {
            try {
                String b64 = raw.substring(4);
                byte[] decodedBytes = Base64.decode(b64, Base64.NO_WRAP);
                String sdpContent = new String(decodedBytes, StandardCharsets.UTF_8);
                Log.d(TAG, "★ 收到完整 SDP，长度: " + sdpContent.length());

                // The phone is always the offerer, so the remote description is typed OFFER and
                // this side produces the answer.
                SessionDescription remoteSdp = new SessionDescription(
                        SessionDescription.Type.OFFER, sdpContent);
                // Applied 300 ms later on the main thread, and dropped if peerConnection is null
                // by then. The chain is setRemoteDescription, then createAnswer, then
                // setLocalDescription, and the answer is sent only after the local description is
                // set.
                mainHandler.postDelayed(() -> {
                    if (peerConnection == null) return;
                    peerConnection.setRemoteDescription(new SdpObserver() {
                        @Override
                        public void onSetSuccess() {
                            Log.d(TAG, "★ 设置远端 SDP 成功，开始生成 Answer...");
                            if (peerConnection == null) return;
                            peerConnection.createAnswer(new SdpObserver() {
                                @Override
                                public void onCreateSuccess(SessionDescription sdp) {
                                    if (peerConnection == null) return;
                                    peerConnection.setLocalDescription(new SdpObserver() {
                                        @Override
                                        public void onSetSuccess() {
                                            Log.d(TAG, "★ Answer 生成成功，发送给手机");
                                            // The answer uses the same framing as the offer:
                                            // "SDP:" followed by Base64 of its UTF-8 text with no
                                            // line breaks.
                                            String s = Base64.encodeToString(
                                                    sdp.description.getBytes(StandardCharsets.UTF_8),
                                                    Base64.NO_WRAP);
                                            sendSignal("SDP:" + s);
                                        }
                                        @Override public void onCreateSuccess(SessionDescription d) {}
                                        @Override public void onCreateFailure(String s) {}
                                        @Override public void onSetFailure(String s) {}
                                    }, sdp);
                                }
                                @Override public void onSetSuccess() {}
                                @Override public void onCreateFailure(String s) {
                                    Log.e(TAG, "Create answer failed: " + s);
                                }
                                @Override public void onSetFailure(String s) {
                                    Log.e(TAG, "Set local answer failed: " + s);
                                }
                            }, new MediaConstraints());
                        }

                        @Override public void onCreateSuccess(SessionDescription d) {}
                        @Override public void onCreateFailure(String err) {
                            Log.e(TAG, "★ 设置远端 SDP 失败: " + err);
                        }

                        @Override public void onSetFailure(String err) {
                            Log.e(TAG, "★ 设置远端 SDP 异常: " + err);
                        }
                    }, remoteSdp);
                }, 300);
            } catch (Exception e) {
                Log.e(TAG, "★ SDP 解码失败", e);
            }
        } else if (raw.startsWith("ICE:")) {
            try {
                // An ICE line is "ICE:" then sdpMid, sdpMLineIndex and candidate text separated by
                // commas; "ICE:video,1,candidate:x" gives mid "video", index 1 and sdp
                // "candidate:x". Fewer than three fields or a non-numeric index throws here and is
                // only logged.
                String[] parts = raw.substring(4).split(",");
                IceCandidate candidate = new IceCandidate(
                        parts[0],
                        Integer.parseInt(parts[1]),
                        parts[2]
                );
                mainHandler.post(() -> {
                    if (peerConnection != null) {
                        peerConnection.addIceCandidate(candidate);
                        Log.d(TAG, "★ 添加手机 ICE 候选成功");
                    }
                });
            } catch (Exception e) {
                Log.e(TAG, "★ ICE 解析失败", e);
            }
        }
    }

    /**
     * Called from the main thread for the answer and from the WebRTC thread for candidates; each
     * message is written as one UTF-8 line and flushed. Before the socket opens or after
     * onDestroy, outputStream is null and the message is dropped.
     */
    private void sendSignal(String msg) {
        try {
            if (outputStream != null) {
                outputStream.write((msg + "\n").getBytes(StandardCharsets.UTF_8));
                outputStream.flush();
            }
        } catch (Exception e) {
            Log.e(TAG, "Send signal error", e);
        }
    }

    /**
     * WebRTC calls these methods on its own thread, not the main thread, so anything touching
     * views or timers is posted to mainHandler.
     */
    private final PeerConnection.Observer pcObserver = new PeerConnection.Observer() {
        @Override public void onSignalingChange(PeerConnection.SignalingState s) {}
        @Override public void onIceGatheringChange(PeerConnection.IceGatheringState s) {}
        @Override public void onRemoveStream(MediaStream s) {}
        @Override public void onDataChannel(DataChannel d) {}
        @Override public void onRenegotiationNeeded() {}
        @Override public void onAddStream(MediaStream s) {}
        @Override
        public void onIceCandidatesRemoved(IceCandidate[] c) {}
        @Override public void onIceConnectionReceivingChange(boolean b) {}

        @Override
        public void onIceConnectionChange(PeerConnection.IceConnectionState state) {
            Log.d(TAG, "ICE State: " + state);
            switch (state) {
                case CONNECTED:
                case COMPLETED:
                    iceConnected = true;
                    // Cancelled on the main thread, after any exit that DISCONNECTED posted there, so
                    // both timer fields change on that thread alone.
                    mainHandler.post(() -> {
                        cancelPendingExit();
                        cancelIceConnectTimeout();
                    });
                    break;
                // DISCONNECTED can recover, so the exit is only scheduled 8 s ahead; a later
                // CONNECTED or COMPLETED cancels it.
                case DISCONNECTED:
                    scheduleExit(ICE_DISCONNECTED_EXIT_DELAY_MS, "ICE 断开超时");
                    break;
                // FAILED and CLOSED are terminal states, so the mirror ends without delay.
                case FAILED:
                case CLOSED:
                    Log.d(TAG, "ICE " + state + "，退出投屏");
                    finishOnMain("ICE " + state);
                    break;
                default:
                    break;
            }
        }

        @Override
        public void onIceCandidate(IceCandidate c) {
            // Local candidates go out in the same comma-separated layout that handleSignal parses
            // on the other side.
            String msg = "ICE:" + c.sdpMid + "," + c.sdpMLineIndex + "," + c.sdp;
            sendSignal(msg);
        }

        @Override
        public void onAddTrack(RtpReceiver receiver, MediaStream[] streams) {
            // Only video tracks are shown and other track kinds are ignored; the sink is attached
            // on the main thread and skipped if the renderer is already released.
            if (receiver.track() instanceof VideoTrack) {
                VideoTrack remoteVideoTrack = (VideoTrack) receiver.track();
                mainHandler.post(() -> {
                    if (isFinishing() || isDestroyed() || videoRenderer == null) return;
                    remoteVideoTrack.addSink(videoRenderer);
                    if (tvStatus != null) tvStatus.setVisibility(View.GONE);
                    Log.d(TAG, "★ 视频流已挂载到渲染器！");
                });
            }
        }
    };

    /**
     * Runs on the main thread and cancels any earlier pending exit first, so at most one delayed
     * exit exists; the runnable clears its own field after running so cancelPendingExit never
     * removes a spent callback.
     */
    private void scheduleExit(long delayMillis, String reason) {
        mainHandler.post(() -> {
            cancelPendingExit();
            pendingExitRunnable = () -> {
                if (!isFinishing() && !isDestroyed()) {
                    Log.w(TAG, "延迟退出触发: " + reason);
                    finish();
                }
                pendingExitRunnable = null;
            };
            mainHandler.postDelayed(pendingExitRunnable, delayMillis);
            Log.d(TAG, "已安排 " + delayMillis + "ms 后退出（" + reason + "）");
        });
    }

    private void cancelPendingExit() {
        if (pendingExitRunnable != null) {
            mainHandler.removeCallbacks(pendingExitRunnable);
            pendingExitRunnable = null;
        }
    }

    private void cancelIceConnectTimeout() {
        if (iceConnectTimeoutRunnable != null) {
            mainHandler.removeCallbacks(iceConnectTimeoutRunnable);
            iceConnectTimeoutRunnable = null;
        }
    }

    /**
     * Callable from any thread; the finishing and destroyed check lets the socket thread and ICE
     * states all request an exit while finish runs only once.
     */
    private void finishOnMain(String reason) {
        mainHandler.post(() -> {
            if (!isFinishing() && !isDestroyed()) {
                Log.d(TAG, "finishOnMain: " + reason);
                finish();
            }
        });
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        // Back closes the mirror directly; onDestroy then releases the socket, receiver and WebRTC
        // objects.
        if (keyCode == KeyEvent.KEYCODE_BACK) {
            finish();
            return true;
        }
        return super.onKeyDown(keyCode, event);
    }

    private void releaseWebRtc() {
        // Timers are cancelled first so they cannot call finish after teardown. The peer
        // connection is closed and disposed before the renderer, EGL context and factory it uses
        // are released.
        cancelPendingExit();
        cancelIceConnectTimeout();
        if (peerConnection != null) {
            try {
                peerConnection.close();
                peerConnection.dispose();
            } catch (Exception e) {
                Log.e(TAG, "close pc error", e);
            }
            peerConnection = null;
        }
        if (videoRenderer != null) {
            try {
                videoRenderer.release();
            } catch (Exception ignored) {}
            videoRenderer = null;
        }
        if (eglBase != null) {
            try {
                eglBase.release();
            } catch (Exception ignored) {}
            eglBase = null;
        }
        if (factory != null) {
            try {
                factory.dispose();
            } catch (Exception e) {
                Log.e(TAG, "dispose factory error", e);
            }
            factory = null;
        }
        Log.d(TAG, "★ WebRTC 资源释放完成");
    }

    @Override
    protected void onDestroy() {
        // isRunning is cleared before the socket is closed, so the signal thread already sees
        // false when its blocked read fails. unregisterReceiver throws if onCreate returned before
        // registering, and that is ignored.
        isRunning = false;
        try {
            if (socket != null) socket.close();
        } catch (Exception ignored) {}
        socket = null;
        outputStream = null;
        try {
            unregisterReceiver(stopReceiver);
        } catch (Exception ignored) {}
        releaseWebRtc();
        super.onDestroy();
    }
}
