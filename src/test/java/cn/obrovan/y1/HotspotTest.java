/*
 * Tests 传书 and the other management pages, which load in a WebView over the reader's hotspot while
 * the process is bound to that network. Phone.joinHotspot adds the network, and reader.hotspot
 * starts or ends the reader's transfer. page finds the WebView in the shown views and reads the
 * last URL loaded into it. The tests check that the session token appears in the page URL, and
 * that the binding and network callbacks are released on leaving. They also check that a picture
 * note goes over Wi-Fi until the token changes, and that the page's downloads and file choosers
 * are routed through the activity's document picker.
 */
package cn.obrovan.y1;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.net.ConnectivityManager;
import android.net.Network;
import android.net.Uri;
import android.webkit.ValueCallback;
import android.webkit.WebChromeClient;
import android.webkit.WebView;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowConnectivityManager;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.ShadowWebView;

/** 传书 over the reader's hotspot: the transfer page, Wi-Fi picture uploads, downloads and file choosers. */
@RunWith(RobolectricTestRunner.class)
public class HotspotTest {
 private Reader reader;
 /**
  * Shared connectivity service; its shadow lets the tests list registered network callbacks,
  * remove networks and read the bound network.
  */
 private final ConnectivityManager manager = RuntimeEnvironment.getApplication().getSystemService(ConnectivityManager.class);
 private final ShadowConnectivityManager connectivity = shadowOf(manager);

 @Before public void start() {Phone.install(); reader = Reader.install(RuntimeEnvironment.getApplication());}


 /**
  * Depth-first search that returns the first WebView in the tree, or null when there is none.
  */
 private static WebView find(android.view.View view) {
  if (view instanceof WebView) return (WebView) view;
  if (view instanceof android.view.ViewGroup) for (int i = 0; i < ((android.view.ViewGroup) view).getChildCount(); i++) {
   WebView found = find(((android.view.ViewGroup) view).getChildAt(i)); if (found != null) return found;}
  return null;
 }

 /**
  * Idles first so a pending page load has run before its URL is read.
  */
 private static String page(Screen screen) {Screen.idle(); return shadowOf(find(screen.root())).getLastLoadedUrl();}

 @Test public void announcedHotspotOpensTheTransferPageUntilItCloses() {
  // Here the phone joins the hotspot before the reader announces it, so the announcement alone
  // opens the page.
  Screen screen = Screen.dashboard(); reader.on(); Phone.joinHotspot(); Screen.idle();
  reader.hotspot(true);
  // The reader's session token is passed in the URL fragment after y1session=.
  assertEquals("http://127.0.0.1/?app=1&task=books#y1session=" + reader.hotspotToken, page(screen));
  assertTrue(screen.texts().contains("Y1 传书"));
  reader.hotspot(false);
  assertTrue(screen.texts().contains("阅读器已关闭传书"));
  // Ending the transfer also unbinds the process from the hotspot network.
  assertNull(manager.getBoundNetworkForProcess());
 }

 @Test public void transferExplainsOrAsksToJoinThenOpensAndGoesBack() {
  Screen screen = Screen.dashboard(); reader.on(); screen.tap("内容");
  screen.tap("传书");
  // Before the hotspot is announced, 传书 only explains how to join it.
  assertTrue(screen.texts().contains("连接阅读器热点")); screen.tap("关闭");
  reader.hotspot(true); screen.tap("传书");
  // With the hotspot announced but no network joined, the tap registers exactly one network
  // callback and waits for it.
  assertEquals(1, connectivity.getNetworkCallbacks().size());
  Network joined = Phone.joinHotspot();
  // Calling onAvailable by hand is what makes the app bind to the joined network and load the
  // page.
  connectivity.getNetworkCallbacks().forEach(callback -> callback.onAvailable(joined));
  assertEquals("http://127.0.0.1/?app=1&task=books#y1session=" + reader.hotspotToken, page(screen));
  assertEquals(joined, manager.getBoundNetworkForProcess());
  // Going back both unbinds the process and unregisters the callback.
  screen.tap("‹ 返回");
  assertNull(manager.getBoundNetworkForProcess());
  assertTrue(connectivity.getNetworkCallbacks().isEmpty());
 }

 @Test public void managementPagesOpenOnTheHotspotWhenFound() {
  // The reader has no Bluetooth link yet; joining the hotspot is enough for 字体管理 to open.
  Screen screen = Screen.dashboard(); Phone.joinHotspot(); reader.hotspot(true);
  screen.tap("内容"); screen.tap("字体管理");
  assertEquals("http://127.0.0.1/?app=1&task=font", page(screen));
  // After going back, the reader connects and 图库管理 opens on the same hotspot.
  screen.tap("‹ 返回"); reader.on(); screen.tap("内容"); screen.tap("图库管理");
  assertEquals("http://127.0.0.1/?app=1&task=gallery", page(screen));
 }

 @Test public void pictureUploadsOverWifiUntilTheTokenExpires() throws IOException {
  Screen screen = Screen.dashboard(); reader.on(); reader.hotspot(true);
  screen.tap("内容"); screen.tap("传书");
  // The picture is picked while the transfer is open, and the hotspot is joined only afterwards,
  // before 发送.
  screen.tap("常用"); screen.tap("图片便签"); Phone.pick(screen.activity(), picture());
  Network wifi = Phone.joinHotspot(); screen.tap("发送");
  assertTrue(screen.texts().toString(), screen.texts().contains("Wi-Fi · 图片已保存"));
  // The picture is 300 by 200, yet the stored wallpaper has the full 568 * 758 / 2 bytes.
  assertEquals(568 * 758 / 2, reader.wallpapers.get("temporary").length);
  // Changing the reader's token and dropping the old network leaves the app holding a stale
  // session, so the next send over Wi-Fi reports the authorisation as expired.
  reader.hotspotToken = "renewed"; connectivity.removeNetwork(wifi);
  screen.tap("图片便签"); Phone.pick(screen.activity(), picture());
  Phone.joinHotspot(); screen.tap("发送");
  assertTrue(screen.texts().toString(), screen.texts().contains("Wi-Fi 发送失败 · 热点授权已过期，请重新进入传书"));
 }

 @Test public void pageDownloadsAreSavedAndChoosersGetPickedFiles() throws IOException {
  Screen screen = Screen.dashboard(); reader.on(); Phone.joinHotspot(); Screen.idle(); reader.hotspot(true);
  byte[] book = "第一章".getBytes(StandardCharsets.UTF_8); reader.files.put("/Books/三体.txt", book);
  Screen.idle(); ShadowWebView web = shadowOf(find(screen.root()));
  // The page asks to download a file by its encoded path; the app opens a create-document picker
  // titled with the decoded file name.
  web.getDownloadListener().onDownloadStart("http://127.0.0.1/api/download?path=" + Uri.encode("/Books/三体.txt"),
    "", "", "text/plain", book.length);
  assertEquals("三体.txt", shadowOf(screen.activity()).peekNextStartedActivityForResult().intent
    .getStringExtra(android.content.Intent.EXTRA_TITLE));
  File saved = File.createTempFile("saved", ".txt");
  // Picking the temp file as the target makes the app save the reader's bytes into it, then toast.
  Phone.pick(screen.activity(), Phone.document(saved)); Screen.idle();
  assertEquals("下载已保存", ShadowToast.getTextOfLatestToast());
  assertArrayEquals(book, Files.readAllBytes(saved.toPath()));
  Uri[][] chosen = new Uri[1][];
  ValueCallback<Uri[]> callback = uris -> chosen[0] = uris;
  // A chooser for several .txt files; the app opens a picker and passes what is picked back
  // through the callback.
  web.getWebChromeClient().onShowFileChooser(find(screen.root()), callback, new WebChromeClient.FileChooserParams() {
   @Override public int getMode() {return MODE_OPEN_MULTIPLE;}
   @Override public String[] getAcceptTypes() {return new String[]{".txt"};}
   @Override public boolean isCaptureEnabled() {return false;}
   @Override public CharSequence getTitle() {return null;}
   @Override public String getFilenameHint() {return null;}
   @Override public android.content.Intent createIntent() {return null;}
  });
  Phone.pick(screen.activity(), Phone.document(saved)); Screen.idle();
  // The callback receives exactly the one picked Uri.
  assertArrayEquals(new Uri[]{Phone.document(saved)}, chosen[0]);
 }

 /**
  * A plain 300 by 200 dark grey PNG, smaller than the reader's wallpaper size.
  */
 private static Uri picture() throws IOException {
  Bitmap bitmap = Bitmap.createBitmap(300, 200, Bitmap.Config.ARGB_8888);
  new Canvas(bitmap).drawColor(Color.DKGRAY);
  File file = File.createTempFile("picture", ".png");
  try (FileOutputStream out = new FileOutputStream(file)) {bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);}
  return Phone.document(file);
 }
}
