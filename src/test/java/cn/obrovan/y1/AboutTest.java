/*
 * Drives the 关于 page and its 反馈与支持 page through Screen taps. The update feed is a temporary JSON
 * file that the y1.feed system property points at. Each test starts with fresh Phone, Https and
 * Reader setup, and the @After method clears the property so one test's feed file cannot answer
 * the next test's check. The manual check test walks a single screen through several states in
 * order: an up-to-date reply, a firmware update that appears once the reader connects, an
 * unreadable feed, and a phone with no network. Each step relies on the dialog the previous step
 * left open or closed.
 */
package cn.obrovan.y1;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.ClipboardManager;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.view.View;
import android.widget.ImageView;
import java.io.File;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;

/** 关于 with the update check against the feed stand-in, and 反馈与支持. */
@RunWith(RobolectricTestRunner.class)
public class AboutTest {
 /**
  * Reader installed into the application before each test; turning it on in the manual check is
  * what brings the firmware line into the update dialog.
  */
 private Reader reader;

 @Before public void start() {Phone.install(); Https.start(); reader = Reader.install(RuntimeEnvironment.getApplication());}
 @After public void feed() {System.clearProperty("y1.feed");}

 /**
  * Writes a feed with the given app and firmware versions and a fixed download link, then points
  * y1.feed at it. The JSON is built by concatenation, so the versions must not contain quotes; the
  * file is removed when the JVM exits.
  */
 private static void feed(String app, String firmware) throws Exception {
  File file = File.createTempFile("update", ".json"); file.deleteOnExit();
  Files.writeString(file.toPath(), "{\"appVersion\":\"" + app + "\",\"firmwareVersion\":\"" + firmware
    + "\",\"updateUrl\":\"https://updates.example/y1/releases\"}");
  System.setProperty("y1.feed", file.getPath());
 }

 /**
  * Opens 关于 from the 更多 tab and returns the same screen so calls can be chained.
  */
 private static Screen about(Screen screen) {screen.tap("更多"); screen.tap("关于"); return screen;}

 /**
  * Text of the first clipboard item; getPrimaryClip returns null when nothing has been copied, so
  * calling this before a copy throws.
  */
 private String clip() {
  return RuntimeEnvironment.getApplication().getSystemService(ClipboardManager.class)
    .getPrimaryClip().getItemAt(0).getText().toString();
 }

 @Test public void manualCheckReportsUpdatesLatestAndFailures() throws Exception {
  Screen screen = about(Screen.dashboard());
  // The installed app version is 1.0.6, which every feed below is compared against.
  assertTrue(screen.texts().contains("Android 应用 1.0.6"));
  screen.tap("检查更新");
  // Before any feed file is written and with the reader off, the check reports the app as current
  // and says firmware needs the reader's Bluetooth.
  assertTrue(screen.texts().contains("手机 App 已是最新版本。\n连接阅读器蓝牙后可检查固件更新。"));
  // The feed's app version equals the installed 1.0.6, but its firmware is 1.1.0. Turning the
  // reader on opens the dialog without a tap and shows only the firmware line, from the reader's
  // 1.0.12.
  screen.tap("确定"); feed("1.0.6", "1.1.0"); reader.on();
  assertTrue(screen.texts().contains("阅读器固件　1.0.12 → 1.1.0\n\n下载地址\nhttps://updates.example/y1/releases"));
  screen.tap("复制链接");
  assertEquals("https://updates.example/y1/releases", clip());
  // A path that does not exist makes reading the feed fail, which gives 检查更新失败 rather than the
  // no-network message.
  System.setProperty("y1.feed", "missing.json");
  screen.tap("检查更新");
  assertTrue(screen.texts().contains("检查更新失败"));
  screen.tap("确定");
  // Marking the default network inactive and removing all networks makes the same tap give 无法检查更新
  // instead of the failure message.
  shadowOf(RuntimeEnvironment.getApplication().getSystemService(ConnectivityManager.class)).setDefaultNetworkActive(false);
  shadowOf(RuntimeEnvironment.getApplication().getSystemService(ConnectivityManager.class)).clearAllNetworks();
  screen.tap("检查更新");
  assertTrue(screen.texts().contains("无法检查更新"));
 }

 @Test public void automaticCheckRemindsOnceADay() throws Exception {
  feed("1.0.7", "1.0.12");
  Screen screen = Screen.dashboard();
  // The feed has app 1.0.7 against the installed 1.0.6, so the dashboard opens the reminder by
  // itself with no tap.
  assertTrue(screen.texts().contains("手机 App　1.0.6 → 1.0.7\n\n下载地址\nhttps://updates.example/y1/releases"));
  // Counts the dialogs shown so far; opening a second MainActivity on the same day must not add
  // another.
  int shown = ShadowDialog.getShownDialogs().size();
  new Screen(Robolectric.buildActivity(MainActivity.class).setup().get()).texts();
  assertEquals(shown, ShadowDialog.getShownDialogs().size());
 }

 @Test public void sourceLinkAndFeedbackContacts() {
  Screen screen = about(Screen.dashboard());
  screen.tap("GitHub 源码");
  assertEquals("https://code.example/y1-reader-firmware",
    shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity().getDataString());
  screen.tap("‹"); screen.tap("反馈与支持");
  screen.tap("邮件联系");
  Intent mail = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
  assertEquals("mailto:support@y1-reader.example", mail.getDataString());
  // With checkActivities(true), starting an intent that no activity handles throws, so the next
  // tap exercises the fallback that copies the mail address instead.
  shadowOf(RuntimeEnvironment.getApplication()).checkActivities(true);
  screen.tap("邮件联系");
  assertEquals("support@y1-reader.example", clip());
  screen.tap("复制 QQ 号");
  assertEquals("10000001", clip());
  // Each QR image is found by its content description and must hold a drawable with a positive
  // intrinsic width, meaning a real image was loaded.
  for (String name : List.of("支付宝收款二维码", "微信支付收款二维码")) {
   ArrayList<View> found = new ArrayList<>();
   screen.root().findViewsWithText(found, name, View.FIND_VIEWS_WITH_CONTENT_DESCRIPTION);
   assertTrue(name, ((ImageView) found.get(0)).getDrawable().getIntrinsicWidth() > 0);
  }
 }
}
