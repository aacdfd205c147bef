/*
 * Stand-in for the phone's system side that Robolectric records but does not carry out: the person
 * has allowed the runtime permissions, and LinkService is created, started, bound and stopped as
 * Android would do it, and scheduled jobs run. Call pump() while idling the main looper.
 * joinHotspot() puts the phone on the reader's Wi-Fi; notificationAccess() connects the listener.
 */
package cn.obrovan.y1;

import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.Application;
import android.app.NotificationManager;
import android.app.job.JobInfo;
import android.app.job.JobParameters;
import android.app.job.JobScheduler;
import android.app.job.JobService;
import android.content.ComponentName;
import android.content.ContentProvider;
import android.content.ContentValues;
import android.content.Intent;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.net.ConnectivityManager;
import android.net.LinkAddress;
import android.net.LinkProperties;
import android.net.Network;
import android.net.NetworkCapabilities;
import android.net.NetworkInfo;
import android.net.Uri;
import android.os.ParcelFileDescriptor;
import android.provider.OpenableColumns;
import java.io.File;
import java.io.FileNotFoundException;
import java.net.InetAddress;
import java.net.UnknownHostException;
import java.util.ArrayList;
import java.util.List;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowConnectivityManager;
import org.robolectric.shadows.ShadowNetwork;
import org.robolectric.shadows.ShadowNetworkCapabilities;
import org.robolectric.shadows.ShadowNetworkInfo;

final class Phone {
 private static ServiceController<LinkService> link;
 private static boolean created;
 private static int starts;

 static void install() {
  // A new process: the app's static memos start empty.
  for (String[] memo : new String[][]{{"LockScanReceiver", "armedAddress", ""}, {"NotificationMirror", "listener", null},
    {"LinkService", "running", null}}) try {
   java.lang.reflect.Field field = Class.forName("cn.obrovan.y1." + memo[0]).getDeclaredField(memo[1]);
   field.setAccessible(true); field.set(null, memo[2]);
  } catch (ReflectiveOperationException e) {throw new IllegalStateException(e);}
  shadowOf(app()).grantPermissions(Manifest.permission.BLUETOOTH_SCAN,
    Manifest.permission.BLUETOOTH_CONNECT, Manifest.permission.NEARBY_WIFI_DEVICES,
    Manifest.permission.POST_NOTIFICATIONS);
  Robolectric.setupContentProvider(Documents.class, "phone.documents");
  fresh(); jobs.clear();
 }

 private static Application app() {return RuntimeEnvironment.getApplication();}

 /** A new LinkService instance that a bind or start will create. */
 private static void fresh() {
  link = Robolectric.buildService(LinkService.class); created = false;
  shadowOf(app()).setComponentNameAndServiceForBindService(
    new ComponentName(app(), LinkService.class), link.get().onBind(null));
 }

 /** The system picker the activity opened last returns the given file, or is cancelled with null. */
 static void pick(Activity activity, Uri picked) {
  ShadowActivity.IntentForResult request = shadowOf(activity).getNextStartedActivityForResult();
  if (request == null) throw new AssertionError("no picker was opened");
  shadowOf(activity).receiveResult(request.intent, picked == null ? Activity.RESULT_CANCELED
    : Activity.RESULT_OK, picked == null ? null : new Intent().setData(picked));
 }

 /** A file as the system's document picker hands it on: a content URI with its name and size. */
 static Uri document(File file) {
  return new Uri.Builder().scheme("content").authority("phone.documents").path(file.getAbsolutePath()).build();
 }

 /** The system's documents provider: names, sizes and contents of the files on this machine. */
 public static final class Documents extends ContentProvider {
  @Override public boolean onCreate() {return true;}
  @Override public Cursor query(Uri uri, String[] columns, String selection, String[] args, String order) {
   File file = new File(uri.getPath());
   MatrixCursor cursor = new MatrixCursor(columns == null
     ? new String[]{OpenableColumns.DISPLAY_NAME, OpenableColumns.SIZE} : columns);
   MatrixCursor.RowBuilder row = cursor.newRow();
   for (String column : cursor.getColumnNames())
    row.add(column.equals(OpenableColumns.SIZE) ? (Object) file.length() : file.getName());
   return cursor;
  }
  @Override public ParcelFileDescriptor openFile(Uri uri, String mode) throws FileNotFoundException {
   return ParcelFileDescriptor.open(new File(uri.getPath()), ParcelFileDescriptor.parseMode(mode));
  }
  @Override public String getType(Uri uri) {return null;}
  @Override public Uri insert(Uri uri, ContentValues values) {return null;}
  @Override public int delete(Uri uri, String selection, String[] args) {return 0;}
  @Override public int update(Uri uri, ContentValues values, String selection, String[] args) {return 0;}
 }

 /** Joins the reader's hotspot: a Wi-Fi network without internet whose address is on the reader's subnet. */
 static Network joinHotspot() {
  Network network = ShadowNetwork.newInstance(41);
  NetworkCapabilities capabilities = ShadowNetworkCapabilities.newInstance();
  shadowOf(capabilities).addTransportType(NetworkCapabilities.TRANSPORT_WIFI);
  LinkProperties links = new LinkProperties();
  try {links.addLinkAddress(new LinkAddress(InetAddress.getByAddress(new byte[]{(byte) 192, (byte) 168, 4, 2}), 24));
  } catch (UnknownHostException e) {throw new IllegalStateException(e);}
  ShadowConnectivityManager connectivity = shadowOf(app().getSystemService(ConnectivityManager.class));
  connectivity.addNetwork(network, ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.CONNECTED,
    ConnectivityManager.TYPE_WIFI, 0, true, NetworkInfo.State.CONNECTED));
  connectivity.setNetworkCapabilities(network, capabilities);
  connectivity.setLinkProperties(network, links);
  return network;
 }

 /** The person allows notification access, and the system binds NotificationMirror as the listener. */
 static NotificationMirror notificationAccess() {
  shadowOf(app().getSystemService(NotificationManager.class))
    .setNotificationListenerAccessGranted(new ComponentName(app(), NotificationMirror.class), true);
  NotificationMirror mirror = Robolectric.buildService(NotificationMirror.class).create().get();
  mirror.onListenerConnected(); return mirror;
 }

 /** The system ends the app's process in the background: LinkService is gone. */
 static void kill() {if (created) {link.destroy(); fresh();}}

 /** The jobs that JobScheduler has started, in order. */
 static final List<JobService> jobs = new ArrayList<>();

 static LinkService link() {return created ? link.get() : null;}

 /** Carries out the service starts, binds and stops the app asked for; true if there were any. */
 static boolean pump() {
  boolean work = false;
  if (!created && !shadowOf(app()).getBoundServiceConnections().isEmpty()) {
   link.create(); created = work = true;}
  for (Intent started; (started = shadowOf(app()).getNextStartedService()) != null; work = true)
   if (LinkService.class.getName().equals(started.getComponent().getClassName())) {
    if (!created) {link.create(); created = true;}
    link.withIntent(started).startCommand(0, ++starts);
   }
  for (Intent stopped; (stopped = shadowOf(app()).getNextStoppedService()) != null; work = true)
   if (created && LinkService.class.getName().equals(stopped.getComponent().getClassName())) {
    link.destroy(); fresh();}
  JobScheduler scheduler = app().getSystemService(JobScheduler.class);
  for (JobInfo job : scheduler.getAllPendingJobs()) try {
   scheduler.cancel(job.getId()); work = true;
   JobService service = Robolectric.buildService(Class.forName(job.getService().getClassName()).asSubclass(JobService.class)).create().get();
   jobs.add(service);
   service.onStartJob(new JobParameters(null, null, job.getId(), job.getExtras(), null, null, 0, false, false, false, null, null, null));
  } catch (ClassNotFoundException e) {throw new IllegalStateException(e);}
  return work;
 }
}
