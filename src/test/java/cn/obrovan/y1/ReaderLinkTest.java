/*
 * Tests the Bluetooth link to the reader: the dashboard status while waiting and once connected,
 * reconnecting, forgetting, and closing the background service. It also covers commands the app
 * sends, such as page turns, lock mode, display settings and Wi-Fi provisioning. Commands are read
 * from reader.commands, where each connection adds one "hello", so hellos counts the connections
 * made.
 */
package cn.obrovan.y1;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.SharedPreferences;
import java.util.Collections;
import java.util.List;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** The Bluetooth link to the reader: connecting, forgetting, closing, and the commands it carries. */
@RunWith(RobolectricTestRunner.class)
public class ReaderLinkTest {
 private Reader reader;
 private final SharedPreferences preferences = RuntimeEnvironment.getApplication()
   .getSharedPreferences("y1", Context.MODE_PRIVATE);

 @Before public void start() {Phone.install(); reader = Reader.install(RuntimeEnvironment.getApplication());}

 /**
  * For tests that need a connected reader with the dashboard open.
  */
 private Screen connected() {Screen screen = Screen.dashboard(); reader.on(); return screen;}

 private int hellos() {return Collections.frequency(reader.commands, "hello");}

 @Test public void connectsWhenTheReaderTurnsOnAndReconnects() {
  Screen screen = Screen.dashboard();
  assertTrue(screen.texts().contains("等待阅读器开启蓝牙"));
  reader.on();
  assertTrue(screen.texts().contains("Y1 蓝牙已连接"));
  // Connecting stores the reader's address in preferences under readerAddress.
  assertEquals(Reader.ADDRESS, preferences.getString("readerAddress", ""));
  // The reconnect waits before connecting again; one second of looper time lets it run, so the
  // count reaches 2.
  screen.tap("重连"); Screen.after(1_000);
  assertEquals(2, hellos());
  assertTrue(screen.texts().contains("Y1 蓝牙已连接"));
 }

 @Test public void bluetoothOffAsksToTurnItOn() {
  shadowOf(reader.adapter).setEnabled(false);
  assertTrue(Screen.dashboard().texts().contains("请开启手机蓝牙"));
 }

 @Test public void forgetSearchesAgainAndCloseStopsTheService() {
  Screen screen = connected();
  // Confirming 解除 clears the record and searches again, which connects a second time.
  screen.tap("设备"); screen.tap("解除本机的连接记录"); screen.tap("解除"); Screen.after(1_000);
  assertEquals(2, hellos());
  screen.tap("关闭后台连接");
  assertTrue(screen.texts().contains("后台连接已关闭"));
  // Once closed, no link is left.
  assertNull(Phone.link());
 }

 @Test public void remotePagesAndShowsTheReadersRefusal() {
  Screen screen = connected();
  screen.tap("设备"); screen.tap("遥控翻页"); screen.tap("下一页");
  // The reader refuses the first turn because remote turning is off there, and the refusal is
  // shown as text.
  assertTrue(screen.texts().contains("请先在阅读器的连接设置中启用蓝牙遥控翻页"));
  reader.remoteEnabled = true;
  screen.tap("上一页");
  // Both turns were sent, the refused one included, so they are the last two commands.
  assertEquals(List.of("turn next", "turn previous"), reader.commands.subList(reader.commands.size() - 2, reader.commands.size()));
 }

 @Test public void lockModeAndDeviceSettingsAreSent() {
  Screen screen = connected();
  screen.tap("选择锁屏模式"); screen.tap("消息");
  assertEquals(2, reader.lockMode);
  screen.tap("设备"); screen.tap("设备设置");
  assertTrue(screen.texts().containsAll(List.of("电源", "显示")));
  // Choosing 宽 sends margin value 2; reopening 页边距 then shows 宽 as the current choice.
  screen.tap("显示"); screen.tap("页边距"); screen.tap("宽");
  assertTrue(reader.commands.contains("set margin 2"));
  screen.tap("页边距");
  assertTrue(screen.texts().contains("宽"));
 }

 @Test public void wifiListsConnectsProvisionsAndForgets() {
  Screen screen = connected();
  screen.tap("设备"); screen.tap("Wi-Fi 管理");
  List<String> texts = screen.texts();
  // Each entry is labelled as saved or needing the phone to provision it, followed by its signal
  // in dBm.
  assertTrue(texts.toString(), texts.containsAll(List.of("Home", "已保存  Home  -48 dBm", "需手机配网  Office Net  -57 dBm")));
  // Sending a password saves the network on the reader and relabels its entry as saved.
  screen.tap("需手机配网  Office Net"); screen.type("secret"); screen.tap("连接");
  assertTrue(reader.savedWifi.contains("Office Net"));
  assertTrue(screen.texts().contains("已保存  Office Net  -57 dBm"));
  // The first 删除 is in the network's options and the second confirms it.
  screen.tap("Home"); screen.tap("删除"); screen.tap("删除");
  assertTrue(screen.texts().contains("已删除保存的 Wi-Fi"));
  assertFalse(screen.texts().contains("Home"));
  // For a network the reader has already saved, 连接 needs no password and only asks the reader to
  // join.
  screen.tap("Office Net"); screen.tap("连接");
  assertTrue(screen.texts().contains("阅读器正在连接 Wi-Fi"));
 }

 @Test public void actionsWithoutReaderAskForTheLongPress() {
  Screen screen = Screen.dashboard();
  screen.tap("选择锁屏模式");
  // Without a connected reader, actions ask for the long press on the reader's home page.
  assertTrue(screen.texts().contains("请在 Y1 主页长按「一」，等待蓝牙连接"));
 }
}
