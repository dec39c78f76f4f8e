/*
 * Runs a small HTTP/1.1 server on port 8899 that takes one raw-byte upload per connection and
 * saves it under a folder in the public Downloads directory. start() launches a daemon accept
 * thread, which binds the socket and hands each connection to a new worker thread. stop() clears
 * the running flag and closes the socket, so the blocked accept() fails and the loop ends. Each
 * worker reads the header block and requires POST /upload with X-File-Name and a positive
 * Content-Length. It then streams exactly that many bytes to a file with a free name, reports
 * through the shared volatile listener, and answers with the saved path or an error status.
 */
package com.bramenex.AIXIANGTV;

import android.content.Context;
import android.os.Environment;
import android.util.Log;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.ServerSocket;
import java.net.Socket;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;

/**
 * 局域网文件接收服务（端口 8899）。
 *
 * <p>阻塞 IO + 每连接独立线程处理。</p>
 *
 * <h3>协议</h3>
 * <pre>POST /upload HTTP/1.1
 * Host: xxx
 * X-File-Name: URLEncoder(原始文件名)
 * Content-Length: 12345678
 * Content-Type: application/octet-stream
 *
 * &lt;原始字节流&gt;
 * </pre>
 *
 * <p>响应：成功 200 + 文件绝对路径 ; 失败 400/404/500 + 错误信息。</p>
 */
public class FileReceiverServer {

    private static final String TAG = "FileReceiverServer";
    public static final int PORT = 8899;

    /**
     * Upper bound for readHeaders; a client that sends 16 KiB without a blank line has those bytes
     * parsed as if they were the whole header block.
     */
    private static final int MAX_HEADER_BYTES = 16 * 1024;

    public interface Listener {
        void onStart(String fileName, long totalBytes);

        /** 进度回调，可能在后台线程触发，UI 端请自行 runOnUiThread。 */
        void onProgress(String fileName, long received, long total);

        /** 接收完成。 */
        void onFinished(String fileName, String absolutePath);

        /** 接收/HTTP 解析失败（IOException 等）。 */
        void onFailed(String fileName, String errorMessage);
    }

    private final Context appContext;
    /**
     * Written by start(), stop() and the accept thread's failure path and read by the accept loop,
     * hence volatile.
     */
    private volatile boolean running = false;
    /**
     * Assigned by the accept thread once bound; closing it from stop() is what unblocks accept().
     */
    private ServerSocket serverSocket;
    private Thread acceptThread;
    /**
     * Each upload copies this into a local before onStart, so that upload's progress and finish
     * calls all go to the same listener.
     */
    private volatile Listener listener;

    public FileReceiverServer(Context context) {
        this.appContext = context.getApplicationContext();
    }

    public void setListener(Listener l) {
        this.listener = l;
    }

    /**
     * The socket is bound on the new thread, so a bind failure does not reach the caller; it is
     * logged and running drops back to false.
     */
    public synchronized void start() {
        if (running) return;
        running = true;

        acceptThread = new Thread(this::acceptLoop, "FileReceiver-Accept");
        acceptThread.setDaemon(true);
        acceptThread.start();
        Log.d(TAG, "文件接收服务启动，端口 " + PORT);
    }

    /**
     * running is cleared before the close so the accept loop treats the resulting exception as
     * shutdown; the join waits at most 500 ms, and workers already serving clients keep running.
     */
    public synchronized void stop() {
        running = false;
        try {
            if (serverSocket != null) serverSocket.close();
        } catch (Exception ignore) {
        }
        serverSocket = null;
        if (acceptThread != null) {
            try {
                acceptThread.join(500);
            } catch (Exception ignore) {
            }
            acceptThread = null;
        }
        Log.d(TAG, "文件接收服务停止");
    }

    private void acceptLoop() {
        try {
            // Binding here means a port already in use raises an exception caught by the outer
            // handler below.
            ServerSocket server = new ServerSocket(PORT);
            server.setReuseAddress(true);
            serverSocket = server;
            while (running) {
                Socket socket;
                try {
                    socket = server.accept();
                } catch (Exception ex) {
                    // After stop() an accept failure is the normal exit; other failures are logged
                    // and accepting continues.
                    if (!running) return;
                    Log.w(TAG, "accept 异常", ex);
                    continue;
                }
                // The worker owns the socket from here; handleClient closes it through
                // try-with-resources.
                new Thread(() -> handleClient(socket), "FileReceiver-Client").start();
            }
        } catch (Exception ex) {
            if (running) Log.e(TAG, "文件接收服务异常", ex);
            // 端口绑定失败：服务已不在监听，清掉 running，之后的 start() 才能重新启动
            running = false;
        } finally {
            try {
                if (serverSocket != null) serverSocket.close();
            } catch (Exception ignore) {
            }
            serverSocket = null;
        }
    }

    private void handleClient(Socket socket) {
        // Starts empty so the outer catch reports onFailed only once a name has been parsed.
        String fileName = "";
        String clientAddr = socket.getInetAddress() == null ? "?" : socket.getInetAddress().getHostAddress();
        try (Socket s = socket) {
            // The 15 s timeout covers header and body reads; a stall during the body throws inside
            // the write block below, which deletes the partial file and answers 500.
            s.setSoTimeout(15000);
            InputStream in = new BufferedInputStream(s.getInputStream());
            OutputStream out = new BufferedOutputStream(s.getOutputStream());

            // 1) 读 HTTP 头
            String rawHeader = readHeaders(in);
            if (rawHeader == null || rawHeader.isEmpty()) {
                writeHttp(out, 400, "text/plain; charset=utf-8", "Bad Request");
                return;
            }

            // String.split drops trailing empty strings, so the blank line ending the headers
            // leaves no entry; lines[0] is the request line.
            String[] lines = rawHeader.split("\r\n");
            String requestLine = lines.length > 0 ? lines[0] : "";
            // Limit 3 splits "POST /upload HTTP/1.1" into method, path and version; a line with no
            // space gives one part and a 400.
            String[] parts = requestLine.split(" ", 3);
            if (parts.length < 2) {
                writeHttp(out, 400, "text/plain; charset=utf-8", "Invalid request line");
                return;
            }
            String method = parts[0].trim();
            String path = parts[1].trim();
            int q = path.indexOf('?');
            // The query string is dropped, so "/upload?x=1" still matches.
            if (q >= 0) path = path.substring(0, q);

            if (!"POST".equalsIgnoreCase(method) || !"/upload".equals(path)) {
                writeHttp(out, 404, "text/plain; charset=utf-8", "Not Found");
                return;
            }

            // 2) 解析头部
            long contentLength = -1;
            for (int i = 1; i < lines.length; i++) {
                String line = lines[i];
                int idx = line.indexOf(':');
                if (idx <= 0) continue;
                // Names are matched lower-cased, so "X-File-Name" and "x-file-name" both count; a
                // repeated header overwrites the earlier value.
                String key = line.substring(0, idx).trim().toLowerCase();
                String value = line.substring(idx + 1).trim();
                if ("x-file-name".equals(key)) {
                    // URLDecoder turns '+' into a space and throws on a malformed % escape, which
                    // goes to the outer catch without a response.
                    fileName = URLDecoder.decode(value, "UTF-8");
                } else if ("content-length".equals(key)) {
                    try {
                        // An unparsable value leaves -1 and is answered as missing below.
                        contentLength = Long.parseLong(value);
                    } catch (Exception ignore) {
                    }
                }
            }

            if (fileName == null || fileName.isEmpty()) {
                writeHttp(out, 400, "text/plain; charset=utf-8", "Missing X-File-Name");
                return;
            }
            if (contentLength <= 0) {
                writeHttp(out, 400, "text/plain; charset=utf-8", "Missing Content-Length");
                return;
            }

            // 3) 写文件
            File saveDir = getSaveDir();
            // mkdirs is tried only when the folder is absent; failing here answers 500 before any
            // listener call.
            if (!saveDir.exists() && !saveDir.mkdirs()) {
                writeHttp(out, 500, "text/plain; charset=utf-8", "Cannot create dir: " + saveDir);
                return;
            }
            // The name is cleaned before the collision check, so any "(n)" suffix is built from
            // the cleaned name.
            File target = uniqueFile(saveDir, sanitizeFileName(fileName));
            Log.d(TAG, "接收文件 " + fileName + " size=" + contentLength + " -> " + target);

            Listener l = listener;
            if (l != null) l.onStart(fileName, contentLength);

            byte[] buf = new byte[128 * 1024];
            long remain = contentLength;
            long pos = 0;
            long lastReported = 0;
            // Reports every 1% of the size but at least 512 KiB apart: 100 MiB reports every 1
            // MiB, while 10 MiB reports every 512 KiB because 10 MiB / 100 is only about 100 KiB.
            long reportInterval = Math.max(contentLength / 100, 512 * 1024);
            try (FileOutputStream fos = new FileOutputStream(target)) {
                while (remain > 0) {
                    // The cast cannot overflow because the minimum is at most 128 KiB; never
                    // asking for more than remain leaves any extra bytes unread.
                    int read = in.read(buf, 0, (int) Math.min(buf.length, remain));
                    if (read < 0) {
                        // A short body counts as a failure rather than a truncated file, so the
                        // catch below deletes what was written.
                        throw new IOException("客户端提前断开，已收 " + pos + "/" + contentLength);
                    }
                    fos.write(buf, 0, read);
                    pos += read;
                    remain -= read;

                    // The last chunk may fall short of the interval, so onFinished, not
                    // onProgress, marks completion.
                    if (l != null && pos - lastReported >= reportInterval) {
                        l.onProgress(fileName, pos, contentLength);
                        lastReported = pos;
                    }
                }
                fos.flush();
            } catch (Exception ex) {
                try {
                    target.delete();
                } catch (Exception ignore) {
                }
                Log.e(TAG, "写入失败", ex);
                if (l != null) l.onFailed(fileName, ex.getMessage() == null ? ex.toString() : ex.getMessage());
                writeHttp(out, 500, "text/plain; charset=utf-8", "Write failed: " + ex.getMessage());
                return;
            }

            Log.d(TAG, "接收完成 " + pos + " bytes -> " + target.getAbsolutePath());
            if (l != null) l.onFinished(fileName, target.getAbsolutePath());
            // The 200 response body is the saved file's absolute path.
            writeHttp(out, 200, "text/plain; charset=utf-8", target.getAbsolutePath());
        } catch (Exception ex) {
            // Reached for header-phase failures and for exceptions thrown by listener callbacks;
            // no HTTP response is written on this path.
            Log.w(TAG, "handleClient from " + clientAddr + " 异常", ex);
            Listener l = listener;
            if (l != null && fileName != null && !fileName.isEmpty()) {
                l.onFailed(fileName, ex.getMessage() == null ? ex.toString() : ex.getMessage());
            }
        }
    }

    private File getSaveDir() {
        // Only builds the path; handleClient creates the folder when it is missing.
        File downloads = Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DOWNLOADS);
        return new File(downloads, "爱享投屏TV");
    }

    /**
     * Replaces each of \ / : * ? " < > | with '_', so "a/b:c" becomes "a_b_c".
     */
    private String sanitizeFileName(String name) {
        if (name == null || name.isEmpty()) {
            return "file_" + System.currentTimeMillis();
        }
        // 文件名里去掉非法字符
        return name.replaceAll("[\\\\/:*?\"<>|]", "_");
    }

    private File uniqueFile(File dir, String name) {
        File f = new File(dir, name);
        if (!f.exists()) return f;
        // The counter goes before the last dot: "a.txt" becomes "a(1).txt", then "a(2).txt"; a
        // name with no dot, or only a leading one, gets it at the end, so ".bashrc" becomes
        // ".bashrc(1)".
        int dot = name.lastIndexOf('.');
        String base = dot > 0 ? name.substring(0, dot) : name;
        String ext = dot > 0 ? name.substring(dot) : "";
        int i = 1;
        while (f.exists()) {
            f = new File(dir, base + "(" + i + ")" + ext);
            i++;
        }
        return f;
    }

    /** 读取 HTTP 头部直到 \r\n\r\n，返回原文（含请求行）。 */
    static String readHeaders(InputStream in) throws Exception {
        ByteArrayOutputStream bos = new ByteArrayOutputStream(1024);
        // Four-state matcher for CR LF CR LF; a byte that breaks the run resets to 0, or to 1 if
        // it is CR, so "\r\r\n\r\n" still ends the block. Returns null if the stream ends first.
        // ISO-8859-1 maps each byte to one char, and the body starts at the next unread byte of
        // in.
        int state = 0;
        int b;
        while (bos.size() < MAX_HEADER_BYTES) {
            b = in.read();
            if (b < 0) return null;
            bos.write(b);
            // 检测 \r\n\r\n
            if (state == 0 && b == '\r') state = 1;
            else if (state == 1 && b == '\n') state = 2;
            else if (state == 2 && b == '\r') state = 3;
            else if (state == 3 && b == '\n') {
                return new String(bos.toByteArray(), StandardCharsets.ISO_8859_1);
            } else state = (b == '\r') ? 1 : 0;
        }
        return new String(bos.toByteArray(), StandardCharsets.ISO_8859_1);
    }

    /**
     * Codes other than 200, 400 and 404 get the 500 reason phrase. Content-Length counts UTF-8
     * bytes, not chars, so Chinese messages are sized correctly. Connection: close matches the
     * one-request-per-socket handling, and write errors are ignored because the socket is closed
     * right after.
     */
    static void writeHttp(OutputStream out, int code, String contentType, String body) {
        try {
            byte[] bodyBytes = body.getBytes(StandardCharsets.UTF_8);
            String statusLine = "HTTP/1.1 " + code + " " +
                    (code == 200 ? "OK" : code == 400 ? "Bad Request" : code == 404 ? "Not Found" : "Internal Server Error");
            StringBuilder hb = new StringBuilder();
            hb.append(statusLine).append("\r\n");
            hb.append("Content-Type: ").append(contentType).append("\r\n");
            hb.append("Content-Length: ").append(bodyBytes.length).append("\r\n");
            hb.append("Connection: close\r\n");
            hb.append("\r\n");
            out.write(hb.toString().getBytes(StandardCharsets.ISO_8859_1));
            out.write(bodyBytes);
            out.flush();
        } catch (Exception ignore) {
        }
    }
}
