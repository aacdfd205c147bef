/*
 * Tests, under Robolectric, that the app's content screens move pictures, gallery images,
 * recordings, fonts and reading-service downloads between the phone and a simulated reader. Each
 * test taps through the screen by its visible labels, answers the system pickers with Phone.pick
 * and content URIs from Phone.document, and then checks both the texts on screen and the Reader's
 * own maps. start() rebuilds the phone, the reader and the dashboard before every test. The reader
 * begins with one font, one gallery image, one recording and one download per reading service, and
 * the assertions depend on that preset state.
 */
package cn.obrovan.y1;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.net.Uri;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.List;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** Bluetooth reads and uploads: pictures, gallery, recordings, fonts and reading-app downloads. */
@RunWith(RobolectricTestRunner.class)
public class TransferTest {
 private Reader reader;
 private Screen screen;

 /**
  * Phone.install runs before Reader.install so that each test starts from a fresh process state.
  * reader.on() then makes the reader advertise, which lets the dashboard connect.
  */
 @Before public void start() {
  Phone.install(); reader = Reader.install(RuntimeEnvironment.getApplication());
  screen = Screen.dashboard(); reader.on();
 }

 /**
  * Builds a 300×200 grey PNG in a temporary file and returns it as the content URI the document
  * picker would hand over.
  */
 private Uri picture() throws IOException {
  Bitmap bitmap = Bitmap.createBitmap(300, 200, Bitmap.Config.ARGB_8888);
  new Canvas(bitmap).drawColor(Color.GRAY);
  File file = File.createTempFile("picture", ".png");
  try (FileOutputStream out = new FileOutputStream(file)) {bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);}
  return Phone.document(file);
 }

 @Test public void pictureNoteIsCroppedAndSaved() throws IOException {
  screen.tap("图片便签");
  // Answers the picker the tap opened. pick throws an AssertionError when no picker was opened.
  Phone.pick(screen.activity(), picture());
  assertTrue(screen.texts().toString(), screen.texts().contains("裁剪与旋转"));
  screen.tap("发送");
  assertTrue(screen.texts().contains("图片已保存到阅读器"));
  // The saved wallpaper must be exactly 568 * 758 / 2 = 215272 bytes, regardless of the 300×200
  // source.
  assertEquals(568 * 758 / 2, reader.wallpapers.get("temporary").length);
  screen.tap("删除便签"); screen.tap("删除");
  assertFalse(reader.wallpapers.containsKey("temporary"));
 }
 @Test public void galleryListsUploadsAndDeletes() throws IOException {
  screen.tap("内容"); screen.tap("图库管理");
  assertTrue(screen.texts().contains("cat.bin"));
  screen.tap("上传图片"); Phone.pick(screen.activity(), picture());
  screen.tap("向右旋转"); screen.tap("发送");
  // The reader names a gallery upload "picture-" plus the gallery size plus one. With only cat.bin
  // present, the upload becomes picture-2.bin.
  assertTrue(screen.texts().containsAll(List.of("cat.bin", "picture-2.bin")));
  screen.tap("cat.bin"); screen.tap("删除");
  assertEquals(List.of("picture-2.bin"), List.copyOf(reader.gallery.keySet()));
  assertFalse(screen.texts().contains("cat.bin"));
 }

 @Test public void recordingsExportRenameAndDelete() throws IOException {
  screen.tap("内容"); screen.tap("录音管理");
  // The preset recording is wav(8000): 44 + 8000 * 2 = 16044 bytes, which the list shows as 16 kB.
  assertTrue(screen.texts().toString(), screen.texts().contains("memo.wav  ·  16 kB"));
  screen.tap("memo.wav"); screen.tap("导出到手机");
  File saved = File.createTempFile("saved", ".wav");
  Phone.pick(screen.activity(), Phone.document(saved)); Screen.idle();
  // The exported file must match the reader's recording byte for byte.
  assertArrayEquals(reader.recordings.get("memo.wav"), java.nio.file.Files.readAllBytes(saved.toPath()));
  // A name containing "/" is refused with a message. The rename on the next line types the name
  // without an extension, and the list shows it as meeting.wav.
  screen.tap("memo.wav"); screen.tap("重命名"); screen.type("a/b"); screen.tap("保存");
  assertTrue(screen.texts().contains("请输入有效的录音名称"));
  screen.tap("memo.wav"); screen.tap("重命名"); screen.type("meeting"); screen.tap("保存");
  assertTrue(screen.texts().contains("meeting.wav  ·  16 kB"));
  screen.tap("meeting.wav"); screen.tap("删除"); screen.tap("删除");
  assertTrue(screen.texts().contains("SD 卡中暂无录音"));
 }

 @Test public void fontsApplyDeleteAndImport() {
  screen.tap("内容"); screen.tap("字体管理");
  screen.tap("Serif.y1font"); screen.tap("应用");
  // The reader's "use" command stores the applied font as "/Fonts/" plus its file name.
  assertTrue(screen.texts().contains("使用中") && reader.activeFont.equals("/Fonts/Serif.y1font"));
  screen.tap("内置字体");
  assertEquals("", reader.activeFont);
  screen.tap("Serif.y1font"); screen.tap("删除"); screen.tap("删除");
  assertTrue(reader.fonts.isEmpty());
  screen.tap("导入字体"); screen.tap("继续用蓝牙");
  // Relies on the DejaVu font existing at this system path on the test machine.
  Phone.pick(screen.activity(), Phone.document(new File("/usr/share/fonts/truetype/dejavu/DejaVuSans.ttf")));
  assertTrue(screen.texts().contains("DejaVuSans.y1font"));
  screen.tap("导入字体"); screen.tap("继续用蓝牙");
  // pom.xml stands in for a file that is not a font and must be rejected.
  Phone.pick(screen.activity(), Phone.document(new File("pom.xml")));
  assertTrue(screen.texts().contains("请选择 TTF 或 OTF 字体"));
 }

 @Test public void readingServiceOpensItsSiteAndManagesDownloads() {
  screen.tap("内容"); screen.tap("番茄小说"); screen.tap("打开番茄小说");
  assertEquals("https://fanqienovel.com/", shadowOf(screen.activity()).getNextStartedActivity().getDataString());
  screen.tap("管理已下载图书");
  // "含试读" appears because the preset fanqie download carries preview true.
  assertTrue(screen.texts().contains("凡人修仙传 · 含试读"));
  screen.tap("凡人修仙传"); screen.tap("删除");
  assertTrue(screen.texts().contains("阅读器上暂无已下载图书"));
 }

 @Test public void fanqieNeedsFirmware1012() {
  // Reconnecting makes the reader report the older firmware in its hello reply. The one-second
  // wait lets that reconnect finish before the screen is opened.
  reader.firmware = "1.0.11"; screen.tap("重连"); Screen.after(1_000);
  screen.tap("内容"); screen.tap("番茄小说"); screen.tap("管理已下载图书");
  assertTrue(screen.texts().contains("番茄下载管理需要 Y1 固件 1.0.12 或更高版本"));
 }
}
