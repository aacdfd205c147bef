/*
 * Checks that the first-start setup page leads to the dashboard with its four tabs. It also checks
 * that horizontal drags across the window switch tabs while a mostly vertical drag leaves the tab
 * alone. The last part builds an AppUi.SwipePage by hand with one plain child view and checks that
 * its callback receives offset 1 for a right-to-left drag.
 */
package cn.obrovan.y1;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;

import java.util.List;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class AppStartTest {
 @Test public void firstSetupLeadsToDashboard() {
  Screen screen = new Screen(Robolectric.buildActivity(MainActivity.class).setup().get());
  assertTrue(screen.texts().contains("初次设置"));
  screen.tap("进入首页");
  List<String> texts = screen.texts();
  assertTrue(texts.toString(), texts.contains("简书 Y1") && texts.containsAll(List.of("常用", "内容", "设备", "更多")));
 }
 @Test public void sidewaysSwipeTurnsTheTab() {
  Screen screen = Screen.dashboard();
  View root = screen.activity().getWindow().getDecorView();
  // A right-to-left drag from x 300 to 100 moves to the next tab, where 传书 is shown; dragging back
  // returns to the tab with 编辑待办.
  swipe(root, 300, 100, 0);
  assertTrue(screen.texts().contains("传书"));
  swipe(root, 100, 300, 0);
  assertTrue(screen.texts().contains("编辑待办"));
  // This drag moves 100 pixels sideways but 200 down, so it counts as vertical and the tab stays.
  swipe(root, 300, 200, 200);
  assertTrue(screen.texts().contains("编辑待办"));
  // A page where nothing takes the touch turns as well.
  int[] turned = {0};
  AppUi.SwipePage page = new AppUi.SwipePage(screen.activity(), offset -> turned[0] = offset);
  page.addView(new View(screen.activity()));
  // Measured and laid out at 320 by 470 by hand, so getHeight in swipe gives a real middle row at
  // y 235.
  page.measure(View.MeasureSpec.makeMeasureSpec(320, View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(470, View.MeasureSpec.EXACTLY));
  page.layout(0, 0, 320, 470);
  swipe(page, 300, 100, 0);
  assertEquals(1, turned[0]);
 }

 /** Drags from x to x across the middle, moving down by the given amount on the way. */
 private static void swipe(View view, int from, int to, int down) {
  // All events share one timestamp; the drag is ten moves of a tenth of the way each, e.g. 300 to
  // 100 passes x 280, 260 and so on, then an up at the end point.
  long time = SystemClock.uptimeMillis(); float y = view.getHeight() / 2f;
  view.dispatchTouchEvent(MotionEvent.obtain(time, time, MotionEvent.ACTION_DOWN, from, y, 0));
  for (int step = 1; step <= 10; step++) view.dispatchTouchEvent(MotionEvent.obtain(time, time,
    MotionEvent.ACTION_MOVE, from + (to - from) * step / 10f, y + down * step / 10f, 0));
  view.dispatchTouchEvent(MotionEvent.obtain(time, time, MotionEvent.ACTION_UP, to, y + down, 0));
  Screen.idle();
 }
}
