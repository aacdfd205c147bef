/*
 * Builds the app's View hierarchy in code from one Context: it converts dp to pixels and makes
 * vertical stacks, scroll wrappers, labels, rounded ripple backgrounds, buttons and tappable
 * cards. The helpers build on each other: action and card take their backgrounds from ripple,
 * which layers two shape drawables. add gives each child full width, wrapped height and a top
 * margin in dp. SwipePage is a separate frame that watches drags passing through it and reports a
 * page turn to a callback as +1 or -1.
 */
package cn.obrovan.y1;

import android.content.Context;
import android.content.res.ColorStateList;
import android.graphics.Typeface;
import android.graphics.drawable.GradientDrawable;
import android.graphics.drawable.RippleDrawable;
import android.view.Gravity;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewConfiguration;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TextView;

import java.util.function.IntConsumer;

/** Small View-based UI helpers shared by the app's screens. */
final class AppUi {
    static final int INK = 0xFF202722;
    static final int GREEN = 0xFF2C4B3D;
    static final int PAPER = 0xFFF6F4EE;
    static final int CARD = 0xFFFFFEFA;
    static final int LINE = 0xFFDCDED4;
    static final int MUTED = 0xFF505D54;
    static final int WHITE = 0xFFFFFFFF;
    static final int SAGE = 0xFFDFE8DC;
    private static final int PRIMARY_HEIGHT = 96;

    private final Context context;

    AppUi(Context context) {
        this.context = context;
    }

    /**
     * Scales by the screen density and rounds to the nearest pixel, so at density 2.0 dp(48) gives
     * 96 and at 1.5 dp(12) gives 18.
     */
    int dp(int value) {
        return Math.round(value * context.getResources().getDisplayMetrics().density);
    }

    LinearLayout stack() {
        LinearLayout layout = new LinearLayout(context);
        layout.setOrientation(LinearLayout.VERTICAL);
        return layout;
    }

    /**
     * Fill-viewport stretches a short child to the scroll's height, and with clipping off the
     * content can draw into the padding while it scrolls.
     */
    ScrollView scroll(LinearLayout child) {
        ScrollView scroll = new ScrollView(context);
        scroll.setFillViewport(true);
        scroll.setClipToPadding(false);
        scroll.addView(child);
        return scroll;
    }

    TextView label(String text, int sp, int color, boolean bold) {
        TextView view = new TextView(context);
        view.setText(text);
        view.setTextSize(sp);
        view.setTextColor(color);
        if (bold) {
            view.setTypeface(Typeface.create("sans-serif-medium", Typeface.NORMAL));
        }
        return view;
    }

    GradientDrawable shape(int color, int radius, int stroke) {
        GradientDrawable drawable = new GradientDrawable();
        drawable.setColor(color);
        drawable.setCornerRadius(dp(radius));
        // Zero means no outline; any other value is the colour of a 1 dp stroke.
        if (stroke != 0) {
            drawable.setStroke(dp(1), stroke);
        }
        return drawable;
    }

    /**
     * The second shape is the ripple mask, which keeps the pressed highlight inside the same
     * rounded corners. dark picks a translucent white overlay for filled backgrounds and a faint
     * tint for light ones.
     */
    private RippleDrawable ripple(int color, int radius, int stroke, boolean dark) {
        int overlay = dark ? 0x30FFFFFF : 0x202C4B3D;
        return new RippleDrawable(ColorStateList.valueOf(overlay),
                shape(color, radius, stroke), shape(WHITE, radius, 0));
    }

    Button action(String text, int color, int textColor, Runnable onClick) {
        Button button = new Button(context);
        button.setText(text);
        button.setAllCaps(false);
        button.setTextSize(14);
        button.setTextColor(textColor);
        button.setMinHeight(dp(48));
        // Both the TextView and the View minimums are set because a Button keeps its own default
        // for each. The zero widths drop the default minimum width so short labels stay narrow.
        button.setMinimumHeight(dp(48));
        button.setMinWidth(0);
        button.setMinimumWidth(0);
        button.setPadding(dp(12), dp(5), dp(12), dp(5));
        button.setStateListAnimator(null);
        // White text is taken to mean a dark fill, so it selects the lighter ripple overlay.
        button.setBackground(ripple(color, 24, 0, textColor == WHITE));
        button.setOnClickListener(v -> onClick.run());
        return button;
    }

    Button primaryAction(String text, Runnable onClick) {
        Button button = action(text, GREEN, WHITE, onClick);
        button.setTextSize(19);
        // Keeps action's styling and only enlarges the text and the height; PRIMARY_HEIGHT is in
        // dp, so at density 2.0 the button is at least 192 px tall.
        button.setMinHeight(dp(PRIMARY_HEIGHT));
        button.setMinimumHeight(dp(PRIMARY_HEIGHT));
        return button;
    }

    void add(LinearLayout parent, View view, int topDp) {
        LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        params.topMargin = dp(topDp);
        parent.addView(view, params);
    }

    void section(LinearLayout parent, String text) {
        add(parent, label(text, 15, MUTED, true), 22);
    }

    /**
     * Builds a clickable row with a title, an optional detail line and a fixed-width trailing
     * arrow. primary switches to the filled green style with larger text and a taller minimum; an
     * empty detail skips the second label.
     */
    void card(LinearLayout parent, String title, String detail, boolean primary, Runnable onClick) {
        int foreground = primary ? WHITE : INK;
        int secondary = primary ? 0xFFE0EAE0 : MUTED;
        LinearLayout row = new LinearLayout(context);
        row.setGravity(Gravity.CENTER_VERTICAL);
        row.setMinimumHeight(dp(primary ? PRIMARY_HEIGHT : 68));
        row.setPadding(dp(primary ? 17 : 14), dp(10), dp(primary ? 17 : 14), dp(10));
        row.setBackground(ripple(primary ? GREEN : CARD, primary ? 23 : 17,
                primary ? 0 : LINE, primary));
        row.setFocusable(true);
        row.setOnClickListener(v -> onClick.run());
        // Accessibility services read the row as one item, with title and detail joined by a
        // full-width comma. The inner labels are hidden from them below, so nothing is read twice.
        row.setContentDescription(detail.isEmpty() ? title : title + "，" + detail);

        LinearLayout copy = stack();
        copy.setImportantForAccessibility(View.IMPORTANT_FOR_ACCESSIBILITY_NO_HIDE_DESCENDANTS);
        // Zero width with weight 1 lets the text column take all the space left after the 36 dp
        // arrow column.
        row.addView(copy, new LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.WRAP_CONTENT, 1));
        add(copy, label(title, primary ? 25 : 17, foreground, true), 0);
        if (!detail.isEmpty()) {
            add(copy, label(detail, 13, secondary, false), 3);
        }

        TextView trailing = label(primary ? "↗" : "›", primary ? 24 : 23, secondary, false);
        trailing.setGravity(Gravity.CENTER);
        trailing.setImportantForAccessibility(View.IMPORTANT_FOR_ACCESSIBILITY_NO);
        row.addView(trailing, new LinearLayout.LayoutParams(dp(36),
                ViewGroup.LayoutParams.WRAP_CONTENT));
        add(parent, row, 9);
    }

    /**
     * Wraps page content and turns a mostly horizontal drag into a page turn, leaving taps and
     * vertical scrolls to its children.
     */
    static final class SwipePage extends FrameLayout {
        private final IntConsumer turn;
        private final int slop;
        private final float distance;
        private float startX;
        private float startY;
        private boolean horizontal;

        SwipePage(Context context, IntConsumer turn) {
            super(context);
            this.turn = turn;
            slop = ViewConfiguration.get(context).getScaledTouchSlop();
            distance = 48f * getResources().getDisplayMetrics().density;
        }

        /**
         * Down is only recorded, never intercepted, so children still receive it. A move is taken
         * over once the sideways travel passes the touch slop and exceeds 1.5 times the vertical
         * travel, as with 30 px across against 10 px down.
         */
        @Override public boolean onInterceptTouchEvent(MotionEvent event) {
            switch (event.getActionMasked()) {
                case MotionEvent.ACTION_DOWN:
                    startX = event.getX();
                    startY = event.getY();
                    horizontal = false;
                    return false;
                case MotionEvent.ACTION_MOVE:
                    float deltaX = Math.abs(event.getX() - startX);
                    float deltaY = Math.abs(event.getY() - startY);
                    horizontal = deltaX > slop && deltaX > deltaY * 1.5f;
                    return horizontal;
                default:
                    return false;
            }
        }

        /**
         * Receives events only after interception or when no child took the touch; then moves skip
         * interception, so they are measured here. On lift after a horizontal drag, travel of at
         * least 48 dp turns the page. At density 2.0, moving from x 300 to 200 gives -100, which
         * passes 96, so the callback gets 1; a rightward swipe gives -1. Returning true keeps the
         * rest of the gesture coming here.
         */
        @Override public boolean onTouchEvent(MotionEvent event) {
            if (!horizontal && event.getActionMasked() == MotionEvent.ACTION_MOVE) onInterceptTouchEvent(event);
            if (horizontal && event.getActionMasked() == MotionEvent.ACTION_UP) {
                float deltaX = event.getX() - startX;
                if (Math.abs(deltaX) >= distance) {
                    turn.accept(deltaX < 0 ? 1 : -1);
                }
                horizontal = false;
            } else if (event.getActionMasked() == MotionEvent.ACTION_CANCEL) {
                horizontal = false;
            }
            return true;
        }
    }
}
