/*
 * Stand-in for the Y1 reader, a Bluetooth LE device that can't be had here. It plugs into
 * Robolectric's Bluetooth shadows: the adapter is on, the reader advertises CONTROL (or LOCK when
 * it locks) to the phone's scans, and a connection offers the services LinkService looks up. It
 * speaks the reader's side of the protocol documented in LinkService and answers each command from
 * a small state of its own, so an upload, delete or setting changes what the next read shows.
 */
package cn.obrovan.y1;

import static org.robolectric.Shadows.shadowOf;

import android.app.PendingIntent;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCallback;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattDescriptor;
import android.bluetooth.BluetoothGattService;
import android.bluetooth.BluetoothManager;
import android.bluetooth.BluetoothProfile;
import android.bluetooth.le.BluetoothLeScanner;
import android.bluetooth.le.ScanRecord;
import android.bluetooth.le.ScanResult;
import android.bluetooth.le.ScanSettings;
import android.content.Context;
import android.content.Intent;
import android.os.SystemClock;
import java.io.ByteArrayOutputStream;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.zip.Inflater;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowBluetoothGatt;
import org.robolectric.shadows.ShadowBluetoothLeScanner;

public final class Reader {
 static final String ADDRESS = "C0:FF:EE:00:00:01";
 final BluetoothAdapter adapter;
 final BluetoothDevice device;
 String firmware = "1.0.12";
 boolean remoteEnabled, locked;
 int lockMode;
 /** What the phone sent in lock sessions, by resource ("todo", "messages"). */
 final Map<String, String> lockData = new LinkedHashMap<>();
 final List<String> commands = new ArrayList<>();
 final JSONArray settings = new JSONArray();
 final List<String> savedWifi = new ArrayList<>(List.of("Home"));
 /**
  * A fixed list, unlike a real reader, which would report whatever networks are actually in range.
  * Every scan sends these two networks in this order.
  */
 final List<String> nearbyWifi = List.of("Home", "Office Net");
 String wifiStatus = "未连接 Wi-Fi";
 final Map<String, byte[]> fonts = new LinkedHashMap<>(), gallery = new LinkedHashMap<>(),
   recordings = new LinkedHashMap<>(), wallpapers = new LinkedHashMap<>();
 String activeFont = "";
 final Map<String, JSONArray> downloads = new LinkedHashMap<>();
 /** The hotspot session token while the transfer hotspot is up, else null. */
 String hotspotToken;
 /** Files on the reader by path, as its hotspot web server stores and serves them. */
 final Map<String, byte[]> files = new LinkedHashMap<>();

 private BluetoothGatt gatt;
 private BluetoothGattCallback app;
 private boolean lockSession;
 private final ByteArrayOutputStream text = new ByteArrayOutputStream();
 private byte[] reading; private int readId = -1, readSent = -1;
 private String uploadKind, uploadName; private int uploadLength; private boolean uploadZip;
 private final ByteArrayOutputStream upload = new ByteArrayOutputStream();
 private String dataResource;
 private final ByteArrayOutputStream data = new ByteArrayOutputStream();

 private Reader(Context context) {
  adapter = context.getSystemService(BluetoothManager.class).getAdapter();
  shadowOf(adapter).setEnabled(true);
  device = adapter.getRemoteDevice(ADDRESS);
  shadowOf(device).setGattConnectionInterceptor(this::attach);
  try {
   settings.put(setting("sleep", "电源", "自动休眠", 1, "5 分钟", "15 分钟", "从不"));
   settings.put(setting("refresh", "显示", "全刷间隔", 0, "每页", "每 5 页", "每 10 页"));
   settings.put(setting("margin", "显示", "页边距", 1, "窄", "中", "宽"));
   downloads.put("weread", new JSONArray().put(new JSONObject().put("id", "w1").put("title", "三体")));
   downloads.put("fanqie", new JSONArray().put(new JSONObject().put("id", "f1").put("title", "凡人修仙传").put("preview", true)));
  } catch (JSONException e) {throw new IllegalStateException(e);}
  fonts.put("Serif.y1font", new byte[64]);
  gallery.put("cat.bin", new byte[32]);
  recordings.put("memo.wav", wav(8_000));
 }

 /** Starts 传书: the hotspot with a new session token, its web server, and the announcement; or stops it. */
 void hotspot(boolean up) {
  hotspotToken = up ? Long.toHexString(System.nanoTime()) : null;
  if (up) Hotspot.serve(this);
  if (gatt != null) send(up ? "wifi Jianshu-Y1 up" : "hotspot closed");
 }

 /** Puts a reader in range of the phone, switched off until {@link #on()}. */
 static Reader install(Context context) {return new Reader(context);}

 private static JSONObject setting(String id, String group, String label, int value, String... options)
   throws JSONException {
  return new JSONObject().put("id", id).put("group", group).put("label", label)
    .put("options", new JSONArray(Arrays.asList(options))).put("value", value);
 }

 private static byte[] wav(int samples) {
  ByteBuffer out = ByteBuffer.allocate(44 + samples * 2).order(ByteOrder.LITTLE_ENDIAN);
  out.put("RIFF".getBytes()).putInt(36 + samples * 2).put("WAVEfmt ".getBytes()).putInt(16)
    .putShort((short) 1).putShort((short) 1).putInt(16_000).putInt(32_000).putShort((short) 2)
    .putShort((short) 16).put("data".getBytes()).putInt(samples * 2);
  for (int i = 0; i < samples; i++) out.putShort((short) (Math.sin(i / 8.0) * 8_000));
  return out.array();
 }

 /** Long-pressing 一 on the reader's home page: it advertises the control service from now on. */
 void on() {
  locked = false;
  shadowOf(adapter.getBluetoothLeScanner()).addScanResult(advertisement(LinkService.CONTROL));
  advertise(LinkService.CONTROL);
 }

 /** The reader locks: it drops its connection and advertises the lock service so the phone opens a lock session. */
 void lock() {locked = true; off(); advertise(LinkService.LOCK);}

 /** Drops the current connection from the reader's side. */
 void off() {if (gatt != null) shadowOf(gatt).notifyDisconnection(ADDRESS); gatt = null;}

 ScanResult advertisement(UUID service) {
  ByteBuffer record = ByteBuffer.allocate(18).order(ByteOrder.LITTLE_ENDIAN).put((byte) 17).put((byte) 7)
    .putLong(service.getLeastSignificantBits()).putLong(service.getMostSignificantBits());
  return new ScanResult(device, ScanRecord.parseFromBytes(record.array()), -50, SystemClock.elapsedRealtimeNanos());
 }

 private void advertise(UUID service) {
  ScanResult result = advertisement(service);
  BluetoothLeScanner scanner = adapter.getBluetoothLeScanner();
  ShadowBluetoothLeScanner shadow = shadowOf(scanner);
  for (ShadowBluetoothLeScanner.ScanParams scan : shadow.getActiveScans()) {
   if (scan.scanFilters().stream().noneMatch(filter -> filter.matches(result))) continue;
   if (scan.scanCallback() != null) scan.scanCallback().onScanResult(ScanSettings.CALLBACK_TYPE_ALL_MATCHES, result);
   else try {
    scan.pendingIntent().send(RuntimeEnvironment.getApplication(), 0, new Intent()
      .putParcelableArrayListExtra(BluetoothLeScanner.EXTRA_LIST_SCAN_RESULT,
        new ArrayList<>(List.of(result))));
   } catch (PendingIntent.CanceledException ignored) {}
  }
  if (gatt != null && !shadowOf(gatt).isConnected()) shadowOf(gatt).notifyConnection(ADDRESS);
 }

 private static BluetoothGattService service(UUID id, UUID input, UUID event) {
  BluetoothGattService service = new BluetoothGattService(id, BluetoothGattService.SERVICE_TYPE_PRIMARY);
  service.addCharacteristic(new BluetoothGattCharacteristic(input,
    BluetoothGattCharacteristic.PROPERTY_WRITE, BluetoothGattCharacteristic.PERMISSION_WRITE));
  BluetoothGattCharacteristic notify = new BluetoothGattCharacteristic(event,
    BluetoothGattCharacteristic.PROPERTY_NOTIFY, BluetoothGattCharacteristic.PERMISSION_READ);
  notify.addDescriptor(new BluetoothGattDescriptor(LinkService.CCC,
    BluetoothGattDescriptor.PERMISSION_WRITE));
  service.addCharacteristic(notify);
  return service;
 }

 /** A phone's connectGatt: the reader's services are offered and, when it is on, it connects. */
 private void attach(BluetoothGatt connection) {
  ShadowBluetoothGatt shadow = shadowOf(connection);
  for (BluetoothGattService service : List.of(
    service(LinkService.CONTROL, LinkService.COMMAND, LinkService.EVENT),
    service(LinkService.LOCK, LinkService.LOCK_INPUT, LinkService.LOCK_EVENT))) {
   shadow.addDiscoverableService(service);
   for (BluetoothGattCharacteristic c : service.getCharacteristics())
    shadow.allowCharacteristicNotification(c);
  }
  app = shadow.getGattCallback();
  shadow.setGattCallback(new BluetoothGattCallback() {
   @Override public void onConnectionStateChange(BluetoothGatt g, int status, int state) {
    if (state == BluetoothProfile.STATE_DISCONNECTED && g == gatt) gatt = null;
    app.onConnectionStateChange(g, status, state);}
   @Override public void onMtuChanged(BluetoothGatt g, int mtu, int status) {app.onMtuChanged(g, mtu, status);}
   @Override public void onServicesDiscovered(BluetoothGatt g, int status) {app.onServicesDiscovered(g, status);}
   @Override public void onDescriptorWrite(BluetoothGatt g, BluetoothGattDescriptor d, int status) {
    lockSession = d.getCharacteristic().getUuid().equals(LinkService.LOCK_EVENT);
    app.onDescriptorWrite(g, d, status);}
   @Override public void onCharacteristicWrite(BluetoothGatt g, BluetoothGattCharacteristic c, int status) {
    app.onCharacteristicWrite(g, c, status); received(c.getValue());}
  });
  gatt = connection;
  if (!locked || lockMode > 0) shadow.notifyConnection(ADDRESS);
 }

 private void send(byte[] packet) {
  BluetoothGattCharacteristic event = gatt.getService(lockSession ? LinkService.LOCK : LinkService.CONTROL)
    .getCharacteristic(lockSession ? LinkService.LOCK_EVENT : LinkService.EVENT);
  app.onCharacteristicChanged(gatt, event, packet);
 }

 /** Sends text whole when it fits one notification, else in parts prefixed 5 and a last one 6. */
 void send(String message) {
  byte[] bytes = message.getBytes(StandardCharsets.UTF_8);
  if (bytes.length <= 244) {send(bytes); return;}
  for (int offset = 0; offset < bytes.length; offset += 243) {
   int count = Math.min(243, bytes.length - offset);
   byte[] packet = new byte[count + 1];
   packet[0] = (byte) (offset + count == bytes.length ? 6 : 5);
   System.arraycopy(bytes, offset, packet, 1, count);
   send(packet);
  }
 }

 private void received(byte[] packet) {
  if (packet == null || packet.length == 0) return;
  switch (packet[0]) {
   case 1: data.write(packet, 1, packet.length - 1); return;
   case 4:
    if (dataResource != null) lockData.put(dataResource, data.toString(StandardCharsets.UTF_8));
    dataResource = null; return;
   case 2: case 7:
    upload.write(packet, 1, packet.length - 1);
    if (packet[0] == 7) send("received " + upload.size());
    return;
   case 3: finishUpload(); return;
   case 5: case 6:
    text.write(packet, 1, packet.length - 1);
    if (packet[0] == 6) {String whole = text.toString(StandardCharsets.UTF_8); text.reset(); command(whole);}
    return;
   default: command(new String(packet, StandardCharsets.UTF_8));
  }
 }

 private void command(String line) {
  commands.add(line);
  String[] words = line.split(" ", 3);
  String rest = line.indexOf(' ') < 0 ? "" : line.substring(line.indexOf(' ') + 1);
  try {
   if (line.equals("hello")) hello();
   else if (words[0].equals("data")) {dataResource = rest; data.reset();}
   else if (words[0].equals("read")) read(Integer.parseInt(words[1]), words[2]);
   else if (words[0].equals("more")) more(Integer.parseInt(words[1]));
   else if (line.startsWith("cancel read ")) reading = null;
   else if (words[0].equals("wifi")) wifi(rest);
   else if (words[0].equals("turn")) {if (!remoteEnabled) send("error remote disabled");}
   else if (line.startsWith("set lock ")) {lockMode = Integer.parseInt(words[2]); send("ok lock");}
   else if (words[0].equals("set")) set(words[1], Integer.parseInt(words[2]));
   else if (line.equals("default font")) {activeFont = ""; send("ok applied font");}
   else if (words[0].equals("use")) {
    boolean known = fonts.containsKey(words[2]);
    if (known) activeFont = "/Fonts/" + words[2];
    send(known ? "ok applied font" : "error applied font");}
   else if (line.startsWith("delete font ")) send(remove(fonts, words[2]) + " delete font");
   else if (line.startsWith("delete picture ")) send(remove(gallery, words[2]) + " delete picture");
   else if (words[0].equals("delete") && downloads.containsKey(words[1])) deleteDownload(words[1], words[2]);
   else if (words[0].equals("delete")) send(remove(recordings, rest) + " recording");
   else if (words[0].equals("rename")) rename(rest.split("\n", 2));
   else if (line.startsWith("clear wallpaper ")) {wallpapers.remove(words[2]); send("ok clear wallpaper");}
   else if (words[0].equals("wall") || words[0].equals("wallz"))
    beginUpload("wallpaper", words[1], Integer.parseInt(words[2]), words[0].equals("wallz"));
   else if (words[0].equals("font")) beginUpload("font", words[2], Integer.parseInt(words[1]), false);
   else if (!line.equals("keep alive")) send("error unknown");
  } catch (JSONException | RuntimeException e) {send("error " + words[0]);}
 }

 private void hello() {
  if (lockSession) {
   send("ready");
   String poll = lockMode == 1 ? "todo" : lockMode == 2 ? "messages" : lockMode == 3 ? "both" : null;
   if (poll != null) send("poll " + poll);
   return;
  }
  send("firmware " + firmware); send("wall zip"); send("wall flow"); send("ready");
 }

 private static String remove(Map<String, byte[]> files, String name) {
  return files.remove(name) != null ? "ok" : "error";
 }

 private void set(String id, int value) throws JSONException {
  for (int i = 0; i < settings.length(); i++)
   if (settings.getJSONObject(i).getString("id").equals(id)) {
    settings.getJSONObject(i).put("value", value); send("ok set " + id); return;}
  send("error set " + id);
 }

 private void deleteDownload(String protocol, String id) throws JSONException {
  JSONArray list = downloads.get(protocol);
  for (int i = 0; i < list.length(); i++)
   if (list.getJSONObject(i).getString("id").equals(id)) {
    list.remove(i); send("ok delete " + protocol); return;}
  send("error delete " + protocol);
 }

 private void rename(String[] names) {
  boolean done = names.length == 2 && recordings.containsKey(names[0]) && !recordings.containsKey(names[1]);
  if (done) recordings.put(names[1], recordings.remove(names[0]));
  send(done ? "ok recording" : "error recording");
 }

 private void wifi(String request) {
  String[] parts = request.split("\n");
  switch (parts[0]) {
   case "status": send("wifi status " + wifiStatus); break;
   case "saved": send("wifi saved list " + new JSONArray(savedWifi)); break;
   case "scan":
    send("wifi scan begin");
    for (int i = 0; i < nearbyWifi.size(); i++)
     send("wifi network " + i + " " + (savedWifi.contains(nearbyWifi.get(i)) ? 1 : 0) + " "
       + (-48 - 9 * i) + " " + nearbyWifi.get(i));
    send("wifi scan end"); break;
   case "connect": {
    String ssid = parts.length > 1 ? parts[1] : null;
    boolean known = ssid != null && savedWifi.contains(ssid);
    if (known) wifiStatus = "已连接 " + ssid;
    send(known ? "wifi connect ok" : "wifi connect error"); break;}
   case "forget": send(parts.length > 1 && savedWifi.remove(parts[1]) ? "wifi forget ok" : "wifi forget error"); break;
   case "provision": {
    boolean ok = parts.length > 1 && nearbyWifi.contains(parts[1]);
    if (ok && !savedWifi.contains(parts[1])) savedWifi.add(parts[1]);
    send(ok ? "wifi provision ok" : "wifi provision error"); break;}
   default:
    if (parts[0].startsWith("connect ")) {
     int index = Integer.parseInt(parts[0].substring(8));
     boolean known = index < nearbyWifi.size() && savedWifi.contains(nearbyWifi.get(index));
     if (known) wifiStatus = "已连接 " + nearbyWifi.get(index);
     send(known ? "wifi connect ok" : "wifi connect error");
    } else send("wifi error");
  }
 }

 private byte[] file(String path) throws JSONException {
  switch (path) {
   case "settings": return utf8(settings.toString());
   case "fonts": {
    JSONArray files = new JSONArray();
    for (String name : fonts.keySet()) files.put(new JSONObject().put("name", name));
    return utf8(new JSONObject().put("active", activeFont).put("files", files).toString());}
   case "gallery": return utf8(names(gallery, false));
   case "recordings": return utf8(names(recordings, true));
   case "hotspot": return utf8(hotspotToken == null ? "closed" : hotspotToken);
   default:
    if (path.startsWith("wav ")) return recordings.get(path.substring(4));
    if (path.endsWith(" downloads")) {
     JSONArray list = downloads.get(path.substring(0, path.length() - 10));
     return list == null ? null : utf8(list.toString());}
    return null;
  }
 }

 private static String names(Map<String, byte[]> files, boolean sizes) throws JSONException {
  JSONArray list = new JSONArray();
  for (Map.Entry<String, byte[]> file : files.entrySet()) {
   JSONObject item = new JSONObject().put("name", file.getKey());
   list.put(sizes ? item.put("size", file.getValue().length) : item);
  }
  return list.toString();
 }

 private static byte[] utf8(String text) {return text.getBytes(StandardCharsets.UTF_8);}

 private void read(int id, String path) throws JSONException {
  byte[] bytes = file(path);
  if (bytes == null) {send(new byte[]{4, (byte) id}); return;}
  reading = bytes; readId = id; readSent = 0;
  int n = bytes.length;
  send(new byte[]{1, (byte) id, (byte) n, (byte) (n >> 8), (byte) (n >> 16), (byte) (n >> 24)});
 }

 private void more(int id) {
  if (reading == null || id != readId) return;
  if (readSent == reading.length) {reading = null; send(new byte[]{3, (byte) id}); return;}
  int count = Math.min(240, reading.length - readSent);
  byte[] packet = new byte[count + 2];
  packet[0] = 2; packet[1] = (byte) id;
  System.arraycopy(reading, readSent, packet, 2, count);
  readSent += count;
  send(packet);
 }

 private void beginUpload(String kind, String name, int length, boolean zip) {
  uploadKind = kind; uploadName = name; uploadLength = length; uploadZip = zip; upload.reset();
  send("upload " + kind);
 }

 private void finishUpload() {
  if (uploadKind == null) return;
  byte[] bytes = upload.toByteArray();
  boolean ok = bytes.length == uploadLength;
  if (ok && uploadZip) try {
   Inflater inflater = new Inflater(); inflater.setInput(bytes);
   ByteArrayOutputStream out = new ByteArrayOutputStream(); byte[] buffer = new byte[8192];
   while (!inflater.finished()) {
    int n = inflater.inflate(buffer);
    if (n == 0 && inflater.needsInput()) {ok = false; break;}
    out.write(buffer, 0, n);
   }
   bytes = out.toByteArray();
  } catch (java.util.zip.DataFormatException e) {ok = false;}
  if (ok && uploadKind.equals("font")) fonts.put(uploadName, bytes);
  else if (ok && uploadName.equals("gallery")) gallery.put("picture-" + (gallery.size() + 1) + ".bin", bytes);
  else if (ok) wallpapers.put(uploadName, bytes);
  send((ok ? "ok " : "error ") + uploadKind);
  uploadKind = null;
 }
}
