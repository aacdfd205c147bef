package cn.obrovan.y1;

import android.app.Activity;
import android.app.Dialog;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.EditText;
import android.widget.TextView;
import java.lang.reflect.Field;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.RejectedExecutionException;
import java.util.concurrent.TimeUnit;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowDialog;
import static org.robolectric.Shadows.shadowOf;
import static android.os.Looper.getMainLooper;

/** Reads and taps what a person sees: the open dialog if there is one, else the activity's window. */
final class Screen {
 private static Activity activity;
 Screen(Activity activity) {Screen.activity = activity;}

 /** Opens the app as on first start and leaves the setup page for the dashboard. */
 static Screen dashboard() {
  Screen screen = new Screen(Robolectric.buildActivity(MainActivity.class).setup().get());
  screen.tap("进入首页");
  return screen;
 }

 /** Types into the first shown text field. */
 void type(String text) {type(null, text);}

 /** Types into the first shown text field with the given hint (any field for null). */
 void type(String hint, String text) {
  idle(); EditText field = field(root(), hint);
  if (field == null) throw new AssertionError("no text field on screen: " + texts());
  field.setText(text);
 }

 private static EditText field(View view, String hint) {
  if (view instanceof EditText && view.getVisibility() == View.VISIBLE
    && (hint == null || hint.equals(String.valueOf(((EditText) view).getHint())))) return (EditText) view;
  if (view instanceof ViewGroup) for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
   EditText found = field(((ViewGroup) view).getChildAt(i), hint); if (found != null) return found;}
  return null;
 }

 Activity activity() {return activity;}

 View root() {
  Dialog dialog = ShadowDialog.getLatestDialog();
  return dialog != null && dialog.isShowing() ? dialog.getWindow().getDecorView()
    : activity.getWindow().getDecorView();
 }

 /** Runs what is due on the main thread and what the system does in between. */
 static void idle() {
  do {shadowOf(getMainLooper()).idle(); drain();}
  while (Phone.pump() || !shadowOf(getMainLooper()).isIdle());
 }

 /** Waits for the work the activity handed to its background executors. */
 private static void drain() {
  for (Field field : MainActivity.class.getDeclaredFields())
   if (activity != null && field.getType() == ExecutorService.class) try {
    field.setAccessible(true);
    ((ExecutorService) field.get(activity)).submit(() -> {}).get(30, TimeUnit.SECONDS);
   } catch (RejectedExecutionException ignored) {
   } catch (Exception e) {throw new AssertionError(e);}
 }

 /** Lets the given time pass on the main thread, as for a retry that waits. */
 static void after(long millis) {shadowOf(getMainLooper()).idleFor(Duration.ofMillis(millis)); idle();}

 /** Texts of the shown views, in layout order. */
 List<String> texts() {
  idle(); List<String> out = new ArrayList<>(); collect(root(), out); return out;
 }

 private static void collect(View view, List<String> out) {
  if (view.getVisibility() != View.VISIBLE) return;
  if (view instanceof TextView && ((TextView) view).getText().length() > 0)
   out.add(((TextView) view).getText().toString());
  if (view instanceof ViewGroup) for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++)
   collect(((ViewGroup) view).getChildAt(i), out);
 }

 /** Taps the first shown view whose text is the given text, else the first that starts with it: its clickable ancestor, or a list item. */
 void tap(String text) {
  idle();
  View view = find(root(), text, true);
  if (view == null) view = find(root(), text, false);
  if (view == null) throw new AssertionError("no \"" + text + "\" on screen: " + texts());
  for (View v = view; v != null; v = v.getParent() instanceof View ? (View) v.getParent() : null) {
   if (v.getParent() instanceof AdapterView) {
    AdapterView<?> list = (AdapterView<?>) v.getParent(); int at = list.getPositionForView(v);
    list.performItemClick(v, at, list.getItemIdAtPosition(at)); break;}
   if (v.isClickable()) {v.performClick(); break;}
  }
  idle();
 }

 private static View find(View view, String text, boolean exact) {
  if (view.getVisibility() != View.VISIBLE) return null;
  if (view instanceof TextView && (exact ? ((TextView) view).getText().toString().equals(text)
    : ((TextView) view).getText().toString().startsWith(text))) return view;
  if (view instanceof ViewGroup) for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
   View found = find(((ViewGroup) view).getChildAt(i), text, exact); if (found != null) return found;}
  return null;
 }
}
