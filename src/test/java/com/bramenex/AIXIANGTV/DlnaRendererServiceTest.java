/*
 * Tests the DLNA renderer from the phone's side over loopback. Discovery uses SSDP on UDP port
 * 1900, and control uses SOAP posts to the renderer's HTTP port; the tests then check the screens
 * and player the renderer drives. The service is the shared instance from getInstance and is
 * started before every test, and tearDown hands cleanup to TestMedia.resetRenderer. The soap
 * helper wraps an action in an envelope with InstanceID 0 and returns the status code and body,
 * and value scrapes one element from that body. Each remote command is checked twice: once by its
 * side effect (a started intent, the player, the system volume) and once by the state query that
 * reports it back.
 */
package com.bramenex.AIXIANGTV;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.media.AudioManager;

import androidx.media3.common.Player;
import androidx.media3.ui.PlayerView;

import java.io.InputStream;
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.HttpURLConnection;
import java.net.InetAddress;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

/** 本测试充当手机：在回环地址上发现渲染器、投屏并遥控。 */
@RunWith(RobolectricTestRunner.class)
public class DlnaRendererServiceTest {

    /**
     * Comes from getInstance, so every test works on the same application-scoped object, not a
     * fresh one.
     */
    private DlnaRendererService service;

    @Before
    public void setUp() {
        service = DlnaRendererService.getInstance(RuntimeEnvironment.getApplication());
        // Called before every test on that same instance, so the SSDP and HTTP listeners are
        // expected to be up when each test body runs.
        service.start();
    }

    @After
    public void tearDown() throws Exception {
        TestMedia.resetRenderer();
    }

    /**
     * Reads the whole body as UTF-8, and try-with-resources closes the stream even if reading
     * fails; used for the device and service descriptions.
     */
    private static String get(String url) throws Exception {
        try (InputStream in = new URL(url).openStream()) {
            return new String(in.readAllBytes(), StandardCharsets.UTF_8);
        }
    }

    /** 发一个 SOAP 动作，返回 "状态码 响应体"。 */
    private static String soap(String service, String action, String args) throws Exception {
        // Service type with version 1; for example "AVTransport" gives
        // urn:schemas-upnp-org:service:AVTransport:1, and the same string is used for the envelope
        // namespace and the SOAPACTION header so the two agree.
        String type = "urn:schemas-upnp-org:service:" + service + ":1";
        // args is spliced in raw after InstanceID, so callers pass ready-made XML elements; an
        // empty string sends the action with only InstanceID.
        String body = "<?xml version=\"1.0\"?><s:Envelope xmlns:s=\"http://schemas.xmlsoap.org/soap/envelope/\"><s:Body><u:"
                + action + " xmlns:u=\"" + type + "\"><InstanceID>0</InstanceID>" + args + "</u:" + action + "></s:Body></s:Envelope>";
        // The control URL is /<service>/control on the renderer's fixed HTTP port on loopback.
        HttpURLConnection c = (HttpURLConnection) new URL("http://127.0.0.1:" + DlnaRendererService.HTTP_PORT + "/" + service + "/control").openConnection();
        c.setRequestMethod("POST");
        // Without setDoOutput, HttpURLConnection refuses to hand out an output stream for the
        // body.
        c.setDoOutput(true);
        // The header value is quoted, for example
        // "urn:schemas-upnp-org:service:AVTransport:1#Pause".
        c.setRequestProperty("SOAPACTION", "\"" + type + "#" + action + "\"");
        c.getOutputStream().write(body.getBytes(StandardCharsets.UTF_8));
        // Reading the response code sends the request and waits for the status line.
        int code = c.getResponseCode();
        // For a non-200 status getInputStream throws, so the error stream is read instead; this
        // lets fault tests see the 500 body.
        try (InputStream in = code == 200 ? c.getInputStream() : c.getErrorStream()) {
            // Returns, for example, "200 <?xml...", so callers can test the status with
            // startsWith.
            return code + " " + new String(in.readAllBytes(), StandardCharsets.UTF_8);
        }
    }

    private static String value(String xml, String name) {
        // The non-greedy match returns the text of the first element with exactly this tag and no
        // attributes, or null when there is none.
        Matcher m = Pattern.compile("<" + name + ">(.*?)</" + name + ">").matcher(xml);
        return m.find() ? m.group(1) : null;
    }

    private static String didl(String title, String upnpClass) {
        // The DIDL-Lite document is entity-escaped because it travels as text inside
        // CurrentURIMetaData; title and class are inserted unescaped.
        return "<CurrentURIMetaData>&lt;DIDL-Lite xmlns:dc=&quot;http://purl.org/dc/elements/1.1/&quot;&gt;&lt;item&gt;&lt;dc:title&gt;"
                + title + "&lt;/dc:title&gt;&lt;upnp:class&gt;" + upnpClass + "&lt;/upnp:class&gt;&lt;/item&gt;&lt;/DIDL-Lite&gt;</CurrentURIMetaData>";
    }

    @Test
    public void mSearchAnswerPointsAtDescription() throws Exception {
        // Ephemeral port on loopback; the 5 s timeout makes receive fail instead of hanging when
        // no reply comes.
        try (DatagramSocket phone = new DatagramSocket(0, InetAddress.getLoopbackAddress())) {
            phone.setSoTimeout(5000);
            byte[] search = ("M-SEARCH * HTTP/1.1\r\nHOST: 239.255.255.250:1900\r\nMAN: \"ssdp:discover\"\r\nMX: 1\r\n"
                    + "ST: urn:schemas-upnp-org:device:MediaRenderer:1\r\n\r\n").getBytes(StandardCharsets.UTF_8);
            // Sent straight to loopback port 1900 rather than to the multicast group named in
            // HOST, so the renderer must answer a unicast search.
            phone.send(new DatagramPacket(search, search.length, InetAddress.getLoopbackAddress(), 1900));
            DatagramPacket reply = new DatagramPacket(new byte[2048], 2048);
            phone.receive(reply);
            String answer = new String(reply.getData(), 0, reply.getLength(), StandardCharsets.UTF_8);
            // The reply must echo the searched ST value.
            assertTrue(answer, answer.contains("ST: urn:schemas-upnp-org:device:MediaRenderer:1"));
            // The LOCATION value ends at the first whitespace, which is the end of that header
            // line.
            Matcher location = Pattern.compile("LOCATION: (\\S+)").matcher(answer);
            assertTrue(location.find());
            String description = get(location.group(1));
            assertTrue(description.contains("<friendlyName>爱享投屏TV</friendlyName>"));
            assertTrue(description.contains("<UDN>uuid:") && description.contains("MediaRenderer:1"));
            // The AVTransport service description is expected beside description.xml under the
            // same path, and it must list SetAVTransportURI.
            assertTrue(get(location.group(1).replace("description.xml", "AVTransport.xml")).contains("<name>SetAVTransportURI</name>"));
        }
    }

    @Test
    public void setUriOpensVideoOrImageScreen() throws Exception {
        // An MP3 with a musicTrack class is expected to open the video screen, not a separate
        // audio screen.
        String mp3 = "http://127.0.0.1:8000/music/song.mp3";
        assertTrue(soap("AVTransport", "SetAVTransportURI", "<CurrentURI>" + mp3 + "</CurrentURI>"
                + didl("晴天", "object.item.audioItem.musicTrack")).startsWith("200"));
        // getNextStartedActivity removes the intent it returns, so each call sees the launch
        // caused by the SOAP call just before it.
        Intent video = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
        assertEquals(video.class.getName(), video.getComponent().getClassName());
        assertEquals(mp3, video.getStringExtra("video_url"));
        assertEquals("晴天", video.getStringExtra("video_title"));

        // Upper-case .PNG with empty metadata must still count as an image, so the extension check
        // ignores case.
        soap("AVTransport", "SetAVTransportURI", "<CurrentURI>http://127.0.0.1:8000/a.PNG</CurrentURI><CurrentURIMetaData></CurrentURIMetaData>");
        Intent image = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
        assertEquals(ImageViewerActivity.class.getName(), image.getComponent().getClassName());
        assertEquals("http://127.0.0.1:8000/a.PNG", image.getStringExtra("image_url"));

        // This URL has no extension, so only the DIDL imageItem class marks it as an image; the
        // title comes from dc:title.
        soap("AVTransport", "SetAVTransportURI", "<CurrentURI>http://127.0.0.1:8000/photo?id=1</CurrentURI>"
                + didl("合影", "object.item.imageItem.photo"));
        image = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
        assertEquals(ImageViewerActivity.class.getName(), image.getComponent().getClassName());
        assertEquals("合影", image.getStringExtra("image_title"));
    }

    @Test
    public void remoteControlReachesPlayingScreenAndQueriesAnswerItsState() throws Exception {
        try (TestMedia.Server server = new TestMedia.Server()) {
            String url = server.url("/clip", TestMedia.mp3Frames(1000));
            Intent intent = new Intent(RuntimeEnvironment.getApplication(), video.class).putExtra("video_url", url);
            // The activity is driven through create, start, postCreate and resume so its player
            // exists before any remote command arrives.
            ActivityController<video> controller = Robolectric.buildActivity(video.class, intent).create().start().postCreate(null).resume();
            Player player = ((PlayerView) controller.get().findViewById(R.id.player_view)).getPlayer();
            // Waits up to 10 s for real playback before any remote command is sent.
            TestMedia.waitFor("playing", 10000, player::isPlaying);

            soap("AVTransport", "Pause", "");
            // Gives the looper 100 ms to apply the command before the player is checked.
            TestMedia.idle(100);
            assertTrue(!player.getPlayWhenReady());
            assertEquals("PAUSED_PLAYBACK", value(soap("AVTransport", "GetTransportInfo", ""), "CurrentTransportState"));

            // The REL_TIME target uses h:mm:ss, so 0:00:12 maps to 12000 ms on the player.
            soap("AVTransport", "Seek", "<Unit>REL_TIME</Unit><Target>0:00:12</Target>");
            TestMedia.idle(100);
            assertEquals(12000, player.getCurrentPosition());
            String position = soap("AVTransport", "GetPositionInfo", "");
            // Position is reported back in the same form, with no zero-padded hour.
            assertEquals("0:00:12", value(position, "RelTime"));
            assertEquals("0:00:26", value(position, "TrackDuration"));
            assertEquals(url, value(position, "TrackURI"));

            // DesiredVolume is a percentage.
            soap("RenderingControl", "SetVolume", "<Channel>Master</Channel><DesiredVolume>40</DesiredVolume>");
            TestMedia.idle(100);
            assertEquals("40", value(soap("RenderingControl", "GetVolume", "<Channel>Master</Channel>"), "CurrentVolume"));
            AudioManager audio = (AudioManager) RuntimeEnvironment.getApplication().getSystemService(Context.AUDIO_SERVICE);
            // Expected stream volume is that percentage of the maximum using integer division; for
            // example, a maximum of 15 gives 40*15/100 = 6.
            assertEquals(40 * audio.getStreamMaxVolume(AudioManager.STREAM_MUSIC) / 100, audio.getStreamVolume(AudioManager.STREAM_MUSIC));
            // Destroyed inside the try block, so the media server is still serving until the
            // player is gone.
            controller.pause().stop().destroy();
        }
    }

    @Test
    public void unknownActionGetsInvalidActionFault() throws Exception {
        // Record is not handled, so the reply must be HTTP 500 with UPnP error code 401 in the
        // fault body.
        String reply = soap("AVTransport", "Record", "");
        assertTrue(reply, reply.startsWith("500") && reply.contains("<errorCode>401</errorCode>"));
    }
}
