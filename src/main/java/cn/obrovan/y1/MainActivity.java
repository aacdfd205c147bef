/*
 * The single screen of the phone companion for an e-ink reader. It builds every page in code and
 * talks to the reader over Bluetooth through a bound LinkService. When the reader's Wi-Fi hotspot
 * is reachable, bulk work (books, pictures, recordings, fonts) goes through an embedded WebView or
 * direct HTTP instead. Page builders go through pageRoot or detailPage, which record currentScreen
 * and reset per-page view fields. Replies from LinkService arrive through changed, message and
 * readerReady, and update whichever views are still attached. Background work runs on three
 * single-thread executors, and each result is posted back with runOnUiThread, re-checking that the
 * activity and page are still current. Picker results are routed by request code in
 * onActivityResult.
 */
package cn.obrovan.y1;

import android.Manifest;
import android.app.Activity;
import android.app.ActivityManager;
import android.app.AlertDialog;
import android.content.ActivityNotFoundException;
import android.content.ClipData;
import android.content.ClipboardManager;
import android.content.ComponentName;
import android.content.Intent;
import android.content.ServiceConnection;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.ImageDecoder;
import android.graphics.Insets;
import android.graphics.Typeface;
import android.net.ConnectivityManager;
import android.net.LinkProperties;
import android.net.Network;
import android.net.NetworkCapabilities;
import android.net.NetworkRequest;
import android.net.Uri;
import android.net.wifi.WifiNetworkSpecifier;
import android.os.Build;
import android.os.Bundle;
import android.os.FileUtils;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;
import android.os.PowerManager;
import android.os.SystemClock;
import android.os.ext.SdkExtensions;
import android.provider.MediaStore;
import android.provider.OpenableColumns;
import android.provider.Settings;
import android.text.InputType;
import android.text.format.Formatter;
import android.util.Log;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowInsets;
import android.view.inputmethod.InputMethodManager;
import android.webkit.CookieManager;
import android.webkit.ValueCallback;
import android.webkit.WebChromeClient;
import android.webkit.WebResourceRequest;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.Spinner;
import android.widget.Switch;
import android.widget.TextView;
import android.widget.Toast;

import java.io.BufferedOutputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.text.Collator;
import java.time.LocalDate;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.function.Consumer;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public final class MainActivity extends Activity implements LinkService.Listener {
 /**
  * Set when the service binds and cleared on disconnect or by closeBackgroundLink; most actions
  * call connected() first, which treats null as "not connected".
  */
 private LinkService link;
 /**
  * True only when bindService succeeded; startLink returns early while it is set, so the service
  * is bound at most once.
  */
 private boolean bound;
 private TextView wifiStateText;
 private LinearLayout wifiNetworks;
 private LinearLayout savedWifiNetworks;
 /**
  * Once the reader has sent its saved-network list, refreshWifiNetworks trusts these names instead
  * of each scan entry's own saved flag, and connects by name instead of by scan index.
  */
 private boolean savedWifiLoaded;
 private final List<String> savedWifiNames = new ArrayList<>();
 /**
  * Filled one entry at a time by "wifi network" replies and emptied when a scan starts.
  */
 private final List<WifiEntry> wifiEntries = new ArrayList<>();
 /**
  * True until the setup page has been left once; read from the "y1" preferences in onCreate.
  */
 private boolean firstSetup;
 /**
  * Persisted, so a later session knows the system dialog was already shown; showPermissions then
  * sends the user to app settings instead of asking again.
  */
 private boolean requestedSetupPermissions;
 /**
  * True only between onResume and onPause; asynchronous callbacks use it to drop results meant for
  * a visible page.
  */
 private boolean active;
 /**
  * Guards against overlapping update checks; it is cleared on the UI thread when the worker posts
  * its result.
  */
 private boolean checkingUpdate;
 /**
  * Set when a manual check starts, or when the user taps check during an automatic one, so the
  * outcome is reported in a dialog.
  */
 private boolean manualUpdateRequested;
 private AlertDialog updateDialog;
 /**
  * The text of the open update dialog, kept so a later automatic reminder can be appended rather
  * than replace it.
  */
 private String updateDialogMessage;
 private String updateDialogUrl;
 /**
  * Update checks are serialized here and interrupted in onDestroy.
  */
 private final ExecutorService updates = Executors.newSingleThreadExecutor();
 /**
  * The pending hotspot join request; its callbacks compare themselves with this field and ignore
  * events once it has been replaced or cleared.
  */
 private ConnectivityManager.NetworkCallback join;
 /**
  * Session token read from the reader over Bluetooth; it is passed to the transfer page and sent
  * as a Bearer token for picture uploads.
  */
 private String hotspotToken;
 /**
  * Role of the image being picked over Bluetooth; saved in the instance state because the picker
  * can outlive this activity instance.
  */
 private String wallpaperRole;
 /**
  * True while a "hotspot" token read is outstanding; a "hotspot closed" message clears it and
  * cancels the read.
  */
 private boolean checkingHotspot;
 /**
  * Non-null while the process is bound to the hotspot, which tells closeTransfer to unbind.
  */
 private Network transferNetwork;
 private EditText todoEditor; private File cachedRecording;
 /**
  * generatingFont blocks a second import while a glyph pack is being built; the handler posts
  * keep-alive pings on the main thread.
  */
 private boolean generatingFont; private final Handler fontHandler = new Handler(Looper.getMainLooper());
 /**
  * One thread, so file copies, font baking, hotspot probing and uploads run strictly in order; a
  * hotspot search waits behind a running font bake.
  */
 private final ExecutorService files = Executors.newSingleThreadExecutor();
 private final ExecutorService aiNotes = Executors.newSingleThreadExecutor();
 private WebView web;
 /**
  * Captured by the WebView download listener and used when the SAVE picker returns, since the
  * listener cannot write the file itself.
  */
 private String downloadUrl;
 private String downloadCookie;
 /**
  * File chooser callback of the transfer page; it must be answered exactly once, with null on
  * cancel or teardown, so the page can open another chooser.
  */
 private ValueCallback<Uri[]> browserUpload;
 /**
  * The service whose download list is on screen, used to match "ok/error delete <protocol>"
  * replies to the page.
  */
 private ReadingService downloadService;
 private final AppUi ui = new AppUi(this);
 /**
  * Status line of the current page, or null when the page has none; changed() writes here.
  */
 private TextView state;
 /**
  * Last status message, kept so a rebuilt dashboard shows it again.
  */
 private String deviceStatus = "等待阅读器开启蓝牙";
 /**
  * Packed note that has not been delivered yet; it is cleared only after a successful send, so the
  * retry button can resend it.
  */
 private byte[] pendingAiNote;
 private boolean aiNoteWorking;
 private String aiNoteStatus = "";
 private EditText aiModel; private EditText aiBaseUrl; private EditText aiKey; private Button aiConfigToggle; private Button aiRetry; private Button aiChoose; private TextView aiStatusView; private LinearLayout aiConfigPanel;
 /**
  * Non-null while a recording transfer is running; it also makes downloadRecording refuse a second
  * transfer.
  */
 private AlertDialog recordingProgress;
 /**
  * Root view of the current page; installView replaces it, so callbacks compare identities to
  * detect that the user navigated away.
  */
 private View pageView;
 /**
  * Back action of the current detail page; pageRoot clears it.
  */
 private Runnable pageBack;
 private Screen currentScreen = Screen.DASHBOARD;
 private static final String SITE = System.getProperty("y1.site", "http://192.168.4.1");
 private static final String SOURCE =
   "https://code.example/y1-reader-firmware";
 private static final String EMAIL = "support@y1-reader.example";
 /**
  * Request codes for startActivityForResult; onActivityResult dispatches on them.
  */
 private static final int WALLPAPER = 91;
 private static final int FILE_CHOOSER = 92;
 private static final int SAVE = 93;
 private static final int PERMISSIONS = 94;
 private static final int FONT = 95;
 private static final int SAVE_RECORDING = 96;
 private static final int AI_NOTE_IMAGE = 97;
 private static final int AI_NOTE_CSV = 98;
 /**
  * Keys in the "y1" preferences that hold the last day (ISO date) a reminder was shown.
  */
 private static final String FIRMWARE_UPDATE_DATE = "firmwareUpdateReminderDate";
 private static final String APP_UPDATE_DATE = "updateReminderDate";
 private static final String HIDE_RECENTS = "hideRecents";
 private static final String AI_NOTE_VIDEO_URL =
   "https://video.example/y1-ai-note-guide";
 /**
  * Dashboard tabs; category indexes this array and is range-checked in selectCategory.
  */
 private static final String[] CATEGORIES = {"常用", "内容", "设备", "更多"};
 private int category;

 /**
  * One scan result from the reader; index is its position in the reader's scan list, used by "wifi
  * connect <index>" before the saved list is known.
  */
 private static final class WifiEntry {
  final int index; final boolean saved; final int rssi; final String ssid;
  WifiEntry(int index, boolean saved, int rssi, String ssid) {
   this.index = index; this.saved = saved; this.rssi = rssi; this.ssid = ssid;
  }
 }

 /**
  * Reading apps the reader can download from. protocol prefixes reader commands such as
  * "<protocol> downloads" and "delete <protocol> <id>", and screen is the page used for the
  * service.
  */
 private enum ReadingService {
  WECHAT("微信读书", "com.tencent.weread",
    "https://weread.qq.com/", "weread", Screen.WECHAT),
  FANQIE("番茄小说", "com.dragon.read",
    "https://fanqienovel.com/", "fanqie", Screen.FANQIE);

  final String title;
  final String appPackage;
  final String url;
  final String protocol;
  final Screen screen;

  ReadingService(
    String title, String appPackage, String url,
    String protocol, Screen screen
  ) {
   this.title = title; this.appPackage = appPackage;
   this.url = url; this.protocol = protocol; this.screen = screen;
  }
 }

 /**
  * Page identifiers; currentScreen holds one, and several callbacks act only when it matches.
  */
 private enum Screen {
  DASHBOARD, PERMISSIONS, TODO, WECHAT, FANQIE, WIFI, DOWNLOADS, FONTS,
  GALLERY, RECORDINGS, DEVICE_SETTINGS, SETTINGS_GROUP, REMOTE, WALLPAPER,
  ABOUT, FEEDBACK, TRANSFER, AI_NOTE
 }

 /**
  * On connect, registers this activity as the listener and calls readerReady, so an update check
  * can include firmware if the version is already known.
  */
 private final ServiceConnection connection=new ServiceConnection(){
  @Override public void onServiceConnected(
    ComponentName name,IBinder service) {
   link=((LinkService.Connection)service).link();
   link.listener(MainActivity.this);
   readerReady();
  }
  // Only the reference is dropped; connected() then reports the reader as unavailable.
  @Override public void onServiceDisconnected(ComponentName name) {
   link=null;
  }
 };

 @Override public void onCreate(Bundle saved) {
  super.onCreate(saved); if(Build.VERSION.SDK_INT>=Build.VERSION_CODES.R)
   getWindow().setDecorFitsSystemWindows(false);
  firstSetup=!getSharedPreferences("y1",MODE_PRIVATE).getBoolean(
    "setupGuideV2Seen",false);
  requestedSetupPermissions = getSharedPreferences("y1",MODE_PRIVATE)
    .getBoolean("setupPermissionsRequested", false);
  // Tab and pending wallpaper role survive recreation so the dashboard and a returning image pick
  // see the same values.
  if(saved!=null) {category=saved.getInt("category");
   wallpaperRole=saved.getString("wallpaperRole");}
  if(firstSetup) showPermissions();
  else if(saved!=null&&saved.containsKey("todoDraft"))
   {editTodo();todoEditor.setText(saved.getString("todoDraft"));}
  else if(saved!=null&&saved.getBoolean("aiNote")) {
   showAiNote();
   // Applied after showAiNote, which sets its own default expansion from saved config.
   if(saved.containsKey("aiConfigExpanded"))
    setAiConfigExpanded(saved.getBoolean("aiConfigExpanded"));}
  else showDashboard();
  // Binds the service at once only if permission is already there; otherwise the setup flow starts
  // it later.
  if(hasBluetoothPermission()) startLink();
 }

 /**
  * Returning from system settings lands here, so the setup page is rebuilt to reflect grants made
  * there.
  */
 @Override protected void onResume() {
  super.onResume(); active=true;
  NotificationMirror.reconnect(this);
  if(currentScreen==Screen.PERMISSIONS) {
   if(hasBluetoothPermission()) startLink();
   showPermissions();
  }
  // Re-arms the reader scan used while the phone is locked, each time the app comes to the front.
  if(link!=null) link.armLockScan();
  // Automatic check; the once-a-day rule inside checkForUpdate keeps repeated resumes cheap.
  checkForUpdate(false);
 }

 /**
  * On first setup the system permission prompt is shown once the window has focus. The persisted
  * requested flag stops it from reappearing on every focus change.
  */
 @Override public void onWindowFocusChanged(boolean focused) {
  super.onWindowFocusChanged(focused);
  if(focused&&firstSetup&&currentScreen==Screen.PERMISSIONS
    &&!requestedSetupPermissions&&!runtimePermissions().isEmpty())
   connectIfPermitted();
 }

 @Override protected void onSaveInstanceState(Bundle state) {
  super.onSaveInstanceState(state);
  state.putInt("category",category);
  state.putString("wallpaperRole",wallpaperRole);
  state.putBoolean("aiNote",currentScreen==Screen.AI_NOTE);
  if(currentScreen==Screen.AI_NOTE)
   state.putBoolean("aiConfigExpanded",
    aiConfigPanel.getVisibility()==View.VISIBLE);
  if(currentScreen==Screen.TODO&&todoEditor!=null)
   state.putString("todoDraft",todoEditor.getText().toString());
 }

 /**
  * active is cleared before super so callbacks posted from now on see the activity as paused.
  */
 @Override protected void onPause() {
  active=false; super.onPause();
  if(getSharedPreferences("y1",MODE_PRIVATE)
    .getBoolean(HIDE_RECENTS,false)) setHiddenFromRecents(true);
 }

 /**
  * Finds the task whose id matches this activity's task and changes only that one, stopping at the
  * first match.
  */
 private void setHiddenFromRecents(boolean hidden) {
  ActivityManager manager = getSystemService(ActivityManager.class);
  for(ActivityManager.AppTask task : manager.getAppTasks()) {
   ActivityManager.RecentTaskInfo info = task.getTaskInfo();
   if(info!=null&&info.taskId==getTaskId())
   {task.setExcludeFromRecents(hidden);return;}
  }
 }

 /**
  * The listener is detached and any read cancelled first, so service callbacks stop reaching a
  * dying activity. files.shutdown lets queued copies finish; the AI and update executors are
  * interrupted with shutdownNow.
  */
 @Override protected void onDestroy() {
  if(link!=null) {link.listener(null); link.cancelRead();}
  if(cachedRecording!=null) cachedRecording.delete();
  fontHandler.removeCallbacks(fontKeepAlive);
  if(bound) unbindService(connection);
  closeTransfer(); files.shutdown(); aiNotes.shutdownNow();
  updates.shutdownNow();
  super.onDestroy();
 }

 private int dp(int value) {
  return ui.dp(value);
 }

 /**
  * Every page goes through here, so pageView always identifies the page on screen and insets are
  * reapplied to the new root.
  */
 private void installView(View root) {
  root.setBackgroundColor(AppUi.PAPER);
  root.setOnApplyWindowInsetsListener(MainActivity::applySystemBars);
  pageView=root; setContentView(root); root.requestApplyInsets();
 }

 /**
  * From Android R, pads the root by system bars and cutouts, with the bottom padding set to the
  * larger of bar and keyboard. For example, a 48 px bar and a 900 px keyboard give 900 px.
  * Returning CONSUMED stops children from padding again. Below R, insets pass through untouched.
  */
 private static WindowInsets applySystemBars(
   View root, WindowInsets insets) {
  if(Build.VERSION.SDK_INT<Build.VERSION_CODES.R) return insets;
  Insets bars = insets.getInsets(
    WindowInsets.Type.systemBars()
      | WindowInsets.Type.displayCutout());
  Insets keyboard = insets.getInsets(WindowInsets.Type.ime());
  root.setPadding(bars.left,bars.top,bars.right,
    Math.max(bars.bottom,keyboard.bottom));
  return WindowInsets.CONSUMED;
 }

 /**
  * Starting any page clears the previous page's back action, status label and the AI or Wi-Fi view
  * references, so late callbacks cannot write into detached views.
  */
 private LinearLayout pageRoot(Screen screen) {
  currentScreen = screen; pageBack = null; state = null;
  if(screen!=Screen.AI_NOTE) {
   aiModel=aiBaseUrl=aiKey=null; aiConfigToggle=aiRetry=aiChoose=
   null; aiStatusView=null; aiConfigPanel=null;
  }
  if(screen!=Screen.WIFI) {
   wifiStateText=null; wifiNetworks=savedWifiNetworks=null;
  }
  return ui.stack();
 }

 private LinearLayout pageContent() {
  LinearLayout content = ui.stack();
  content.setPadding(dp(20),dp(10),dp(20),dp(24));
  return content;
 }

 /**
  * The status text is read before pageRoot clears state, so rebuilding the same screen keeps its
  * message; a different screen starts empty.
  */
 private LinearLayout detailPage(
  Screen screen, String title, Runnable back
 ) {
  CharSequence message = currentScreen==screen&&state!=null
    ? state.getText() : "";
  LinearLayout root = pageRoot(screen); pageBack = back;
  LinearLayout header = new LinearLayout(this);
  header.setGravity(Gravity.CENTER_VERTICAL); header.setPadding(
    dp(14),dp(6),dp(20),dp(4));
  String backLabel = screen==Screen.PERMISSIONS&&firstSetup
    ? "进入首页" : "‹ 返回";
  header.addView(ui.action(
    backLabel,AppUi.SAGE,AppUi.GREEN,back));
  TextView heading = ui.label(title,23,AppUi.INK,true);
  heading.setAccessibilityHeading(true);
  heading.setPadding(dp(12),0,0,0);
  header.addView(heading,new LinearLayout.LayoutParams(
    0,ViewGroup.LayoutParams.WRAP_CONTENT,1));
  root.addView(header);
  // Only these pages get a status line; on other pages state stays null, and connected() falls
  // back to a toast.
  switch(screen) {
   case DOWNLOADS: case FONTS: case GALLERY:
   case RECORDINGS: case DEVICE_SETTINGS: case SETTINGS_GROUP:
   case REMOTE: case WECHAT: case FANQIE: case WALLPAPER:
   case AI_NOTE:
    state=ui.label(message.toString(),13,AppUi.GREEN,false);
    state.setPadding(dp(20),dp(4),dp(20),dp(4));
    state.setAccessibilityLiveRegion(View.ACCESSIBILITY_LIVE_REGION_POLITE);
    // Hidden while empty; changed() makes it visible when the first message arrives.
    if(message.length()==0) state.setVisibility(View.GONE);
    root.addView(state); break;
   default: break;
  }
  LinearLayout content = pageContent();
  root.addView(ui.scroll(content),
   new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,0,1));
  installView(root);
  return content;
 }

 private void showDashboard() {
  LinearLayout root = pageRoot(Screen.DASHBOARD);
  LinearLayout header = ui.stack();
  header.setPadding(dp(20),dp(13),dp(20),dp(12)); root.addView(header);
  TextView title = ui.label("简书 Y1",33,AppUi.INK,true);
  title.setAccessibilityHeading(true); header.addView(title);
  LinearLayout status = new LinearLayout(this);
  status.setGravity(Gravity.CENTER_VERTICAL); status.setPadding(
   dp(12),dp(2),dp(3),dp(2));
  status.setBackground(ui.shape(AppUi.SAGE,
   25,0));
  state = ui.label(deviceStatus,13,AppUi.GREEN,false);
  state.setAccessibilityLiveRegion(View.ACCESSIBILITY_LIVE_REGION_POLITE);
  status.addView(state,new LinearLayout.LayoutParams(
   0,ViewGroup.LayoutParams.WRAP_CONTENT,1));
  // Searches again if the service is bound; otherwise goes through the permission flow, which
  // binds it.
  status.addView(ui.action(
    "重连",AppUi.CARD,AppUi.GREEN,()->{
     if(link != null) link.search();
     else connectIfPermitted();}));
  ui.add(header,status, 9);
  LinearLayout tabs = new LinearLayout(this);
  tabs.setPadding(dp(20),0,dp(20),dp(4)); root.addView(tabs);
  for(int i = 0; i<CATEGORIES.length; i++) {
   boolean selected = i==category;
   int index = i;
   Button tab = ui.action(CATEGORIES[i],
     selected ? AppUi.GREEN : AppUi.PAPER,
     selected ? AppUi.WHITE : AppUi.MUTED,
     ()->selectCategory(index));
   tab.setSelected(selected);
   tabs.addView(tab,new LinearLayout.LayoutParams(
     0,ViewGroup.LayoutParams.WRAP_CONTENT,1));
  }
  LinearLayout content = pageContent();
  if(category==0) {
   ui.card(content,"编辑待办",todoSummary(),
     true,this::editTodo);
   LinearLayout note = new LinearLayout(this);
   LinearLayout.LayoutParams photoParams =
     new LinearLayout.LayoutParams(
     0,ViewGroup.LayoutParams.WRAP_CONTENT,1);
   photoParams.setMarginEnd(dp(8));
   note.addView(ui.primaryAction(
     "图片便签",()->chooseWallpaper("temporary")),
     photoParams);
   note.addView(ui.primaryAction(
     "AI 便签",this::showAiNote),new LinearLayout.LayoutParams(
     0,ViewGroup.LayoutParams.WRAP_CONTENT,1));
   ui.add(content,note,9);
   ui.section(content,"锁屏");
   ui.card(content,"选择锁屏模式","图片、待办、消息或融合",
     false,this::chooseMode);
   ui.card(content,"选择消息应用","选取要同步到锁屏的通知来源",
     false,this::chooseNotifications);
   ui.card(content,"删除便签","清除阅读器上当前的临时便签",
     false,this::confirmClearNote);
  } else if(category==1) {
   ui.card(content,"传书","通过 Y1 热点上传 TXT、EPUB、CBZ、PDF、MOBI",
     true,()->openHotspotTask("books",true));
   for(ReadingService service:ReadingService.values())
    ui.card(content,service.title,
      "打开手机应用、管理 Y1 下载",false,
      ()->showReadingService(service));
   ui.card(content,"图库管理","上传、查看和删除图片",
     false,this::showGallery);
   ui.card(content,"录音管理","查看、导出和管理录音",
     false,this::showRecordings);
   ui.card(content,"字体管理","导入、应用和删除自定义字体",
     false,this::showFontManagement);
  } else if(category==2) {
   ui.card(content,"设备设置","阅读、屏幕、休眠和连接",
     false,this::chooseDeviceSettings);
   ui.card(content,"遥控翻页","用手机控制阅读器翻页",
     false,this::showRemote);
   ui.section(content,"系统图片");
   ui.card(content,"锁屏图","上传自定义图片或恢复默认",false,
     ()->showWallpaperActions("lock","锁屏图","恢复默认锁屏图"));
   ui.card(content,"关机图","上传自定义图片或恢复默认",false,
     ()->showWallpaperActions("off","关机图","恢复默认关机图"));
   ui.section(content,"连接管理");
   ui.card(content,"Wi-Fi 管理","扫描、连接和管理阅读器的无线网络",
     false,this::showReaderWifi);
   ui.card(content,"解除本机的连接记录","下次连接时重新配对",
     false,this::confirmForget);
   ui.card(content,"关闭后台连接","停止本机的蓝牙后台连接",
     false,this::closeBackgroundLink);
  } else {
   ui.card(content,"权限与后台运行","通知读取、省电限制和自启动",
     false,this::showPermissions);
   ui.card(content,"关于","应用版本、作者与固件源码",
     false,this::showAbout);
   ui.card(content,"反馈与支持","联系作者或扫码支持项目",
     false,this::showFeedback);
  }
  // The swipe offset is added to the current tab, and selectCategory ignores results outside 0..3,
  // so swiping past either end does nothing.
  AppUi.SwipePage swipe = new AppUi.SwipePage(
    this,offset->selectCategory(category+offset));
  swipe.addView(ui.scroll(content));
  root.addView(swipe,new LinearLayout.LayoutParams(
    ViewGroup.LayoutParams.MATCH_PARENT,0,1));
  installView(root);
 }

 /**
  * Does nothing for an out-of-range or unchanged tab, which avoids needless rebuilds.
  */
 private void selectCategory(int next) {
  if(next<0||next>=CATEGORIES.length||next==category) return;
  category=next;
  showDashboard();
 }

 private String todoSummary() {
  String text = getSharedPreferences("y1",MODE_PRIVATE)
    .getString("todo","");
  int count = 0;
  for(String line:text.split("\n"))
   if(!line.trim().isEmpty()) count++;
  return count == 0 ? "在手机上编辑，锁屏时同步"
    : "已保存 " + count + " 项 · 锁屏时同步";
 }

 /**
  * If the hotspot is reachable the web page opens on the temporary-note task; otherwise a
  * Bluetooth connection is required and connected() reports its absence.
  */
 private void confirmClearNote() {
  findHotspot(wifi->{
   if(wifi!=null) openBrowserOn(wifi,"temporary");
   else if(!connected()) return;
   else new AlertDialog.Builder(this)
     .setTitle("删除便签？").setMessage("将清除阅读器上的临时便签。")
     .setNegativeButton("取消",null)
     .setPositiveButton("删除",(d,w)->{
   // Checked again at confirm time, because the link may drop while the dialog is open.
   if(connected()) link.command("clear wallpaper temporary");}).show();
  });
 }

 /**
  * Without a bound service there is nothing to forget; the reply is only a status message.
  */
 private void confirmForget() {
  if(link == null) {
   changed("蓝牙服务尚未启动");
   return;
  }
  new AlertDialog.Builder(this)
    .setTitle("解除本机的连接记录？")
    .setMessage("下次连接阅读器时需要重新配对。")
    .setNegativeButton("取消", null)
    .setPositiveButton(
      "解除",
      (d, w) -> {
       if(link != null) link.forget();
      })
    .show();
 }

 /**
  * Detaches the listener, unbinds, disarms the lock-screen scan receiver and stops the service, so
  * nothing restarts the link until startLink runs again.
  */
 private void closeBackgroundLink() {
  if(link != null) link.listener(null);
  link = null;
  if(bound) {
   unbindService(connection);
   bound = false;
  }
  LockScanReceiver.disarm(this);
  stopService(new Intent(this, LinkService.class));
  changed("后台连接已关闭");
 }

 /**
  * Builds the candidate list by API level, then drops those already granted. On S and later,
  * coarse location stays listed while fine is missing. Example on API 31 with coarse granted and
  * fine denied: both fine and coarse are requested. Below 33, location is added only when fine
  * location is not yet granted.
  */
 private List<String> runtimePermissions() {
  List<String> missing = new ArrayList<>();
  if(Build.VERSION.SDK_INT>=Build.VERSION_CODES.S) {
   missing.add(Manifest.permission.BLUETOOTH_SCAN);
   missing.add(Manifest.permission.BLUETOOTH_CONNECT);
  }
  if(Build.VERSION.SDK_INT>=Build.VERSION_CODES.TIRAMISU) {
   missing.add(Manifest.permission.NEARBY_WIFI_DEVICES);
   missing.add(Manifest.permission.POST_NOTIFICATIONS);
  } else if(!granted(Manifest.permission.ACCESS_FINE_LOCATION)) {
   missing.add(Manifest.permission.ACCESS_FINE_LOCATION);
   missing.add(Manifest.permission.ACCESS_COARSE_LOCATION);
  }
  missing.removeIf(permission ->
    granted(permission) && (!permission.equals(
      Manifest.permission.ACCESS_COARSE_LOCATION)
      || Build.VERSION.SDK_INT < Build.VERSION_CODES.S
      || granted(Manifest.permission.ACCESS_FINE_LOCATION)));
  return missing;
 }

 private boolean granted(String permission) {
  return checkSelfPermission(permission) ==
    PackageManager.PERMISSION_GRANTED;
 }

 /**
  * Before S, Bluetooth scanning is gated by fine location instead of the nearby-devices
  * permissions.
  */
 private boolean hasBluetoothPermission() {
  return Build.VERSION.SDK_INT >= Build.VERSION_CODES.S
    ? granted(Manifest.permission.BLUETOOTH_SCAN)
    && granted(Manifest.permission.BLUETOOTH_CONNECT)
    : granted(Manifest.permission.ACCESS_FINE_LOCATION);
 }

 /**
  * With nothing missing the link starts straight away; otherwise the request is recorded as made
  * before the system dialog opens.
  */
 private void connectIfPermitted() {
  List<String> required = runtimePermissions();
  if(required.isEmpty()) {startLink(); return;}
  if(!requestedSetupPermissions) {
   requestedSetupPermissions = true;
   getSharedPreferences("y1", MODE_PRIVATE).edit()
    .putBoolean("setupPermissionsRequested", true).apply();
  }
  requestPermissions(required.toArray(new String[0]),PERMISSIONS);
 }

 /**
  * The service is started as a foreground service before binding so it keeps running after unbind;
  * a refusal by the system becomes a status message instead of a crash.
  */
 private void startLink() {
  if(bound||!hasBluetoothPermission()) return;
  Intent intent = new Intent(this,LinkService.class);
  try {
   startForegroundService(intent);
   bound = bindService(intent,connection,BIND_AUTO_CREATE);
  } catch(SecurityException|IllegalStateException e) {
   changed("请允许附近设备权限");
  }
 }

 /**
  * The back action is finishSetup, so leaving this page also marks first setup as done.
  */
 private void showPermissions() {
  LinearLayout content = detailPage(
   Screen.PERMISSIONS,
   firstSetup ? "初次设置" : "权限与后台运行",
   this::finishSetup);
  ui.add(content,ui.label("连接阅读器",
    28,AppUi.INK,true),7);
  ui.add(content,ui.label(
    Build.VERSION.SDK_INT>=Build.VERSION_CODES.TIRAMISU
      ? "附近设备用于蓝牙连接和传书。通知权限用于显示 App 的连接状态。"
      : Build.VERSION.SDK_INT>=Build.VERSION_CODES.S
      ? "附近设备用于蓝牙连接。连接传书热点需要位置权限。"
      : "蓝牙扫描和连接传书热点需要位置权限。",
    15,AppUi.MUTED,false),5);
  // Recomputed on every build, so the card switches to "granted" after returning from settings.
  List<String> missing = runtimePermissions();
  // Once the system stops showing the request dialog, send the user to the app settings instead
  boolean settings = missing.isEmpty()
    || requestedSetupPermissions
    && missing.stream().noneMatch(
      this::shouldShowRequestPermissionRationale);
  ui.card(content,missing.isEmpty()?"系统权限已授予"
     :"授予系统权限",
    settings ? "打开系统设置中的应用权限" : "打开 Android 权限申请", true,
    settings ? this::openAppSettings : this::connectIfPermitted);
  ui.section(content,"锁屏同步");
  ui.card(content,"读取其他应用的通知",
    NotificationMirror.hasAccess(this)
      ? "已允许 · 可在常用页选择消息来源" : "可选 · 同步锁屏消息时开启",
    false,this::openNotificationAccess);
  // The battery card text and the settings screen it opens both depend on this exemption state.
  boolean exempt = getSystemService(PowerManager.class)
    .isIgnoringBatteryOptimizations(getPackageName());
  ui.card(content,"省电策略",
    exempt ? "已停用系统电池优化" : "建议将简书 Y1 设为不限制",
    false,()->openBatterySettings(exempt));
  ui.card(content,"后台活动与自启动",
    "部分手机需要另外开启",false,this::showAutostartHelp);
  // Only R and earlier get the background location card used for scanning while locked.
  if(Build.VERSION.SDK_INT<=Build.VERSION_CODES.R) {
   ui.card(content,"锁屏蓝牙扫描权限",
     granted(Manifest.permission.ACCESS_BACKGROUND_LOCATION)
      ? "已允许"
      : "在应用权限中将位置设为始终允许",
     false,this::openAppSettings);
  } addRecentsSetting(content);
 }

 /**
  * Turning the switch on only stores the preference; onPause applies it. Turning it off unhides
  * the task at once.
  */
 private void addRecentsSetting(LinearLayout content) {
  ui.section(content, "最近任务");
  LinearLayout setting = ui.stack();
  setting.setBackground(ui.shape(AppUi.CARD,
	    17, AppUi.LINE));
  setting.setPadding(dp(14),dp(4),dp(14),dp(12)); final SharedPreferences y1
      = getSharedPreferences("y1", MODE_PRIVATE);
  Switch hide = new Switch(this);
  hide.setText("隐藏后台卡片"); hide.setTextSize(17);
  hide.setTextColor(AppUi.INK); hide.setMinHeight(dp(48));
  hide.setChecked(y1.getBoolean(HIDE_RECENTS,false));
  hide.setOnCheckedChangeListener((button,checked)->{
   y1.edit().putBoolean(HIDE_RECENTS,checked).apply();
   if(!checked) setHiddenFromRecents(false);
  }); ui.add(setting,hide,0);
  ui.add(setting,ui.label("下次退到后台时从最近任务隐藏。可通过桌面图标重新打开。",
    13,AppUi.MUTED,false),0); ui.add(content,setting,9);
 }

 private void openAppSettings() {
  startActivity(new Intent(Settings.ACTION_APPLICATION_DETAILS_SETTINGS,
    Uri.parse("package:" + getPackageName())));
 }

 /**
  * An exempt app is shown the general exemption list; otherwise the direct request dialog. If
  * either screen is missing, app details open instead.
  */
 private void openBatterySettings(boolean exempt) {
  Intent intent = exempt ? new Intent(
   Settings.ACTION_IGNORE_BATTERY_OPTIMIZATION_SETTINGS)
   : new Intent(Settings.ACTION_REQUEST_IGNORE_BATTERY_OPTIMIZATIONS,
   Uri.parse("package:" + getPackageName()));
  try {startActivity(intent);}
  catch(ActivityNotFoundException e) {openAppSettings();}
 }

 private void showAutostartHelp() {
  new AlertDialog.Builder(this)
   .setTitle("后台活动与自启动")
   .setMessage("在系统设置或手机管家中找到「简书 Y1」。允许后台活动，"
     + "将电池用量设为「不限制」。如果手机提供「自启动」或"
     + "「应用启动管理」，也请打开。不同品牌的入口名称可能不同。")
   .setNegativeButton("关闭", null)
   .setPositiveButton("应用设置", (d, w) -> openAppSettings())
   .show();
 }

 /**
  * Stores the seen flag and starts the link only on first setup, then runs the deferred update
  * check that was skipped while setup was pending.
  */
 private void finishSetup() {
  if(firstSetup) {
   getSharedPreferences("y1",MODE_PRIVATE).edit()
    .putBoolean("setupGuideV2Seen",true).apply();
   firstSetup = false;
   if(hasBluetoothPermission()) startLink();
  }
  showDashboard();
  checkForUpdate(false);
 }

 /**
  * Ignores other request codes; rebuilds the setup page so its cards show the new grants.
  */
 @Override
 public void onRequestPermissionsResult(
   int requestCode, String[] permissions, int[] results) {
  super.onRequestPermissionsResult(
    requestCode, permissions, results);
  if(requestCode != PERMISSIONS) return;
  if(hasBluetoothPermission()) startLink();
  else changed("请允许蓝牙权限");
  if(currentScreen == Screen.PERMISSIONS) showPermissions();
 }

 /**
  * Status updates always go to deviceStatus. Messages with the Bluetooth-receive prefix also go to
  * the recording progress dialog while it is open.
  */
 @Override
 public void changed(String message) {
  deviceStatus = message;
  if(state != null) {
   state.setText(message);
   state.setVisibility(View.VISIBLE);
  }
  if(recordingProgress != null && message.startsWith("蓝牙接收")) {
   recordingProgress.setMessage(message);
  }
 }

 /**
  * Called once the reader reports in; it triggers the check only when a firmware version is known,
  * so firmware can be compared.
  */
 @Override
 public void readerReady() {
  if(link != null && link.firmwareVersion() != null) checkForUpdate(false);
 }

 /**
  * Automatic checks skip while inactive, during first setup or while finishing. Overlapping calls
  * only upgrade a running automatic check to manual. The fetch runs on the updates executor and
  * the result is applied on the UI thread.
  */
 private void checkForUpdate(boolean manual) {
  if(!active || firstSetup || isFinishing() || isDestroyed())
   return;
  if(checkingUpdate) {
   if(manual && !manualUpdateRequested) {
    manualUpdateRequested = true;
    Toast.makeText(this, "正在检查更新…", Toast.LENGTH_SHORT).show();
   }
   return;
  }
  SharedPreferences y1 = getSharedPreferences("y1", MODE_PRIVATE);
  String today = LocalDate.now().toString();
  boolean haveFirmware =
   link != null && link.firmwareVersion() != null;
  // Automatic checks run at most once a day
  if(!manual
   && today.equals(y1.getString(APP_UPDATE_DATE, ""))
   && (!haveFirmware
     || today.equals(y1.getString(FIRMWARE_UPDATE_DATE, ""))))
   return;
  // Prefers a validated network, so a process bound to the hotspot can still reach the update
  // server.
  Network network = internetNetwork();
  if(network == null) {
   if(manual) showUpdateResult(
    "无法检查更新", "请连接互联网后重试。");
   return;
  }
  checkingUpdate = true;
  // Reset at the start of each check; a manual tap during the check sets it again (above).
  manualUpdateRequested = manual;
  if(manual)
   Toast.makeText(this, "正在检查更新…", Toast.LENGTH_SHORT).show();
  updates.execute(() -> {
   UpdateInfo update = UpdateInfo.fetch(
    network, BuildConfig.UPDATE_FEED_URL);
   runOnUiThread(() -> {
    checkingUpdate = false;
    // Read and cleared together so the next check starts without a stale manual flag.
    boolean manualRequested = manualUpdateRequested;
    manualUpdateRequested = false;
    // Dropped when the user has left the app, so no dialog opens over another app.
    if(!active || isFinishing() || isDestroyed()) return;
    if(update != null) showUpdateReminder(
     update, y1, manualRequested);
    else if(manualRequested) showUpdateResult(
     "检查更新失败", "暂时无法读取版本信息，请稍后重试。");
   });
  });
 }

 /**
  * Each reminder shows only if a newer version exists and it has not been shown today, unless the
  * check is manual. BuildConfig.VERSION_NAME is the app version compared against and named in the
  * message.
  */
 private void showUpdateReminder(
  UpdateInfo update, SharedPreferences y1, boolean manual
 ) {
  String today = LocalDate.now().toString();
  String firmware = link == null ? null : link.firmwareVersion();
  boolean appReminder = update.hasAppUpdate(BuildConfig.VERSION_NAME)
    && (manual || !today.equals(y1.getString(APP_UPDATE_DATE, "")));
  boolean firmwareReminder = update.hasFirmwareUpdate(firmware)
    && (manual || !today.equals(
     y1.getString(FIRMWARE_UPDATE_DATE, "")));
  String firmwareMessage = "";
  // A manual check explains why firmware could not be compared: the reader is connected but sent
  // no version, or it is not connected.
  if(manual && firmware == null)
   firmwareMessage = link != null && link.available()
     ? "当前固件未上报版本号。"
     : "连接阅读器蓝牙后可检查固件更新。";
  if(!appReminder && !firmwareReminder) {
   if(manual) showUpdateResult("检查更新", firmwareMessage.isEmpty()
     ? "手机 App 和阅读器固件均已是最新版本。"
     : "手机 App 已是最新版本。\n" + firmwareMessage);
   return;
  }
  String message = update.reminder(
   appReminder ? BuildConfig.VERSION_NAME : null,
   firmwareReminder ? firmware : null);
  if(manual && !firmwareMessage.isEmpty())
   message += "\n\n" + firmwareMessage;
  // An automatic reminder joins the text of a dialog still on screen; a manual one replaces it.
  // The URL always follows the newest update info.
  boolean current =
    updateDialog != null && updateDialog.isShowing();
  // An automatic reminder is appended to a dialog that is still open
  updateDialogMessage = current && !manual
   ? updateDialogMessage + "\n" + message : message;
  updateDialogUrl = update.url;
  String display = updateDialogMessage
    + "\n\n下载地址\n" + updateDialogUrl;
  if(current) updateDialog.setMessage(display);
  else updateDialog = new AlertDialog.Builder(this)
    .setTitle("发现新版本")
    .setMessage(display)
    .setNegativeButton("稍后", null)
    .setPositiveButton(
     "复制链接",
     (d, w)->copyContact("链接", updateDialogUrl))
    .show();
  // Dates are stored only for reminders actually shown, so a part that was not due keeps its own
  // schedule.
  SharedPreferences.Editor edit = y1.edit();
  if(appReminder) edit.putString(APP_UPDATE_DATE, today);
  if(firmwareReminder) edit.putString(FIRMWARE_UPDATE_DATE, today);
  edit.apply();
 }

 private void showUpdateResult(String title, String message) {
  new AlertDialog.Builder(this)
   .setTitle(title).setMessage(message)
   .setPositiveButton("确定", null).show();
 }

 private void showAbout() {
  LinearLayout content = detailPage(
   Screen.ABOUT, "关于", this::showDashboard);
  ui.add(content, ui.label(
   "简书 Y1", 34, AppUi.INK, true),
   10);
  // Stays empty if the package lookup fails, which leaves the label without a version.
  String version = "";
  try {
   version = getPackageManager().getPackageInfo(
    getPackageName(), 0).versionName;
  } catch(PackageManager.NameNotFoundException ignored) {}
  ui.add(content, ui.label(
   "Android 应用 " + version,
   15, AppUi.MUTED, false), 3);
  ui.add(content, ui.label(
   "作者  Alex Example · Example Lab",
   17, AppUi.INK, false), 22);
  ui.card(content, "检查更新",
   "检查手机 App 和阅读器固件版本",
   false, ()->checkForUpdate(true));
  ui.section(content, "开源固件");
  ui.card(content, "GitHub 源码",
    "简书 Y1 固件 · GNU AGPL v3 或更新版本", false,
    ()->openLink(SOURCE));
 }

 private void showFeedback() {
  LinearLayout content = detailPage(
   Screen.FEEDBACK, "反馈与支持", this::showDashboard);
  ui.add(content,ui.label("欢迎反馈",
    28,AppUi.INK,true),8);
  ui.add(content,ui.label("遇到问题或有改进想法，"
    + "欢迎联系我。反馈时可以附上应用版本"
    + "和操作步骤。",15,AppUi.MUTED,false),6);
  // Falls back to copying the address when no mail app handles mailto.
  ui.card(content,"邮件联系",EMAIL,false,()->{
   try {
    startActivity(new Intent(Intent.ACTION_SENDTO,
     Uri.parse("mailto:" + EMAIL)));
   } catch(ActivityNotFoundException e) {
    copyContact("电子邮箱", EMAIL);
   }
  });
  ui.card(content,"复制 QQ 号","10000001",false,
   ()->copyContact("QQ 号","10000001"));
  ui.section(content,"支持项目");
  LinearLayout support = new LinearLayout(this);
  support.addView(payment("支付宝",R.drawable.support_alipay),
   new LinearLayout.LayoutParams(
    0,ViewGroup.LayoutParams.WRAP_CONTENT,1));
  LinearLayout.LayoutParams gap =
   new LinearLayout.LayoutParams(
    0,ViewGroup.LayoutParams.WRAP_CONTENT,1);
  gap.leftMargin = dp(8);
  support.addView(payment("微信支付",R.drawable.support_wechat),gap);
  ui.add(content,support, 9);
 }

 /**
  * A bordered card with a QR image capped at 180 dp high and a caption below.
  */
 private View payment(String name, int image) {
  LinearLayout card = ui.stack();
  card.setGravity(Gravity.CENTER_HORIZONTAL);
  card.setPadding(dp(8), dp(8), dp(8), dp(8));
  card.setBackground(ui.shape(AppUi.CARD,
   17, AppUi.LINE));
  ImageView view = new ImageView(this);
  view.setImageResource(image);
  view.setAdjustViewBounds(true);
  view.setMaxHeight(dp(180));
  view.setContentDescription(name + "收款二维码");
  card.addView(view, new LinearLayout.LayoutParams(
   ViewGroup.LayoutParams.MATCH_PARENT,
   ViewGroup.LayoutParams.WRAP_CONTENT));
  ui.add(card, ui.label(name, 14, AppUi.INK, true),
   3);
  return card;
 }

 /**
  * The clipboard is written unconditionally; only the toast depends on the API level.
  */
 private void copyContact(String label, String value) {
  getSystemService(ClipboardManager.class).setPrimaryClip(
   ClipData.newPlainText(label, value));
  // Android 13+ shows its own clipboard confirmation
  if(Build.VERSION.SDK_INT < Build.VERSION_CODES.TIRAMISU)
   Toast.makeText(
    this, "已复制" + label, Toast.LENGTH_SHORT).show();
 }

 /**
  * When no app can open the link, it is copied instead so the user can paste it.
  */
 private void openLink(String value) {
  try {
   startActivity(new Intent(
    Intent.ACTION_VIEW, Uri.parse(value)));
  } catch(ActivityNotFoundException e) {
   copyContact("链接", value);
  }
 }

 private void showReadingService(ReadingService service) {
  LinearLayout content = detailPage(
   service.screen, service.title, this::showDashboard);
  ui.card(content, "打开" + service.title,
    "在手机上打开", true,
    ()->openReadingApp(service));
  ui.card(content, "管理已下载图书",
    "查看或删除 Y1 上的下载", false,
    ()->showReadingDownloads(service));
 }

 /**
  * state is pointed at the Wi-Fi label so changed() messages also land there. The three commands
  * are answered later through message(), which fills the saved and nearby lists.
  */
 private void showReaderWifi() {
  if(!connected()) return;
  LinearLayout content = detailPage(
   Screen.WIFI, "Wi-Fi 管理", this::showDashboard);
  wifiStateText = ui.label(
   "正在读取阅读器 Wi-Fi 状态",
   15, AppUi.MUTED, false);
  state = wifiStateText;
  ui.add(content, wifiStateText, 7);
  ui.section(content, "已保存的网络");
  savedWifiNetworks = ui.stack();
  content.addView(savedWifiNetworks);
  // Resetting this makes refreshWifiNetworks use the scan's own saved flags until the new saved
  // list arrives.
  savedWifiLoaded = false;
  savedWifiNames.clear();
  ui.section(content, "附近的网络");
  ui.add(content, ui.action(
    "重新扫描 Wi-Fi",
    AppUi.SAGE, AppUi.GREEN,
    this::requestReaderWifiScan),
   7);
  wifiNetworks = ui.stack();
  content.addView(wifiNetworks);
  link.command("wifi status");
  link.command("wifi saved");
  requestReaderWifiScan();
 }

 // Drops the reply if the user has left the page in the meantime
 private void readForPage(
  String command, Consumer<String> callback
 ) {
  // pageView changes with every installView, so an identity mismatch means the user navigated
  // away; the reply is then dropped.
  View page = pageView;
  link.readText(command, value->{
   if(!active || isFinishing() || pageView != page)
    return;
   callback.accept(value);
  });
 }

 /**
  * Fetches the reader's download list as a JSON array of objects with id, title and optional
  * preview, and builds the page only after parsing succeeds, so a bad reply leaves the current
  * page in place.
  */
 private void showReadingDownloads(ReadingService service) {
  if(!connected()) return;
  String message = "无法读取" + service.title + "下载列表";
  // A firmware version that has not been reported skips this gate; otherwise UpdateInfo.isNewer
  // decides whether 1.0.12 is ahead of the reader.
  if(service == ReadingService.FANQIE
    && link.firmwareVersion() != null
    && UpdateInfo.isNewer(
     "1.0.12", link.firmwareVersion())) {
   changed("番茄下载管理需要 Y1 固件 1.0.12 或更高版本");
   return;
  }
  readForPage(service.protocol + " downloads", response->{
   if(response == null) {
    changed(message + "，请确认 TF 卡可用"
      + "且阅读器没有正在下载");
    return;
   }
   try {
    JSONArray array =
      new JSONArray(response);
    String[] titles = new String[array.length()];
    String[] ids = new String[array.length()];
    for(int i = 0; i < titles.length; i++) {
     JSONObject item = array.getJSONObject(i);
     ids[i] = item.getString("id");
     titles[i] = item.getString("title")
      + (item.optBoolean("preview") ? (
        service==ReadingService.FANQIE
       ? " · 含试读" : " · 试读") : "");
    }
    // Remembered so message() can match the delete reply to this page and refresh it.
    downloadService = service;
    LinearLayout content = detailPage(
     Screen.DOWNLOADS,
     service.title + "下载",
     ()->showReadingService(service));
    if(titles.length == 0)
     ui.section(content, "阅读器上暂无已下载图书");
    for(int i = 0; i < titles.length; i++) {
     String title = titles[i];
     String id = ids[i];
     ui.card(content, title, "管理下载", false,
       ()->new AlertDialog.Builder(this)
        .setTitle("从阅读器移除下载？")
        .setMessage(title)
        .setNegativeButton("取消", null)
        .setPositiveButton("删除", (d, w)->{
         // The delete goes out as "delete <protocol> <id>"; message() refreshes the list on an
         // "ok" reply.
         if(connected())
          link.command("delete " + service.protocol
           + " " + id);})
        .show());
    }
   } catch(JSONException e) {
    changed(message);
   }
  });
 }

 /**
  * Clears the list on screen before the command so old results do not mix with the new scan.
  */
 private void requestReaderWifiScan() {
  if(!connected()) return;
  wifiEntries.clear();
  refreshWifiNetworks();
  if(wifiStateText != null)
   wifiStateText.setText("正在扫描阅读器附近的 Wi-Fi");
  link.command("wifi scan");
 }

 /**
  * Rebuilt in full on each call; an empty list shows a placeholder.
  */
 private void refreshSavedWifiNetworks() {
  if(savedWifiNetworks == null) return;
  savedWifiNetworks.removeAllViews();
  if(savedWifiNames.isEmpty()) {
   TextView empty = new TextView(this);
   empty.setText("没有已保存的网络");
   savedWifiNetworks.addView(empty);
  }
  for(String ssid : savedWifiNames) {
   Button network = new Button(this);
   network.setAllCaps(false);
   network.setText(ssid);
   network.setOnClickListener(v->new AlertDialog.Builder(this)
    .setTitle(ssid)
    .setItems(new String[]{"连接", "修改密码", "删除"},
     (d, which)->{
      if(!connected()) return;
      if(which == 0) {
       // The SSID follows a newline, so SSIDs containing spaces reach the reader intact.
       link.command("wifi connect\n" + ssid);
      } else if(which == 1) {
       provisionReaderWifi(ssid);
      } else {
       new AlertDialog.Builder(this)
        .setTitle("删除已保存的网络？")
        .setMessage(ssid)
        .setNegativeButton("取消", null)
        .setPositiveButton("删除", (confirm, option)->{
         if(connected())
          link.command("wifi forget\n" + ssid);})
        .show();
      }
     })
    .setNegativeButton("取消", null)
    .show());
   savedWifiNetworks.addView(network);
  }
 }

 /**
  * Shows saved state and signal for each entry. A saved network connects directly; by name once
  * the saved list is loaded, otherwise by scan index. Any other entry goes to provisioning.
  */
 private void refreshWifiNetworks() {
  if(wifiNetworks == null) return;
  wifiNetworks.removeAllViews();
  for(WifiEntry entry : wifiEntries) {
   Button network = new Button(this);
   network.setAllCaps(false);
   boolean saved = savedWifiLoaded
     ? savedWifiNames.contains(entry.ssid) : entry.saved;
   network.setText((saved ? "已保存  " : "需手机配网  ")
    + entry.ssid + "  " + entry.rssi + " dBm");
   network.setOnClickListener(v->{
    if(!connected()) return;
    if(saved) {
     link.command(savedWifiLoaded
       ? "wifi connect\n" + entry.ssid
       : "wifi connect " + entry.index);
     changed("正在连接 " + entry.ssid);
    } else {
     provisionReaderWifi(entry.ssid);
    }
   });
   wifiNetworks.addView(network);
  }
 }

 /**
  * An empty password is sent as-is for open networks; SSID and password are newline-separated
  * after the command word.
  */
 private void provisionReaderWifi(String ssid) {
  EditText field = new EditText(this);
  field.setHint("Wi-Fi 密码，开放网络留空");
  field.setSingleLine(true);
  field.setInputType(InputType.TYPE_CLASS_TEXT
   | InputType.TYPE_TEXT_VARIATION_PASSWORD);
  new AlertDialog.Builder(this)
   .setTitle("配置 " + ssid)
   .setView(field)
   .setNegativeButton("取消", null)
   .setPositiveButton("连接", (d, which)->{
    if(connected()) {
     link.command("wifi provision\n" + ssid + "\n"
      + field.getText().toString());
     changed("正在配置阅读器 Wi-Fi");
    }
   }).show();
 }

 /**
  * Launches the installed app if there is a launch intent; any failure or a missing app falls back
  * to the service's website.
  */
 private void openReadingApp(ReadingService service) {
  try {
   Intent appIntent = getPackageManager()
    .getLaunchIntentForPackage(service.appPackage);
   if(appIntent != null) {
    startActivity(appIntent);
    return;
   }
  } catch(Exception ignored) {
  }
  openLink(service.url);
 }

 /**
  * Reader replies are matched from the most specific to the most general: all exact "wifi ..."
  * replies come before the generic "wifi " hotspot announcement, and named "ok"/"error" replies
  * before the catch-all "ok " and "error " branches. Moving a general branch up would swallow the
  * specific ones.
  */
 @Override
 public void message(String message) {
  if(message.startsWith("wifi network ")) {
   // Example: "wifi network 3 1 -67 Home Net" gives index 3, saved, -67 dBm and SSID "Home Net";
   // the limit of 4 keeps spaces in the SSID.
   String[] parts = message.substring(13).split(" ", 4);
   if(parts.length == 4) {
    wifiEntries.add(new WifiEntry(
     Integer.parseInt(parts[0]),
     "1".equals(parts[1]),
     Integer.parseInt(parts[2]), parts[3]));
    refreshWifiNetworks();
   }
  } else if(message.equals("wifi scan begin")) {
   wifiEntries.clear(); refreshWifiNetworks();
  } else if(message.equals("wifi scan end")) {
   if(wifiStateText != null)
    wifiStateText.setText("扫描完成，请选择已保存的网络或使用手机配网");
  } else if(message.equals("wifi scan error")) {
   if(wifiStateText != null)
    wifiStateText.setText("扫描失败，请重试");
  } else if(message.startsWith("wifi saved list ")) {
   try {
    // The list arrives as a JSON array of SSIDs after the 16-character prefix.
    JSONArray list =
     new JSONArray(message.substring(16));
    savedWifiNames.clear();
    for(int i = 0; i < list.length(); i++)
     savedWifiNames.add(list.getString(i));
    savedWifiLoaded = true;
    refreshSavedWifiNetworks(); refreshWifiNetworks();
   } catch(JSONException e) {
    changed("无法读取已保存的网络");
   }
  } else if(message.equals("wifi forget ok")) {
   if(wifiStateText != null)
    wifiStateText.setText("已删除保存的 Wi-Fi");
   // Re-reads the saved list so the removed network disappears from both lists.
   link.command("wifi saved");
  } else if(message.equals("wifi forget error")) {
   if(wifiStateText != null)
    wifiStateText.setText("无法删除这个已保存的 Wi-Fi");
  } else if(message.startsWith("wifi status ")) {
   if(wifiStateText != null)
    wifiStateText.setText(message.substring(12));
  } else if(message.equals("wifi provision ok")) {
   if(wifiStateText != null)
    wifiStateText.setText("阅读器 Wi-Fi 配置已保存，正在连接");
   link.command("wifi saved");
  } else if(message.equals("wifi provision error")) {
   if(wifiStateText != null)
    wifiStateText.setText("Wi-Fi 配置失败，请检查密码");
  } else if(message.equals("wifi connect ok")) {
   if(wifiStateText != null)
    wifiStateText.setText("阅读器正在连接 Wi-Fi");
  } else if(message.equals("wifi connect error")) {
   if(wifiStateText != null)
    wifiStateText.setText("无法连接这个已保存的 Wi-Fi");
  } else if(message.startsWith("wifi ")) {
   // The reader announced its transfer hotspot
   String[] parts=message.split(" ",3);
   if(parts.length==3&&"Jianshu-Y1".equals(parts[1])&&active
     &&web==null&&join==null
     &&currentScreen!=Screen.PERMISSIONS
     &&currentScreen!=Screen.TODO)
    openHotspotTask("books",false);
  } else if(message.equals("hotspot closed")) {
   // Tears the page down only when a transfer was open or being joined; a pending token read is
   // cancelled either way.
   boolean wasTransferring=join!=null||web!=null;
   hotspotToken=null;
   if(checkingHotspot) {
    checkingHotspot=false;
    if(link!=null) link.cancelRead();
   }
   if(wasTransferring) {
    closeTransfer();showDashboard();changed("阅读器已关闭传书");
   }
  } else if(message.equals("ok delete weread")
   || message.equals("error delete weread")
   || message.equals("ok delete fanqie")
   || message.equals("error delete fanqie")) {
   // Acts only when the downloads page for that same service is still shown; on success the list
   // is fetched again.
   if(active&&currentScreen==Screen.DOWNLOADS
     &&message.endsWith(" "+downloadService.protocol)) {
    changed(message.startsWith("ok ")
      ? "已从阅读器移除" : "删除失败，请稍后重试");
    if(message.startsWith("ok "))
     showReadingDownloads(downloadService);
   }
  } else if(message.equals("ok font")) {
   changed("字体已存入阅读器，可在「字体管理」中应用");
   if(active&&currentScreen==Screen.FONTS)
    showFontsOverBluetooth();
  } else if(message.equals("ok applied font")) {
   changed("阅读器已应用字体");
   if(active&&currentScreen==Screen.FONTS)
    showFontsOverBluetooth();
  } else if(message.equals("error applied font")) {
   changed("阅读器无法应用该字体");
  } else if(message.equals("error font")) {
   changed("字体导入失败，请确认阅读器的 SD 卡可写");
  } else if(message.equals("ok delete font")
   || message.equals("error delete font")) {
   changed(message.startsWith("ok ")
     ? "字体已删除" : "删除字体失败，请检查 SD 卡");
   if(active&&currentScreen==Screen.FONTS)
    showFontsOverBluetooth();
  } else if(message.equals("ok clear wallpaper")) {
   changed("已移除自定义图片");
  } else if(message.equals("error clear wallpaper")) {
   changed("删除图片失败，请检查 SD 卡");
  } else if(message.equals("ok delete picture")) {
   changed("图片已删除");
   if(active&&currentScreen==Screen.GALLERY)
    showGalleryOverBluetooth();
  } else if(message.equals("error delete picture")) {
   changed("删除图片失败，请检查 SD 卡");
   if(active&&currentScreen==Screen.GALLERY)
    showGalleryOverBluetooth();
  } else if(message.equals("ok recording")) {
   changed("录音列表已更新");
   if(active&&currentScreen==Screen.RECORDINGS)
    showRecordingsOverBluetooth();
  } else if(message.equals("error recording")) {
   changed("无法修改录音，请检查文件名和 SD 卡");
  } else if(message.startsWith("ok ")) {
   changed("阅读器已保存");
  } else if(message.equals("error remote disabled")) {
   changed("请先在阅读器的连接设置中启用蓝牙遥控翻页");
  } else if(message.startsWith("error ")) {
   changed("阅读器操作失败");
  }
 }

 /**
  * Besides answering, it reports the reason. On a page without a status line it also shows a toast
  * while the app is in front.
  */
 private boolean connected() {
  if(link != null && link.available()) return true;
  changed("请在 Y1 主页长按「一」，等待蓝牙连接");
  if(state == null && active)
   Toast.makeText(this,
    "请在 Y1 主页长按「一」，等待蓝牙连接",
    Toast.LENGTH_SHORT).show();
  return false;
 }

 private void showRemote() {
  if(!connected()) return;
  LinearLayout content = detailPage(
     Screen.REMOTE, "遥控翻页", this::showDashboard);
  ui.add(content,ui.label("在 Y1 的连接设置中启用"
    + "遥控翻页，然后打开正文。",15,AppUi.MUTED,false),8);
  ui.card(content,"下一页","",true,
    ()->{if(connected()) link.command("turn next");});
  ui.card(content,"上一页","",
    true,()->{if(connected()) link.command("turn previous");});
 }

 /**
  * Copies the picked font to a cache file under a 64 MB cap, bakes the reader glyph pack from it
  * and uploads over Bluetooth. message always holds the error for the current stage, so a failure
  * reports where it stopped. The staged file is deleted in every case, and the keep-alive stops
  * when the result is posted.
  */
 private void sendFont(Uri source) {
  if(generatingFont) return;
  generatingFont=true;
  changed("正在读取字体");
  fontHandler.post(fontKeepAlive);
  files.execute(() -> {
   String message = "无法读取字体";
   File staged=null; byte[] data=null; String fileName=null;
   try (Cursor info = getContentResolver().query(source,
     new String[]{OpenableColumns.DISPLAY_NAME},
     null, null, null);
     InputStream in = getContentResolver().openInputStream(source)) {
    if(info == null || !info.moveToFirst() || in == null)
     throw new IOException();
    fileName = info.getString(0);
    // Only .ttf or .otf names in any case are accepted; other files end with a message and no
    // upload.
    if(!fileName.toLowerCase(Locale.ROOT)
     .matches(".*\\.(ttf|otf)$")) {
     message = "请选择 TTF 或 OTF 字体";
    } else {
     staged = File.createTempFile(
      "y1-font-", ".sfnt", getCacheDir());
     try (OutputStream out =
      new FileOutputStream(staged)) {
      byte[] buffer = new byte[8192];
      long copied = 0; int count;
      while((count = in.read(buffer)) != -1) {
       copied += count;
       // The cap is checked while copying, so an oversized file fails before it is fully written;
       // 64 × 1024 × 1024 is 67,108,864 bytes.
       if(copied > 64L * 1024L * 1024L)
        throw new IOException(
         message = "该字体超过手机端可处理的 64 MB");
       out.write(buffer, 0, count);
      }
     }
     message = "字体字形生成失败，请确认文件可正常打开";
     runOnUiThread(()->{
      if(!isDestroyed()) changed("正在生成阅读器字形包");
     });
     data = FontSubset.bake(staged, done->runOnUiThread(()-> {
      if(!isDestroyed())
       changed("正在生成阅读器字形包 "
        + done + "/" + FontSubset.SIZE_COUNT);
     }));
    }
   } catch(IOException | RuntimeException e) {
    Log.w("Y1Font", message, e);
   } finally {
    if(staged != null) staged.delete();
   }
   // Replaces only the extension, case-insensitively: "Serif.TTF" becomes "Serif.y1font".
   String name = fileName == null ? ""
    : fileName.replaceFirst("(?i)\\.(ttf|otf)$", ".y1font");
   byte[] upload = data; String warning = message;
   runOnUiThread(()->{
    fontHandler.removeCallbacks(fontKeepAlive);
    generatingFont=false;
    if(isDestroyed()) return;
    if(upload == null) changed(warning);
    else if(connected()) link.uploadFont(name, upload);
   });
  });
 }

 // Keeps the Bluetooth link awake while the glyph pack is being generated
 private final Runnable fontKeepAlive = new Runnable() {
  @Override public void run() {
   if(!generatingFont) return;
   if(connected()) link.command("keep alive");
   fontHandler.postDelayed(this,20000);
  }
 };

 /**
  * The chosen index, 0 to 3, is sent as the lock mode.
  */
 private void chooseMode() {
  if(!connected()) return;
  String[] modes = {"图片", "待办", "消息", "融合"};
  new AlertDialog.Builder(this)
   .setTitle("锁屏模式")
   .setItems(modes, (dialog, mode)->link.command("set lock " + mode)).show();
 }

 /**
  * The reply is a JSON array of settings, each with a group name. LinkedHashMap keeps groups in
  * the order they first appear.
  */
 private void chooseDeviceSettings() {
  if(!connected()) return;
  readForPage("settings", response -> {
   if(response == null) {changed("无法读取设备设置");return;}
   try {
    Map<String, List<JSONObject>> groups = new LinkedHashMap<>();
    JSONArray array = new JSONArray(response);
    for(int i = 0; i < array.length(); i++) {
     JSONObject setting = array.getJSONObject(i);
     groups.computeIfAbsent(setting.getString("group"),
      name->new ArrayList<>()).add(setting);
    }
    showDeviceSettings(groups);
   } catch(JSONException e) {changed("无法读取设备设置");}
  });
 }

 /**
  * The back action rebuilds from the same map, so values changed in a group persist while the user
  * browses.
  */
 private void showDeviceSettings(Map<String, List<JSONObject>> groups) {
  LinearLayout content = detailPage(
   Screen.DEVICE_SETTINGS,"设备设置", this::showDashboard);
  groups.forEach((name, settings) -> ui.card(content, name, "", false,
    ()->showSettingsGroup(name, settings, ()->showDeviceSettings(groups))));
 }

 /**
  * Each setting opens a single-choice dialog whose checked item is its stored value. A pick sends
  * "set <id> <index>" and updates the local JSON so reopening shows the new choice.
  */
 private void showSettingsGroup(
  String group, List<JSONObject> settings, Runnable back) {
  LinearLayout content = detailPage(Screen.SETTINGS_GROUP,group,back);
  for(JSONObject item : settings) {
   String label = item.optString("label");
   JSONArray array = item.optJSONArray("options");
   String[] options = new String[array.length()];
   for(int i = 0; i < options.length; i++) options[i] = array.optString(i);
   ui.card(content, label, "", false, ()->new AlertDialog.Builder(this)
    .setTitle(label).setSingleChoiceItems(
     options, item.optInt("value"), (dialog, value)->{
      dialog.dismiss();
      if(!connected()) return;
      link.command("set " + item.optString("id") + " " + value);
      try {item.put("value",value);} catch(JSONException ignored) {}
     }).setNegativeButton("取消", null).show());
  }
 }

 /**
  * Bluetooth is preferred when connected; otherwise the hotspot page opens with the font task.
  */
 private void showFontManagement() {
  if(link!=null&&link.available()) showFontsOverBluetooth();
  else openHotspotTask("font",true);
 }

 private void importFont() {
  new AlertDialog.Builder(this)
   .setTitle("导入字体")
   .setMessage("蓝牙传输字体较慢，建议使用「传书」通道上传。")
   .setPositiveButton("使用传书",
     (d,w)->openHotspotTask("font",true))
   .setNegativeButton("继续用蓝牙",
     (d,w)->{if(connected()) chooseDocument(
       "*/*",FONT);}).show();
 }

 /**
  * Reply is an object with the active font path and a files array. An empty active path means the
  * built-in font; a file counts as in use when "/Fonts/<name>" matches case-insensitively.
  */
 private void showFontsOverBluetooth() {
  if(!connected()) return;
  readForPage("fonts", response -> {
   if(response==null){changed("无法读取字体列表");return;}
    try {
	 JSONObject info=new JSONObject(response);
     String active=info.getString("active");
     JSONArray array=info.getJSONArray("files");
     String[] names=new String[array.length()];
     for(int i=0;i<names.length;i++)
      names[i]=array.getJSONObject(i).getString("name");
     Arrays.sort(names,String.CASE_INSENSITIVE_ORDER);
     LinearLayout content=detailPage(
      Screen.FONTS,"字体管理",this::showDashboard);
     ui.card(content,"导入字体","优先使用传书通道",true,
      this::importFont);
     ui.section(content,"阅读器字体");
     ui.card(content,"内置字体",
      active.isEmpty()?"使用中":"恢复为内置字体",false,
      ()->{if(connected()) link.command("default font");});
     for(String name:names) {
      boolean current=active.equalsIgnoreCase("/Fonts/"+name);
      ui.card(content,name,
       current?"使用中":"应用或删除",false,
       ()->showFontActions(name,current));
     }
   } catch(JSONException e) {changed("无法读取字体列表");}
  });
 }

 private void showFontActions(String name,boolean current) {
  new AlertDialog.Builder(this).setTitle(name)
   .setItems(new String[]{"应用","删除"},(d,which)->{
    // Applying sends the command and returns without the delete confirmation.
    if(which==0){if(connected()) link.command(
      "use font "+name);return;}
    new AlertDialog.Builder(this)
     .setTitle("删除字体？")
     .setMessage(current?name+"\n删除后会切回内置字体。":name)
     .setNegativeButton("取消",null)
     .setPositiveButton("删除",(confirm,value)->{
      if(connected()) link.command("delete font "+name);}).show();
   }).setNegativeButton("返回", null).show();
 }

 /**
  * The hotspot page is preferred; without it the list is read over Bluetooth.
  */
 private void showGallery() {
  findHotspot(wifi->{
   if(wifi != null) openBrowserOn(wifi,"gallery");
   else showGalleryOverBluetooth();
  });
 }

 private void showGalleryOverBluetooth() {
  if(!connected()) return;
  readForPage("gallery", response -> {
   if(response == null) { changed("无法读取图库"); return; }
   try {
    JSONArray array =
    		new JSONArray(response);
    String[] names = new String[array.length()];
    for(int i = 0; i < names.length; i++)
     names[i] = array.getJSONObject(i).getString("name");
    Arrays.sort(names, String.CASE_INSENSITIVE_ORDER);
    LinearLayout content = detailPage(Screen.GALLERY,
      "图库管理", this::showDashboard);
    ui.card(content,"上传图片","选择并裁剪图片",true,
     ()->chooseWallpaper("gallery")); ui.section(content,
     names.length == 0 ? "SD 卡中暂无图片" : "SD 卡图片");
    for(String name : names)
     ui.card(content,name, "删除图片",
       false,()->confirmGalleryDelete(name));
   } catch(JSONException e) { changed("无法读取图库"); }
  });
 }

 private void confirmGalleryDelete(String name) {
  new AlertDialog.Builder(this)
   .setTitle("删除图片？").setMessage(name)
   .setNegativeButton("取消", null)
    .setPositiveButton("删除", (dialog, ignored)->{
     if(connected()) link.command("delete picture " + name);}).show();
 }

 private void showRecordings() {
  findHotspot(wifi -> {
   if(wifi != null) openBrowserOn(wifi, "recordings");
   else showRecordingsOverBluetooth();
  });
 }

 /**
  * Each entry shows the name and a short size from the reply's size field, such as "a.wav  ·  1.2
  * MB".
  */
 private void showRecordingsOverBluetooth() {
  if(!connected()) return;
  readForPage("recordings", response -> {
   if(response==null){changed("无法读取录音列表");return;}
   try {
    JSONArray array =
    		new JSONArray(response);
    String[] names=new String[array.length()];
    String[] labels=new String[array.length()];
    for(int i=0;i<names.length;i++) {
     JSONObject item=array.getJSONObject(i);
     names[i]=item.getString("name");
     labels[i]=names[i]+"  ·  "+Formatter.formatShortFileSize(this,
       item.getLong("size"));
    } LinearLayout content=detailPage(Screen.RECORDINGS,"录音管理",
      this::showDashboard);
     if(names.length==0) ui.section(content,"SD 卡中暂无录音");
     for(int i=0;i<names.length;i++){
     String name=names[i]; ui.card(content,labels[i],"导出、重命名或删除",false,
       ()->recordingActions(name));
    }
   } catch(JSONException e) {changed("无法读取录音列表");}});
 }

 /**
  * "Back" runs showRecordings, which probes the hotspot again before falling back to Bluetooth.
  */
 private void recordingActions(String name) {
  String[] options={"导出到手机","重命名","删除"};
  new AlertDialog.Builder(this).setTitle(name)
   .setItems(options,(d,which)->{
    if(which==0) downloadRecording(name);
    else if(which==1) renameRecording(name);
    else new AlertDialog.Builder(this).setTitle("删除录音？").setMessage(name)
      .setNegativeButton("取消",null).setPositiveButton("删除",(a,b)->{
       if(connected()) link.command("delete "+name);}).show();
   }).setNegativeButton("返回",(d,w)->showRecordings()).show();
 }

 /**
  * The last four characters are stripped for editing, so "memo.wav" shows "memo". Names with path
  * or reserved characters are rejected; ".wav" is appended unless present, so "Meeting" is sent as
  * "Meeting.wav". Old and new names go out newline-separated.
  */
 private void renameRecording(String oldName) {
  EditText field=new EditText(this); field.setSingleLine(true);
  field.setText(oldName.substring(0,oldName.length()-4));
  new AlertDialog.Builder(this).setTitle("重命名录音").setView(field)
   .setNegativeButton("取消",null).setPositiveButton("保存",(d,w)-> {
    String name=field.getText().toString().trim();
    if(name.isEmpty()||name.matches(".*[/\\\\:*?\"<>|].*"))
     {changed("请输入有效的录音名称");return;}
    if(!name.toLowerCase(Locale.ROOT).endsWith(".wav")) name+=".wav";
    if(connected()) link.command("rename "+oldName+"\n"+name);
   }).show();
 }

 /**
  * Runs one transfer at a time into a temp WAV. The progress dialog can only be closed by its
  * cancel button, which cancels the read. On success the file waits in cachedRecording for the
  * save picker; otherwise it is deleted.
  */
 private void downloadRecording(String name) {
  if(!connected()||recordingProgress!=null||cachedRecording!=null) return;
  File staged; BufferedOutputStream out;
  try {staged=File.createTempFile("y1-recording-",".wav",getCacheDir());}
  catch(IOException e) {changed("无法创建手机临时文件");return;}
  try {out=new BufferedOutputStream(new FileOutputStream(staged));}
  catch(IOException e) {staged.delete();changed("无法写入手机临时文件");return;}
  recordingProgress=new AlertDialog.Builder(this).setTitle("接收录音")
    .setMessage("正在连接阅读器").setNegativeButton("取消",(d,w)-> {
     if(link!=null) link.cancelRead();}).setCancelable(false).show();
  link.read("wav "+name,out,ok->{
   recordingProgress.dismiss();recordingProgress=null;
   if(!ok||isDestroyed()||isFinishing()) {staged.delete();changed("录音导出未完成");return;}
   cachedRecording=staged;
   startActivityForResult(new Intent(Intent.ACTION_CREATE_DOCUMENT)
     .setType("audio/wav").addCategory(Intent.CATEGORY_OPENABLE)
     .putExtra(Intent.EXTRA_TITLE,name),SAVE_RECORDING);});
 }

 /**
  * Leaving by back or by saving both go through leaveTodo, which hides the keyboard and clears the
  * editor reference.
  */
 private void editTodo() {
  LinearLayout content=detailPage(Screen.TODO,
    "编辑待办",this::leaveTodo);
  ui.add(content,ui.label("每行写一项。保存后，Y1"
    + " 下次锁屏时可拉取待办。",15,AppUi.MUTED,false),
    8);
  todoEditor=new EditText(this);
  todoEditor.setTextSize(17);
  todoEditor.setMinLines(6); todoEditor.setGravity(Gravity.TOP); todoEditor.setInputType(
    InputType.TYPE_CLASS_TEXT|InputType.TYPE_TEXT_FLAG_MULTI_LINE);
  todoEditor.setHint("例如：读完这章"); todoEditor.setPadding(
    dp(15),dp(13),dp(15), dp(13));
  todoEditor.setBackground(ui.shape(AppUi.CARD,
   18,
    AppUi.LINE)); todoEditor.setText(getSharedPreferences(
    "y1",MODE_PRIVATE).getString("todo",""));
  ui.add(content,todoEditor, 14);
  // Text is stored locally only; the reader pulls it the next time it locks.
  ui.add(content,ui.action("保存待办",
    AppUi.GREEN,AppUi.WHITE,()->{getSharedPreferences("y1",MODE_PRIVATE).edit().putString(
       "todo",todoEditor.getText().toString()).apply();
     leaveTodo(); changed("待办已保存，下次锁屏时更新");}),14);
}

 private void leaveTodo() {
  if(todoEditor!=null) {
   getSystemService(InputMethodManager.class)
     .hideSoftInputFromWindow(todoEditor.getWindowToken(),0);
   todoEditor=null;
  } showDashboard();
 }


 /**
  * From R the detail screen for this listener opens directly; if that fails, the general listener
  * list is used.
  */
 private void openNotificationAccess() {
  Intent intent=new Intent(Build.VERSION.SDK_INT>=Build.VERSION_CODES.R
   ? Settings.ACTION_NOTIFICATION_LISTENER_DETAIL_SETTINGS
   : Settings.ACTION_NOTIFICATION_LISTENER_SETTINGS);
  if(Build.VERSION.SDK_INT>=Build.VERSION_CODES.R) intent.putExtra(
    Settings.EXTRA_NOTIFICATION_LISTENER_COMPONENT_NAME,
    new ComponentName(this,NotificationMirror.class).flattenToString());
  try {startActivity(intent);}
  catch(ActivityNotFoundException e) {
   startActivity(new Intent(Settings.ACTION_NOTIFICATION_LISTENER_SETTINGS));
  }
 }

 /**
  * Lists apps that recently posted notifications plus those already chosen, sorted by label with
  * the locale's collator. The checkboxes edit the selected set in place, and it is written only on
  * Save.
  */
 private void chooseNotifications() {
  if(!NotificationMirror.hasAccess(this)) {
   new AlertDialog.Builder(this).setTitle("开启通知读取")
     .setMessage("请在系统设置中允许「简书 Y1 锁屏消息」读取通知"
       + "，再选择要同步到阅读器的应用。").setNegativeButton("取消",null)
     .setPositiveButton("打开设置",(d,w)->openNotificationAccess()).show();
   return;
  }
  Map<String,String> apps=NotificationMirror.availableApps(this);
  Set<String> selected=new HashSet<>(getSharedPreferences(
    "y1",MODE_PRIVATE).getStringSet("notificationApps",
    Collections.emptySet()));
  // Keep previously chosen apps listed even if they posted nothing recently
  for(String app:selected) apps.putIfAbsent(app,app);
  if(apps.isEmpty()) {changed("暂无可选应用");return;}
  List<Map.Entry<String,String>> entries=new ArrayList<>(apps.entrySet());
  entries.sort(Map.Entry.comparingByValue(Collator.getInstance()));
  String[] packages=new String[apps.size()]; CharSequence[] names
    =new CharSequence[entries.size()];
  boolean[] checked=new boolean[packages.length];
  for(int i=0;i<packages.length;i++) {
   packages[i]=entries.get(i).getKey(); names[i]=entries.get(i).getValue();
   checked[i]=selected.contains(packages[i]);
  } new AlertDialog.Builder(this).setTitle("锁屏消息应用")
    .setMultiChoiceItems(names,checked,
     (d,which,on)->{if(on) selected.add(packages[which]);
      else selected.remove(packages[which]);})
    .setNegativeButton("取消", null)
    .setPositiveButton("保存",(d,w)->getSharedPreferences("y1",MODE_PRIVATE).edit()
      .putStringSet("notificationApps",selected).apply()).show();
 }

 /**
  * The send button picks an image at once only when the panel is closed and a key and base URL are
  * stored. Otherwise it opens the panel, validates and saves the fields, and then picks. Config
  * can be typed, imported from a CSV or opened as a video guide.
  */
 private void showAiNote() {
  LinearLayout content=detailPage(Screen.AI_NOTE,"AI 便签",this::showDashboard);
  ui.add(content,ui.label("选一张截图，自动提取关键信息并发送到 Y1。截图会发给你配置的模型服务，"
    + "识别可能产生费用。",15,AppUi.MUTED,false),
    4);
  final SharedPreferences prefs=getSharedPreferences("ai-note",MODE_PRIVATE);
  aiChoose=ui.action("选择截图并发送",AppUi.GREEN,AppUi.WHITE,()-> {
   if(aiConfigPanel.getVisibility()==View.GONE&&hasSavedAiConfig(prefs))
    chooseImage(AI_NOTE_IMAGE);
   else {setAiConfigExpanded(true);if(saveAiConfig()) {
      setAiConfigExpanded(false);chooseImage(AI_NOTE_IMAGE);}}
  });
  ui.add(content,aiChoose, 14);
  aiStatusView=ui.label("",14,AppUi.GREEN,false);
  aiStatusView.setAccessibilityLiveRegion(View.ACCESSIBILITY_LIVE_REGION_POLITE);
  ui.add(content,aiStatusView,8); aiRetry=ui.action("重发已生成的便签",
    AppUi.SAGE,AppUi.GREEN,this::sendAiNote);
  ui.add(content,aiRetry,8); updateAiNote(); aiConfigToggle=ui.action("",
    AppUi.SAGE,AppUi.GREEN,()->setAiConfigExpanded(
     aiConfigPanel.getVisibility()==View.GONE));
  ui.add(content,aiConfigToggle,22);
  aiConfigPanel=ui.stack();
  ui.add(content,aiConfigPanel,3);
  aiKey=aiField(aiConfigPanel,"API Key","粘贴完整的 API Key",prefs.getString("key",""),InputType.TYPE_CLASS_TEXT
    |InputType.TYPE_TEXT_VARIATION_PASSWORD);
  aiBaseUrl=aiField(aiConfigPanel,"OpenAI 兼容地址","从百炼控制台复制 Base URL",prefs.getString("baseUrl",""),
    InputType.TYPE_CLASS_TEXT|InputType.TYPE_TEXT_VARIATION_URI);
  aiModel=aiField(aiConfigPanel,"模型名称",AiNoteClient.DEFAULT_MODEL,prefs.getString("model",AiNoteClient.DEFAULT_MODEL),
    InputType.TYPE_CLASS_TEXT|InputType.TYPE_TEXT_FLAG_NO_SUGGESTIONS);
  ui.add(aiConfigPanel,ui.action("保存配置",AppUi.SAGE,AppUi.GREEN,()-> {
   if(saveAiConfig()) {setAiConfigExpanded(false);
    Toast.makeText(this,"配置已保存",Toast.LENGTH_SHORT).show();}}),
    12);
  ui.card(aiConfigPanel,"导入百炼 CSV","自动填入 API Key 和调用地址",
   false,()->chooseDocument("*/*",AI_NOTE_CSV));
  ui.card(aiConfigPanel,"配置教程","观看视频教程",
   false,()->openLink(AI_NOTE_VIDEO_URL));
  // The panel starts open when no key or base URL is stored.
  setAiConfigExpanded(!hasSavedAiConfig(prefs));
  // Moves focus to the content so no field takes it and the keyboard stays hidden.
  content.setFocusableInTouchMode(true); content.requestFocus();
 }

 private boolean hasSavedAiConfig(SharedPreferences prefs) {
  return !prefs.getString("key","").isEmpty()
    && !prefs.getString("baseUrl","").isEmpty();
 }

 /**
  * Before hiding a focused panel, the keyboard is closed and focus moves to the toggle so it does
  * not vanish with the hidden field.
  */
 private void setAiConfigExpanded(boolean expanded) {
  if(!expanded && aiConfigPanel.hasFocus()) {
   getSystemService(InputMethodManager.class)
    .hideSoftInputFromWindow(aiConfigPanel.getWindowToken(),0);
   aiConfigToggle.requestFocus();
  }
  aiConfigPanel.setVisibility(expanded
    ? View.VISIBLE : View.GONE);
  aiConfigToggle.setText(expanded
    ? "收起模型配置" : "编辑模型配置");
 }

 /**
  * State saving is off so recreation does not restore stale text over the values loaded from
  * preferences. Autofill is off as well.
  */
 private EditText aiField(
  LinearLayout content, String label, String hint,
  String value, int inputType
 ) {
  TextView labelView=ui.label(label,14,AppUi.INK,true);
  EditText field=new EditText(this);
  field.setId(View.generateViewId());
  labelView.setLabelFor(field.getId()); ui.add(content,labelView,
    10);
  field.setSingleLine(true); field.setInputType(inputType);
  field.setHint(hint); field.setText(value); field.setTextSize(15);
  field.setSaveEnabled(false);
  field.setImportantForAutofill(View.IMPORTANT_FOR_AUTOFILL_NO);
  field.setPadding(dp(12),0,dp(12),0); field.setMinHeight(dp(48)); field.setTextColor(AppUi.INK); field.setBackground(ui.shape(
    AppUi.CARD,12, AppUi.LINE));
  ui.add(content,field,4); return field;
 }

 /**
  * The Config constructor validates the three fields and throws IOException with a readable
  * message, which is shown in a dialog; nothing is stored on failure.
  */
 private boolean saveAiConfig() {
  try {
   AiNoteClient.Config config=new AiNoteClient.Config(
     aiKey.getText().toString(),aiBaseUrl.getText().toString(),
     aiModel.getText().toString());
   getSharedPreferences("ai-note",MODE_PRIVATE).edit()
    .putString("key",config.apiKey)
    .putString("baseUrl",config.baseUrl)
    .putString("model",config.model).apply(); return true;
  } catch(IOException e) {
   new AlertDialog.Builder(this).setTitle("请检查模型配置")
    .setMessage(e.getMessage()).setPositiveButton("确定",null).show();
   return false;
  }
 }

 /**
  * Parses the CSV on the AI executor and fills the fields only if the AI page is still shown;
  * saving then validates it like manual input.
  */
 private void importAiConfig(Uri source) {
  aiNotes.execute(()->{
   try(InputStream input=getContentResolver().openInputStream(source)) {
    if(input == null) throw new IOException("无法打开 CSV");
    AiNoteClient.Config config =
      AiNoteClient.Config.fromBailianCsv(input);
    runOnUiThread(() -> {
     if(isDestroyed() || currentScreen != Screen.AI_NOTE)
      return;
     aiKey.setText(config.apiKey);
     aiBaseUrl.setText(config.baseUrl);
     aiModel.setText(config.model);
     if(saveAiConfig()) {
      setAiConfigExpanded(false);
      Toast.makeText(
       this, "百炼配置已导入",
       Toast.LENGTH_SHORT).show();
     }
    });
   } catch(IOException | SecurityException e) {
    runOnUiThread(() -> {
     if(isDestroyed() || currentScreen != Screen.AI_NOTE)
      return;
     Toast.makeText(
      this,
      "无法导入，请选择百炼导出的 API Key CSV",
      Toast.LENGTH_LONG).show();
    });
   }
  });
 }

 // Prefers a validated network, since the process may be bound to the reader's hotspot
 private Network internetNetwork() {
  ConnectivityManager manager=getSystemService(ConnectivityManager.class);
  Network active=manager.getActiveNetwork();
  NetworkCapabilities capabilities=manager.getNetworkCapabilities(active); if(capabilities!=null&&
    capabilities.hasCapability(NetworkCapabilities.NET_CAPABILITY_VALIDATED))
   return active; for(Network network:manager.getAllNetworks()) {
    capabilities=manager.getNetworkCapabilities(network);
    if(capabilities!=null&&capabilities.hasCapability(
      NetworkCapabilities.NET_CAPABILITY_VALIDATED)) return network;
  } return active;
 }

 /**
  * Decodes the screenshot, loads the prompt and layouts from assets, calls the model on a
  * validated network and packs the answer into a note image. Errors become a user message.
  * Everything runs on the AI executor and finishAiNote receives the outcome.
  */
 private void createAiNote(Uri image,AiNoteClient.Config config) {
  aiNoteWorking=true; aiNoteStatus="正在读取截图并识别…"; updateAiNote();
  aiNotes.execute(()->{byte[] result;String message;
   try {byte[] photo=aiNoteImage(image);
    String prompt=AiNoteClient.readText(getAssets().open(
      "ai-note/system-prompt.txt"));JSONObject layouts=new JSONObject(
      AiNoteClient.readText(getAssets().open("ai-note/layouts.json")));
    result=AiNoteRenderer.pack(layouts,AiNoteClient.recognize(
      config,internetNetwork(),prompt,photo)); message="便签已生成";}
   catch(IOException|JSONException|SecurityException e) {result=null;
    // Bad JSON from the model, service and unreadable-note errors (their own message), decode or
    // permission failures, and everything else each get a distinct message.
    message=e instanceof JSONException? "模型返回的便签格式有误，请换一张截图或检查模型设置"
      :e instanceof AiNoteClient.ServiceError||e instanceof AiNoteRenderer.Unreadable
      ? e.getMessage():e instanceof ImageDecoder.DecodeException||e instanceof SecurityException
      ? "无法读取截图，请重新选择图片":"识别未完成，请检查手机网络后重试";}
   byte[] finalResult=result; String finalMessage=message;
   runOnUiThread(()->finishAiNote(finalResult,finalMessage));});
 }

 /**
  * Scales the longest side down to 2560 px: 4000×3000 gives 0.64 and 2560×1920, while smaller
  * images keep their size. The bitmap is encoded as JPEG at quality 95 and recycled in every case.
  */
 private byte[] aiNoteImage(Uri source) throws IOException {
  Bitmap bitmap=ImageDecoder.decodeBitmap(ImageDecoder.createSource(
     getContentResolver(),source),(decoder,info,ignored)->{decoder.setAllocator(
    ImageDecoder.ALLOCATOR_SOFTWARE);int width=info.getSize().getWidth();
   int height=info.getSize().getHeight();double scale=Math.min(1,
    2560.0/Math.max(width,height));if(scale<1) decoder.setTargetSize(
    Math.max(1,(int)(width*scale)),Math.max(1,(int)(height*scale)));});
  try(ByteArrayOutputStream output=new ByteArrayOutputStream()) {
   if(!bitmap.compress(Bitmap.CompressFormat.JPEG,95,output))
    throw new IOException("无法读取图片");
   return output.toByteArray();
  } finally {bitmap.recycle();}
 }

 /**
  * A failed run keeps any earlier pending note. A new one is sent automatically only if the AI
  * page is still on screen; otherwise the retry button sends it.
  */
 private void finishAiNote(byte[] result,String message) {
  if ( isDestroyed() || isFinishing() ) return;
  aiNoteWorking=false; aiNoteStatus=message; if(result!=null)
   pendingAiNote=result;
  updateAiNote();
  if(result!=null&&currentScreen==Screen.AI_NOTE)
   sendAiNote();
 }

 /**
  * Skips while busy or with nothing pending; a failed send keeps the note for retry.
  */
 private void sendAiNote() {
  if(pendingAiNote==null||aiNoteWorking) return;
  aiNoteWorking=true; aiNoteStatus="正在发送到 Y1…"; updateAiNote();
  sendPicture("temporary",pendingAiNote,sent -> {
   aiNoteWorking=false; if(sent) pendingAiNote=null;
   aiNoteStatus=sent
     ? "AI 便签已发送到 Y1"
     : "发送未完成，连接 Y1 后可以重发";
   updateAiNote();});
 }

 /**
  * Does nothing off the AI page, since the view fields are null there.
  */
 private void updateAiNote() {
  if(currentScreen!=Screen.AI_NOTE||aiStatusView==null)
   return;
  aiChoose.setEnabled(!aiNoteWorking);
  aiStatusView.setText(aiNoteStatus);
  aiStatusView.setVisibility(aiNoteStatus.isEmpty()
    ? View.GONE : View.VISIBLE);
  aiRetry.setEnabled(!aiNoteWorking);
  aiRetry.setVisibility(pendingAiNote==null||aiNoteWorking
    ? View.GONE : View.VISIBLE);
 }

 // Uses the system photo picker where available, otherwise the gallery app
 private boolean chooseImage(int request) {
  if(Build.VERSION.SDK_INT>=Build.VERSION_CODES.TIRAMISU
    || (Build.VERSION.SDK_INT>=Build.VERSION_CODES.R
    && SdkExtensions.getExtensionVersion(
     Build.VERSION_CODES.R)>=2)) try {
   startActivityForResult(new Intent(MediaStore.ACTION_PICK_IMAGES).setType("image/*"),request);
   return true;
  } catch(ActivityNotFoundException fallback) {}
  Intent intent=new Intent(Intent.ACTION_PICK)
   .setDataAndType(MediaStore.Images.Media.EXTERNAL_CONTENT_URI,"image/*");
  try {startActivityForResult(intent,request);return true;}
  catch(ActivityNotFoundException e) {
   Toast.makeText(this,"手机上没有可用的相册",Toast.LENGTH_SHORT).show();
   return false;
  }
 }

 private void chooseDocument(String type,int request) {
  startActivityForResult(new Intent(Intent.ACTION_OPEN_DOCUMENT)
    .addCategory(Intent.CATEGORY_OPENABLE)
      .setType(type),request);
 }

 /**
  * The hotspot page handles the role when reachable; otherwise a Bluetooth page offers upload or
  * reset.
  */
 private void showWallpaperActions(
  String role, String title, String reset
 ) {
  findHotspot(wifi->{
   if(wifi != null) openBrowserOn(wifi, role);
   else {
    LinearLayout content=detailPage(Screen.WALLPAPER,
      title,this::showDashboard);
    ui.card(content,"上传图片","选取图片并预览裁剪效果",true,
      ()->chooseWallpaperOverBluetooth(role));
    ui.card(content,reset,"移除当前使用的自定义图片",false,
      ()->new AlertDialog.Builder(this).setTitle(reset + "？")
       .setNegativeButton("取消", null)
       .setPositiveButton("确认",(d,w)->{
        if(connected()) link.command("clear wallpaper " + role);})
       .show());
   }});
 }

 private void chooseWallpaper(String role) {
  findHotspot(wifi->{
   if(wifi!=null) openBrowserOn(wifi,role);
   else chooseWallpaperOverBluetooth(role);
  });
 }

 /**
  * The role is stored before picking because onActivityResult reads it when the image returns.
  */
 private void chooseWallpaperOverBluetooth(String role) {
  if(!connected()) return; wallpaperRole = role;
  chooseImage(WALLPAPER);
 }

 /**
  * Shows the crop view and a preview of the 568×758 output. Every change re-renders the output
  * into the same bitmap and keeps the bytes in upload[0], so "send" uploads exactly what the
  * preview shows. Spinner position 1 selects dithered black and white.
  */
 private void previewPicture(Bitmap source, String role) {
  ScrollView scroll = new ScrollView(this);
  LinearLayout layout = new LinearLayout(this);
  layout.setOrientation(LinearLayout.VERTICAL);
  layout.setPadding(dp(18), dp(8), dp(18), dp(8));
  scroll.addView(layout);
  LinearLayout scaleRow = new LinearLayout(this);
  layout.addView(scaleRow);
  Button fit = new Button(this);
  Button fill = new Button(this);
  fit.setText("完整保留"); fill.setText("裁剪填满");
  scaleRow.addView(fit,new LinearLayout.LayoutParams(0,
    ViewGroup.LayoutParams.WRAP_CONTENT,1));
  scaleRow.addView(fill,new LinearLayout.LayoutParams(0,
    ViewGroup.LayoutParams.WRAP_CONTENT,1));
  LinearLayout buttons = new LinearLayout(this);
  layout.addView(buttons);
  TextView description = new TextView(this);
  description.setPadding(0,dp(4),0,dp(10));
  layout.addView(description);
  TextView modeLabel = new TextView(this);
  modeLabel.setText("预览模式");
  layout.addView(modeLabel);
  Spinner mode = new Spinner(this);
  mode.setId(View.generateViewId());
  modeLabel.setLabelFor(mode.getId());
  ArrayAdapter<String>modeAdapter=new ArrayAdapter<>(this,
    android.R.layout.simple_spinner_item,
    new String[]{"灰度","黑白抖动"});
  modeAdapter.setDropDownViewResource(
    android.R.layout.simple_spinner_dropdown_item);
  mode.setAdapter(modeAdapter);
  layout.addView(mode);
  LinearLayout images = new LinearLayout(this);
  layout.addView(images);
  LinearLayout left = new LinearLayout(this);
  left.setOrientation(LinearLayout.VERTICAL);
  images.addView(left,new LinearLayout.LayoutParams(0,
    ViewGroup.LayoutParams.WRAP_CONTENT,1));
  TextView leftLabel = new TextView(this);
  leftLabel.setText("原图"); left.addView(leftLabel);
  LinearLayout right = new LinearLayout(this);
  right.setOrientation(LinearLayout.VERTICAL);
  LinearLayout.LayoutParams rightParams =
    new LinearLayout.LayoutParams(dp(88),
    ViewGroup.LayoutParams.WRAP_CONTENT);
  rightParams.setMarginStart(dp(12));
  images.addView(right,rightParams);
  TextView rightLabel = new TextView(this);
  rightLabel.setText("上传预览");
  right.addView(rightLabel);
  ImageView processed = new ImageView(this);
  processed.setContentDescription("上传画面预览");
  LinearLayout.LayoutParams imageParams =
    new LinearLayout.LayoutParams(
    ViewGroup.LayoutParams.MATCH_PARENT,dp(117));
  right.addView(processed,imageParams);
  // Output frame at the reader's screen size
  Bitmap target =
    Bitmap.createBitmap(WallpaperCropView.WIDTH,WallpaperCropView.HEIGHT,Bitmap.Config.ARGB_8888);
  // A one-element array so the update lambda can replace the bytes it captured.
  byte[][] upload = {null};
  WallpaperCropView cropView = new WallpaperCropView(this,source);
  left.addView(cropView,new LinearLayout.LayoutParams(
    ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));
  Runnable update = () -> {
   boolean fitted = cropView.keepsWholeImage();
   fit.setSelected(fitted); fill.setSelected(!fitted);
   fit.setTypeface(Typeface.DEFAULT,fitted?Typeface.BOLD:Typeface.NORMAL);
   fill.setTypeface(Typeface.DEFAULT,fitted?Typeface.NORMAL:Typeface.BOLD);
   String value = fitted
     ? "保留整张图片，空白处填白。"
     : "拖动裁剪框选区域，拖动四角调整大小。";
   description.setText(value);
   cropView.setContentDescription("原图。" + value);
   upload[0] = cropView.renderOutput(
    target,mode.getSelectedItemPosition() == 1);
   processed.setImageBitmap(target);
   processed.invalidate();
  };
  cropView.setOnCropChanged(update);
  mode.setOnItemSelectedListener(
   new AdapterView.OnItemSelectedListener() {
   @Override public void onItemSelected(
     AdapterView<?>parent,View view,
     int position,long id
   ) {update.run();}
   @Override public void onNothingSelected(
     AdapterView<?>parent) {}
  });
  fit.setOnClickListener(ignored -> {
   cropView.setKeepWholeImage(true); update.run();
  });
  fill.setOnClickListener(ignored -> {
   cropView.setKeepWholeImage(false);update.run();
  });
  // Rotates left or right by passing -1 or 1 to the crop view, then re-renders.
  for(int direction:new int[]{-1,1}) {
   Button rotate = new Button(this);
   rotate.setText(direction<0?"向左旋转":"向右旋转");
   rotate.setOnClickListener(ignored -> {
    cropView.rotate(direction); update.run();
   });
   buttons.addView(rotate,new LinearLayout.LayoutParams(0,
     ViewGroup.LayoutParams.WRAP_CONTENT,1));
  }
  update.run();
  new AlertDialog.Builder(this)
   .setTitle("裁剪与旋转")
   .setView(scroll)
   .setNegativeButton("取消",
    (dialog, which) -> {
     if("gallery".equals(role)) showGalleryOverBluetooth();
    })
   .setPositiveButton("发送",
    (dialog,which)->sendPicture(role,upload[0]))
   .show();
 }

 private void sendPicture(String role, byte[] payload) {
  sendPicture(role, payload, null);
 }

 // Uploads over the reader's hotspot when it is reachable and authorised, otherwise over Bluetooth
 private void sendPicture(
  String role, byte[] payload, Consumer<Boolean> result) {
  boolean gallery="gallery".equals(role);
  findHotspot(result != null, wifiNetwork->{
   String token = hotspotToken;
   if(wifiNetwork != null && token != null) {
   changed("Wi-Fi · 0% · 准备发送");
   files.execute(()->{
    String boundary = "Y1Picture" + System.nanoTime();
    String name = "图片-" + System.currentTimeMillis() + ".gray";
    // Gallery pictures are stored under /Pictures with no role; other roles are also applied as
    // that system image.
    String path = "/api/upload?path=" +
      Uri.encode("/Pictures/" + name) + (gallery ? "" :
      "&role=" + Uri.encode(role));
    byte[] before = ("--" + boundary + "\r\n"
      + "Content-Disposition: form-data; name=\"file\"; "
      + "filename=\"picture.gray\"\r\n"
      + "Content-Type: application/octet-stream\r\n\r\n")
      .getBytes(StandardCharsets.UTF_8);
    byte[] after = ("\r\n--" + boundary + "--\r\n")
      .getBytes(StandardCharsets.UTF_8);
    try {
     HttpURLConnection connection = (HttpURLConnection)
      wifiNetwork.openConnection(new URL(SITE + path));
     try {
      connection.setConnectTimeout(7000);
      connection.setReadTimeout(15000);
      connection.setRequestMethod("POST");
      connection.setDoOutput(true);
      // The length is the sum of the three parts, so the body streams without buffering. It must
      // match what is written below.
      connection.setFixedLengthStreamingMode(
       before.length + payload.length + after.length);
      connection.setRequestProperty("Authorization",
       "Bearer " + token);
      connection.setRequestProperty("Content-Type",
      "multipart/form-data; boundary=" + boundary);
      long started=SystemClock.elapsedRealtime();
      try (OutputStream output=connection.getOutputStream()) {
       output.write(before);
       int sent = 0;
       while(sent < payload.length) {
        int chunk = Math.min(8192,payload.length - sent);
        output.write(payload, sent, chunk);
        sent += chunk;
        // The elapsed time has a 0.1 s floor so the rate never divides by zero. Example: 16,384 of
        // 65,536 bytes after 2 s shows 25% and 8.0 KB/s.
        double seconds=Math.max(0.1,(SystemClock
          .elapsedRealtime()-started)/1000.0);
        String progress=String.format(Locale.ROOT,
         "Wi-Fi · %d%% · %.1f KB/s",sent*100/payload.length,
         sent/seconds/1024.0);
        runOnUiThread(()->changed(progress));
       }
       output.write(after);
      }
      int response = connection.getResponseCode();
      // A 401 is reported as an expired token; any other non-200 status as a save failure.
      if(response != HttpURLConnection.HTTP_OK)
       throw new IOException(
        response==HttpURLConnection.HTTP_UNAUTHORIZED
         ? "热点授权已过期，请重新进入传书"
         : "阅读器未能保存图片");
     } finally {connection.disconnect();}
     runOnUiThread(()->{
      changed("Wi-Fi · 图片已保存");
      if(gallery&&active&&web==null) showGallery();
      if(result!=null) result.accept(true);
     });
    } catch(IOException e) {
     runOnUiThread(()->{
      changed("Wi-Fi 发送失败 · " + e.getMessage());
      if(result!=null) result.accept(false);
     });
    }
   });
   } else {
    // After a successful gallery upload the list is refreshed, unless the transfer page is open.
    sendPictureOverBluetooth(role,payload,sent->{
     if(sent&&gallery&&active&&web==null)
      showGalleryOverBluetooth();
     if(result!=null) result.accept(sent);
    });
   }
 });
 }

 /**
  * If the reader supports it, the frames are compressed on the file executor and both raw and
  * compressed bytes are handed to the link. The activity state is checked again before the upload.
  */
 private void sendPictureOverBluetooth(
  String role, byte[] payload, Consumer<Boolean> result
 ) {
  if(!connected()) {
   result.accept(false);
   return;
  }
  if(!link.supportsWallpaperCompression()) {
   link.uploadWallpaper(role,payload,null,result);
   return;
  }
  files.execute(()->{
   byte[] compressed=
    WallpaperCropView.compressFrames(payload);
   runOnUiThread(()->{
    if(!isFinishing()&&!isDestroyed()) {
     if(connected())
      link.uploadWallpaper(
       role,payload,compressed,result);
     else result.accept(false);
    }});
  });
 }

 private void findHotspot(Consumer<Network> callback) {
  findHotspot(false,callback);
 }

 // Looks for a Wi-Fi network on the reader's subnet whose start page identifies the reader
 private void findHotspot(
  boolean allowInactive,Consumer<Network> callback) {
  ConnectivityManager manager = getSystemService(
  		ConnectivityManager.class);
  files.execute(() -> {
   Network found = null;
   for(Network network : manager.getAllNetworks()) {
    NetworkCapabilities caps =
      manager.getNetworkCapabilities(network);
    if(caps == null ||
     !caps.hasTransport(NetworkCapabilities.TRANSPORT_WIFI))
      continue;
    LinkProperties links =
     manager.getLinkProperties(network);
    if(links == null || links.getLinkAddresses().stream()
      .noneMatch(address->address.getAddress().getHostAddress()
       .startsWith("192.168.4."))) continue;
    try {
     HttpURLConnection connection =
     (HttpURLConnection) network.openConnection(
      new URL(SITE + "/"));
     connection.setConnectTimeout(1200);
     connection.setReadTimeout(1200);
     try (
      InputStream input = connection.getInputStream()) {
      byte[] bytes = new byte[512];
      int read = 0;
      while(read < bytes.length) {
       int count = input.read(bytes, read,
         bytes.length - read);
       if(count < 0) break;
       read += count;
      }
      String page = new String(
       bytes,0,read,
       StandardCharsets.UTF_8);
      if(page.contains("<title>简书 Y1</title>")) {
       found = network;
       break;
      }
     } finally {
      connection.disconnect();
     }
    } catch(IOException ignored) {}
   }
   Network result = found;
   runOnUiThread(()->{
    if((active||allowInactive)&&!isFinishing()
     &&!isDestroyed())
     callback.accept(result);
   });
  });
 }

 /**
  * Ignores the call if the page changed or a transfer is running. Without Bluetooth it can only
  * open a found network or explain. With Bluetooth it first reads the session token; an empty or
  * "closed" reply means no token. It then opens a found network, asks to join when a token exists,
  * or explains.
  */
 private void openHotspotTask(String task,boolean explainFailure) {
  View page=pageView;
  findHotspot(wifi->{
   if(pageView!=page||web!=null||join!=null||checkingHotspot) return;
   if(link==null||!link.available()) {
    if(wifi!=null) openBrowserOn(wifi,task);
    else if(explainFailure) showHotspotHelp();
    return;
   }
   checkingHotspot=true;
   link.readText("hotspot",token->{
    if(!checkingHotspot) return;
    checkingHotspot=false;
    if(!active||isFinishing()||pageView!=page||web!=null||join!=null)
     return;
    if(token==null||token.isEmpty()||"closed".equals(token)) token=null;
    hotspotToken=token;
    if(wifi!=null) openBrowserOn(wifi,task);
    else if(token!=null) requestHotspot(task);
    else if(explainFailure) showHotspotHelp();
   });
  });
 }

 private void showHotspotHelp() {
  new AlertDialog.Builder(this)
   .setTitle("连接阅读器热点")
   .setMessage("请先在阅读器上开启「传书」。也可在手机 Wi-Fi 设置中手动加入「Jianshu-Y1」，回到这里输入屏幕验证码。")
   .setPositiveButton("打开 Wi-Fi 设置",
    (d,w)->startActivity(new Intent(Settings.ACTION_WIFI_SETTINGS)))
   .setNegativeButton("关闭", null).show();
 }

 /**
  * Binding the whole process makes the WebView and later plain connections use the hotspot even
  * though it has no internet.
  */
 private void openBrowserOn(Network network,String task) {
  transferNetwork=network;getSystemService(ConnectivityManager.class)
   .bindProcessToNetwork(network);showBrowser(hotspotToken,task);
 }

 // Asks the system to join the reader's hotspot, which has no internet access
 private void requestHotspot(String task) {
  ConnectivityManager manager =
   getSystemService(ConnectivityManager.class);
  WifiNetworkSpecifier specifier =
   new WifiNetworkSpecifier.Builder()
   .setSsid("Jianshu-Y1") .build();
  NetworkRequest request = new NetworkRequest.Builder()
   .addTransportType(NetworkCapabilities.TRANSPORT_WIFI)
   .removeCapability(NetworkCapabilities.NET_CAPABILITY_INTERNET)
   .setNetworkSpecifier(specifier).build();
  join = new ConnectivityManager.NetworkCallback() {
   @Override public void onAvailable(Network network) {
    runOnUiThread(()->{if(join!=this) return;openBrowserOn(network,task);});
   }
   @Override public void onLost(Network lost) {
    runOnUiThread(()->{if(join!=this) return;
     closeTransfer();showDashboard(); changed("阅读器热点已断开");});
   }
   @Override public void onUnavailable() {
    runOnUiThread(()->{
     if(join!=this)return;
     closeTransfer();
     changed("请手动加入 Jianshu-Y1，再点「传书」");});
   }
  };
  try {manager.requestNetwork(request,join,30000);}
  catch(SecurityException|IllegalArgumentException e) {
   closeTransfer(); changed("请在「权限与后台运行」授权附近设备，或手动加入 Jianshu-Y1 后再点「传书」");
  }
 }

 /**
  * Answers a pending file chooser with null first so the page is not left waiting, then destroys
  * the WebView, unbinds the process, unregisters the join callback and forgets the token. It can
  * be called repeatedly.
  */
 private void closeTransfer() {
  if(browserUpload!=null) {
   browserUpload.onReceiveValue(null);
   browserUpload = null;
  }
  if(web != null) { web.destroy(); web = null; }
  ConnectivityManager manager =
   getSystemService(ConnectivityManager.class);
  if(transferNetwork != null) {
   manager.bindProcessToNetwork(null);
  }
  if(join != null) {
   try { manager.unregisterNetworkCallback(join); }
   catch(IllegalArgumentException ignored) {}
   join = null;
  }
  hotspotToken = null; transferNetwork = null;
 }

 /**
  * The token is placed in the URL fragment, which the WebView does not send in the request, so the
  * reader's page reads it in script.
  */
 private void showBrowser(String token,String task) {
  if(web != null) web.destroy();
  LinearLayout root = pageRoot(Screen.TRANSFER);
  LinearLayout header = new LinearLayout(this);
  header.setGravity(Gravity.CENTER_VERTICAL);
   header.setPadding(dp(14), dp(6), dp(14), dp(6));
  header.addView(ui.action(
    "‹ 返回", AppUi.SAGE, AppUi.GREEN,
    ()->{closeTransfer(); showDashboard();}));
  TextView title = ui.label("Y1 传书", 20, AppUi.INK, true);
  title.setPadding(dp(12), 0, 0, 0);
  header.addView(title);
  root.addView(header);
  web = new WebView(this);
  root.addView(web, new LinearLayout.LayoutParams(
   ViewGroup.LayoutParams.MATCH_PARENT, 0, 1));
  web.getSettings().setJavaScriptEnabled(true);
  web.getSettings().setDomStorageEnabled(true);
  web.getSettings().setAllowContentAccess(false);
  web.getSettings().setAllowFileAccess(false);
  web.setWebViewClient(new WebViewClient() {
   // Only the reader's own pages may load inside the transfer view
   @Override public boolean shouldOverrideUrlLoading(
    WebView view, WebResourceRequest request) {
    Uri url = request.getUrl();
    // Returning true blocks navigation, so only plain http URLs on the reader's host load here.
    return !(SITE.equals("http://" + url.getHost())
     && "http".equals(url.getScheme()));
   }
  });
  web.setWebChromeClient(new WebChromeClient() {
   // Only one chooser is served at a time; an older callback is answered with null. If every
   // accepted type is an image the photo picker opens, else a document picker that allows several
   // files for multiple mode.
   @Override public boolean onShowFileChooser(
    WebView view, ValueCallback<Uri[]> callback,
    FileChooserParams params
   ) {
    if(browserUpload != null)
     browserUpload.onReceiveValue(null);
    browserUpload = callback;
    String[] accepted = params.getAcceptTypes();
    boolean imagesOnly = accepted.length > 0
     && Arrays.stream(accepted)
     .allMatch(type->type.trim()
      .startsWith("image/"));
    if(imagesOnly) {
     if(!chooseImage(FILE_CHOOSER)) {
      browserUpload = null;
      callback.onReceiveValue(null);
     }
    } else {
     Intent chooser = new Intent(
      Intent.ACTION_OPEN_DOCUMENT)
      .addCategory(Intent.CATEGORY_OPENABLE)
      .setType("*/*")
      .putExtra(Intent.EXTRA_ALLOW_MULTIPLE,
       params.getMode()
        == FileChooserParams.MODE_OPEN_MULTIPLE);
     startActivityForResult(chooser, FILE_CHOOSER);
    }
    return true;
   }
  });
  // Only downloads from the reader are handled. The file name is the last segment of the path
  // parameter: "/Books/a.epub" gives "a.epub". The cookie is copied because the save happens later
  // on a plain connection.
  web.setDownloadListener((url, agent, disposition,type,length) -> {
   if(!url.startsWith(SITE + "/")) return; downloadUrl = url;
   downloadCookie = CookieManager.getInstance().getCookie(url);
   String name = Uri.parse(url).getQueryParameter("path");
   if(name == null) name = "y1-download";
   else name = name.substring(name.lastIndexOf('/') + 1);
   startActivityForResult(new Intent(Intent.ACTION_CREATE_DOCUMENT)
    .setType("application/octet-stream")
     .addCategory(Intent.CATEGORY_OPENABLE)
    .putExtra(Intent.EXTRA_TITLE, name), SAVE);});
  installView(root);
  web.loadUrl(SITE + "/?app=1&task=" + Uri.encode(task)
   + (token == null ? "" : "#y1session=" + Uri.encode(token)));
 }

 /**
  * The recording save and the file chooser are handled before the generic failure check, because
  * both must clean up when the picker is cancelled as well.
  */
 @Override protected void onActivityResult(
  int request,int result,Intent data) {
  super.onActivityResult(request, result, data);
  if(request==SAVE_RECORDING&&cachedRecording!=null) {
   File staged=cachedRecording;cachedRecording=null;
   Uri destination=result==RESULT_OK&&data!=null?data.getData():null;
   // A cancelled save deletes the received WAV at once; otherwise it is deleted after the copy.
   if(destination==null) {staged.delete();return;}
   files.execute(()->{
    try(InputStream input=new FileInputStream(staged);
     OutputStream output=getContentResolver().openOutputStream(destination,"w")) {
     if(output==null) throw new IOException();
     FileUtils.copy(input,output);
     runOnUiThread(()->changed("录音已保存到手机"));
    } catch(IOException e) {runOnUiThread(()->changed("无法保存录音"));}
    finally {staged.delete();}
   });return;
  }
  if(request == FILE_CHOOSER && browserUpload != null) {
   ValueCallback<Uri[]> callback = browserUpload; browserUpload = null;
   ArrayList<Uri> chosen = new ArrayList<>();
   if(result==RESULT_OK&&data!=null) {
    ClipData clip=data.getClipData();
    if(clip != null) {
     for(int i = 0; i < clip.getItemCount(); i++) {
      Uri uri=clip.getItemAt(i).getUri();
      if(uri!=null) chosen.add(uri);
     }
    }
    if(chosen.isEmpty() && data.getData()!=null)
     chosen.add(data.getData());
   }
   // Multiple picks come through ClipData and a single pick through getData; an empty result is
   // reported as null.
   callback.onReceiveValue(chosen.isEmpty()
    ? null : chosen.toArray(new Uri[0]));
   return;
  }
  if(result != RESULT_OK || data == null || data.getData() == null) {
   // A cancelled gallery upload returns to the gallery list.
   if(request==WALLPAPER&&"gallery".equals(wallpaperRole))
    showGalleryOverBluetooth();
   return;
  }
  Uri uri = data.getData();
  if(request==AI_NOTE_CSV) {
   if(currentScreen==Screen.AI_NOTE) importAiConfig(uri); return;
  }
  if(request == AI_NOTE_IMAGE) {
   if(currentScreen == Screen.AI_NOTE) {
    SharedPreferences prefs = getSharedPreferences(
     "ai-note", MODE_PRIVATE);
    try {
     createAiNote(uri,new AiNoteClient.Config(
      prefs.getString("key", ""),
      prefs.getString("baseUrl", ""),
      prefs.getString("model", AiNoteClient.DEFAULT_MODEL)));
    } catch(IOException e) {
     finishAiNote(null, e.getMessage());
    }
   }
   return;
  }
  // Decodes off the UI thread with a sample size of longest side / 1600: a 4032 px image decodes
  // at half size, a 1200 px image at full size.
  if(request == WALLPAPER) {
   String role = wallpaperRole;
   files.execute(()->{
    try {
     Bitmap image = ImageDecoder.decodeBitmap(
      ImageDecoder.createSource(getContentResolver(), uri),
      (decoder,info,source)->{decoder.setAllocator(
       ImageDecoder.ALLOCATOR_SOFTWARE);
       int size = Math.max(
        info.getSize().getWidth(),
        info.getSize().getHeight());
       decoder.setTargetSampleSize(Math.max(1, size / 1600));});
     runOnUiThread(()->previewPicture(image,role));
    } catch(Exception e) {
     runOnUiThread(()->changed("无法读取图片"));
    }
   });
   return;
  }
  if(request == FONT) {sendFont(uri);return;}
  if(request != SAVE) return;
  // The URL and cookie are copied before the worker runs so a newer download cannot change them
  // mid-copy. The connection uses the process default network, which openBrowserOn bound to the
  // hotspot, and does not follow redirects.
  String url = downloadUrl, cookie = downloadCookie;
  files.execute(()-> {
   try {
    HttpURLConnection connection =
     (HttpURLConnection) new URL(url).openConnection();
    try {
     connection.setConnectTimeout(10000);
     connection.setReadTimeout(20000);
     connection.setInstanceFollowRedirects(false);
     if(cookie!=null) connection.setRequestProperty(
      "Cookie", cookie);
     if(connection.getResponseCode()
      != HttpURLConnection.HTTP_OK)
      throw new IOException("下载失败");
     try(InputStream input = connection.getInputStream();
      OutputStream output =
       getContentResolver().openOutputStream(uri))
     { FileUtils.copy(input, output); }
    } finally { connection.disconnect(); }
    runOnUiThread(()->Toast.makeText(this, "下载已保存", Toast.LENGTH_SHORT).show());
   } catch(Exception e) {
    runOnUiThread(()->Toast.makeText(this, "下载失败", Toast.LENGTH_SHORT).show());
   }
  });
 }

 /**
  * Back closes a transfer first, then runs the page's own back action, then returns to the
  * dashboard, then to the first tab, and only then leaves the app.
  */
 @Override public void onBackPressed() {
  if(web != null) { closeTransfer(); showDashboard(); }
  else if(pageBack != null) pageBack.run();
  else if(currentScreen != Screen.DASHBOARD) showDashboard();
  else if(category != 0) selectCategory(0);
  else super.onBackPressed();}
}
