package com.bramenex.AIXIANGTV;

import android.util.Log;

import java.nio.charset.StandardCharsets;

/**
 * 纯 Java 嵌入式标签解析，读取名称/歌手/封面。
 * 支持 MP3(ID3v2)、MP4/M4A(moov→udta→meta→ilst)、FLAC(VORBIS_COMMENT + PICTURE)。
 */
public final class MediaTagParser {

    private static final String TAG = "MediaTagParser";

    public static class Result {
        public String title;
        public String artist;
        public byte[] picture;
    }

    private MediaTagParser() {}

    /**
     * 根据 URL 扩展名分发解析
     *
     * @param data    文件开头的字节缓冲
     * @param urlHint 原始 URL（用于扩展名判断）
     * @return 解析结果，无法识别格式或解析失败时返回 null
     */
    public static Result parse(byte[] data, String urlHint) {
        if (data == null || data.length < 8) return null;
        String lower = urlHint == null ? "" : urlHint.toLowerCase();
        try {
            if (lower.contains(".flac")) {
                return parseFlac(data);
            } else if (lower.contains(".mp3")) {
                return parseMp3(data);
            } else if (lower.contains(".m4a") || lower.contains(".mp4") || lower.contains(".m4v") || lower.contains(".aac")) {
                return parseMp4(data);
            }
        } catch (Exception e) {
            Log.w(TAG, "parse fail url=" + urlHint, e);
        }
        return null;
    }

    // ══════════════════════════════ FLAC ══════════════════════════════

    /**
     * 解析 FLAC：META 块链 → VORBIS_COMMENT（TITLE/ARTIST） + PICTURE（封面）
     *
     * 块头格式：[1b 是否最后块][7b 类型][24b 大小]
     * 前 4 字节为 "fLaC" 魔法数，之后为第一个元数据块
     */
    private static Result parseFlac(byte[] data) {
        if (data.length < 8) return null;
        // 4 字节魔法 "fLaC"
        if (data[0] != 'f' || data[1] != 'L' || data[2] != 'a' || data[3] != 'C') return null;

        Result result = new Result();
        int pos = 4;
        boolean isLast;

        do {
            if (pos + 4 > data.length) break;
            int header = ((data[pos] & 0xFF) << 24)
                    | ((data[pos + 1] & 0xFF) << 16)
                    | ((data[pos + 2] & 0xFF) << 8)
                    | (data[pos + 3] & 0xFF);
            pos += 4;

            isLast = (header & 0x80000000) != 0;
            int blockType = (header >> 24) & 0x7F;
            int blockSize = header & 0x00FFFFFF;

            if (blockType == 4) {
                // VORBIS_COMMENT
                if (pos + blockSize > data.length) break;
                parseVorbisComment(data, pos, blockSize, result);
            } else if (blockType == 6) {
                // PICTURE block
                if (pos + blockSize > data.length) break;
                byte[] pic = parseFlacPictureBlock(data, pos, blockSize);
                if (pic != null && pic.length > 0) {
                    result.picture = pic;
                }
            }
            pos += blockSize;
        } while (!isLast);

        return result;
    }

    /**
     * 解析 VORBIS_COMMENT 块
     *
     * 布局（小端）：
     *   [4 字节 vendor_len][vendor_str]
     *   [4 字节 user_comment_list_len]
     *   循环 n 次：[4 字节 len][KEY=VALUE UTF-8 字符串]
     */
    private static void parseVorbisComment(byte[] data, int offset, int length, Result result) {
        int end = offset + length;
        try {
            int pos = offset;
            if (pos + 4 > end) return;
            int vendorLen = readIntLE(data, pos);
            pos += 4 + vendorLen;
            if (pos + 4 > end) return;
            int commentCount = readIntLE(data, pos);
            pos += 4;

            for (int i = 0; i < commentCount; i++) {
                if (pos + 4 > end) break;
                int clen = readIntLE(data, pos);
                pos += 4;
                if (pos + clen > end) break;
                String comment = new String(data, pos, clen, StandardCharsets.UTF_8);
                pos += clen;
                int eq = comment.indexOf('=');
                if (eq > 0) {
                    String tag = comment.substring(0, eq).toUpperCase();
                    String val = comment.substring(eq + 1);
                    if ("TITLE".equals(tag) && result.title == null) {
                        result.title = val;
                    } else if ("ARTIST".equals(tag) && result.artist == null) {
                        result.artist = val;
                    }
                }
            }
        } catch (Exception e) {
            // 单块解析失败不影响其他字段
        }
    }

    /**
     * 解析 FLAC PICTURE block 中的图片数据
     *
     * 字段（大端）：
     *   [4 picture_type][4 mime_len][mime][4 desc_len][desc][4 width][4 height][4 bit_depth][4 index_color][4 data_len][data]
     */
    private static byte[] parseFlacPictureBlock(byte[] data, int offset, int length) {
        int end = offset + length;
        int pos = offset + 4; // skip picture_type
        if (pos + 4 > end) return null;
        try {
            int mimeLen = readIntBE(data, pos);
            pos += 4 + mimeLen;
            if (pos + 4 > end) return null;
            int descLen = readIntBE(data, pos);
            pos += 4 + descLen;
            pos += 16; // width + height + bit_depth + index_color = 4 * 4 字节
            if (pos + 4 > end) return null;
            int dataLen = readIntBE(data, pos);
            pos += 4;
            if (dataLen <= 0 || pos + dataLen > end) return null;
            byte[] pic = new byte[dataLen];
            System.arraycopy(data, pos, pic, 0, dataLen);
            return pic;
        } catch (Exception e) {
            return null;
        }
    }

    // ══════════════════════════════ MP3 ══════════════════════════════

    /**
     * 解析 MP3 的 ID3v2 标签
     *
     * 标签头（10 字节）：
     *   [3 "ID3"][1 版本主][1 版本副][1 标志][4 大小（synchsafe）]
     *
     * 帧头（随版本而异）：
     *   v2.2：[3 帧 ID][3 大小]
     *   v2.3/2.4：[4 帧 ID][4 大小][2 标志]
     */
    private static Result parseMp3(byte[] data) {
        if (data.length < 10) return null;
        // 检查 ID3 标识
        if (data[0] != 'I' || data[1] != 'D' || data[2] != '3') return null;

        Result result = new Result();
        int versionMajor = data[3] & 0xFF;
        int headerFlags = data[5] & 0xFF;

        // tag_size 是 synchsafe 整数
        int tagSize = ((data[6] & 0x7F) << 21)
                | ((data[7] & 0x7F) << 14)
                | ((data[8] & 0x7F) << 7)
                | (data[9] & 0x7F);

        int frameStart = 10;
        int frameEnd = Math.min(data.length, frameStart + tagSize);
        if (frameEnd > data.length) frameEnd = data.length;

        // 跳过可选扩展头
        if ((headerFlags & 0x40) != 0) {
            if (frameStart + 4 <= frameEnd) {
                int extLen = readIntBE(data, frameStart);
                frameStart += 4 + extLen;
            }
        }

        boolean v22 = (versionMajor == 2);
        int frameHeaderLen = v22 ? 6 : 10; // v2.4/2.3 多 2 字节 flags

        int pos = frameStart;
        while (pos + frameHeaderLen <= frameEnd) {
            String tagId;
            int frameSize;

            if (v22) {
                tagId = new String(data, pos, 3, StandardCharsets.ISO_8859_1);
                frameSize = ((data[pos + 3] & 0xFF) << 16)
                        | ((data[pos + 4] & 0xFF) << 8)
                        | (data[pos + 5] & 0xFF);
            } else {
                tagId = new String(data, pos, 4, StandardCharsets.ISO_8859_1);
                if (versionMajor == 4) {
                    frameSize = ((data[pos + 4] & 0x7F) << 21)
                            | ((data[pos + 5] & 0x7F) << 14)
                            | ((data[pos + 6] & 0x7F) << 7)
                            | (data[pos + 7] & 0x7F);
                } else {
                    frameSize = readIntBE(data, pos + 4);
                }
            }

            if (frameSize <= 0) break;
            int bodyStart = pos + frameHeaderLen;
            int bodyEnd = bodyStart + frameSize;
            if (bodyEnd > frameEnd) break;

            if ("TIT2".equals(tagId) || "TT2".equals(tagId)) {
                result.title = decodeTextFrame(data, bodyStart, bodyEnd);
            } else if ("TPE1".equals(tagId) || "TP1".equals(tagId)) {
                result.artist = decodeTextFrame(data, bodyStart, bodyEnd);
            } else if ("APIC".equals(tagId) || "PIC".equals(tagId)) {
                byte[] pic = parseApicFrame(data, bodyStart, bodyEnd, v22);
                if (pic != null && pic.length > 0) {
                    result.picture = pic;
                }
            }

            pos = bodyEnd;
            // 遇到填充字节则停止
            if (pos < frameEnd && data[pos] == 0) break;
        }

        return result;
    }

    /**
     * 解析 APIC 帧
     *
     * v2.3/2.4:
     *   [encoding 1字节][mime/format (null终止)][pic_type 1字节][desc (null终止)][图片数据]
     * v2.2:
     *   [encoding 1字节][format 3字节][pic_type 1字节][desc (null终止)][图片数据]
     */
    private static byte[] parseApicFrame(byte[] data, int start, int end, boolean v22) {
        if (start >= end) return null;
        try {
            int pos = start;
            int encoding = data[pos] & 0xFF;
            pos++;

            // 跳过 MIME 类型（v2.2 固定 3 字节格式，v2.3/2.4 null 终止字符串）
            if (v22) {
                pos += 3; // format（如 "JPG"）
                if (pos > end) return null;
            } else {
                // null 终止字符串
                while (pos < end && data[pos] != 0) pos++;
                if (pos >= end) return null;
                pos++; // 跳过 null
            }

            // 跳过图片类型（1 字节）
            if (pos >= end) return null;
            pos++;

            // 跳过描述（编码决定终止符）
            if (encoding == 0 || encoding == 3) {
                // ISO-8859-1 或 UTF-8，null 终止
                while (pos < end && data[pos] != 0) pos++;
                pos++; // 跳过 null
            } else {
                // UTF-16，双字节 null 终止
                while (pos + 1 < end) {
                    if (data[pos] == 0 && data[pos + 1] == 0) break;
                    pos += 2;
                }
                pos += 2;
            }

            if (pos >= end) return null;
            int picLen = end - pos;
            byte[] pic = new byte[picLen];
            System.arraycopy(data, pos, pic, 0, picLen);
            return pic;
        } catch (Exception e) {
            return null;
        }
    }

    /**
     * 解码 ID3 文本帧（TIT2、TPE1 等）
     *
     * [encoding 1字节][文本数据]
     * encoding: 0=ISO-8859-1, 1=UTF-16 with BOM, 2=UTF-16BE, 3=UTF-8
     */
    private static String decodeTextFrame(byte[] data, int start, int end) {
        if (start >= end) return null;
        try {
            int encoding = data[start] & 0xFF;
            int textStart = start + 1;
            int textLen = end - textStart;
            if (textLen <= 0) return null;

            String text;
            if (encoding == 0 || encoding == 3) {
                // ISO-8859-1 / UTF-8
                text = new String(data, textStart, textLen, StandardCharsets.ISO_8859_1);
                if (encoding == 3) {
                    text = new String(data, textStart, textLen, StandardCharsets.UTF_8);
                }
            } else if (encoding == 1 || encoding == 2) {
                // UTF-16
                text = new String(data, textStart, textLen, StandardCharsets.UTF_16);
            } else {
                return null;
            }
            // 去 null 终止 + trim
            return text.replace("\u0000", "").trim();
        } catch (Exception e) {
            return null;
        }
    }

    // ══════════════════════════════ MP4 / M4A ══════════════════════════════

    /**
     * 解析 MP4/M4A：遍历顶层 atom，找到 moov → udta → meta → ilst → ©nam / ©ART / covr
     */
    private static Result parseMp4(byte[] data) {
        Result result = new Result();
        int pos = 0;
        while (pos + 8 <= data.length) {
            long atomSize = readUInt32BE(data, pos);
            String atomType = new String(data, pos + 4, 4, StandardCharsets.ISO_8859_1);
            int headerLen = 8;

            if (atomSize == 1) {
                // 64 位大小
                if (pos + 16 > data.length) break;
                atomSize = readUInt64BE(data, pos + 8);
                headerLen = 16;
            } else if (atomSize == 0) {
                atomSize = data.length - pos;
            }

            if (atomSize < headerLen) break;
            long atomEnd = pos + atomSize;
            if (atomEnd > data.length) break;

            if ("moov".equals(atomType)) {
                parseMoov(data, pos + headerLen, (int) atomEnd, result);
                break;
            }

            pos += (int) atomSize;
        }
        return result;
    }

    private static void parseMoov(byte[] data, int start, int end, Result result) {
        int pos = start;
        while (pos + 8 <= end) {
            long atomSize = readUInt32BE(data, pos);
            String atomType = new String(data, pos + 4, 4, StandardCharsets.ISO_8859_1);
            if (atomSize < 8) break;
            long atomEnd = pos + atomSize;
            if (atomEnd > end) break;

            if ("udta".equals(atomType)) {
                parseUdta(data, pos + 8, (int) atomEnd, result);
            }
            pos += (int) atomSize;
        }
    }

    private static void parseUdta(byte[] data, int start, int end, Result result) {
        int pos = start;
        while (pos + 8 <= end) {
            long atomSize = readUInt32BE(data, pos);
            String atomType = new String(data, pos + 4, 4, StandardCharsets.ISO_8859_1);
            if (atomSize < 8) break;
            long atomEnd = pos + atomSize;
            if (atomEnd > end) break;

            if ("meta".equals(atomType)) {
                // meta atom 有 4 字节 version/flags
                parseMeta(data, pos + 12, (int) atomEnd, result);
            }
            pos += (int) atomSize;
        }
    }

    private static void parseMeta(byte[] data, int start, int end, Result result) {
        int pos = start;
        while (pos + 8 <= end) {
            long atomSize = readUInt32BE(data, pos);
            String atomType = new String(data, pos + 4, 4, StandardCharsets.ISO_8859_1);
            if (atomSize < 8) break;
            long atomEnd = pos + atomSize;
            if (atomEnd > end) break;

            if ("ilst".equals(atomType)) {
                parseIlst(data, pos + 8, (int) atomEnd, result);
            }
            pos += (int) atomSize;
        }
    }

    private static void parseIlst(byte[] data, int start, int end, Result result) {
        int pos = start;
        while (pos + 8 <= end) {
            long atomSize = readUInt32BE(data, pos);
            String atomType = new String(data, pos + 4, 4, StandardCharsets.ISO_8859_1);
            if (atomSize < 8) break;
            long atomEnd = pos + atomSize;
            if (atomEnd > end) break;

            if ("covr".equals(atomType)) {
                byte[] pic = parseDataBox(data, pos + 8, (int) atomEnd);
                if (pic != null && pic.length > 0) {
                    result.picture = pic;
                }
            } else if ("\u00a9nam".equals(atomType)) {
                result.title = parseDataText(data, pos + 8, (int) atomEnd);
            } else if ("\u00a9ART".equals(atomType) || "aART".equals(atomType)) {
                result.artist = parseDataText(data, pos + 8, (int) atomEnd);
            }

            pos += (int) atomSize;
        }
    }

    private static byte[] parseDataBox(byte[] data, int start, int end) {
        int pos = start;
        while (pos + 8 <= end) {
            long atomSize = readUInt32BE(data, pos);
            String atomType = new String(data, pos + 4, 4, StandardCharsets.ISO_8859_1);
            if (atomSize < 8 || pos + atomSize > end) break;

            if ("data".equals(atomType)) {
                // 跳过 data atom 的 16 字节头部
                int dataStart = pos + 8 + 4 + 4;
                if (dataStart > end) return null;
                int dataLen = end - dataStart;
                if (dataLen <= 0) return null;
                byte[] result = new byte[dataLen];
                System.arraycopy(data, dataStart, result, 0, dataLen);
                return result;
            }
            pos += (int) atomSize;
        }
        return null;
    }

    private static String parseDataText(byte[] data, int start, int end) {
        int pos = start;
        while (pos + 8 <= end) {
            long atomSize = readUInt32BE(data, pos);
            String atomType = new String(data, pos + 4, 4, StandardCharsets.ISO_8859_1);
            if (atomSize < 8 || pos + atomSize > end) break;

            if ("data".equals(atomType)) {
                int textStart = pos + 8 + 4 + 4;
                if (textStart > end) return null;
                int textLen = end - textStart;
                if (textLen <= 0) return null;
                try {
                    return new String(data, textStart, textLen, StandardCharsets.UTF_8).trim();
                } catch (Exception e) {
                    return null;
                }
            }
            pos += (int) atomSize;
        }
        return null;
    }

    // ══════════════════════════════ 工具方法 ══════════════════════════════

    /** 大端 4 字节整数 */
    private static int readIntBE(byte[] data, int offset) {
        return ((data[offset] & 0xFF) << 24)
                | ((data[offset + 1] & 0xFF) << 16)
                | ((data[offset + 2] & 0xFF) << 8)
                | (data[offset + 3] & 0xFF);
    }

    /** 小端 4 字节整数（Vorbis Comment 用） */
    private static int readIntLE(byte[] data, int offset) {
        return (data[offset] & 0xFF)
                | ((data[offset + 1] & 0xFF) << 8)
                | ((data[offset + 2] & 0xFF) << 16)
                | ((data[offset + 3] & 0xFF) << 24);
    }

    /** 大端 4 字节无符号整数（MP4 atom 大小用） */
    private static long readUInt32BE(byte[] data, int offset) {
        return ((long) (data[offset] & 0xFF) << 24)
                | ((long) (data[offset + 1] & 0xFF) << 16)
                | ((long) (data[offset + 2] & 0xFF) << 8)
                | (data[offset + 3] & 0xFF);
    }

    /** 大端 8 字节有符号整数 */
    private static long readUInt64BE(byte[] data, int offset) {
        long hi = readUInt32BE(data, offset);
        long lo = readUInt32BE(data, offset + 4);
        return (hi << 32) | lo;
    }
}
