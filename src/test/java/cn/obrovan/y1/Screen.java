package cn.obrovan.y1;

import android.app.Activity;
import android.app.Dialog;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.TextView;
import java.util.ArrayList;
import java.util.List;
import org.robolectric.shadows.ShadowDialog;
import static org.robolectric.Shadows.shadowOf;
import static android.os.Looper.getMainLooper;

/** Reads and taps what a person sees: the open dialog if there is one, else the activity's window. */
final class Screen {
 private final Activity activity;
 Screen(Activity activity) {this.activity = activity;}

 View root() {
  Dialog dialog = ShadowDialog.getLatestDialog();
  return dialog != null && dialog.isShowing() ? dialog.getWindow().getDecorView()
    : activity.getWindow().getDecorView();
 }

 /** Texts of the shown views, in layout order. */
 List<String> texts() {
  shadowOf(getMainLooper()).idle(); List<String> out = new ArrayList<>(); collect(root(), out); return out;
 }

 private static void collect(View view, List<String> out) {
  if (view.getVisibility() != View.VISIBLE) return;
  if (view instanceof TextView && ((TextView) view).getText().length() > 0)
   out.add(((TextView) view).getText().toString());
  if (view instanceof ViewGroup) for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++)
   collect(((ViewGroup) view).getChildAt(i), out);
 }

 /** Taps the first shown view whose text starts with the given text: its clickable ancestor, or a list item. */
 void tap(String text) {
  shadowOf(getMainLooper()).idle();
  View view = find(root(), text);
  if (view == null) throw new AssertionError("no \"" + text + "\" on screen: " + texts());
  for (View v = view; v != null; v = v.getParent() instanceof View ? (View) v.getParent() : null) {
   if (v.getParent() instanceof AdapterView) {
    AdapterView<?> list = (AdapterView<?>) v.getParent(); int at = list.getPositionForView(v);
    list.performItemClick(v, at, list.getItemIdAtPosition(at)); break;}
   if (v.isClickable()) {v.performClick(); break;}
  }
  shadowOf(getMainLooper()).idle();
 }

 private static View find(View view, String text) {
  if (view.getVisibility() != View.VISIBLE) return null;
  if (view instanceof TextView && ((TextView) view).getText().toString().startsWith(text)) return view;
  if (view instanceof ViewGroup) for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
   View found = find(((ViewGroup) view).getChildAt(i), text); if (found != null) return found;}
  return null;
 }
}
