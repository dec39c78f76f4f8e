/*
 * Builds small media files in memory (an ID3‑tagged MP3 made of bare frames, a one‑colour PNG) and
 * serves them from a loopback HTTP server that answers GET, HEAD and single byte ranges. The byte
 * builders all compose through cat and be. Server.url registers bytes under a path and returns a
 * URL that the player can fetch. waitFor and idle advance Robolectric's main looper alongside real
 * sleeps, so the player's background threads can make progress while main‑thread callbacks run.
 * resetRenderer clears the renderer singleton between tests.
 */
package com.bramenex.AIXIANGTV;

import static org.junit.Assert.assertTrue;
import static org.robolectric.shadows.ShadowLooper.shadowMainLooper;

import com.sun.net.httpserver.HttpServer;

import java.io.ByteArrayOutputStream;
import java.io.OutputStream;
import java.lang.reflect.Field;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.time.Duration;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.function.BooleanSupplier;
import java.util.zip.CRC32;
import java.util.zip.Deflater;

/** 测试用的媒体字节与本机回环 HTTP 服务（支持 HEAD 与 Range）。 */
final class TestMedia {

    private TestMedia() {}

    /**
     * Strings become one byte per char through ISO‑8859‑1, so only chars below 256 survive intact.
     * Any other part must already be a byte[]; a different type throws ClassCastException. For
     * example, cat("ID3", new byte[]{3}) gives 4 bytes.
     */
    static byte[] cat(Object... parts) {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        for (Object p : parts) {
            byte[] b = p instanceof String ? ((String) p).getBytes(StandardCharsets.ISO_8859_1) : (byte[]) p;
            out.write(b, 0, b.length);
        }
        return out.toByteArray();
    }

    /**
     * Writes the low n bytes of v big‑endian and drops any higher bytes; for example, be(258, 2)
     * gives {0x01, 0x02}.
     */
    static byte[] be(long v, int n) {
        byte[] b = new byte[n];
        for (int i = 0; i < n; i++) b[n - 1 - i] = (byte) (v >> (8 * i));
        return b;
    }

    /**
     * Packs 7 bits into each byte and keeps each top bit zero, so it holds at most 28 bits. For
     * example, 200 gives {0, 0, 1, 0x48}, since 200 >> 7 = 1 and 200 & 0x7F = 72.
     */
    static byte[] synchsafe(int v) {
        return new byte[] {(byte) ((v >> 21) & 0x7F), (byte) ((v >> 14) & 0x7F), (byte) ((v >> 7) & 0x7F), (byte) (v & 0x7F)};
    }

    static byte[] id3(int version, byte[] frames) {
        // The header is "ID3", the version byte, revision 0 and flags 0. The size it declares
        // counts the frames plus the 64 zero bytes of padding appended after them.
        return cat("ID3", new byte[] {(byte) version, 0, 0}, synchsafe(frames.length + 64), frames, new byte[64]);
    }

    static byte[] frame(int version, String id, byte[] body) {
        // A version‑2 frame has a 3‑byte plain size and no flag bytes. Version 4 uses a synchsafe
        // size, and any other version a 4‑byte plain size; both are followed by two zero flag
        // bytes.
        byte[] size = version == 2 ? be(body.length, 3) : version == 4 ? synchsafe(body.length) : be(body.length, 4);
        return cat(id, size, version == 2 ? new byte[0] : new byte[2], body);
    }

    static byte[] utf8(String s) {
        // The leading 3 is the ID3v2 text‑encoding marker for UTF‑8.
        return cat(new byte[] {3}, s.getBytes(StandardCharsets.UTF_8));
    }

    /** MPEG-1 Layer III，128 kbps，44.1 kHz，每帧 417 字节；1000 帧约 26 秒。 */
    static byte[] mp3Frames(int count) {
        // Only the 4‑byte header of each frame is set and the rest stay zero. 1000 frames × 1152
        // samples / 44100 Hz ≈ 26.1 s, which the tests expect to see as "00:26".
        byte[] out = new byte[count * 417];
        for (int i = 0; i < count; i++) {
            out[i * 417] = (byte) 0xFF;
            out[i * 417 + 1] = (byte) 0xFB;
            out[i * 417 + 2] = (byte) 0x90;
            out[i * 417 + 3] = (byte) 0x64;
        }
        return out;
    }

    /** 带标题、歌手和 PNG 封面的 MP3。 */
    static byte[] taggedMp3(String title, String artist, byte[] cover) {
        // The APIC body is encoding 0, the MIME type, its 0 terminator, picture type 3 (front
        // cover), an empty description ended by 0, then the image bytes.
        return cat(id3(3, cat(frame(3, "TIT2", utf8(title)), frame(3, "TPE1", utf8(artist)),
                frame(3, "APIC", cat(new byte[] {0}, "image/png", new byte[] {0, 3, 0}, cover)))), mp3Frames(1000));
    }

    /** 纯色 RGB PNG。 */
    static byte[] png(int width, int height, int rgb) {
        ByteArrayOutputStream raw = new ByteArrayOutputStream();
        for (int y = 0; y < height; y++) {
            // Each scanline starts with filter type 0, so the pixel bytes follow unchanged.
            raw.write(0);
            for (int x = 0; x < width; x++) raw.writeBytes(new byte[] {(byte) (rgb >> 16), (byte) (rgb >> 8), (byte) rgb});
        }
        Deflater deflater = new Deflater();
        deflater.setInput(raw.toByteArray());
        deflater.finish();
        // A single deflate call is made, so the compressed data must fit in 64 KiB; only the bytes
        // it reports are kept.
        byte[] buf = new byte[65536];
        byte[] idat = java.util.Arrays.copyOf(buf, deflater.deflate(buf));
        // IHDR holds the width, the height, bit depth 8, colour type 2 (RGB) and zeros for
        // compression, filter and interlace.
        return cat(new byte[] {(byte) 0x89, 'P', 'N', 'G', '\r', '\n', 0x1A, '\n'},
                chunk("IHDR", cat(be(width, 4), be(height, 4), new byte[] {8, 2, 0, 0, 0})), chunk("IDAT", idat), chunk("IEND", new byte[0]));
    }

    private static byte[] chunk(String type, byte[] data) {
        CRC32 crc = new CRC32();
        // As PNG requires, the CRC covers the chunk type and the data but not the length.
        crc.update(cat(type, data));
        return cat(be(data.length, 4), type, data, be(crc.getValue(), 4));
    }

    /** 本机回环上的文件服务：路径到字节。 */
    static final class Server implements AutoCloseable {
        /**
         * The map is concurrent because the handler reads it on server threads while the test
         * thread adds entries.
         */
        final Map<String, byte[]> files = new ConcurrentHashMap<>();
        private final HttpServer http;

        Server() throws Exception {
            // Port 0 lets the system pick a free port, and url reads that port back.
            http = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
            http.createContext("/", exchange -> {
                byte[] body = files.get(exchange.getRequestURI().getPath());
                if (body == null) {
                    // A length of -1 sends the headers with no body.
                    exchange.sendResponseHeaders(404, -1);
                    exchange.close();
                    return;
                }
                int start = 0;
                int end = body.length - 1;
                String range = exchange.getRequestHeaders().getFirst("Range");
                if (range != null) {
                    // Only the forms "bytes=a-b" and "bytes=a-" are handled, since the first 6
                    // chars are taken as "bytes=". For example, a 1000‑byte body asked for
                    // "bytes=900-1999" clamps to 900‑999/1000, a length of 100.
                    String[] se = range.substring(6).split("-", -1);
                    start = Integer.parseInt(se[0]);
                    if (!se[1].isEmpty()) end = Math.min(end, Integer.parseInt(se[1]));
                    exchange.getResponseHeaders().add("Content-Range", "bytes " + start + "-" + end + "/" + body.length);
                }
                exchange.getResponseHeaders().add("Accept-Ranges", "bytes");
                int length = end - start + 1;
                boolean head = "HEAD".equals(exchange.getRequestMethod());
                exchange.getResponseHeaders().add("Content-Length", String.valueOf(length));
                // For HEAD the body is suppressed, but the explicit Content-Length header still
                // tells the client the size.
                exchange.sendResponseHeaders(range != null ? 206 : 200, head ? -1 : length);
                if (!head) {
                    try (OutputStream out = exchange.getResponseBody()) {
                        out.write(body, start, length);
                    } catch (java.io.IOException ignored) {
                        // 播放器读到足够数据后会提前断开
                    }
                }
                exchange.close();
            });
            http.start();
        }

        String url(String path, byte[] body) {
            files.put(path, body);
            return "http://127.0.0.1:" + http.getAddress().getPort() + path;
        }

        @Override
        public void close() {
            // A delay of 0 stops the server at once, without waiting for open exchanges.
            http.stop(0);
        }
    }

    /** 按真实时间推进主线程与模拟时钟，直到条件成立；超时即失败。 */
    static void waitFor(String what, long maxMs, BooleanSupplier condition) throws InterruptedException {
        // Each step sleeps 20 ms of real time, then advances the looper 20 ms before checking.
        // With maxMs 10000 the condition gets 501 checks before the assert fails.
        for (long t = 0; ; t += 20) {
            Thread.sleep(20);
            shadowMainLooper().idleFor(Duration.ofMillis(20));
            if (condition.getAsBoolean()) return;
            assertTrue("timed out waiting for " + what, t < maxMs);
        }
    }

    /**
     * Sleeps only 2 ms per 20 ms of looper time, so simulated time runs about ten times faster.
     * For example, 3100 gives 155 steps.
     */
    static void idle(long ms) throws InterruptedException {
        for (long t = 0; t < ms; t += 20) {
            Thread.sleep(2);
            shadowMainLooper().idleFor(Duration.ofMillis(20));
        }
    }

    /** 渲染器是进程内单例：每个测试结束时停掉网络并清掉实例，下个测试用新的应用上下文。 */
    static void resetRenderer() throws Exception {
        Field field = DlnaRendererService.class.getDeclaredField("instance");
        field.setAccessible(true);
        DlnaRendererService service = (DlnaRendererService) field.get(null);
        // The old instance is stopped before the field is nulled, so its network does not outlive
        // the test.
        if (service != null) service.stop();
        field.set(null, null);
    }
}
