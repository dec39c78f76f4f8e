/*
 * Feeds hand-built byte images of tag formats to MediaTagParser.parse and compares the title,
 * artist and cover picture it returns. The byte builders come from TestMedia (cat, be, id3, frame,
 * utf8) and are combined with the local le32 and atom helpers. The second argument is a URL or
 * file name, given in mixed case and with a query string. The formats covered are ID3v2.2, 2.3 and
 * 2.4, FLAC metadata blocks and MP4 ilst atoms, while unknown or too-short input must give null.
 */
package com.bramenex.AIXIANGTV;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static com.bramenex.AIXIANGTV.TestMedia.*;

import java.nio.charset.StandardCharsets;

import org.junit.Test;

public class MediaTagParserTest {

    /**
     * Fixed 8-byte cover; every format test except the ID3v2.4 one must return exactly these
     * bytes.
     */
    private static final byte[] COVER = {(byte) 0x89, 'P', 'N', 'G', 1, 2, 3, 4};

    private static byte[] le32(int v) {
        // Little-endian 32-bit, low byte first; for example, 11 gives {11, 0, 0, 0}. Vorbis
        // comment lengths use this order, while FLAC block fields are big-endian.
        return new byte[] {(byte) v, (byte) (v >> 8), (byte) (v >> 16), (byte) (v >> 24)};
    }

    private static byte[] atom(String type, byte[]... children) {
        byte[] body = cat((Object[]) children);
        // An MP4 box is a 4-byte big-endian size that counts the 8-byte header plus the body, then
        // the 4-character type; an empty body gives size 8.
        return cat(be(body.length + 8, 4), type, body);
    }

    private static void assertTags(MediaTagParser.Result r, String title, String artist) {
        assertEquals(title, r.title);
        assertEquals(artist, r.artist);
        // The picture is compared on every call, so each format using this helper must extract the
        // cover.
        assertArrayEquals(COVER, r.picture);
    }

    @Test
    public void mp3Id3v23TextAndApic() {
        // TIT2 is encoded by the utf8 helper, TPE1 uses encoding byte 1 with a BOM and UTF-16, and
        // APIC has encoding 0, MIME, NUL, picture type 3, description "cover", NUL, then the
        // image.
        byte[] tag = id3(3, cat(
                frame(3, "TIT2", utf8("夜曲")),
                frame(3, "TPE1", cat(new byte[] {1}, "\uFEFF周杰伦".getBytes(StandardCharsets.UTF_16BE))),
                frame(3, "APIC", cat(new byte[] {0}, "image/png", new byte[] {0, 3}, "cover", new byte[] {0}, COVER))));
        assertTags(MediaTagParser.parse(tag, "http://h/a.MP3?x=1"), "夜曲", "周杰伦");
    }

    @Test
    public void mp3Id3v22ShortFrames() {
        // Version 2.2 uses three-letter frame IDs, and PIC carries a 3-character image format
        // instead of a MIME string, followed by picture type, an empty description and NUL.
        byte[] tag = id3(2, cat(
                frame(2, "TT2", cat(new byte[] {0}, "Song")),
                frame(2, "TP1", cat(new byte[] {0}, "Band")),
                frame(2, "PIC", cat(new byte[] {0}, "PNG", new byte[] {3}, "", new byte[] {0}, COVER))));
        assertTags(MediaTagParser.parse(tag, "a.mp3"), "Song", "Band");
    }

    @Test
    public void mp3Id3v24SynchsafeFrameSizes() {
        // 200 字节的标题：synchsafe 大小与普通大端不同，读错就会越界
        String longTitle = "t".repeat(200);
        // Any size above 127 differs between the two encodings; for example, 200 is 0x01 0x48
        // synchsafe but 0x00 0xC8 plain.
        byte[] tag = id3(4, cat(frame(4, "TIT2", utf8(longTitle)), frame(4, "TPE1", utf8("A"))));
        MediaTagParser.Result r = MediaTagParser.parse(tag, "a.mp3");
        assertEquals(longTitle, r.title);
        assertEquals("A", r.artist);
    }

    @Test
    public void flacVorbisCommentAndPicture() {
        // Vendor length 3 with "lib", a count of 2, then each comment as a little-endian length
        // plus KEY=value; the keys differ in case ("title", "ARTIST"), so key matching must ignore
        // case.
        byte[] vorbis = cat(le32(3), "lib", le32(2), le32(11), "title=Flac1", le32(9), "ARTIST=Me");
        // PICTURE fields are big-endian: type 3, MIME length 9 with "image/png", description
        // length 0, 16 bytes of dimension fields, data length, then the data.
        byte[] picture = cat(be(3, 4), be(9, 4), "image/png", be(0, 4), new byte[16], be(COVER.length, 4), COVER);
        // Each block header packs a last-block flag in the top bit, the type in the next 7 bits
        // and a 24-bit length: STREAMINFO has type 0 and 34 bytes, the comment block type 4, and
        // picture type 6 with 0x80000000 marking it last.
        byte[] flac = cat("fLaC", be(34, 4), new byte[34],
                be((4L << 24) | vorbis.length, 4), vorbis,
                be(0x80000000L | (6L << 24) | picture.length, 4), picture);
        assertTags(MediaTagParser.parse(flac, "x.flac"), "Flac1", "Me");
    }

    @Test
    public void m4aIlstAtoms() {
        // Each ilst item wraps a data atom whose first 4 bytes are a type indicator (1 for the two
        // text items, 14 for the cover), followed by 4 zero bytes before the payload.
        byte[] ilst = atom("ilst",
                atom("\u00a9nam", atom("data", be(1, 4), be(0, 4), "M4A Title".getBytes(StandardCharsets.UTF_8))),
                atom("\u00a9ART", atom("data", be(1, 4), be(0, 4), "Singer".getBytes(StandardCharsets.UTF_8))),
                atom("covr", atom("data", be(14, 4), be(0, 4), COVER)));
        // meta carries 4 version/flag bytes before its children, and an unrelated mvhd comes
        // first, so the parser must descend moov, udta, meta, ilst and skip boxes it does not
        // need.
        byte[] m4a = cat(atom("ftyp", "M4A ".getBytes(StandardCharsets.ISO_8859_1)),
                atom("moov", atom("mvhd", new byte[20]), atom("udta", atom("meta", be(0, 4), ilst))));
        assertTags(MediaTagParser.parse(m4a, "song.m4a"), "M4A Title", "Singer");
    }

    @Test
    public void unknownFormatsAndShortDataGiveNull() {
        // Zero bytes with an mkv name, with a null name, or too short for an mp3 must all return
        // null rather than throw.
        assertNull(MediaTagParser.parse(new byte[64], "movie.mkv"));
        assertNull(MediaTagParser.parse(new byte[64], null));
        assertNull(MediaTagParser.parse(new byte[4], "a.mp3"));
    }
}
