/*
 * Stand-in for the WebRTC Android SDK (org.webrtc), whose native engine cannot load on the JVM.
 * It holds only the members that MirrorReceiverActivity calls. It does the signalling part of a
 * receive-only peer: it reads the offer, builds an answer from it, reports a host candidate of this
 * machine and, once the sender's candidate has arrived, reports the connection and the offer's
 * video tracks. No media flows. Callbacks come from a thread of its own, as the SDK's do.
 */
package org.webrtc;

import java.net.DatagramSocket;
import java.net.Inet4Address;
import java.net.InetAddress;
import java.net.NetworkInterface;
import java.security.SecureRandom;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

public class PeerConnection {

    public enum SdpSemantics { PLAN_B, UNIFIED_PLAN }

    public enum IceTransportsType { NONE, RELAY, NOHOST, ALL }

    public enum ContinualGatheringPolicy { GATHER_ONCE, GATHER_CONTINUALLY }

    public enum SignalingState { STABLE, HAVE_LOCAL_OFFER, HAVE_LOCAL_PRANSWER, HAVE_REMOTE_OFFER, HAVE_REMOTE_PRANSWER, CLOSED }

    public enum IceGatheringState { NEW, GATHERING, COMPLETE }

    public enum IceConnectionState { NEW, CHECKING, CONNECTED, COMPLETED, FAILED, DISCONNECTED, CLOSED }

    /** A STUN or TURN server; the receiver lists none. */
    public static class IceServer {
    }

    public static class RTCConfiguration {
        public List<IceServer> iceServers;
        public SdpSemantics sdpSemantics = SdpSemantics.UNIFIED_PLAN;
        public IceTransportsType iceTransportsType = IceTransportsType.ALL;
        public ContinualGatheringPolicy continualGatheringPolicy = ContinualGatheringPolicy.GATHER_ONCE;

        public RTCConfiguration(List<IceServer> iceServers) {
            this.iceServers = iceServers;
        }
    }

    public interface Observer {
        void onSignalingChange(SignalingState newState);

        void onIceConnectionChange(IceConnectionState newState);

        void onIceConnectionReceivingChange(boolean receiving);

        void onIceGatheringChange(IceGatheringState newState);

        void onIceCandidate(IceCandidate candidate);

        void onIceCandidatesRemoved(IceCandidate[] candidates);

        void onAddStream(MediaStream stream);

        void onRemoveStream(MediaStream stream);

        void onDataChannel(DataChannel dataChannel);

        void onRenegotiationNeeded();

        void onAddTrack(RtpReceiver receiver, MediaStream[] mediaStreams);
    }

    /** One m-line of the offer. */
    private static class MediaSection {
        String kind;
        String mid;
        final List<String> lines = new ArrayList<>();
    }

    private static final SecureRandom RANDOM = new SecureRandom();

    private final Observer observer;
    private final ExecutorService signalingThread = Executors.newSingleThreadExecutor(r -> {
        Thread t = new Thread(r, "PeerConnection-signaling");
        t.setDaemon(true);
        return t;
    });

    private List<MediaSection> offerSections;
    private SessionDescription localDescription;
    private boolean remoteCandidateSeen = false;
    private boolean connected = false;
    private boolean closed = false;
    private DatagramSocket candidateSocket;

    /**
     * The configuration is ignored here. In the real SDK it sets the ICE servers, the transport
     * policy and the gathering policy.
     */
    PeerConnection(RTCConfiguration config, Observer observer) {
        this.observer = observer;
    }

    public void setRemoteDescription(SdpObserver sdpObserver, SessionDescription sdp) {
        signalingThread.execute(() -> {
            List<MediaSection> sections = parse(sdp);
            if (sections == null) {
                sdpObserver.onSetFailure("Failed to parse SessionDescription");
                return;
            }
            offerSections = sections;
            sdpObserver.onSetSuccess();
            connectIfReady();
        });
    }

    /**
     * The constraints are ignored here, unlike the SDK, which applies them to the answer.
     */
    public void createAnswer(SdpObserver sdpObserver, MediaConstraints constraints) {
        signalingThread.execute(() -> {
            if (offerSections == null) {
                sdpObserver.onCreateFailure("CreateAnswer called without remote offer");
                return;
            }
            sdpObserver.onCreateSuccess(new SessionDescription(SessionDescription.Type.ANSWER, buildAnswer()));
        });
    }

    public void setLocalDescription(SdpObserver sdpObserver, SessionDescription sdp) {
        signalingThread.execute(() -> {
            if (offerSections == null || sdp.type != SessionDescription.Type.ANSWER) {
                sdpObserver.onSetFailure("Called in wrong state: no remote offer");
                return;
            }
            localDescription = sdp;
            sdpObserver.onSetSuccess();
            try {
                candidateSocket = new DatagramSocket(0);
                String candidate = "candidate:1 1 udp 2122260223 " + localAddress() + " "
                        + candidateSocket.getLocalPort() + " typ host generation 0";
                observer.onIceCandidate(new IceCandidate(offerSections.get(0).mid, 0, candidate));
            } catch (Exception e) {
                observer.onIceConnectionChange(IceConnectionState.FAILED);
            }
            connectIfReady();
        });
    }

    public boolean addIceCandidate(IceCandidate candidate) {
        // This stub only checks that the text contains "candidate" and never contacts the address.
        // The real SDK parses the candidate and runs connectivity checks against it.
        if (candidate == null || !candidate.sdp.contains("candidate")) return false;
        signalingThread.execute(() -> {
            remoteCandidateSeen = true;
            connectIfReady();
        });
        return true;
    }

    public void close() {
        signalingThread.execute(() -> {
            if (closed) return;
            closed = true;
            if (candidateSocket != null) candidateSocket.close();
            observer.onIceConnectionChange(IceConnectionState.CLOSED);
        });
        signalingThread.shutdown();
    }

    /** Frees the connection, closing it first where that has not been done. */
    public void dispose() {
        if (!signalingThread.isShutdown()) close();
    }

    /** Both descriptions set and a sender candidate known: the checks succeed. */
    private void connectIfReady() {
        if (connected || closed || offerSections == null || localDescription == null || !remoteCandidateSeen) {
            return;
        }
        connected = true;
        // This stub reports CHECKING and CONNECTED back to back without sending any checks, where
        // the real connection would probe candidate pairs first.
        observer.onIceConnectionChange(IceConnectionState.CHECKING);
        observer.onIceConnectionChange(IceConnectionState.CONNECTED);
        for (MediaSection section : offerSections) {
            if ("video".equals(section.kind)) {
                observer.onAddTrack(new RtpReceiver(new VideoTrack()), new MediaStream[] {new MediaStream()});
            }
        }
    }

    /** Splits the offer into its m-lines; null where it is not an SDP with at least one. */
    private static List<MediaSection> parse(SessionDescription sdp) {
        if (sdp == null || sdp.description == null || !sdp.description.startsWith("v=0")) return null;
        List<MediaSection> sections = new ArrayList<>();
        MediaSection current = null;
        for (String line : sdp.description.split("\r?\n")) {
            if (line.startsWith("m=")) {
                String[] parts = line.substring(2).split(" ");
                if (parts.length < 4) return null;
                current = new MediaSection();
                current.kind = parts[0];
                current.mid = String.valueOf(sections.size());
                current.lines.add(line);
                sections.add(current);
            } else if (current != null) {
                if (line.startsWith("a=mid:")) current.mid = line.substring(6).trim();
                current.lines.add(line);
            }
        }
        return sections.isEmpty() ? null : sections;
    }

    /** One receive-only m-line for each of the offer's, with its mid and ICE credentials of our own. */
    private String buildAnswer() {
        String ufrag = randomToken(4);
        String pwd = randomToken(22);
        StringBuilder fingerprint = new StringBuilder();
        // The fingerprint here is random bytes. The real SDK derives it from its DTLS certificate.
        byte[] digest = new byte[32];
        RANDOM.nextBytes(digest);
        for (byte b : digest) {
            if (fingerprint.length() > 0) fingerprint.append(':');
            fingerprint.append(String.format("%02X", b & 0xFF));
        }
        List<String> mids = new ArrayList<>();
        for (MediaSection section : offerSections) mids.add(section.mid);

        StringBuilder sb = new StringBuilder();
        sb.append("v=0\r\n")
                .append("o=- ").append(Math.abs(RANDOM.nextLong())).append(" 2 IN IP4 127.0.0.1\r\n")
                .append("s=-\r\nt=0 0\r\n")
                .append("a=group:BUNDLE ").append(String.join(" ", mids)).append("\r\n")
                .append("a=msid-semantic: WMS\r\n");
        for (MediaSection section : offerSections) {
            sb.append(section.lines.get(0).replaceFirst("^(m=\\S+) \\d+", "$1 9")).append("\r\n")
                    .append("c=IN IP4 0.0.0.0\r\n")
                    .append("a=ice-ufrag:").append(ufrag).append("\r\n")
                    .append("a=ice-pwd:").append(pwd).append("\r\n")
                    .append("a=fingerprint:sha-256 ").append(fingerprint).append("\r\n")
                    .append("a=setup:active\r\n")
                    .append("a=mid:").append(section.mid).append("\r\n")
                    .append("a=recvonly\r\n")
                    .append("a=rtcp-mux\r\n");
            for (String line : section.lines) {
                if (line.startsWith("a=rtpmap:") || line.startsWith("a=fmtp:")) sb.append(line).append("\r\n");
            }
        }
        return sb.toString();
    }

    private static String randomToken(int length) {
        String chars = "abcdefghijklmnopqrstuvwxyzABCDEFGHIJKLMNOPQRSTUVWXYZ0123456789";
        StringBuilder sb = new StringBuilder();
        for (int i = 0; i < length; i++) sb.append(chars.charAt(RANDOM.nextInt(chars.length())));
        return sb.toString();
    }

    /** This machine's first IPv4 address that is up and not loopback, else loopback. */
    private static String localAddress() throws Exception {
        for (NetworkInterface nif : Collections.list(NetworkInterface.getNetworkInterfaces())) {
            if (!nif.isUp() || nif.isLoopback()) continue;
            for (InetAddress address : Collections.list(nif.getInetAddresses())) {
                if (address instanceof Inet4Address) return address.getHostAddress();
            }
        }
        return InetAddress.getLoopbackAddress().getHostAddress();
    }
}
