/*
 * Keeps a system-run Bluetooth LE scan for the saved reader registered and turns its sightings
 * into sync work. arm starts a low-power scan filtered on the reader's address and the LOCK
 * service, with results delivered to this receiver through one PendingIntent. disarm stops the
 * scan through that same PendingIntent and cancels any pending job. onReceive takes the newest
 * sighting and either hands the device to LinkService or schedules LockSyncJob. The static
 * armedAddress records which address this process has registered, and the saved backgroundLockScan
 * flag gates everything.
 */
package cn.obrovan.y1;

import android.Manifest;
import android.app.PendingIntent;
import android.app.job.JobInfo;
import android.app.job.JobScheduler;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothManager;
import android.bluetooth.le.BluetoothLeScanner;
import android.bluetooth.le.ScanCallback;
import android.bluetooth.le.ScanFilter;
import android.bluetooth.le.ScanResult;
import android.bluetooth.le.ScanSettings;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.os.Build;
import android.os.ParcelUuid;
import android.os.PersistableBundle;
import android.util.Log;

import java.util.Collections;
import java.util.List;

/** Registers the background lock scan and turns its results into a lock sync job. */
public final class LockScanReceiver extends BroadcastReceiver {
    private static final String ACTION = "cn.obrovan.y1.LOCK_SCAN";
    /**
     * Empty means nothing is known to be registered in this process; it is also reset on scan
     * errors and on Bluetooth restart.
     */
    private static String armedAddress = "";

    private static SharedPreferences preferences(Context context) {
        return context.getSharedPreferences("y1", Context.MODE_PRIVATE);
    }

    static String readerAddress(Context context) {
        return preferences(context).getString("readerAddress", "");
    }

    static boolean enabled(Context context) {
        return preferences(context).getBoolean("backgroundLockScan", false);
    }

    /**
     * The same request code and action always give the same PendingIntent, which is what lets
     * disarm stop the scan that arm started. From Android 12 it is mutable so the system can add
     * the results and error code to it.
     */
    private static PendingIntent callback(Context context) {
        int flags = PendingIntent.FLAG_UPDATE_CURRENT
                | (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S
                        ? PendingIntent.FLAG_MUTABLE : 0);
        return PendingIntent.getBroadcast(context, 2,
                new Intent(context, LockScanReceiver.class).setAction(ACTION), flags);
    }

    private static BluetoothLeScanner scanner(Context context) {
        BluetoothAdapter adapter = context.getSystemService(BluetoothManager.class).getAdapter();
        return adapter == null ? null : adapter.getBluetoothLeScanner();
    }

    static void arm(Context context) {
        String address = readerAddress(context);
        // Does nothing without a saved address, when that address is already registered, or on
        // Android 11 and below without background location permission.
        if (address.isEmpty() || address.equals(armedAddress)
                || (Build.VERSION.SDK_INT <= Build.VERSION_CODES.R
                && context.checkSelfPermission(Manifest.permission.ACCESS_BACKGROUND_LOCATION)
                != PackageManager.PERMISSION_GRANTED)) return;
        try {
            BluetoothLeScanner scanner = scanner(context);
            if (scanner == null) return;
            PendingIntent callback = callback(context);
            ScanFilter filter = new ScanFilter.Builder().setDeviceAddress(address)
                    .setServiceUuid(new ParcelUuid(LinkService.LOCK)).build();
            int result = scanner.startScan(Collections.singletonList(filter),
                    new ScanSettings.Builder().setScanMode(ScanSettings.SCAN_MODE_LOW_POWER).build(),
                    callback);
            // A scan already running for this PendingIntent counts as success, so both outcomes
            // record the address and save the enabled flag.
            if (result == ScanCallback.SCAN_FAILED_ALREADY_STARTED) {
                armedAddress = address;
                preferences(context).edit().putBoolean("backgroundLockScan", true).apply();
            } else if (result == 0) {
                armedAddress = address;
                preferences(context).edit().putBoolean("backgroundLockScan", true).apply();
            } else {
                Log.w("Y1LockSync", "Could not register background scan: " + result);
            }
        } catch (IllegalStateException | SecurityException exception) {
            Log.w("Y1LockSync", "Background scan unavailable", exception);
        }
    }

    /** Forgets the armed registration and registers the scan again. */
    static void bluetoothRestarted(Context context) {
        // Clearing the memo first stops arm from returning early for an address it still thinks is
        // registered.
        armedAddress = "";
        arm(context);
    }

    static void disarm(Context context) {
        armedAddress = "";
        preferences(context).edit().remove("backgroundLockScan").apply();
        // Cancelling the job keeps an already scheduled sync from running after the feature is
        // turned off.
        context.getSystemService(JobScheduler.class).cancel(LockSyncJob.ID);
        PendingIntent callback = callback(context);
        try {
            BluetoothLeScanner scanner = scanner(context);
            if (scanner != null) scanner.stopScan(callback);
        } catch (IllegalStateException | SecurityException ignored) {
            Log.d("Y1LockSync", "Bluetooth unavailable during scan cleanup");
        }
        callback.cancel();
    }

    @Override public void onReceive(Context context, Intent intent) {
        if (!ACTION.equals(intent.getAction()) || !enabled(context)) return;
        // A non-zero error means the scan failed to start; clearing the memo lets the next arm
        // register again.
        int setupError = intent.getIntExtra(BluetoothLeScanner.EXTRA_ERROR_CODE, 0);
        if (setupError != 0) {
            armedAddress = "";
            Log.w("Y1LockSync", "Background scan failed: " + setupError);
            return;
        }
        List<ScanResult> results = Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU
                ? intent.getParcelableArrayListExtra(BluetoothLeScanner.EXTRA_LIST_SCAN_RESULT,
                        ScanResult.class)
                : intent.getParcelableArrayListExtra(BluetoothLeScanner.EXTRA_LIST_SCAN_RESULT);
        if (results == null || results.isEmpty()) return;
        // Only the newest result in the batch is used.
        ScanResult result = results.get(results.size() - 1);
        String address = result.getDevice().getAddress();
        if (!address.equals(readerAddress(context))) return;
        // When LinkService accepts the device, no job is scheduled.
        if (LinkService.offerLockDevice(result.getDevice())) return;

        JobScheduler scheduler = context.getSystemService(JobScheduler.class);
        // A job that is already waiting covers this sighting, so a second one is not queued.
        if (scheduler.getPendingJob(LockSyncJob.ID) != null) return;
        PersistableBundle extras = new PersistableBundle();
        extras.putString("address", address);
        // The scan timestamp counts from boot, the clock LockSyncJob uses to reject sightings
        // older than 10 seconds.
        extras.putLong("seen", result.getTimestampNanos());
        JobInfo.Builder job = new JobInfo.Builder(LockSyncJob.ID,
                new ComponentName(context, LockSyncJob.class)).setExtras(extras);
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {
            // Expedited jobs exist only from Android 12. If the system refuses one, the same
            // builder is scheduled as a regular job with a zero deadline so it may run at once.
            if (scheduler.schedule(job.setExpedited(true).build()) == JobScheduler.RESULT_SUCCESS) return;
            job.setExpedited(false);
        }
        scheduler.schedule(job.setOverrideDeadline(0).build());
    }
}
