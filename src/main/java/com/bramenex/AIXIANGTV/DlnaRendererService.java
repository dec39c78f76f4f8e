/*
 * Runs a DLNA media renderer that phones on the same network can discover and control. One thread
 * on the SSDP socket answers M-SEARCH requests with the LOCATION of the device description. A
 * second thread accepts HTTP connections and starts one thread per client, which either serves
 * description or SCPD XML or passes a SOAP action to handleAction. Actions change the shared
 * volatile state (URL, title, transport state, volume) and post commands to the registered
 * PlaybackControl on the main thread. The playing page reports position, duration and state back
 * through the public update methods, so query actions can answer. Nothing is announced until start
 * runs; stop closes both sockets, which ends both loops.
 */
package com.bramenex.AIXIANGTV;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.media.AudioManager;
import android.net.wifi.WifiManager;
import android.os.Handler;
import android.os.Looper;
import android.text.TextUtils;
import android.util.Log;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.DatagramPacket;
import java.net.Inet4Address;
import java.net.InetAddress;
import java.net.MulticastSocket;
import java.net.NetworkInterface;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.util.Collections;
import java.util.Locale;
import java.util.UUID;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * DLNA 媒体渲染器（MediaRenderer）。每个进程一个实例，由 getInstance 取得。
 *
 * <p>播放页面（video）通过 {@link PlaybackControl} 接收手机端的播放控制，
 * 并把位置、时长、播放状态和当前媒体上报到这里，供 DLNA 查询应答。</p>
 *
 * <p>网络部分：SSDP（UDP 1900）应答 M-SEARCH；HTTP（{@link #HTTP_PORT}）提供设备描述、
 * 各服务的 SCPD，以及 AVTransport / RenderingControl / ConnectionManager 的 SOAP 控制。</p>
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

    /** 设备描述与控制所用的 HTTP 端口 */
    public static final int HTTP_PORT = 49152;
    private static final int SSDP_PORT = 1900;
    private static final String SSDP_ADDRESS = "239.255.255.250";

    private static final String DEVICE_TYPE = "urn:schemas-upnp-org:device:MediaRenderer:1";
    private static final String AV_TRANSPORT = "urn:schemas-upnp-org:service:AVTransport:1";
    private static final String RENDERING_CONTROL = "urn:schemas-upnp-org:service:RenderingControl:1";
    private static final String CONNECTION_MANAGER = "urn:schemas-upnp-org:service:ConnectionManager:1";
    /** SOAP 应答与错误共用的信封开头，其后接 Body 内容 */
    private static final String SOAP_ENVELOPE_START = "<?xml version=\"1.0\" encoding=\"utf-8\"?>\n"
            + "<s:Envelope xmlns:s=\"http://schemas.xmlsoap.org/soap/envelope/\" "
            + "s:encodingStyle=\"http://schemas.xmlsoap.org/soap/encoding/\"><s:Body>";
    /**
     * Targets answered on M-SEARCH: an ST of ssdp:all gets one reply for each of these five, an ST
     * equal to one of them gets one reply, and any other ST gets none.
     */
    private static final String[] SEARCH_TARGETS = {
            "upnp:rootdevice", DEVICE_TYPE, AV_TRANSPORT, RENDERING_CONTROL, CONNECTION_MANAGER};

    /** 播放器可接收的格式（GetProtocolInfo 的 Sink） */
    private static final String SINK_PROTOCOLS = "http-get:*:video/mp4:*,http-get:*:video/x-matroska:*,"
            + "http-get:*:video/webm:*,http-get:*:application/vnd.apple.mpegurl:*,http-get:*:audio/mpeg:*,"
            + "http-get:*:audio/mp4:*,http-get:*:audio/aac:*,http-get:*:audio/flac:*,http-get:*:audio/wav:*,"
            + "http-get:*:image/jpeg:*,http-get:*:image/png:*,http-get:*:image/gif:*,http-get:*:image/webp:*";

    /**
     * Created lazily by getInstance under the class lock and kept for the rest of the process.
     */
    private static DlnaRendererService instance;

    private final Context appContext;
    private final AudioManager audioManager;
    /**
     * Volatile because SOAP client threads read it while the UI thread sets or clears it.
     */
    private volatile PlaybackControl playbackControl;

    /**
     * The state fields below are written by the playing page on the main thread and by SOAP
     * handler threads, and read by other handler threads, so each is volatile; they are not
     * updated together as one unit.
     */
    private volatile long positionMs = 0;
    private volatile long durationMs = 0;
    private volatile String transportState = STATE_NO_MEDIA;
    private volatile String currentUrl = "";
    private volatile String currentTitle = "";
    /**
     * Percent of STREAM_MUSIC in 0..100, kept here; GetVolume answers from this field instead of
     * asking AudioManager again.
     */
    private volatile int volumePercent;
    /** 最近一次 SetAVTransportURI 是否为图片 */
    private volatile boolean currentIsImage = false;

    /**
     * Random per instance, so each process announces a new device identity in USN lines and in the
     * description.
     */
    private final String uuid = UUID.randomUUID().toString();
    /**
     * Runs PlaybackControl callbacks and page finishing on the main thread, since SOAP actions
     * arrive on client threads.
     */
    private final Handler mainHandler = new Handler(Looper.getMainLooper());
    /**
     * Cleared by stop; both loops test it after each blocking call, so closing a socket ends them
     * without logging.
     */
    private volatile boolean running = false;
    private ServerSocket httpServer;
    private MulticastSocket ssdpSocket;
    private WifiManager.MulticastLock multicastLock;

    private DlnaRendererService(Context context) {
        appContext = context.getApplicationContext();
        audioManager = (AudioManager) appContext.getSystemService(Context.AUDIO_SERVICE);
        int max = audioManager.getStreamMaxVolume(AudioManager.STREAM_MUSIC);
        // Converts the current stream index to a percent with integer division: max 15 and index 7
        // give 7*100/15 = 46. A max of 0 yields 0 instead of dividing by zero.
        volumePercent = max > 0 ? audioManager.getStreamVolume(AudioManager.STREAM_MUSIC) * 100 / max : 0;
    }

    /**
     * Only the first call's context is used; later calls return the same instance whatever context
     * they pass.
     */
    public static synchronized DlnaRendererService getInstance(Context context) {
        if (instance == null) {
            instance = new DlnaRendererService(context);
        }
        return instance;
    }

    public void setPlaybackControl(PlaybackControl control) {
        // Set to null when the page goes away; actions then fall back to opening or finishing
        // pages directly.
        playbackControl = control;
    }

    /* ========== 播放页上报的状态 ========== */

    public void updatePosition(long position, long duration) {
        // Stored as reported; GetPositionInfo and GetMediaInfo format them, showing negative
        // values as 0:00:00.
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
        // Null becomes an empty string so TextUtils.isEmpty, escape and the track counts always
        // see a string.
        currentUrl = url == null ? "" : url;
        currentTitle = title == null ? "" : title;
        transportState = STATE_PLAYING;
    }

    /* ========== 音量（媒体音量的百分比，由本服务保存） ========== */

    public int getVolumePercent() {
        return volumePercent;
    }

    public void setVolume(int percent) {
        // Clamps before scaling: 150 becomes 100. With a max of 15, 46 percent sets index
        // 46*15/100 = 6, and a fresh instance would read index 6 back as 40.
        volumePercent = Math.max(0, Math.min(100, percent));
        int max = audioManager.getStreamMaxVolume(AudioManager.STREAM_MUSIC);
        audioManager.setStreamVolume(AudioManager.STREAM_MUSIC, volumePercent * max / 100, 0);
    }

    /* ========== 网络：启动与停止 ========== */

    public synchronized void start() {
        // Repeat calls are ignored while running. The flag is set first so the failure path can
        // call stop, which clears it and lets a later start try again.
        if (running) return;
        running = true;
        try {
            // If either port cannot be bound, both are closed by stop and no thread is started.
            httpServer = new ServerSocket(HTTP_PORT);
            ssdpSocket = new MulticastSocket(SSDP_PORT);
        } catch (Exception e) {
            Log.e(TAG, "DLNA 端口打开失败", e);
            stop();
            return;
        }
        try {
            WifiManager wifi = (WifiManager) appContext.getSystemService(Context.WIFI_SERVICE);
            if (wifi != null) {
                // A Wi-Fi multicast lock keeps the interface delivering multicast packets such as
                // M-SEARCH to this app.
                multicastLock = wifi.createMulticastLock("dlna");
                multicastLock.acquire();
            }
            ssdpSocket.joinGroup(InetAddress.getByName(SSDP_ADDRESS));
        } catch (Exception e) {
            // 网络不允许组播时只能收到单播的 M-SEARCH
            Log.w(TAG, "加入 SSDP 组播失败: " + e);
        }
        // The loops get local copies because stop nulls the fields; closing the sockets is what
        // unblocks accept and receive.
        ServerSocket server = httpServer;
        MulticastSocket ssdp = ssdpSocket;
        new Thread(() -> httpLoop(server), "Dlna-Http").start();
        new Thread(() -> ssdpLoop(ssdp), "Dlna-Ssdp").start();
        Log.d(TAG, "DLNA 渲染器启动，描述 http 端口 " + HTTP_PORT + " uuid=" + uuid);
    }

    /**
     * Can run more than once, or after start failed halfway, since each resource is closed only if
     * it exists.
     */
    public synchronized void stop() {
        running = false;
        try {
            if (httpServer != null) httpServer.close();
        } catch (Exception ignore) {
        }
        if (ssdpSocket != null) ssdpSocket.close();
        if (multicastLock != null && multicastLock.isHeld()) multicastLock.release();
        httpServer = null;
        ssdpSocket = null;
    }

    /* ========== SSDP ========== */

    private void ssdpLoop(MulticastSocket socket) {
        // The buffer is reused for every packet because getLength bounds each decode; datagrams
        // longer than 2048 bytes are cut off.
        byte[] buf = new byte[2048];
        while (running) {
            try {
                DatagramPacket packet = new DatagramPacket(buf, buf.length);
                socket.receive(packet);
                String msg = new String(packet.getData(), 0, packet.getLength(), StandardCharsets.UTF_8);
                if (!msg.startsWith("M-SEARCH")) continue;
                String st = header(msg, "ST");
                if (st == null) continue;
                // The host in LOCATION comes from localAddress, which only tells loopback askers
                // apart from all others.
                String location = "http://" + localAddress(packet.getAddress()) + ":" + HTTP_PORT + "/description.xml";
                for (String target : SEARCH_TARGETS) {
                    if (!"ssdp:all".equals(st) && !target.equals(st)) continue;
                    String usn = "uuid:" + uuid + "::" + target;
                    String reply = "HTTP/1.1 200 OK\r\nCACHE-CONTROL: max-age=1800\r\nEXT:\r\nLOCATION: " + location
                            + "\r\nSERVER: Android/1.0 UPnP/1.0 AIXIANGTV/1.0\r\nST: " + target + "\r\nUSN: " + usn + "\r\n\r\n";
                    byte[] data = reply.getBytes(StandardCharsets.UTF_8);
                    // Answers go unicast to the sender's address and port.
                    socket.send(new DatagramPacket(data, data.length, packet.getAddress(), packet.getPort()));
                }
            } catch (Exception e) {
                // After stop, exceptions are the expected result of the closed socket, so only
                // errors while running are logged.
                if (running) Log.w(TAG, "SSDP 异常", e);
            }
        }
    }

    /** 从 SSDP 报文中取一个头的值（头名不区分大小写）。 */
    private static String header(String msg, String name) {
        // The first matching line wins, and lines without a colon or starting with one are
        // skipped. The split is at the first colon, so 'st: ssdp:all' with name ST returns
        // 'ssdp:all'. Also used on HTTP request headers.
        for (String line : msg.split("\r\n")) {
            int idx = line.indexOf(':');
            if (idx > 0 && line.substring(0, idx).trim().equalsIgnoreCase(name)) {
                return line.substring(idx + 1).trim();
            }
        }
        return null;
    }

    /** 本机 IPv4 地址；请求来自本机回环时用回环地址，其他情况取第一个在用的非回环网卡地址。 */
    private static String localAddress(InetAddress asker) throws Exception {
        // A loopback asker, or no up non-loopback interface with an IPv4 address, gives 127.0.0.1.
        // Otherwise the first IPv4 address in enumeration order is used, whichever interface the
        // request came in on.
        if (!asker.isLoopbackAddress()) {
            for (NetworkInterface nif : Collections.list(NetworkInterface.getNetworkInterfaces())) {
                if (!nif.isUp() || nif.isLoopback()) continue;
                for (InetAddress address : Collections.list(nif.getInetAddresses())) {
                    if (address instanceof Inet4Address) return address.getHostAddress();
                }
            }
        }
        return "127.0.0.1";
    }

    /* ========== HTTP：描述、SCPD 与 SOAP 控制 ========== */

    private void httpLoop(ServerSocket server) {
        while (running) {
            try {
                Socket socket = server.accept();
                // Each connection gets its own thread so a slow client does not hold up accept.
                new Thread(() -> handleHttp(socket), "Dlna-Client").start();
            } catch (Exception e) {
                if (running) Log.w(TAG, "accept 异常", e);
            }
        }
    }

    private void handleHttp(Socket socket) {
        try (Socket s = socket) {
            // A client that stays silent for 15 seconds makes a read throw, which ends the
            // connection through the outer catch.
            s.setSoTimeout(15000);
            InputStream in = new BufferedInputStream(s.getInputStream());
            OutputStream out = new BufferedOutputStream(s.getOutputStream());
            String rawHeader = FileReceiverServer.readHeaders(in);
            // A connection closed before any header gets no reply.
            if (rawHeader == null || rawHeader.isEmpty()) return;
            // The request line is split on spaces: 'POST /AVTransport/control HTTP/1.1' gives
            // method POST and path /AVTransport/control.
            String[] parts = rawHeader.split("\r\n", 2)[0].split(" ");
            String method = parts[0];
            String path = parts.length > 1 ? parts[1] : "";
            String xml = "text/xml; charset=utf-8";

            if ("GET".equals(method) || "HEAD".equals(method)) {
                String body = null;
                // Paths must match exactly, so a query string leads to 404. The {friendlyName} and
                // {uuid} placeholders of the description template are filled on each request.
                if ("/description.xml".equals(path)) {
                    body = raw(R.raw.dlna_description)
                            .replace("{friendlyName}", appContext.getString(R.string.app_name))
                            .replace("{uuid}", uuid);
                } else if ("/AVTransport.xml".equals(path)) {
                    body = raw(R.raw.dlna_avtransport);
                } else if ("/RenderingControl.xml".equals(path)) {
                    body = raw(R.raw.dlna_renderingcontrol);
                } else if ("/ConnectionManager.xml".equals(path)) {
                    body = raw(R.raw.dlna_connectionmanager);
                }
                if (body == null) {
                    FileReceiverServer.writeHttp(out, 404, "text/plain; charset=utf-8", "Not Found");
                } else {
                    FileReceiverServer.writeHttp(out, 200, xml, body);
                }
                return;
            }
            // Any POST path ending in /control is accepted; the service is chosen from SOAPACTION,
            // not from the path.
            if (!"POST".equals(method) || !path.endsWith("/control")) {
                FileReceiverServer.writeHttp(out, 404, "text/plain; charset=utf-8", "Not Found");
                return;
            }
            String lengthValue = header(rawHeader, "Content-Length");
            // Without Content-Length the body is empty; a non-numeric value throws and the
            // connection closes with no reply.
            int length = lengthValue == null ? 0 : Integer.parseInt(lengthValue);
            ByteArrayOutputStream body = new ByteArrayOutputStream();
            byte[] buf = new byte[4096];
            // Reads until exactly length bytes have arrived or the stream ends early, never past
            // the declared body.
            while (body.size() < length) {
                int n = in.read(buf, 0, Math.min(buf.length, length - body.size()));
                if (n < 0) break;
                body.write(buf, 0, n);
            }
            String soapAction = header(rawHeader, "SOAPACTION");
            // Example: "urn:schemas-upnp-org:service:AVTransport:1#Play" loses its quotes and
            // splits at '#' into that service type and action Play. Without '#' the action is
            // empty and handleAction returns null.
            String serviceType = soapAction == null ? "" : soapAction.replace("\"", "");
            int hash = serviceType.indexOf('#');
            String action = hash < 0 ? "" : serviceType.substring(hash + 1);
            serviceType = hash < 0 ? serviceType : serviceType.substring(0, hash);
            String result = handleAction(serviceType, action, body.toString("UTF-8"));
            // null becomes UPnP error 401; a result of 'error:710' is cut after its six-character
            // prefix to code 710.
            if (result == null) {
                FileReceiverServer.writeHttp(out, 500, xml, soapFault(401, "Invalid Action"));
            } else if (result.startsWith("error:")) {
                FileReceiverServer.writeHttp(out, 500, xml, soapFault(Integer.parseInt(result.substring(6)), "Action Failed"));
            } else {
                // Output parameters are wrapped as <u:ActionResponse> in the caller's service
                // namespace; Play, for example, returns an empty PlayResponse.
                FileReceiverServer.writeHttp(out, 200, xml, SOAP_ENVELOPE_START + "<u:" + action
                        + "Response xmlns:u=\"" + serviceType + "\">" + result + "</u:" + action
                        + "Response></s:Body></s:Envelope>");
            }
        } catch (Exception e) {
            Log.w(TAG, "HTTP 处理异常", e);
        }
    }

    /**
     * 处理一个 SOAP 动作，返回输出参数的 XML；未知动作返回 null，动作失败返回 "error:错误码"。
     */
    private String handleAction(String serviceType, String action, String body) {
        // Read once so that a page registering or clearing itself during the action does not
        // switch receivers partway through.
        PlaybackControl control = playbackControl;
        if (AV_TRANSPORT.equals(serviceType)) {
            switch (action) {
                case "SetAVTransportURI": {
                    // CurrentURIMetaData arrives XML-escaped inside the SOAP body; arg unescapes
                    // it once, so dc:title and upnp:class can then be searched in the DIDL text.
                    // Missing metadata gives empty strings.
                    String uri = arg(body, "CurrentURI");
                    String meta = arg(body, "CurrentURIMetaData");
                    String title = arg(meta, "dc:title");
                    String upnpClass = arg(meta, "upnp:class");
                    currentUrl = uri;
                    currentTitle = title;
                    // Images are recognised by the DIDL class, or otherwise by the URL's file
                    // extension.
                    currentIsImage = upnpClass.startsWith("object.item.imageItem") || isImageUrl(uri);
                    // Remains STOPPED until play or notifyExternalMediaChanged is called.
                    transportState = STATE_STOPPED;
                    openCurrentMedia();
                    return "";
                }
                case "Play":
                    if (control != null) {
                        // Commands are posted, so the SOAP reply goes out before the page acts on
                        // them.
                        mainHandler.post(control::onRemotePlay);
                    } else if (!TextUtils.isEmpty(currentUrl)) {
                        // Without a registered page, Play reopens the last cast URL; with neither
                        // a page nor a URL it does nothing yet still reports success.
                        openCurrentMedia();
                    }
                    return "";
                case "Pause":
                    // With no page, Pause does nothing but still reports success.
                    if (control != null) mainHandler.post(control::onRemotePause);
                    return "";
                case "Stop":
                    if (control != null) {
                        mainHandler.post(control::onRemoteStop);
                    } else {
                        // With no registered page, the held media page is finished on the main
                        // thread and the state is set directly.
                        mainHandler.post(() -> {
                            Activity screen = VideoInstanceHolder.get();
                            if (screen != null) screen.finish();
                        });
                        transportState = STATE_STOPPED;
                    }
                    return "";
                case "Seek": {
                    String unit = arg(body, "Unit");
                    long target = parseTime(arg(body, "Target"));
                    // Only time units are accepted. A target that parseTime rejects comes back as
                    // -1 and also gives error 710. Example: '0:01:30.5' becomes 90500 ms.
                    if (!("REL_TIME".equals(unit) || "ABS_TIME".equals(unit)) || target < 0) return "error:710";
                    if (control != null) mainHandler.post(() -> control.onRemoteSeek(target));
                    return "";
                }
                case "GetPositionInfo":
                    // Track is 1 once any URL is set. RelTime and AbsTime both carry the reported
                    // position, so 3723456 ms shows as 1:02:03.
                    return "<Track>" + (TextUtils.isEmpty(currentUrl) ? 0 : 1) + "</Track>"
                            + "<TrackDuration>" + formatTime(durationMs) + "</TrackDuration><TrackMetaData></TrackMetaData>"
                            + "<TrackURI>" + escape(currentUrl) + "</TrackURI>"
                            + "<RelTime>" + formatTime(positionMs) + "</RelTime><AbsTime>" + formatTime(positionMs) + "</AbsTime>"
                            + "<RelCount>2147483647</RelCount><AbsCount>2147483647</AbsCount>";
                case "GetTransportInfo":
                    return "<CurrentTransportState>" + transportState + "</CurrentTransportState>"
                            + "<CurrentTransportStatus>OK</CurrentTransportStatus><CurrentSpeed>1</CurrentSpeed>";
                case "GetMediaInfo":
                    return "<NrTracks>" + (TextUtils.isEmpty(currentUrl) ? 0 : 1) + "</NrTracks>"
                            + "<MediaDuration>" + formatTime(durationMs) + "</MediaDuration>"
                            + "<CurrentURI>" + escape(currentUrl) + "</CurrentURI><CurrentURIMetaData></CurrentURIMetaData>"
                            + "<NextURI></NextURI><NextURIMetaData></NextURIMetaData><PlayMedium>NETWORK</PlayMedium>"
                            + "<RecordMedium>NOT_IMPLEMENTED</RecordMedium><WriteStatus>NOT_IMPLEMENTED</WriteStatus>";
                default:
                    return null;
            }
        }
        if (RENDERING_CONTROL.equals(serviceType)) {
            if ("SetVolume".equals(action)) {
                // DesiredVolume is trimmed and parsed; a non-numeric value throws and the client
                // gets no reply.
                int volume = Integer.parseInt(arg(body, "DesiredVolume").trim());
                setVolume(volume);
                // Sends the clamped value, not the requested one.
                if (control != null) mainHandler.post(() -> control.onRemoteVolume(volumePercent));
                return "";
            }
            if ("GetVolume".equals(action)) {
                // Volume changed outside setVolume is not reflected here.
                return "<CurrentVolume>" + getVolumePercent() + "</CurrentVolume>";
            }
            return null;
        }
        if (CONNECTION_MANAGER.equals(serviceType) && "GetProtocolInfo".equals(action)) {
            // Source is empty because the renderer only receives media.
            return "<Source></Source><Sink>" + SINK_PROTOCOLS + "</Sink>";
        }
        return null;
    }

    /** 按最近一次投屏的地址打开图片页或播放页。 */
    private void openCurrentMedia() {
        Intent intent;
        if (currentIsImage) {
            intent = new Intent(appContext, ImageViewerActivity.class);
            intent.putExtra("image_url", currentUrl);
            intent.putExtra("image_title", currentTitle);
        } else {
            intent = new Intent(appContext, video.class);
            intent.putExtra("video_url", currentUrl);
            intent.putExtra("video_title", currentTitle);
        }
        // Needed because the activity is started from the application context, not from an
        // activity.
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        appContext.startActivity(intent);
    }

    private static boolean isImageUrl(String url) {
        // Matching ignores case and any query: '.../a.JPG?x=1' is checked as '.../a.jpg'.
        String path = url.toLowerCase(Locale.ROOT);
        int q = path.indexOf('?');
        if (q >= 0) path = path.substring(0, q);
        return path.endsWith(".jpg") || path.endsWith(".jpeg") || path.endsWith(".png")
                || path.endsWith(".gif") || path.endsWith(".bmp") || path.endsWith(".webp");
    }

    /** 取 XML 中第一个 &lt;name&gt; 元素的文本（已反转义）；没有时为空串。 */
    private static String arg(String xml, String name) {
        // Non-greedy with DOTALL, so the first element is taken even across lines, and attributes
        // after the name are allowed. The pattern is compiled on every call.
        Matcher m = Pattern.compile("<" + Pattern.quote(name) + "(?:\\s[^>]*)?>(.*?)</" + Pattern.quote(name) + ">",
                Pattern.DOTALL).matcher(xml);
        if (!m.find()) return "";
        // &amp; is replaced last so '&amp;lt;' becomes the literal text '&lt;' and not '<'.
        return m.group(1).replace("&lt;", "<").replace("&gt;", ">").replace("&quot;", "\"")
                .replace("&apos;", "'").replace("&amp;", "&");
    }

    private static String escape(String text) {
        // & is escaped first so the entities added for < and > are not escaped again; quotes stay
        // as they are because the output only goes into element text.
        return text.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;");
    }

    /** H:MM:SS（可带小数秒）转毫秒；格式不对返回 -1。 */
    private static long parseTime(String text) {
        String[] parts = text.trim().split(":");
        // Exactly three fields are needed, so '1:30' gives -1. Minutes and seconds are not
        // range-checked: '0:90:00' is 5400000 ms.
        if (parts.length != 3) return -1;
        try {
            return (Long.parseLong(parts[0]) * 3600 + Long.parseLong(parts[1]) * 60) * 1000
                    + Math.round(Double.parseDouble(parts[2]) * 1000);
        } catch (NumberFormatException e) {
            return -1;
        }
    }

    /** 毫秒转 H:MM:SS */
    private static String formatTime(long ms) {
        // Negative input shows as 0:00:00, and fractions of a second are dropped: 3723999 ms gives
        // 1:02:03.
        long sec = Math.max(0, ms) / 1000;
        return String.format(Locale.ROOT, "%d:%02d:%02d", sec / 3600, (sec % 3600) / 60, sec % 60);
    }

    private String raw(int resId) throws Exception {
        // Reads the whole resource again on each request; nothing is cached.
        try (InputStream in = appContext.getResources().openRawResource(resId)) {
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            in.transferTo(out);
            return out.toString("UTF-8");
        }
    }

    private static String soapFault(int code, String description) {
        // Code and description go in without escaping; callers pass only numeric codes and fixed
        // text.
        return SOAP_ENVELOPE_START + "<s:Fault>"
                + "<faultcode>s:Client</faultcode><faultstring>UPnPError</faultstring><detail>"
                + "<UPnPError xmlns=\"urn:schemas-upnp-org:control-1-0\"><errorCode>" + code + "</errorCode>"
                + "<errorDescription>" + description + "</errorDescription></UPnPError></detail></s:Fault></s:Body></s:Envelope>";
    }
}
