/*
 * Drives the file receiver with raw HTTP over sockets on its fixed port: one request per
 * connection, with the response read until the server closes the connection. Each test gets a new
 * server that is started in setUp and stopped in tearDown. The static request and upload helpers
 * are also used by StartTest. The tests cover saving into the app's folder under public Downloads,
 * name sanitising and de-duplication, rejection of malformed requests, and starting again after
 * the port was busy.
 */
package com.bramenex.AIXIANGTV;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.os.Environment;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.ServerSocket;
import java.net.Socket;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class FileReceiverServerTest {

    private FileReceiverServer server;

    @Before
    public void setUp() {
        server = new FileReceiverServer(RuntimeEnvironment.getApplication());
        server.start();
    }

    @After
    public void tearDown() {
        server.stop();
    }

    /** 发送原始 HTTP 请求，返回完整响应文本；服务端口就绪前重试。 */
    static String request(String head, byte[] body) throws Exception {
        // Only ConnectException is retried, because it means the port is not listening yet;
        // retries come every 100 ms, and the failure on attempt 51 is rethrown, so the wait is
        // about five seconds in all.
        for (int attempt = 0; ; attempt++) {
            try (Socket s = new Socket("127.0.0.1", FileReceiverServer.PORT)) {
                OutputStream out = s.getOutputStream();
                out.write(head.getBytes(StandardCharsets.UTF_8));
                out.write(body);
                out.flush();
                InputStream in = s.getInputStream();
                ByteArrayOutputStream resp = new ByteArrayOutputStream();
                // transferTo reads to end of stream, so it returns only once the server closes the
                // connection after replying.
                in.transferTo(resp);
                return resp.toString(StandardCharsets.UTF_8);
            } catch (java.net.ConnectException e) {
                if (attempt > 50) throw e;
                Thread.sleep(100);
            }
        }
    }

    static String upload(String name, byte[] body) throws Exception {
        // The name is URL-encoded so that non-ASCII characters and ':' survive in the header, and
        // Content-Length is the body's exact size.
        return request("POST /upload HTTP/1.1\r\nHost: tv\r\nX-File-Name: " + URLEncoder.encode(name, "UTF-8")
                + "\r\nContent-Length: " + body.length + "\r\n\r\n", body);
    }

    @Test
    public void uploadSavesIntoDownloadsWithSafeUniqueNames() throws Exception {
        File dir = new File(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DOWNLOADS), "爱享投屏TV");
        byte[] first = "hello".getBytes(StandardCharsets.UTF_8);
        String resp = upload("照片:1.jpg", first);
        assertTrue(resp, resp.startsWith("HTTP/1.1 200 OK"));
        // The ':' in "照片:1.jpg" is expected to become '_', giving "照片_1.jpg" on disk.
        File saved = new File(dir, "照片_1.jpg");
        // The response body ends with the absolute path of the saved file.
        assertTrue(resp.endsWith(saved.getAbsolutePath()));
        assertEquals("hello", new String(Files.readAllBytes(saved.toPath()), StandardCharsets.UTF_8));

        String again = upload("照片:1.jpg", "world".getBytes(StandardCharsets.UTF_8));
        // A repeated name must not overwrite the first file: "(1)" goes before the extension.
        File second = new File(dir, "照片_1(1).jpg");
        assertTrue(again, again.endsWith(second.getAbsolutePath()));
        assertEquals("world", new String(Files.readAllBytes(second.toPath()), StandardCharsets.UTF_8));
    }

    @Test
    public void badRequestsGet400Or404() throws Exception {
        // Missing X-File-Name gives 400, missing Content-Length gives 400, and a wrong method or
        // path gives 404.
        assertTrue(request("POST /upload HTTP/1.1\r\nContent-Length: 3\r\n\r\n", new byte[3]).startsWith("HTTP/1.1 400"));
        assertTrue(request("POST /upload HTTP/1.1\r\nX-File-Name: a.txt\r\n\r\n", new byte[0]).startsWith("HTTP/1.1 400"));
        assertTrue(request("GET /upload HTTP/1.1\r\n\r\n", new byte[0]).startsWith("HTTP/1.1 404"));
        assertTrue(request("POST /other HTTP/1.1\r\nX-File-Name: a\r\nContent-Length: 1\r\n\r\n", new byte[1]).startsWith("HTTP/1.1 404"));
    }

    @Test
    public void startAfterPortWasBusyListens() throws Exception {
        // Stops the running receiver so a plain ServerSocket can take the port.
        server.stop();
        try (ServerSocket busy = new ServerSocket(FileReceiverServer.PORT)) {
            server.start();
            // The bind must fail; the wait passes once no thread named FileReceiver-Accept is
            // alive, meaning the accept loop gave up.
            TestMedia.waitFor("bind failed", 5000, () -> Thread.getAllStackTraces().keySet().stream()
                    .noneMatch(t -> t.getName().equals("FileReceiver-Accept")));
        }
        // After the busy socket is closed, a second start on the same instance must bind and
        // serve.
        server.start();
        assertTrue(upload("a.txt", new byte[1]).startsWith("HTTP/1.1 200 OK"));
    }
}
