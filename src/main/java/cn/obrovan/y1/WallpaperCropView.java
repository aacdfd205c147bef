/*
 * Shows a bitmap, lets the user turn it in quarter turns, and either keeps the whole image or
 * drags and resizes a crop box of the output frame's shape. The crop lives in the pixel space of
 * the rotated image; `onDraw` and `onTouchEvent` map between that space and the view through
 * `sourceScale`, with the image centred. `rotate` resets the crop, and each finished gesture runs
 * the `onCropChanged` callback. `renderOutput` draws the chosen area into a WIDTH by HEIGHT
 * bitmap, packs it with `packFrames`, and writes the grey preview back into the same bitmap.
 */
package cn.obrovan.y1;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.RectF;
import android.view.MotionEvent;
import android.view.View;

import java.util.Arrays;
import java.util.zip.Deflater;

final class WallpaperCropView extends View {
    static final int WIDTH = 568;
    static final int HEIGHT = 758;
    /**
     * Equals WIDTH / HEIGHT (568 / 758), so a crop of this shape scales exactly onto the output
     * frame.
     */
    private static final float RATIO = (float) WIDTH / HEIGHT;
    /**
     * Maps the quantized level 0..3 from `packFrames` to the two-bit value stored in the first
     * frame.
     */
    private static final int[] TONES = {0, 2, 3, 1};
    /**
     * The 4x4 ordered-dither matrix, indexed by y & 3 and x & 3; its entries 0..15 set the
     * per-pixel thresholds in `packFrames`.
     */
    private static final int[][] BAYER = {
            { 0, 8, 2, 10},
            {12, 4, 14, 6},
            { 3, 11, 1, 9},
            {15, 7, 13, 5}
    };

    private final Bitmap source;
    private final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG | Paint.FILTER_BITMAP_FLAG);
    private final float density;
    /**
     * Centred on the origin so the rotation in `drawImage` turns the bitmap about its own centre.
     */
    private final RectF sourceBounds;
    /**
     * Kept in rotated-image pixels, always at the RATIO shape and inside the image bounds.
     */
    private final RectF crop = new RectF();
    /**
     * The crop as it was when the finger went down; moves and resizes are computed from this
     * snapshot plus the total drag, so clamping never builds up error.
     */
    private final RectF startCrop = new RectF();

    /**
     * Quarter turns in the range 0..3.
     */
    private int turns;
    /**
     * Only this pointer drives the gesture; other fingers are ignored.
     */
    private int pointer = MotionEvent.INVALID_POINTER_ID;
    /**
     * -1 for the left or top edge, 1 for the right or bottom edge, 0 for neither; a resize happens
     * only when both are non-zero, which is a corner.
     */
    private int cornerX;
    private int cornerY;
    private float startX;
    private float startY;
    /**
     * Null until the user chooses, and then `keepsWholeImage` falls back to the image's
     * orientation.
     */
    private Boolean wholeChoice;
    /**
     * Dimensions after rotation, swapped on odd turns.
     */
    private int imageWidth;
    private int imageHeight;
    private Runnable onCropChanged;

    WallpaperCropView(Context context, Bitmap image) {
        super(context);
        source = image;
        density = getResources().getDisplayMetrics().density;
        sourceBounds = new RectF(-image.getWidth() / 2f, -image.getHeight() / 2f,
                image.getWidth() / 2f, image.getHeight() / 2f);
        resetCrop();
    }

    /**
     * The listener is run at the end of every gesture, so it needs to be set before the first
     * touch.
     */
    void setOnCropChanged(Runnable listener) {
        onCropChanged = listener;
    }

    boolean keepsWholeImage() {
        return wholeChoice == null ? imageWidth > imageHeight : wholeChoice;
    }

    void setKeepWholeImage(boolean keepWholeImage) {
        wholeChoice = keepWholeImage;
        invalidate();
    }

    /**
     * Adding 4 keeps the remainder non-negative for quarterTurns down to -4; for example, turns 0
     * with -1 gives 3.
     */
    void rotate(int quarterTurns) {
        turns = (turns + quarterTurns + 4) % 4;
        resetCrop();
        requestLayout();
        invalidate();
    }

    /**
     * Centres the largest crop of RATIO shape. Example: for a 1000x1000 image the height is
     * min(1000, 1334.5) = 1000 and the width is 749.3, so left is 125.3 and top is 0.
     */
    private void resetCrop() {
        boolean rotated = turns % 2 != 0;
        imageWidth = rotated ? source.getHeight() : source.getWidth();
        imageHeight = rotated ? source.getWidth() : source.getHeight();
        float height = maxCropHeight();
        float width = height * RATIO;
        float left = (imageWidth - width) / 2f;
        float top = (imageHeight - height) / 2f;
        crop.set(left, top, left + width, top + height);
    }

    private float maxCropHeight() {
        return Math.min(imageHeight, imageWidth / RATIO);
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        int width = MeasureSpec.getSize(widthMeasureSpec);
        // Takes the image's aspect at the given width, capped at 300 dp and at least 1 px.
        // Example: 1000 px wide, density 2.5 and a 1000x2000 image give min(750, 2000) = 750.
        int height = Math.max(1, Math.round(Math.min(300 * density, width * (float) imageHeight / imageWidth)));
        setMeasuredDimension(width, resolveSize(height, heightMeasureSpec));
    }

    /**
     * The largest scale at which the whole rotated image fits in the view.
     */
    private float sourceScale() {
        return Math.min(getWidth() / (float) imageWidth, getHeight() / (float) imageHeight);
    }

    /**
     * The transforms apply to the bitmap in reverse order: it is rotated about its centre, then
     * scaled, then moved to (x, y).
     */
    private void drawImage(Canvas canvas, float x, float y, float scale) {
        canvas.save();
        canvas.translate(x, y);
        canvas.scale(scale, scale);
        canvas.rotate(turns * 90f);
        paint.setColor(Color.WHITE);
        canvas.drawBitmap(source, null, sourceBounds, paint);
        canvas.restore();
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        float scale = sourceScale();
        float left = (getWidth() - imageWidth * scale) / 2f;
        float top = (getHeight() - imageHeight * scale) / 2f;
        float right = left + imageWidth * scale;
        float bottom = top + imageHeight * scale;

        paint.setColor(Color.WHITE);
        canvas.drawRect(left, top, right, bottom, paint);
        drawImage(canvas, getWidth() / 2f, getHeight() / 2f, scale);
        if (keepsWholeImage()) {
            return;
        }

        // Maps the crop from image pixels to view pixels with the same offset and scale as the
        // image.
        float cropLeft = left + crop.left * scale;
        float cropTop = top + crop.top * scale;
        float cropRight = left + crop.right * scale;
        float cropBottom = top + crop.bottom * scale;
        // Four bands darken everything outside the crop without covering it.
        paint.setColor(0x73000000);
        canvas.drawRect(left, top, right, cropTop, paint);
        canvas.drawRect(left, cropBottom, right, bottom, paint);
        canvas.drawRect(left, cropTop, cropLeft, cropBottom, paint);
        canvas.drawRect(cropRight, cropTop, right, cropBottom, paint);

        // A wide dark stroke under a narrow white one gives the border a dark outline on any
        // image.
        paint.setStyle(Paint.Style.STROKE);
        paint.setColor(0xFF284135);
        paint.setStrokeWidth(4 * density);
        canvas.drawRect(cropLeft, cropTop, cropRight, cropBottom, paint);
        paint.setColor(Color.WHITE);
        paint.setStrokeWidth(2 * density);
        canvas.drawRect(cropLeft, cropTop, cropRight, cropBottom, paint);
        paint.setStyle(Paint.Style.FILL);
        drawHandle(canvas, cropLeft, cropTop);
        drawHandle(canvas, cropRight, cropTop);
        drawHandle(canvas, cropLeft, cropBottom);
        drawHandle(canvas, cropRight, cropBottom);
    }

    private void drawHandle(Canvas canvas, float x, float y) {
        paint.setColor(0xFF284135);
        canvas.drawCircle(x, y, 5 * density, paint);
        paint.setColor(Color.WHITE);
        canvas.drawCircle(x, y, 3.5f * density, paint);
    }

    private void moveCrop(float left, float top) {
        // Clamps so the crop always stays fully inside the image.
        crop.offsetTo(Math.max(0, Math.min(imageWidth - crop.width(), left)),
                Math.max(0, Math.min(imageHeight - crop.height(), top)));
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        // In whole-image mode, touches are not consumed and go on to the parent.
        if (keepsWholeImage()) {
            return false;
        }
        int action = event.getActionMasked();
        // A down event adopts its first pointer; later events look up the tracked pointer, and
        // once it is gone the index is -1 and the event is refused.
        int pointerIndex = action == MotionEvent.ACTION_DOWN ? 0 : event.findPointerIndex(pointer);
        if (pointerIndex < 0) {
            return false;
        }

        float scale = sourceScale();
        // Inverts the mapping in `onDraw`, turning view coordinates into rotated-image pixels.
        float x = imageWidth / 2f + (event.getX(pointerIndex) - getWidth() / 2f) / scale;
        float y = imageHeight / 2f + (event.getY(pointerIndex) - getHeight() / 2f) / scale;
        switch (action) {
            case MotionEvent.ACTION_DOWN:
                pointer = event.getPointerId(pointerIndex);
                // A 15 dp touch slop, converted to image pixels.
                float threshold = 15 * density / scale;
                cornerX = Math.abs(x - crop.left) <= threshold ? -1 : Math.abs(x - crop.right) <= threshold ? 1 : 0;
                cornerY = Math.abs(y - crop.top) <= threshold ? -1 : Math.abs(y - crop.bottom) <= threshold ? 1 : 0;
                // A touch outside the crop that is not at a corner re-centres the crop under the
                // finger, clamped, and the drag then moves it from there.
                if ((cornerX == 0 || cornerY == 0) && !crop.contains(x, y)) {
                    moveCrop(x - crop.width() / 2f, y - crop.height() / 2f);
                }
                startX = x;
                startY = y;
                startCrop.set(crop);
                // Stops the parent from taking over the gesture, for example to scroll, while the
                // crop is dragged.
                getParent().requestDisallowInterceptTouchEvent(true);
                invalidate();
                return true;
            case MotionEvent.ACTION_MOVE:
                float dx = x - startX;
                float dy = y - startY;
                if (cornerX != 0 && cornerY != 0) {
                    resizeCrop(dx, dy);
                } else {
                    moveCrop(startCrop.left + dx, startCrop.top + dy);
                }
                invalidate();
                return true;
            case MotionEvent.ACTION_POINTER_UP:
                // Another finger lifting is ignored; the tracked finger lifting falls through and
                // ends the gesture like an up event.
                if (event.getActionIndex() != pointerIndex) {
                    return true;
                }
            case MotionEvent.ACTION_UP:
            case MotionEvent.ACTION_CANCEL:
                pointer = MotionEvent.INVALID_POINTER_ID;
                getParent().requestDisallowInterceptTouchEvent(false);
                onCropChanged.run();
                return true;
        }
        return true;
    }

    /**
     * The corner opposite the dragged one stays fixed. The height is bounded by the room between
     * that corner and the image edges, and below by one third of the largest crop.
     */
    private void resizeCrop(float dx, float dy) {
        float fixedX = cornerX < 0 ? startCrop.right : startCrop.left;
        float fixedY = cornerY < 0 ? startCrop.bottom : startCrop.top;
        float availableHeight = cornerY < 0 ? fixedY : imageHeight - fixedY;
        float availableWidth = cornerX < 0 ? fixedX : imageWidth - fixedX;
        float maximum = Math.min(availableHeight, availableWidth / RATIO);
        // Projects the drag onto the crop's diagonal. Example: dragging the bottom-right corner
        // straight down by 100 gives growth 100 and a height increase of about 64.
        float growth = dx * cornerX * RATIO + dy * cornerY;
        float height = Math.min(maximum, Math.max(maxCropHeight() / 3f,
                startCrop.height() + growth / (1 + RATIO * RATIO)));
        float width = height * RATIO;
        float left = fixedX - (cornerX < 0 ? width : 0);
        float top = fixedY - (cornerY < 0 ? height : 0);
        crop.set(left, top, left + width, top + height);
    }

    byte[] renderOutput(Bitmap reusableFrame, boolean ditheredFrame) {
        Canvas canvas = new Canvas(reusableFrame);
        canvas.drawColor(Color.WHITE);
        boolean wholeImage = keepsWholeImage();
        // A whole image is fitted inside the frame with white margins. Otherwise the crop height
        // maps to HEIGHT, and because of RATIO the crop width maps to WIDTH.
        float scale = wholeImage ? Math.min(WIDTH / (float) imageWidth, HEIGHT / (float) imageHeight)
                : HEIGHT / crop.height();
        drawImage(canvas,
                wholeImage ? WIDTH / 2f : (imageWidth / 2f - crop.left) * scale,
                wholeImage ? HEIGHT / 2f : (imageHeight / 2f - crop.top) * scale,
                scale);

        // reusableFrame needs to be at least WIDTH by HEIGHT for these pixel reads and writes.
        int[] pixels = new int[WIDTH * HEIGHT];
        reusableFrame.getPixels(pixels, 0, WIDTH, 0, 0, WIDTH, HEIGHT);
        byte[] wallpaper = packFrames(pixels, ditheredFrame);
        reusableFrame.setPixels(pixels, 0, WIDTH, 0, 0, WIDTH, HEIGHT);
        return wallpaper;
    }

    /**
     * Deflates at level 3 into a buffer 1024 bytes shorter than the input; it returns null unless
     * the whole result fits there.
     */
    static byte[] compressFrames(byte[] uncompressed) {
        byte[] compressed = new byte[uncompressed.length - 1024];
        Deflater deflater = new Deflater(3);
        try {
            deflater.setInput(uncompressed);
            deflater.finish();
            int length = deflater.deflate(compressed);
            return deflater.finished() ? Arrays.copyOf(compressed, length) : null;
        } finally {
            deflater.end();
        }
    }

    // The first half holds the four-tone frame, the second half the ordered-dither frame, four pixels per byte
    static byte[] packFrames(int[] pixels, boolean ditheredFrame) {
        // 568 x 758 / 4 = 107636 bytes per frame; 568 is a multiple of 4, so every row fills whole
        // bytes.
        int frameSize = pixels.length / 4;
        byte[] frames = new byte[frameSize * 2];
        for (int y = 0; y < HEIGHT; y++) {
            int[] ditherRow = BAYER[y & 3];
            for (int x = 0; x < WIDTH; x++) {
                int index = y * WIDTH + x;
                int pixel = pixels[index];
                // Weighted grey scaled by 1000, in the range 0..255000.
                int luminance = ((pixel >> 16) & 255) * 299
                        + ((pixel >> 8) & 255) * 587
                        + (pixel & 255) * 114;
                // Rounds to the nearest of four levels: below 42500 gives 0 and from 212500 up
                // gives 3. Example: grey 128 gives 128000, which becomes 2.
                int quantized = (luminance + 42500) / 85000;
                // Thresholds run from 8000 for entry 0 to 248000 for entry 15, so each pixel
                // lights or not by its position in the 4x4 tile.
                int threshold = (ditherRow[x & 3] * 16 + 8) * 1000;
                int ditheredPixel = luminance > threshold ? 1 : 0;
                // The leftmost of each four pixels takes the highest two bits.
                int shift = 6 - (x & 3) * 2;
                // OR works only because a new array starts zeroed.
                frames[index / 4] |= TONES[quantized] << shift;
                frames[index / 4 + frameSize] |= ditheredPixel << shift;

                // Overwrites the input with the grey level of the chosen frame, which
                // `renderOutput` copies back as a preview.
                int preview = ditheredFrame ? ditheredPixel * 255 : quantized * 85;
                pixels[index] = 0xFF000000 | preview << 16 | preview << 8 | preview;
            }
        }
        return frames;
    }
}
