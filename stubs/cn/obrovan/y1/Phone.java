/*
 * Stand-in for the phone's system side that Robolectric records but does not carry out: the person
 * has allowed the runtime permissions, and LinkService is created, started, bound and stopped as
 * Android would do it. Call pump() while idling the main looper.
 */
package cn.obrovan.y1;

import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Application;
import android.content.ComponentName;
import android.content.Intent;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;

final class Phone {
 private static ServiceController<LinkService> link;
 private static boolean created;
 private static int starts;

 static void install() {
  shadowOf(app()).grantPermissions(Manifest.permission.BLUETOOTH_SCAN,
    Manifest.permission.BLUETOOTH_CONNECT, Manifest.permission.NEARBY_WIFI_DEVICES,
    Manifest.permission.POST_NOTIFICATIONS);
  fresh();
 }

 private static Application app() {return RuntimeEnvironment.getApplication();}

 /** A new LinkService instance that a bind or start will create. */
 private static void fresh() {
  link = Robolectric.buildService(LinkService.class); created = false;
  shadowOf(app()).setComponentNameAndServiceForBindService(
    new ComponentName(app(), LinkService.class), link.get().onBind(null));
 }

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
  return work;
 }
}
