/*
 * Tests the AI 便签 page: validating and importing the model settings kept in the ai-note
 * preferences, then sending a recognised screenshot to the reader. configured writes a key and
 * base URL straight into the preferences, connects the reader and opens the page, so the send
 * tests skip the form. Screenshots are drawn as PNG files and handed to the activity through
 * Phone.pick, as if chosen in a picker. The key string selects the service reply, for example
 * error-429. The last test ends by resending a note whose send failed while the reader was off.
 */
package cn.obrovan.y1;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.net.Uri;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.nio.file.Files;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;

/** AI 便签: the model configuration, and a screenshot recognised by the model stand-in, drawn and sent. */
@RunWith(RobolectricTestRunner.class)
public class AiNoteTest {
 private Reader reader;
 /**
  * The same preferences file the page saves to, so tests can both seed values and check what was
  * saved.
  */
 private final SharedPreferences preferences = RuntimeEnvironment.getApplication()
   .getSharedPreferences("ai-note", Context.MODE_PRIVATE);

 @Before public void start() {Phone.install(); Https.start(); reader = Reader.install(RuntimeEnvironment.getApplication());}

 /**
  * Writes the text to a temp file whose name ends with the given suffix and returns its document
  * Uri for Phone.pick.
  */
 private static Uri file(String name, String text) throws IOException {
  File file = File.createTempFile("config", name); Files.writeString(file.toPath(), text); return Phone.document(file);
 }

 /** A screenshot: light grey with a dark bar, or flat grey with nothing to read. */
 private static Uri screenshot(boolean blank) throws IOException {
  Bitmap bitmap = Bitmap.createBitmap(360, 640, Bitmap.Config.ARGB_8888);
  Canvas canvas = new Canvas(bitmap); canvas.drawColor(Color.LTGRAY);
  Paint paint = new Paint(); paint.setColor(Color.BLACK);
  // The 280 by 80 dark bar is the only content, so the blank variant is one flat grey.
  if (!blank) canvas.drawRect(40, 80, 320, 160, paint);
  File file = File.createTempFile("screenshot", ".png");
  try (FileOutputStream out = new FileOutputStream(file)) {bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);}
  return Phone.document(file);
 }

 private Screen configured(String key) {
  // apply() updates the in-memory preferences at once, so the page opened on the next line already
  // sees both values.
  preferences.edit().putString("key", key).putString("baseUrl", "https://localhost/v1").apply();
  Screen screen = Screen.dashboard(); reader.on(); screen.tap("AI 便签"); return screen;
 }

 @Test public void configIsValidatedImportedAndExplained() throws IOException {
  Screen screen = Screen.dashboard(); screen.tap("AI 便签");
  // A key containing a space is refused before the URL is looked at.
  screen.type("粘贴完整的 API Key", "sk 1"); screen.tap("保存配置");
  assertTrue(screen.texts().contains("请填写完整的 API Key")); screen.tap("确定");
  // An http address is refused for not being HTTPS.
  screen.type("粘贴完整的 API Key", "sk-1"); screen.type("从百炼控制台复制 Base URL", "http://localhost/v1"); screen.tap("保存配置");
  assertTrue(screen.texts().contains("请填写 HTTPS 格式的 OpenAI 兼容地址")); screen.tap("确定");
  // An address with no scheme gets a combined message. Afterwards the key is still empty, because
  // none of the three saves succeeded.
  screen.type("从百炼控制台复制 Base URL", "localhost/v1"); screen.tap("保存配置");
  assertTrue(screen.texts().containsAll(java.util.List.of("请检查模型配置", "请填写百炼控制台提供的 OpenAI 兼容地址")));
  screen.tap("确定"); assertEquals("", preferences.getString("key", ""));
  // A CSV without the compatible-address row is rejected with a toast and changes nothing.
  screen.tap("导入百炼 CSV"); Phone.pick(screen.activity(), file(".csv", "name,value\napiKey,sk-1\n")); Screen.idle();
  assertEquals("无法导入，请选择百炼导出的 API Key CSV", ShadowToast.getTextOfLatestToast());
  screen.tap("导入百炼 CSV");
  // This accepted CSV has a leading byte order mark, quoted values, a space before the key and a
  // trailing slash on the address. The import removes all of these, giving sk-2 and the address
  // without its final slash.
  Phone.pick(screen.activity(), file(".csv", "\uFEFFopenAiCompatible,\"https://localhost/v1/\"\napiKey, \"sk-2\"\n")); Screen.idle();
  assertEquals("sk-2", preferences.getString("key", ""));
  assertEquals("https://localhost/v1", preferences.getString("baseUrl", ""));
  screen.tap("编辑模型配置"); screen.tap("配置教程");
  assertEquals("https://video.example/y1-ai-note-guide",
    shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity().getDataString());
 }

 @Test public void screenshotIsRecognisedDrawnAndSent() throws IOException {
  Screen screen = configured("sk-test");
  screen.tap("选择截图并发送"); Phone.pick(screen.activity(), screenshot(false));
  assertTrue(screen.texts().contains("AI 便签已发送到 Y1"));
  // The wallpaper stored on the reader is 568 by 758 pixels at half a byte each: 568 * 758 / 2 =
  // 215272 bytes.
  assertEquals(568 * 758 / 2, reader.wallpapers.get("temporary").length);
 }

 @Test public void unreadableAndServiceErrorsAreShownAndAFailedSendIsResent() throws IOException {
  Screen screen = configured("sk-test");
  screen.tap("选择截图并发送"); Phone.pick(screen.activity(), screenshot(true));
  assertTrue(screen.texts().contains("截图里没有读到可用信息，请换一张更清晰的截图"));
  // A key of this form makes the service refuse the request, which the page reports as the service
  // not being activated.
  preferences.edit().putString("key", "error-403-AccessDenied.Unpurchased").apply();
  screen.tap("选择截图并发送"); Phone.pick(screen.activity(), screenshot(false));
  assertTrue(screen.texts().contains("百炼模型服务尚未开通，请在控制台开通后重试"));
  preferences.edit().putString("key", "error-429").apply();
  screen.tap("选择截图并发送"); Phone.pick(screen.activity(), screenshot(false));
  assertTrue(screen.texts().contains("模型请求过于频繁，请稍后重试"));
  // With a working key but the reader off, recognition still succeeds and only the send fails,
  // which enables the resend button.
  preferences.edit().putString("key", "sk-test").apply(); reader.off();
  screen.tap("选择截图并发送"); Phone.pick(screen.activity(), screenshot(false));
  assertTrue(screen.texts().toString(), screen.texts().contains("发送未完成，连接 Y1 后可以重发"));
  // The main looper is advanced ten seconds after reconnecting. The resend then sends the note
  // already generated, with no new screenshot picked.
  reader.on(); Screen.after(10_000); screen.tap("重发已生成的便签");
  assertTrue(screen.texts().toString(), screen.texts().contains("AI 便签已发送到 Y1"));
  assertEquals(568 * 758 / 2, reader.wallpapers.get("temporary").length);
 }
}
