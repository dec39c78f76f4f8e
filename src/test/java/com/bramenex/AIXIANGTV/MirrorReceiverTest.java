/*
 * Plays the phone side of screen mirroring over a line-based TCP signalling channel. The test
 * listens on loopback 8888, the receiver activity connects to the host_ip from its intent, and
 * each line is either "SDP:" plus a base64 session description or "ICE:" plus a candidate.
 * connectAndOffer opens the screen, accepts its connection and sends the offer, and readLine polls
 * for the TV's replies. The other tests check which events close the screen (a stop broadcast, a
 * closed socket, the back key, the connect timeout, a missing host_ip) and that an ICE drop that
 * recovers at once does not.
 */
package com.bramenex.AIXIANGTV;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.content.Intent;
import android.util.Base64;
import android.view.KeyEvent;
import android.view.View;
import android.widget.TextView;

import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.lang.reflect.Field;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.charset.StandardCharsets;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.webrtc.PeerConnection;

/** 本测试充当手机发送端：在 127.0.0.1:8888 等待投屏页连接，发出 offer 并交换 ICE。 */
@RunWith(RobolectricTestRunner.class)
public class MirrorReceiverTest {

    /**
     * Two sendonly sections, H264 video with mid v0 and Opus audio with mid a1; the answer must
     * keep both mids and reply recvonly.
     */
    private static final String OFFER = "v=0\r\no=- 1 2 IN IP4 127.0.0.1\r\ns=-\r\nt=0 0\r\n"
            + "m=video 9 UDP/TLS/RTP/SAVPF 96\r\nc=IN IP4 0.0.0.0\r\na=mid:v0\r\na=sendonly\r\na=rtpmap:96 H264/90000\r\n"
            + "m=audio 9 UDP/TLS/RTP/SAVPF 111\r\nc=IN IP4 0.0.0.0\r\na=mid:a1\r\na=sendonly\r\na=rtpmap:111 opus/48000/2\r\n";

    private ServerSocket sender;
    private Socket phone;
    private BufferedReader fromTv;
    private ActivityController<MirrorReceiverActivity> controller;

    @Before
    public void setUp() throws Exception {
        // Loopback only with a backlog of 1; the 10 s timeout makes accept fail if the screen
        // never connects, instead of hanging.
        sender = new ServerSocket(8888, 1, InetAddress.getLoopbackAddress());
        sender.setSoTimeout(10000);
    }

    @After
    public void tearDown() throws Exception {
        // Tests that already closed the screen skip its teardown, while the socket and listener
        // are always closed.
        if (controller != null && !controller.get().isDestroyed()) controller.pause().stop().destroy();
        if (phone != null) phone.close();
        sender.close();
    }

    private MirrorReceiverActivity open(String hostIp) {
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), MirrorReceiverActivity.class);
        // null leaves the extra out, which is the invalid-request case.
        if (hostIp != null) intent.putExtra("host_ip", hostIp);
        controller = Robolectric.buildActivity(MirrorReceiverActivity.class, intent).setup();
        return controller.get();
    }

    /** 连接建立并送出 offer，返回电视端发回的第一行（应答）。 */
    private MirrorReceiverActivity connectAndOffer() throws Exception {
        MirrorReceiverActivity screen = open("127.0.0.1");
        phone = sender.accept();
        // The 200 ms read timeout lets readLine poll instead of blocking.
        phone.setSoTimeout(200);
        fromTv = new BufferedReader(new InputStreamReader(phone.getInputStream(), StandardCharsets.UTF_8));
        // NO_WRAP keeps the base64 on a single line, because each message ends at the newline.
        send("SDP:" + Base64.encodeToString(OFFER.getBytes(StandardCharsets.UTF_8), Base64.NO_WRAP));
        return screen;
    }

    private void send(String line) throws Exception {
        OutputStream out = phone.getOutputStream();
        out.write((line + "\n").getBytes(StandardCharsets.UTF_8));
        out.flush();
    }

    private String readLine() throws Exception {
        String[] line = new String[1];
        // Each attempt blocks at most 200 ms; a timeout tells waitFor to try again for up to 5 s,
        // and any other error fails the test.
        TestMedia.waitFor("a signal line", 5000, () -> {
            try {
                line[0] = fromTv.readLine();
                return true;
            } catch (java.net.SocketTimeoutException e) {
                return false;
            } catch (Exception e) {
                throw new AssertionError(e);
            }
        });
        return line[0];
    }

    @Test
    public void answersOfferTradesIceAndShowsTrack() throws Exception {
        MirrorReceiverActivity screen = connectAndOffer();
        String answerLine = readLine();
        assertTrue(answerLine, answerLine.startsWith("SDP:"));
        // Drops the 4-character "SDP:" prefix before decoding.
        String answer = new String(Base64.decode(answerLine.substring(4), Base64.NO_WRAP), StandardCharsets.UTF_8);
        assertTrue(answer, answer.contains("a=mid:v0") && answer.contains("a=mid:a1") && answer.contains("a=recvonly"));
        String ice = readLine();
        // Candidate lines are "ICE:<mid>,<index>,<candidate>"; the first one must be a host
        // candidate for the video mid.
        assertTrue(ice, ice.matches("ICE:v0,0,candidate:.* typ host.*"));

        TextView status = screen.findViewById(R.id.tv_status);
        // The status text stays visible until a track is attached.
        assertEquals(View.VISIBLE, status.getVisibility());
        // A host candidate sent back in the same line format is expected to lead to an attached
        // track and a hidden status.
        send("ICE:v0,0,candidate:1 1 udp 2122260223 127.0.0.1 50000 typ host");
        TestMedia.waitFor("track attached", 5000, () -> status.getVisibility() == View.GONE);

        // A broadcast of the activity's stop action must finish it within 2 s.
        RuntimeEnvironment.getApplication().sendBroadcast(new Intent(MirrorReceiverActivity.ACTION_STOP_MIRROR));
        TestMedia.waitFor("stop broadcast closes", 2000, screen::isFinishing);
    }

    @Test
    public void senderClosingTheSocketCloses() throws Exception {
        MirrorReceiverActivity screen = connectAndOffer();
        // Closing the phone's socket gives the receiver end of stream.
        phone.close();
        TestMedia.waitFor("closed socket closes", 5000, screen::isFinishing);
    }

    @Test
    public void backKeyCloses() throws Exception {
        MirrorReceiverActivity screen = connectAndOffer();
        screen.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
        // Finishing must happen on key-down alone, with no wait.
        assertTrue(screen.isFinishing());
    }

    @Test
    public void withoutSenderCandidateClosesAfterConnectTimeout() throws Exception {
        MirrorReceiverActivity screen = connectAndOffer();
        assertTrue(readLine().startsWith("SDP:"));
        // No candidate is sent back, so ICE cannot connect: the screen must still be open after 29
        // s and closed by 30.5 s, which places the connect timeout between the two.
        TestMedia.idle(29000);
        assertFalse(screen.isFinishing());
        TestMedia.idle(1500);
        assertTrue(screen.isFinishing());
    }

    @Test
    public void iceThatRecoversAtOnceKeepsMirroring() throws Exception {
        MirrorReceiverActivity screen = connectAndOffer();
        assertTrue(readLine().startsWith("SDP:"));
        // Reflection reaches the private pcObserver so WebRTC state callbacks can be raised
        // without a real network change.
        Field field = MirrorReceiverActivity.class.getDeclaredField("pcObserver");
        field.setAccessible(true);
        PeerConnection.Observer observer = (PeerConnection.Observer) field.get(screen);
        // 与 SDK 一样在 WebRTC 自己的线程上回调：断开后立刻恢复
        Thread webrtc = new Thread(() -> {
            observer.onIceConnectionChange(PeerConnection.IceConnectionState.DISCONNECTED);
            observer.onIceConnectionChange(PeerConnection.IceConnectionState.CONNECTED);
        });
        webrtc.start();
        // Joined before idling, so both state changes are delivered before the clock advances.
        webrtc.join();
        // After 9 s with CONNECTED following the drop, the screen must still be open.
        TestMedia.idle(9000);
        assertFalse(screen.isFinishing());
    }

    @Test
    public void withoutHostIpSaysSoAndCloses() {
        MirrorReceiverActivity screen = open(null);
        // Without host_ip the status shows this message and the screen finishes at once.
        assertEquals("无效的投屏请求", ((TextView) screen.findViewById(R.id.tv_status)).getText().toString());
        assertTrue(screen.isFinishing());
    }
}
