/*
 * Runs the reader sync that a background scan sighting asks for. onStartJob checks that the
 * sighting is still wanted and recent, binds LinkService and asks it to connect. The job ends on
 * the first of these: the link reports completion, the service disconnects, 16 seconds pass or the
 * system stops it. current marks a running job, and finish and unbind clear it so only the first
 * ending takes effect.
 */
package cn.obrovan.y1;

import android.app.job.JobParameters;
import android.app.job.JobService;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothManager;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;
import android.os.SystemClock;
import android.util.Log;

/** Binds the link service to sync with the reader after the background scan has seen it. */
public final class LockSyncJob extends JobService {
    static final int ID = 22833;

    private final Handler main = new Handler(Looper.getMainLooper());
    private final Runnable timeout = this::finish;
    private LinkService link;
    private BluetoothDevice reader;
    private JobParameters current;

    private final ServiceConnection connection = new ServiceConnection() {
        @Override public void onServiceConnected(ComponentName name, IBinder service) {
            link = ((LinkService.Connection) service).link();
            if (!link.connectForLockJob(reader, LockSyncJob.this::finish)) finish();
        }

        @Override public void onServiceDisconnected(ComponentName name) { finish(); }
    };

    @Override public boolean onStartJob(JobParameters parameters) {
        String address = parameters.getExtras().getString("address", "");
        long seen = parameters.getExtras().getLong("seen");
        // Rejects the job when the feature is off, the saved reader has changed, the address is
        // malformed or the sighting is more than 10 seconds old.
        if (!LockScanReceiver.enabled(this)
                || !address.equals(LockScanReceiver.readerAddress(this))
                || !BluetoothAdapter.checkBluetoothAddress(address)
                || SystemClock.elapsedRealtimeNanos() - seen > 10_000_000_000L) return false;
        BluetoothAdapter adapter = getSystemService(BluetoothManager.class).getAdapter();
        if (adapter == null) return false;
        reader = adapter.getRemoteDevice(address);
        if (!bindService(new Intent(this, LinkService.class), connection,
                Context.BIND_AUTO_CREATE)) return false;
        current = parameters;
        main.postDelayed(timeout, 16_000);
        Log.d("Y1LockSync", "System scan started a lock sync job");
        // Returning true keeps the job open until finish calls jobFinished.
        return true;
    }

    @Override public boolean onStopJob(JobParameters parameters) {
        if (current != null) unbind();
        // false tells the system not to reschedule the stopped job.
        return false;
    }

    private void finish() {
        JobParameters parameters = current;
        if (parameters == null) return;
        unbind();
        jobFinished(parameters, false);
    }

    private void unbind() {
        // Cleared first so a later finish, such as a disconnect after completion, returns without
        // doing anything.
        current = null;
        main.removeCallbacks(timeout);
        if (link != null) link.detachLockJob();
        link = null;
        unbindService(connection);
    }
}
