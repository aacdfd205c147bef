/*
 * Turns the note object from the model into a 568×758 black-on-white bitmap positioned by a JSON
 * layout description, then passes its pixels to WallpaperCropView.packFrames. pack builds the
 * bitmap and a renderer used only once. draw picks a template by the note's type, draws the frame
 * and header, then hands off to a bullet list, a parcel layout that repeats slot groups per item,
 * or fixed rules and slots. Every value goes through text, which shrinks, squeezes or truncates it
 * to fit. drawSlot records that something was drawn, so a note with no usable values raises
 * Unreadable.
 */
package cn.obrovan.y1;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Typeface;
import android.text.Layout;
import android.text.StaticLayout;
import android.text.TextPaint;
import android.text.TextUtils;

import java.io.IOException;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Draws per-category note templates with Android's text engine and packs the result into a frame.
 * Every content block is drawn into its own bounded box.
 */
final class AiNoteRenderer {
    /**
     * Thrown both when the model labels the screenshot "unreadable" and when a recognised note
     * yields nothing to draw.
     */
    static final class Unreadable extends IOException {
        Unreadable() { super("截图里没有读到可用信息，请换一张更清晰的截图"); }
    }

    /**
     * Read by key (templates, header, frame, canvas, labelFont); a missing key throws
     * JSONException mid-draw.
     */
    private final JSONObject layouts;
    private final Canvas canvas;
    /**
     * The one black paint, used for rules and boxes and copied as the base of every text paint.
     */
    private final Paint ink = new Paint(Paint.ANTI_ALIAS_FLAG);
    /**
     * Set by drawSlot. Each renderer draws once, so this is never reset.
     */
    private boolean hasContent;

    private AiNoteRenderer(JSONObject layouts, Canvas canvas) {
        this.layouts = layouts;
        this.canvas = canvas;
        ink.setColor(Color.BLACK);
    }

    /**
     * The bitmap is recycled even when draw throws. Pixels are read row by row with a stride equal
     * to the width.
     */
    static byte[] pack(JSONObject layouts, JSONObject note) throws JSONException, IOException {
        int width = WallpaperCropView.WIDTH, height = WallpaperCropView.HEIGHT;
        Bitmap bitmap = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
        try {
            new AiNoteRenderer(layouts, new Canvas(bitmap)).draw(note);
            int[] pixels = new int[width * height];
            bitmap.getPixels(pixels, 0, width, 0, 0, width, height);
            return WallpaperCropView.packFrames(pixels, false);
        } finally {
            bitmap.recycle();
        }
    }

    /**
     * The type must name an entry under "templates", or a JSONException is thrown.
     */
    private void draw(JSONObject note) throws JSONException, IOException {
        String type = note.optString("type");
        if ("unreadable".equals(type)) throw new Unreadable();
        JSONObject template = layouts.getJSONObject("templates").getJSONObject(type);
        JSONObject data = note.getJSONObject("data");
        JSONObject header = layouts.getJSONObject("header");
        JSONObject frame = layouts.getJSONObject("frame");

        // The frame rules are drawn before the clip, so they may extend past infoRightExclusive
        // while all text and content stay left of it.
        canvas.drawColor(Color.WHITE);
        rect(frame.getJSONArray("topRule"), 0);
        rect(frame.getJSONArray("headerRule"), 0);

        boolean generic = "generic".equals(type);
        String category = template.getString("category");
        String title = template.getString("title");
        // Only the generic template takes its title from the data, and it keeps the template's
        // title when that field is blank.
        if (generic) {
            String dynamic = value(data, template.getString("titleKey"));
            if (!dynamic.isEmpty()) title = dynamic;
        }
        int left = header.getInt("x"), width = header.getInt("width");
        int labelFont = layouts.getInt("labelFont");
        int infoRightExclusive = layouts.getJSONObject("canvas").getInt("infoRightExclusive");
        canvas.save();
        canvas.clipRect(0, 0, infoRightExclusive, WallpaperCropView.HEIGHT);
        // The category shrinks to no less than 18 px to stay on one line.
        text(category, left, header.getInt("categoryY"), width,
            header.getInt("categoryFont"), 18, 1, true);
        text(title, left, header.getInt(generic ? "genericTitleY" : "titleY"), width,
            header.getInt("titleFont"), header.getInt("titleMinFont"), 1, true);

        if (generic) drawList(template.getJSONObject("list"), data, labelFont);
        else if ("parcel".equals(type))
            drawParcels(template, data.getJSONArray(template.getString("group")), labelFont);
        else {
            rules(template.getJSONArray("rules"), left, width);
            JSONObject routeMark = template.optJSONObject("routeMark");
            if (routeMark != null) {
                text("→", routeMark.getInt("x"), routeMark.getInt("y"), routeMark.getInt("width"),
                    24, 17, 1, false);
            }
            slots(template.getJSONArray("slots"), data, 0, labelFont);
        }
        canvas.restore();
        // Checked after restore so the canvas state stays balanced even when this throws.
        if (!hasContent) throw new Unreadable();
    }

    /**
     * A single parcel uses the template's own rules and slots at absolute positions. Otherwise the
     * first variant whose minCount..maxCount covers the count is used. Item i sits at startY +
     * step*i, with a divider at base + dividerOffset before every item except the first. For
     * example, startY 150, step 200 and three items give bases 150, 350 and 550. A count that no
     * variant covers throws Unreadable.
     */
    private void drawParcels(JSONObject parcel, JSONArray items, int labelFont)
            throws JSONException, IOException {
        int count = items.length();
        if (count == 1) {
            rules(parcel.getJSONArray("rules"), 32, 475);
            slots(parcel.getJSONArray("slots"), items.getJSONObject(0), 0, labelFont);
            return;
        }
        JSONArray variants = parcel.getJSONArray("variants");
        for (int index = 0; index < variants.length(); index++) {
            JSONObject variant = variants.getJSONObject(index);
            if (count < variant.getInt("minCount") || count > variant.getInt("maxCount")) continue;
            for (int parcelIndex = 0; parcelIndex < count; parcelIndex++) {
                int base = variant.getInt("startY") + variant.getInt("step") * parcelIndex;
                if (parcelIndex > 0)
                    rule(32, 475, base + variant.getInt("dividerOffset"));
                slots(variant.getJSONArray("slots"), items.getJSONObject(parcelIndex), base,
                    labelFont);
            }
            return;
        }
        throw new Unreadable();
    }

    /**
     * Draws at most maxItems entries. Rows are placed by array index, so a skipped non-string or
     * blank entry leaves its row empty instead of closing the gap.
     */
    private void drawList(JSONObject list, JSONObject data, int labelFont)
            throws JSONException {
        JSONArray items = data.getJSONArray(list.getString("key"));
        JSONObject slot = list.getJSONObject("slot");
        int count = Math.min(list.getInt("maxItems"), items.length());
        for (int index = 0; index < count; index++) {
            Object raw = items.get(index);
            if (!(raw instanceof String)) continue;
            String item = ((String) raw).trim();
            if (item.isEmpty()) continue;
            int base = list.getInt("startY") + list.getInt("step") * index;
            rect(list.getJSONArray("bullet"), base);
            drawSlot(slot, item, base, labelFont);
        }
    }

    /**
     * A key is one field name or an array of names whose non-blank values are joined with " · ".
     * For example, ["date","time"] with a blank time gives just the date. If the result is empty,
     * fallbackKey is tried. A slot that is still empty is skipped, and its label is not drawn
     * either.
     */
    private void slots(JSONArray slots, JSONObject data, int baseY, int labelFont)
            throws JSONException {
        for (int index = 0; index < slots.length(); index++) {
            JSONObject slot = slots.getJSONObject(index);
            String value;
            Object key = slot.get("key");
            if (key instanceof JSONArray) {
                JSONArray fields = (JSONArray) key;
                StringBuilder joined = new StringBuilder();
                for (int field = 0; field < fields.length(); field++) {
                    String part = value(data, fields.getString(field));
                    if (part.isEmpty()) continue;
                    if (joined.length() > 0) joined.append(" · ");
                    joined.append(part);
                }
                value = joined.toString();
            } else {
                value = value(data, (String) key);
            }
            if (value.isEmpty() && slot.has("fallbackKey"))
                value = value(data, slot.getString("fallbackKey"));
            if (value.isEmpty()) continue;
            drawSlot(slot, value, baseY, labelFont);
        }
    }

    /**
     * With labelGap <= 0 the label is put before the value and drawn in the value's style. A
     * positive gap draws the label on its own line in labelFont, shrinking to no less than 16 px,
     * and moves the value down by the gap.
     */
    private void drawSlot(JSONObject slot, String value, int baseY, int labelFont)
            throws JSONException {
        hasContent = true;
        String label = slot.getString("label");
        int x = slot.getInt("x"), y = baseY + slot.getInt("y");
        int boxWidth = slot.getInt("width");
        int labelGap = slot.getInt("labelGap");
        if (!label.isEmpty()) {
            if (labelGap <= 0) value = label + " " + value;
            else {
                text(label, x, y, boxWidth, labelFont, 16, 1, false);
                y += labelGap;
            }
        }
        text(value, x, y, boxWidth, slot.getInt("font"), slot.getInt("minFont"),
            slot.getInt("maxLines"), slot.getBoolean("bold"));
    }

    /**
     * Fits text into a box of the given width and at most maxLines lines. Runs of whitespace,
     * newlines included, collapse to single spaces before measuring.
     */
    private void text(String raw, int left, int y, int width, int initialSize, int minimumSize,
            int maxLines, boolean bold) {
        if (raw.isEmpty()) return;
        TextPaint paint = new TextPaint(ink);
        paint.setTypeface(bold ? Typeface.DEFAULT_BOLD : Typeface.DEFAULT);
        paint.setTextSize(initialSize);
        String source = raw.replaceAll("\\s+", " ");
        if (maxLines == 1) {
            // A single-line box is first scaled in proportion. For example, 24 px text measuring
            // 300 in a 200 box becomes max(minimumSize, 16).
            float single = paint.measureText(source);
            if (single > width) paint.setTextSize(Math.max(minimumSize,
                initialSize * width / single));
            float scaled = paint.measureText(source);
            // When even the minimum size overflows, the glyphs are squeezed horizontally so the
            // line measures width - 1.
            if (scaled > width) paint.setTextScaleX((width - 1) / scaled);
        }
        StaticLayout layout = layout(source, paint, width).build();
        // Steps down 1 px at a time, rebuilding the layout each time, until it fits or reaches
        // minimumSize.
        while (layout.getLineCount() > maxLines && paint.getTextSize() > minimumSize) {
            paint.setTextSize(Math.max(minimumSize, paint.getTextSize() - 1f));
            layout = layout(source, paint, width).build();
        }
        // As a last resort, the text is cut to maxLines and ends with an ellipsis.
        if (layout.getLineCount() > maxLines) {
            layout = layout(source, paint, width)
                .setMaxLines(maxLines)
                .setEllipsize(TextUtils.TruncateAt.END)
                .build();
        }
        canvas.save();
        // StaticLayout draws from its top edge, so every y in the layout description is the top of
        // a text box, not a baseline.
        canvas.translate(left, y);
        layout.draw(canvas);
        canvas.restore();
    }

    /**
     * The spacing multiplier makes every line advance about size + 4 px. For example, size 20 with
     * font spacing 23.4 gives 24/23.4. Without padding, the first line starts right at the box
     * top.
     */
    private static StaticLayout.Builder layout(
            String source, TextPaint paint, int width) {
        return StaticLayout.Builder.obtain(source, 0, source.length(), paint, width)
            .setIncludePad(false)
            .setAlignment(Layout.Alignment.ALIGN_NORMAL)
            .setLineSpacing(0f, (paint.getTextSize() + 4f) / paint.getFontSpacing());
    }

    private void rules(JSONArray values, int left, int width) throws JSONException {
        for (int index = 0; index < values.length(); index++)
            rule(left, width, values.getInt(index));
    }

    /**
     * A horizontal rule one pixel high.
     */
    private void rule(int left, int width, int y) {
        canvas.drawRect(left, y, left + width, y + 1, ink);
    }

    /**
     * values is [x, y, width, height], with y moved by offsetY so a bullet can follow its list
     * row.
     */
    private void rect(JSONArray values, int offsetY) throws JSONException {
        int x = values.getInt(0), y = values.getInt(1) + offsetY;
        canvas.drawRect(x, y, x + values.getInt(2), y + values.getInt(3), ink);
    }

    /**
     * Numbers, nulls and nested values read as empty, so a non-string field counts as missing.
     */
    private static String value(JSONObject data, String key) {
        Object value = data.opt(key);
        return value instanceof String ? ((String) value).trim() : "";
    }
}
