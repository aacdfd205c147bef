package cn.obrovan.y1;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Notification;
import android.content.Context;
import android.content.SharedPreferences;
import android.provider.Settings;
import java.time.LocalDate;
import java.util.Set;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

/** What the reader pulls when it locks: the todo list and notifications, in the app or through the background scan. */
@RunWith(RobolectricTestRunner.class)
public class LockSyncTest {
 private Reader reader;
 private final SharedPreferences preferences = RuntimeEnvironment.getApplication()
   .getSharedPreferences("y1", Context.MODE_PRIVATE);
 /**
  * Computed once at class load from the local date, with month and day unpadded; a run that
  * crosses midnight would no longer match the app's header.
  */
 private static final String TODAY = " 今天 · " + LocalDate.now().getMonthValue() + "月" + LocalDate.now().getDayOfMonth() + "日";

 @Before public void start() {Phone.install(); reader = Reader.install(RuntimeEnvironment.getApplication());}

 /**
  * True when any active scan has a PendingIntent, the background path that can start work without
  * the activity.
  */
 private boolean armed() {
  return shadowOf(reader.adapter.getBluetoothLeScanner()).getActiveScans().stream().anyMatch(scan -> scan.pendingIntent() != null);
 }

 private void lock(int mode) {reader.lockMode = mode; reader.lock(); Screen.idle();}

 /**
  * Takes the next started activity off the queue, so each call sees the following start.
  */
 private static String intent() {return shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity().getAction();}

 @Test public void savedTodoIsPulledWhenTheReaderLocks() {
  Screen screen = Screen.dashboard(); reader.on();
  // Blank lines and surrounding spaces are dropped, so this input counts as 2 items.
  screen.tap("编辑待办"); screen.type("买牛奶\n\n  交房租  \n"); screen.tap("保存待办");
  assertTrue(screen.texts().contains("已保存 2 项 · 锁屏时同步"));
  assertTrue(armed());
  lock(1);
  assertEquals("@todo 2" + TODAY + "\n买牛奶\n交房租", reader.lockData.get("todo"));
  screen.tap("设备"); screen.tap("关闭后台连接");
  // Closing the background connection also stops the armed scan.
  assertFalse(armed());
 }

 @Test public void todoDraftSurvivesRecreationAndThePayloadIsCappedOrEmpty() {
  ActivityController<MainActivity> controller = Robolectric.buildActivity(MainActivity.class).setup();
  Screen screen = new Screen(controller.get()); screen.tap("进入首页"); reader.on();
  screen.tap("编辑待办"); screen.type("草稿");
  // Recreating the activity keeps the unsaved draft in the field.
  controller.recreate(); screen = new Screen(controller.get());
  assertTrue(screen.texts().contains("草稿"));
  StringBuilder lines = new StringBuilder();
  for (int i = 1; i <= 20; i++) lines.append("第").append(i).append("项\n");
  screen.type(lines.toString()); screen.tap("保存待办");
  lock(3);
  String todo = reader.lockData.get("todo");
  assertTrue(todo, todo.startsWith("@todo 20" + TODAY + "\n第1项\n"));
  // Twenty items are saved, but the payload has 17 lines: the header, which still says 20, plus
  // the first 16 items.
  assertEquals(17, todo.split("\n").length);
  // Mode 3 also asks for messages; without notification access the value is "unavailable".
  assertEquals("unavailable", reader.lockData.get("messages"));
  screen.tap("编辑待办"); screen.type(""); screen.tap("保存待办");
  lock(1);
  assertEquals("", reader.lockData.get("todo"));
 }

 @Test public void chosenAppsNotificationsArePulled() {
  Screen screen = Screen.dashboard(); reader.on();
  screen.tap("选择消息应用"); screen.tap("打开设置");
  assertEquals(Settings.ACTION_NOTIFICATION_LISTENER_DETAIL_SETTINGS, intent());
  // Grants notification access and returns the listener service so notifications can be posted
  // into it.
  NotificationMirror mirror = Phone.notificationAccess();
  Context context = RuntimeEnvironment.getApplication();
  shadowOf(mirror).addActiveNotification("com.example.chat", 1, new Notification.Builder(context, "m")
    .setContentTitle("Alice").setContentText("Running late again").build());
  shadowOf(mirror).addActiveNotification("com.example.mail", 2, new Notification.Builder(context, "m")
    .setContentTitle("Bill").build());
  // Only the chat app is chosen, so the mail app's notification is left out.
  screen.tap("选择消息应用"); screen.tap("com.example.chat"); screen.tap("保存");
  assertEquals(Set.of("com.example.chat"), preferences.getStringSet("notificationApps", Set.of()));
  lock(2);
  // The package name is on the first line, then the title and text joined by " · ". The text is
  // cut short here, after 16 of its 18 characters.
  assertEquals("com.example.chat\n· Alice · Running late aga", reader.lockData.get("messages"));
 }

 @Test public void backgroundScanRunsTheSyncJobUntilTheReaderDisconnects() {
  ActivityController<MainActivity> controller = Robolectric.buildActivity(MainActivity.class).setup();
  new Screen(controller.get()).tap("进入首页"); reader.on(); Screen.idle();
  preferences.edit().putString("todo", "买牛奶").apply();
  // Destroying the activity, dropping the link and killing the process leaves only the armed scan
  // to react to the lock.
  controller.pause().stop().destroy(); reader.off(); Phone.kill();
  lock(1);
  // The lock starts exactly one job.
  assertEquals(1, Phone.jobs.size());
  assertEquals("@todo 1" + TODAY + "\n买牛奶", reader.lockData.get("todo"));
  reader.off(); Screen.idle();
  // Once the reader disconnects, the job reports itself finished.
  assertTrue(shadowOf(Phone.jobs.get(0)).getIsJobFinished());
 }

 @Test public void permissionsPageCardsOpenWhatTheyName() {
  Screen screen = Screen.dashboard();
  screen.tap("更多"); screen.tap("权限与后台运行");
  screen.tap("系统权限已授予");
  assertEquals("android.settings.APPLICATION_DETAILS_SETTINGS", intent());
  screen.tap("读取其他应用的通知");
  assertEquals(Settings.ACTION_NOTIFICATION_LISTENER_DETAIL_SETTINGS, intent());
  screen.tap("省电策略");
  assertEquals("android.settings.REQUEST_IGNORE_BATTERY_OPTIMIZATIONS", intent());
  screen.tap("后台活动与自启动"); screen.tap("应用设置");
  assertEquals("android.settings.APPLICATION_DETAILS_SETTINGS", intent());
  screen.tap("隐藏后台卡片");
  assertTrue(preferences.getBoolean("hideRecents", false));
  // With BLUETOOTH_CONNECT denied, the page shows the grant card instead, and tapping it requests
  // permissions.
  shadowOf(RuntimeEnvironment.getApplication()).denyPermissions(Manifest.permission.BLUETOOTH_CONNECT);
  screen.tap("‹"); screen.tap("权限与后台运行"); screen.tap("授予系统权限");
  assertTrue(shadowOf(screen.activity()).getLastRequestedPermission().requestedPermissions.length > 0);
 }
}
