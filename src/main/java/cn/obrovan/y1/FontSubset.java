/*
 * Turns a font file into packed, anti-aliased bitmap glyphs at ten fixed pixel sizes. bake maps
 * the file and reads its character map to learn which characters it really draws. It keeps only
 * those from a fixed set of GB2312, ASCII and punctuation characters, then renders that list once
 * per size. Each size becomes a 28-byte little-endian header followed by deflate-compressed
 * metrics and 2-bit glyph bitmaps, and the blocks are joined in SIZES order. One Paint, Canvas and
 * 108 by 108 bitmap serve every size, and the bitmap is recycled at the end.
 */
package cn.obrovan.y1;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.PorterDuff;
import android.graphics.Rect;
import android.graphics.Typeface;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.RandomAccessFile;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.MappedByteBuffer;
import java.nio.channels.FileChannel;
import java.nio.charset.Charset;
import java.util.TreeSet;
import java.util.function.IntConsumer;
import java.util.function.IntPredicate;
import java.util.stream.IntStream;
import java.util.zip.DeflaterOutputStream;

/**
 * Bakes the glyphs of the supplied font that the Y1 device can show into packed bitmap fonts.
 */
final class FontSubset {
    private static final int[] SIZES = {11, 12, 14, 16, 18, 20, 24, 28, 32, 36};
    /**
     * bake reports progress from 1 up to this count, so callers can use it as the final value.
     */
    static final int SIZE_COUNT = SIZES.length;

    @SuppressWarnings("NewApi")
    static byte[] bake(File source, IntConsumer progress) throws IOException {
        int[] requested;
        try (RandomAccessFile file = new RandomAccessFile(source, "r")) {
            // The mapping keeps ByteBuffer's default big-endian order, which matches how font
            // tables store numbers.
            MappedByteBuffer font = file.getChannel().map(FileChannel.MapMode.READ_ONLY, 0, file.length());
            IntPredicate supported = coverage(font);
            // The coverage predicate reads from the mapping, so all its use happens here, before
            // the file closes.
            requested = deviceCodes().filter(supported).toArray();
        }
        if (requested.length == 0) throw new IOException("Font has no supported glyphs");

        Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
        paint.setTypeface(new Typeface.Builder(source).build());
        // 108 px leaves room for the largest size, 36, drawn with its origin 36 px in and 72 px
        // down.
        Bitmap bitmap = Bitmap.createBitmap(108, 108, Bitmap.Config.ARGB_8888);
        try {
            Canvas canvas = new Canvas(bitmap);
            ByteArrayOutputStream output = new ByteArrayOutputStream();
            for (int i = 0; i < SIZES.length; i++) {
                bakeSize(requested, SIZES[i], paint, canvas, bitmap, output);
                // Reported after each size finishes.
                progress.accept(i + 1);
            }
            return output.toByteArray();
        } finally {
            bitmap.recycle();
        }
    }

    /**
     * Collects the characters the output may contain as a sorted, de-duplicated stream. Each
     * double-byte pair in the two ranges is decoded through GB2312. A pair is kept only when it
     * yields a single character other than the replacement character, so unassigned positions drop
     * out.
     */
    private static IntStream deviceCodes() {
        TreeSet<Integer> codes = new TreeSet<>();
        Charset gb2312 = Charset.forName("GB2312");
        for (int lead = 0xA1; lead <= 0xF7; lead++) {
            for (int trail = 0xA1; trail <= 0xFE; trail++) {
                byte[] pair = {(byte) lead, (byte) trail};
                String decoded = new String(pair, gb2312);
                if (decoded.length() == 1 && decoded.charAt(0) != '\uFFFD') {
                    codes.add((int) decoded.charAt(0));
                }
            }
        }
        // Printable ASCII, curly quotes, a dash, an ellipsis and some full-width punctuation are
        // added; codes already present from GB2312 are not duplicated.
        for (int ascii = 0x20; ascii <= 0x7E; ascii++) codes.add(ascii);
        for (int punctuation : new int[]{0x2018, 0x2019, 0x201C, 0x201D, 0x2014,
                0x2026, 0x3001, 0x3002, 0xFF01, 0xFF08, 0xFF09, 0xFF0C,
                0xFF1A, 0xFF1B, 0xFF1F}) {
            codes.add(punctuation);
        }
        return codes.stream().mapToInt(Integer::intValue);
    }

    /**
     * Builds a test of whether the font maps a character to a real glyph, with glyph 0 counting as
     * missing. It finds the cmap table in the table directory, picks the best Unicode subtable and
     * returns a binary search over that subtable's ranges.
     */
    private static IntPredicate coverage(ByteBuffer font) throws IOException {
        // The table count is an unsigned 16-bit value at offset 4. Directory records are 16 bytes
        // long and start at 12, with the tag first and the table offset 8 bytes in.
        int tables = font.getChar(4);
        int cmap = 0;
        for (int index = 0; index < tables; index++) {
            int entry = 12 + index * 16;
            if (font.getInt(entry) == 0x636D6170) {
                cmap = font.getInt(entry + 8);
                break;
            }
        }
        if (cmap == 0) throw new IOException("Font has no cmap");

        int chosen = 0;
        int chosenPriority = 0;
        int subtables = font.getChar(cmap + 2);
        for (int index = 0; index < subtables; index++) {
            int entry = cmap + 4 + index * 8;
            int platform = font.getChar(entry);
            int encoding = font.getChar(entry + 2);
            int offset = cmap + font.getInt(entry + 4);
            int format = font.getChar(offset);
            // Only formats 4 and 12 are read. Format 12 on platform 3 encoding 10 ranks first,
            // then format 4 on platform 3 encoding 1, then any platform 0 subtable; any other
            // subtable scores 0 and is never chosen.
            if (format != 4 && format != 12) continue;
            int priority = 0;
            if (platform == 3 && encoding == 10 && format == 12) priority = 4;
            else if (platform == 3 && encoding == 1 && format == 4) priority = 3;
            else if (platform == 0) priority = 2;
            if (priority > chosenPriority) {
                chosen = offset;
                chosenPriority = priority;
            }
        }
        if (chosen == 0) throw new IOException("Unsupported font cmap");

        if (font.getChar(chosen) == 12) {
            int table = chosen;
            // Format 12 holds a 32-bit group count at 12, followed by 12-byte groups of start, end
            // and first glyph, ordered by start.
            int groups = font.getInt(table + 12);
            return codePoint -> {
                int low = 0;
                int high = groups;
                while (low < high) {
                    int middle = (low + high) >>> 1;
                    int group = table + 16 + middle * 12;
                    int start = font.getInt(group);
                    int end = font.getInt(group + 4);
                    if (codePoint < start) high = middle;
                    else if (codePoint > end) low = middle + 1;
                    else {
                        // The glyph is the group's first glyph plus the distance into the range:
                        // start 0x4E00, first glyph 500 and code 0x4E02 give 502.
                        int glyph = font.getInt(group + 8) + codePoint - start;
                        return glyph != 0;
                    }
                }
                return false;
            };
        }

        // Format 4 stores twice the segment count at offset 6, and four parallel 16-bit arrays
        // follow from 14 with a 2-byte pad after the end codes. With 4 segments, ends start at 14,
        // starts at 24, deltas at 32 and range offsets at 40.
        int segments = font.getChar(chosen + 6) / 2;
        int end = chosen + 14;
        int start = end + segments * 2 + 2;
        int delta = start + segments * 2;
        int rangeOffset = delta + segments * 2;
        return codePoint -> {
            int low = 0;
            int high = segments;
            // Finds the first segment whose end code is not below the character; past the last
            // segment nothing matches.
            while (low < high) {
                int middle = (low + high) >>> 1;
                if (font.getChar(end + middle * 2) < codePoint) low = middle + 1;
                else high = middle;
            }
            if (low == segments) return false;

            int segmentStart = font.getChar(start + low * 2);
            if (codePoint < segmentStart) return false;
            short idDelta = font.getShort(delta + low * 2);
            int lookup = rangeOffset + low * 2;
            int idRange = font.getChar(lookup);
            // With no range offset the glyph is the code plus the signed delta, kept to 16 bits.
            if (idRange == 0) return ((codePoint + idDelta) & 0xFFFF) != 0;
            // A non-zero range offset counts in bytes from its own array slot, so it is added to
            // that slot's address to reach the glyph array entry. A glyph found there still gets
            // the delta added.
            int glyphAddress = lookup + idRange + (codePoint - segmentStart) * 2;
            int glyph = font.getChar(glyphAddress);
            return glyph != 0 && ((glyph + idDelta) & 0xFFFF) != 0;
        };
    }

    /**
     * Renders one size into one block. The metrics hold 16 bytes per character: first every code
     * as a 4-byte int, then one 12-byte record per character. Each record holds the advance, the
     * box width and height, the left and top offsets, the bitmap start and a zero short.
     */
    private static void bakeSize(int[] codes, int pixels, Paint paint, Canvas canvas,
                                 Bitmap bitmap, ByteArrayOutputStream output) throws IOException {
        ByteBuffer metrics = ByteBuffer.allocate(codes.length * 16).order(ByteOrder.LITTLE_ENDIAN);
        for (int code : codes) metrics.putInt(code);
        paint.setTextSize(pixels);

        Rect bounds = new Rect();
        int[] maskPixels = new int[bitmap.getWidth() * bitmap.getHeight()];
        ByteArrayOutputStream bitmaps = new ByteArrayOutputStream();
        // Each glyph is drawn with its origin pixels in from the left and twice that down from the
        // top. At size 36 the bitmap therefore spans -36 to 72 across and -72 to 36 down around
        // the origin.
        int baseline = pixels * 2;
        for (int code : codes) {
            String text = String.valueOf((char) code);
            paint.getTextBounds(text, 0, text.length(), bounds);
            // Clips the glyph box to the bitmap. A glyph with no area inside, such as a space,
            // gets zero size and no bitmap bytes but still keeps its metrics record.
            boolean visible = bounds.intersect(-pixels, -baseline,
                    bitmap.getWidth() - pixels, bitmap.getHeight() - baseline);
            // Moves the clipped box from origin-relative coordinates into bitmap pixels.
            int x = visible ? bounds.left + pixels : 0;
            int y = visible ? bounds.top + baseline : 0;
            int widthPx = visible ? bounds.width() : 0;
            int heightPx = visible ? bounds.height() : 0;

            // The advance is stored in sixteenths of a pixel, so 7.25 px becomes 116.
            metrics.putShort((short) Math.round(paint.measureText(text) * 16f));
            metrics.put((byte) widthPx).put((byte) heightPx);
            metrics.put((byte) bounds.left).put((byte) bounds.top);
            // The bitmap start is the number of glyph bytes already written at this size.
            metrics.putInt(bitmaps.size()).putShort((short) 0);
            if (!visible) continue;

            // Packs four 2-bit coverage levels into each byte.
            canvas.drawColor(Color.TRANSPARENT, PorterDuff.Mode.CLEAR);
            // The clear just above is needed because the bitmap is reused; otherwise the previous
            // glyph's pixels would land in this mask.
            canvas.drawText(text, pixels, baseline, paint);
            // Reads only the glyph box, row by row, with a stride equal to its width.
            bitmap.getPixels(maskPixels, 0, widthPx, x, y, widthPx, heightPx);
            for (int row = 0; row < heightPx; row++) {
                for (int column = 0; column < widthPx; column += 4) {
                    int packed = 0;
                    // The first pixel of each group goes in the top two bits. Every row starts a
                    // new byte, so a 10 px row takes 3 bytes and the last one is half empty.
                    for (int lane = 0; lane < 4 && column + lane < widthPx; lane++) {
                        int alpha = maskPixels[row * widthPx + column + lane] >>> 24;
                        // Rounds alpha to the nearest of four levels: 0 to 42 gives 0, 43 gives 1
                        // and 255 gives 3.
                        int level = (alpha + 42) / 85;
                        packed |= level << (6 - lane * 2);
                    }
                    bitmaps.write(packed);
                }
            }
        }

        ByteArrayOutputStream compressed = new ByteArrayOutputStream();
        // Closing the deflater finishes the stream before its size goes into the header.
        try (DeflaterOutputStream deflater = new DeflaterOutputStream(compressed)) {
            deflater.write(metrics.array());
            bitmaps.writeTo(deflater);
        }
        // Ascent is 80 percent of the size, rounded, and descent is the rest, so size 36 gives 29
        // and 7.
        int ascent = Math.round(pixels * 0.8f);
        ByteBuffer header = ByteBuffer.allocate(28).order(ByteOrder.LITTLE_ENDIAN);
        // The header holds four magic bytes, the byte 2, the size and a zero short. Then come the
        // glyph count, ascent, descent, line height, compressed length, uncompressed length
        // (metrics plus bitmaps) and a final zero short, 28 bytes in all.
        header.put(new byte[]{'Y', '1', 'F', 'B', 2, (byte) pixels}).putShort((short) 0);
        header.putInt(codes.length).putShort((short) ascent)
                .putShort((short) (pixels - ascent)).putShort((short) pixels);
        header.putInt(compressed.size()).putInt(metrics.capacity() + bitmaps.size())
                .putShort((short) 0);
        output.write(header.array());
        compressed.writeTo(output);
    }

    private FontSubset() {}
}
