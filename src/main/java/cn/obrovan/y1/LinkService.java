package cn.obrovan.y1;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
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
import android.bluetooth.le.ScanCallback;
import android.bluetooth.le.ScanFilter;
import android.bluetooth.le.ScanRecord;
import android.bluetooth.le.ScanResult;
import android.bluetooth.le.ScanSettings;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Binder;
import android.os.Build;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;
import android.os.ParcelUuid;
import android.os.PowerManager;
import android.os.SystemClock;
import android.util.Log;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.nio.charset.StandardCharsets;
import java.time.LocalDate;
import java.util.ArrayDeque;
import java.util.Arrays;
import java.util.List;
import java.util.Locale;
import java.util.UUID;
import java.util.function.Consumer;

public final class LinkService extends Service {
    /**
     * CONTROL, COMMAND and EVENT form the full control channel; the LOCK trio below forms the
     * lock-screen session channel chosen in setupChannel.
     */
    static final UUID CONTROL = uuid(0x10);
    static final UUID COMMAND = uuid(0x11);
    static final UUID EVENT = uuid(0x12);
    /**
     * First byte of the last packet in an upload batch; after sending it, nextUpload stops until
     * the reader answers "received <offset>".
     */
    private static final byte UPLOAD_CHECKPOINT = 7;
    static final UUID LOCK = uuid(0x20);
    static final UUID LOCK_INPUT = uuid(0x21);
    static final UUID LOCK_EVENT = uuid(0x22);
    private static final int WALLPAPER_BATCH_PACKETS = 8;
    /**
     * Used both as the wake lock timeout and as the session limit armed once a lock session
     * reports ready.
     */
    private static final int LOCK_SESSION_MS = 16_000;
    /**
     * Standard Client Characteristic Configuration descriptor; subscribe writes it to turn on
     * notifications.
     */
    static final UUID CCC = UUID.fromString("00002902-0000-1000-8000-00805f9b34fb");
    /**
     * First-byte prefixes of event packets: 1 to 4 go to acceptRead, 5 and 6 are text fragments.
     * sendText uses the same 5 and 6 for outgoing fragments.
     */
    private static final int READ_START = 1;
    private static final int READ_DATA = 2;
    private static final int READ_END = 3;
    private static final int READ_ERROR = 4;
    private static final int TEXT_PART = 5;
    private static final int TEXT_END = 6;
    private static final String CHANNEL = "reader";
    /**
     * Set in onCreate and cleared in onDestroy so the static offerLockDevice can reach the live
     * instance.
     */
    private static LinkService running;
    private final Handler main = new Handler(Looper.getMainLooper());
    /**
     * Pending GATT operations; only the head runs, and busy stays true until a completion callback
     * calls release().
     */
    private final ArrayDeque<Runnable> operations = new ArrayDeque<>();
    private BluetoothLeScanner scanner;
    private BluetoothGatt gatt;
    private PowerManager.WakeLock lockWake;
    private Runnable lockDisconnected;
    /**
     * Set once in onStartCommand; scan, lock scan arming and rescans after a reset only proceed
     * while it is true.
     */
    private boolean foreground;
    private boolean busy;
    private boolean ready;
    /**
     * True only for a connection opened by scan() with connectGatt auto-connect; linkConnected
     * records that such a connection actually came up.
     */
    private boolean autoConnect;
    private boolean linkConnected;
    private boolean lockOnly;
    private boolean uploadAccepted;
    private boolean wallpaperCompression;
    private boolean uploadWithCheckpoint;
    private boolean wallpaperFlow;
    private boolean waitingForCheckpoint;
    private int uploadBatchPackets;
    private BluetoothGattCharacteristic input;
    private UUID eventId;
    /**
     * The BLE default MTU; onMtuChanged raises it and resetConnection restores it, and every
     * packet size below is derived from it.
     */
    private int mtu = 23;
    private byte[] uploadBytes;
    private int uploadOffset;
    private String uploadResult;
    private Consumer<Boolean> uploadCompleted;
    private long uploadStarted;
    /**
     * Does nothing once no upload is pending; nextUpload reschedules it for every packet, so it
     * fires after 12 s without progress, not 12 s in total.
     */
    private final Runnable uploadTimeout = () -> {
        if (uploadResult == null) return;
        finishUpload(false, "蓝牙传输超时，请重试");
        if (gatt != null) gatt.disconnect();
    };
    private final ByteArrayOutputStream textParts = new ByteArrayOutputStream();
    private int readId;
    private OutputStream readOutput;
    /**
     * Stays -1 until a READ_START header arrives; acceptRead rejects data while the size is
     * unknown.
     */
    private long readSize = -1;
    private long readCount;
    private int readPercent;
    private Consumer<Boolean> readCompleted;
    /**
     * Drops a connection that has not reached "ready", and also ends a lock session, which is
     * rearmed for LOCK_SESSION_MS after "ready".
     */
    private final Runnable connectionTimeout = () -> {
        if (gatt != null && (!ready || lockOnly)) resetConnection(gatt);
    };
    /**
     * Rearmed by every accepted read packet, so it measures 8 s of silence from the reader.
     */
    private final Runnable readTimeout = () -> finishRead(false, true);
    private String status = "等待阅读器开启蓝牙";
    private String firmwareVersion;
    private Listener listener;

    interface Listener {
        void changed(String status);
        void readerReady();
        void message(String text);
    }

    private final IBinder binder = new Connection();

    /**
     * Puts the value as two hex digits into a fixed template, so uuid(0x21) yields
     * "ae360021-0e35-4e96-9cbe-6dc05a4aa601".
     */
    private static UUID uuid(int value) {
        return UUID.fromString(String.format(Locale.US,
                "ae3600%02x-0e35-4e96-9cbe-6dc05a4aa601", value));
    }

    final class Connection extends Binder {
        LinkService link() { return LinkService.this; }
    }

    /**
     * Screen off calls scan(), which switches to auto-connect when an address is saved. Screen on
     * tears down an auto-connect that never came up, and that reset rescans one second later in
     * active-scan mode. When the adapter turns on, the old scanner is dropped first, then lock
     * scanning is rearmed and scanning restarts; other adapter states are ignored.
     */
    private final BroadcastReceiver bluetoothState = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            if (Intent.ACTION_SCREEN_OFF.equals(intent.getAction())) {
                scan();
            } else if (Intent.ACTION_SCREEN_ON.equals(intent.getAction())) {
                if (gatt != null && autoConnect && !linkConnected)
                    resetConnection(gatt);
                else scan();
            } else if (intent.getIntExtra(BluetoothAdapter.EXTRA_STATE,
                    BluetoothAdapter.ERROR) == BluetoothAdapter.STATE_ON) {
                stopScan();
                if (foreground) {
                    LockScanReceiver.bluetoothRestarted(LinkService.this);
                    scan();
                }
            }
        }
    };

    private final ScanCallback scanCallback = new ScanCallback() {
        @Override
        public void onScanResult(int type, ScanResult result) {
            // Results are handled on the main thread; records without service UUIDs are skipped,
            // and advertising LOCK makes connect open a lock session.
            main.post(() -> {
                ScanRecord record = result.getScanRecord();
                if (record == null || record.getServiceUuids() == null) return;
                connect(result.getDevice(),
                        record.getServiceUuids().contains(new ParcelUuid(LOCK)));
            });
        }

        @Override
        public void onScanFailed(int errorCode) {
            main.post(() -> {
                // Clearing scanner lets the delayed scan() create a new one instead of returning
                // early.
                scanner = null;
                report("暂时无法扫描蓝牙");
                main.postDelayed(() -> scan(), 10_000);
            });
        }
    };

    private final BluetoothGattCallback callbacks = new BluetoothGattCallback() {
        @Override
        public void onConnectionStateChange(BluetoothGatt current, int status, int state) {
            main.post(() -> {
                // Callbacks from a connection that has already been reset and closed no longer
                // match gatt and are ignored; the same check recurs below.
                if (current != gatt) return;
                if (state == BluetoothProfile.STATE_CONNECTED && status == BluetoothGatt.GATT_SUCCESS) {
                    linkConnected = true;
                    if (autoConnect) {
                        Log.d("Y1LockSync", "Bonded reader connected via GATT auto-connect");
                        // An auto-connect can complete while the device sleeps, so the wake lock
                        // and a 9 s limit cover the setup until "ready".
                        acquireLockWake();
                        main.postDelayed(connectionTimeout, 9_000);
                    }
                    // If the MTU request cannot start, discovery begins immediately; otherwise
                    // onMtuChanged starts it.
                    if (!current.requestMtu(247)) current.discoverServices();
                } else if (state == BluetoothProfile.STATE_DISCONNECTED
                        || status != BluetoothGatt.GATT_SUCCESS) {
                    // Any disconnect or failed status goes through the single teardown path, which
                    // also schedules a rescan.
                    resetConnection(current);
                }
            });
        }

        @Override
        public void onMtuChanged(BluetoothGatt current, int newMtu, int status) {
            main.post(() -> {
                if (current != gatt) return;
                // A failed MTU exchange keeps the current size but still continues to discovery.
                if (status == BluetoothGatt.GATT_SUCCESS) mtu = newMtu;
                current.discoverServices();
            });
        }

        @Override
        public void onServicesDiscovered(BluetoothGatt current, int status) {
            main.post(() -> {
                if (current != gatt) return;
                if (status != BluetoothGatt.GATT_SUCCESS) {
                    // The disconnect produces a state callback, and that callback performs the
                    // reset.
                    current.disconnect();
                    return;
                }
                selectChannel(current);
            });
        }

        @Override
        @SuppressWarnings("deprecation")
        public void onCharacteristicRead(BluetoothGatt current,
                                         BluetoothGattCharacteristic characteristic, int status) {
            // Older platform overload; both forms feed onSessionRead, which only acts on a
            // LOCK_INPUT read.
            onSessionRead(current, characteristic.getUuid(), characteristic.getValue(), status);
        }

        @Override
        public void onCharacteristicRead(BluetoothGatt current,
                                         BluetoothGattCharacteristic characteristic,
                                         byte[] value, int status) {
            onSessionRead(current, characteristic.getUuid(), value, status);
        }

        @Override
        public void onDescriptorWrite(BluetoothGatt current,
                                      BluetoothGattDescriptor descriptor, int status) {
            main.post(() -> {
                if (current != gatt) return;
                // This is the completion of the queued subscribe operation; releasing the queue
                // first lets the "hello" handshake write run.
                if (status != BluetoothGatt.GATT_SUCCESS) current.disconnect();
                else {
                    release();
                    sendText("hello");
                }
            });
        }

        @Override
        public void onCharacteristicWrite(BluetoothGatt current,
                                          BluetoothGattCharacteristic characteristic, int status) {
            main.post(() -> {
                if (current != gatt) return;
                // On success the queue moves on, and nextUpload sends the next upload packet only
                // once no other write is queued or running.
                if (status != BluetoothGatt.GATT_SUCCESS) writeFailed();
                else {
                    release();
                    nextUpload();
                }
            });
        }

        @Override
        public void onCharacteristicChanged(BluetoothGatt current,
                                            BluetoothGattCharacteristic characteristic) {
            // The value is read on the Bluetooth thread before posting; receive then filters by
            // connection and characteristic on the main thread.
            byte[] value = characteristic.getValue();
            if (value != null) main.post(() -> receive(current,
                    characteristic.getUuid(), value));
        }

        @Override
        public void onCharacteristicChanged(BluetoothGatt current,
                                            BluetoothGattCharacteristic characteristic,
                                            byte[] value) {
            main.post(() -> receive(current, characteristic.getUuid(), value));
        }
    };

    @Override
    public void onCreate() {
        super.onCreate();
        running = this;
        IntentFilter filter = new IntentFilter(BluetoothAdapter.ACTION_STATE_CHANGED);
        filter.addAction(Intent.ACTION_SCREEN_OFF);
        filter.addAction(Intent.ACTION_SCREEN_ON);
        registerReceiver(bluetoothState, filter);
        // Starts listening for screen and adapter changes from creation, before the service is
        // promoted to foreground.
        NotificationMirror.reconnect(this);
    }

    /**
     * Creates a low-importance channel and an ongoing notification that opens MainActivity, then
     * enters the foreground with id 1.
     */
    private void promote() {
        getSystemService(NotificationManager.class).createNotificationChannel(new NotificationChannel(
                CHANNEL, "阅读器连接", NotificationManager.IMPORTANCE_LOW));
        PendingIntent open = PendingIntent.getActivity(this, 1,
                new Intent(this, MainActivity.class),
                PendingIntent.FLAG_IMMUTABLE | PendingIntent.FLAG_UPDATE_CURRENT);
        Notification notification = new Notification.Builder(this, CHANNEL)
                .setSmallIcon(R.drawable.reader)
                .setContentTitle("简书 Y1")
                .setContentText("接收阅读器的连接请求")
                .setContentIntent(open)
                .setOngoing(true)
                .build();
        startForeground(1, notification);
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // Promotion and lock scan arming happen only on the first start; every start still calls
        // scan(), and START_STICKY asks the system to restart the service.
        if (!foreground) {
            promote();
            foreground = true;
            armLockScan();
        }
        scan();
        return START_STICKY;
    }

    void armLockScan() {
        if (foreground) LockScanReceiver.arm(this);
    }

    /**
     * Returns true when the service already holds any connection, even to another device, or when
     * a new lock connection starts; false when no foreground instance exists.
     */
    static boolean offerLockDevice(BluetoothDevice device) {
        LinkService link = running;
        if (link == null || !link.foreground) return false;
        return link.gatt != null || link.connect(device, true);
    }

    /**
     * Succeeds only when the current connection is a lock session to this same device, so a
     * control link or another device returns false. The callback is run once by resetConnection
     * and then cleared.
     */
    boolean connectForLockJob(BluetoothDevice device, Runnable onDisconnected) {
        if (gatt == null && !connect(device, true)) return false;
        if (!lockOnly || !gatt.getDevice().equals(device)) return false;
        lockDisconnected = onDisconnected;
        return true;
    }

    /**
     * After detaching, a later disconnect runs no callback.
     */
    void detachLockJob() { lockDisconnected = null; }

    @Override
    public IBinder onBind(Intent intent) { return binder; }

    @Override
    public void onDestroy() {
        unregisterReceiver(bluetoothState);
        // The read and upload are failed before the handler is cleared so their consumers still
        // receive false; the connection is then closed directly and an attached lock job told.
        finishRead(false, false);
        if (uploadResult != null) finishUpload(false, "蓝牙传输中断，请重新连接");
        main.removeCallbacksAndMessages(null);
        stopScan();
        if (gatt != null) gatt.close();
        releaseLockWake();
        Runnable completed = lockDisconnected;
        lockDisconnected = null;
        if (completed != null) completed.run();
        running = null;
        listener = null;
        super.onDestroy();
    }

    void listener(Listener listener) {
        this.listener = listener;
        // A new listener immediately receives the current status.
        if (listener != null) listener.changed(status);
    }

    private void report(String status) {
        this.status = status;
        if (listener != null) listener.changed(status);
    }

    /**
     * Forces a fresh search: a pending auto-connect that never connected is reset here directly,
     * while a live connection is disconnected and its state callback resets and rescans. Without a
     * connection it only starts scanning.
     */
    void search() {
        stopScan();
        if (gatt != null) {
            if (autoConnect && !linkConnected) resetConnection(gatt);
            else gatt.disconnect();
        } else {
            scan();
        }
    }

    void forget() {
        // Removing the saved address lets connect accept any device offering the control service
        // again.
        LockScanReceiver.disarm(this);
        getSharedPreferences("y1", MODE_PRIVATE).edit()
                .remove("readerAddress").apply();
        search();
    }

    /**
     * Runs only in the foreground with no connection. With a non-empty saved address and the
     * screen off, it opens an auto-connect lock session instead of scanning. Otherwise it starts
     * one balanced scan filtered to CONTROL or LOCK; a second call while a scanner exists does
     * nothing. A SecurityException means the nearby devices permission is missing.
     */
    @SuppressWarnings("deprecation")
    private void scan() {
        if (!foreground || gatt != null) return;
        try {
            BluetoothAdapter adapter = getSystemService(BluetoothManager.class).getAdapter();
            if (adapter == null || !adapter.isEnabled()) {
                report("请开启手机蓝牙");
                return;
            }
            String bonded = LockScanReceiver.readerAddress(this);
            if (!bonded.isEmpty() && !getSystemService(PowerManager.class).isInteractive()) {
                // The auto-connect flag makes the platform wait for the bonded reader instead of
                // failing, and no connection timeout is armed until it actually connects.
                gatt = adapter.getRemoteDevice(bonded).connectGatt(this, true, callbacks,
                        BluetoothDevice.TRANSPORT_LE);
                if (gatt != null) {
                    autoConnect = true;
                    lockOnly = true;
                    stopScan();
                    Log.d("Y1LockSync", "Waiting for bonded reader via GATT auto-connect");
                    return;
                }
            }
            if (scanner != null) return;
            scanner = adapter.getBluetoothLeScanner();
            if (scanner == null) {
                report("蓝牙扫描不可用");
                return;
            }
            List<ScanFilter> filters = Arrays.asList(
                    new ScanFilter.Builder().setServiceUuid(new ParcelUuid(CONTROL)).build(),
                    new ScanFilter.Builder().setServiceUuid(new ParcelUuid(LOCK)).build());
            ScanSettings settings = new ScanSettings.Builder()
                    .setScanMode(ScanSettings.SCAN_MODE_BALANCED).build();
            scanner.startScan(filters, settings, scanCallback);
            report("等待阅读器开启蓝牙");
        } catch (SecurityException e) {
            scanner = null;
            report("允许附近设备权限后连接");
        }
    }

    @SuppressWarnings("MissingPermission")
    private void stopScan() {
        if (scanner == null) return;
        try {
            scanner.stopScan(scanCallback);
        } catch (SecurityException ignored) {
        }
        scanner = null;
    }

    @SuppressWarnings("deprecation")
    private boolean connect(BluetoothDevice device, boolean lock) {
        if (gatt != null) return false;
        String saved = LockScanReceiver.readerAddress(this);
        // Without a saved reader only the control service may pair; otherwise the address must match.
        if (!((!lock && saved.isEmpty()) || saved.equals(device.getAddress()))) return false;
        lockOnly = lock;
        stopScan();
        report("正在连接 Y1");
        // A lock session may run while the device sleeps, so the CPU is kept awake for up to
        // LOCK_SESSION_MS.
        if (lock) acquireLockWake();
        try {
            gatt = device.connectGatt(this, false, callbacks, BluetoothDevice.TRANSPORT_LE);
        } catch (SecurityException e) {
            report("允许附近设备权限后连接");
        }
        // Reached when connectGatt returned null or threw; the wake lock is dropped and scanning
        // retries after one second.
        if (gatt == null) {
            releaseLockWake();
            main.postDelayed(this::scan, 1_000);
            return false;
        }
        if (lock) Log.d("Y1LockSync", "Connecting to lock service");
        // Lock sessions get 9 s and control connections 6.5 s to reach "ready" before
        // connectionTimeout resets them.
        main.postDelayed(connectionTimeout, lock ? 9_000 : 6_500);
        return true;
    }

    /**
     * The lock is not reference counted, so each acquire just restarts its 16 s timeout and one
     * release drops it.
     */
    private void acquireLockWake() {
        if (lockWake == null) {
            lockWake = getSystemService(PowerManager.class).newWakeLock(
                    PowerManager.PARTIAL_WAKE_LOCK, "Y1:LockSync");
            lockWake.setReferenceCounted(false);
        }
        lockWake.acquire(LOCK_SESSION_MS);
    }

    private void releaseLockWake() {
        if (lockWake != null && lockWake.isHeld()) lockWake.release();
    }

    /**
     * The operation runs immediately only when nothing else is in flight.
     */
    private void enqueue(Runnable operation) {
        operations.addLast(operation);
        next();
    }

    /**
     * An operation whose work finishes without a GATT callback must call release() itself, or the
     * queue stalls.
     */
    private void next() {
        if (busy || operations.isEmpty()) return;
        busy = true;
        operations.removeFirst().run();
    }

    private void release() {
        busy = false;
        next();
    }

    @SuppressWarnings({"deprecation", "MissingPermission"})
    private void subscribe(BluetoothGatt target, BluetoothGattCharacteristic characteristic) {
        if (characteristic == null) return;
        enqueue(() -> {
            BluetoothGattDescriptor descriptor = characteristic.getDescriptor(CCC);
            if (descriptor == null || !target.setCharacteristicNotification(characteristic, true)) {
                target.disconnect();
                return;
            }
            boolean started;
            // From API 33 the write returns a status code; older versions set the value on the
            // descriptor and return a boolean.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
                started = target.writeDescriptor(descriptor,
                        BluetoothGattDescriptor.ENABLE_NOTIFICATION_VALUE)
                        == BluetoothGatt.GATT_SUCCESS;
            } else {
                descriptor.setValue(
                        BluetoothGattDescriptor.ENABLE_NOTIFICATION_VALUE);
                started = target.writeDescriptor(descriptor);
            }
            if (!started) target.disconnect();
        });
    }

    @SuppressWarnings({"deprecation", "MissingPermission"})
    private void write(BluetoothGattCharacteristic characteristic, byte[] data) {
        // Rejects writes before a connection and channel exist.
        if (gatt == null || characteristic == null) {
            report("请先连接阅读器");
            return;
        }
        enqueue(() -> {
            // The operation may run well after it was queued, so the connection is checked again
            // and the queue released if it is gone.
            if (gatt == null) {
                release();
                return;
            }
            boolean sent;
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
                sent = gatt.writeCharacteristic(characteristic, data,
                        BluetoothGattCharacteristic.WRITE_TYPE_DEFAULT)
                        == BluetoothGatt.GATT_SUCCESS;
            } else {
                characteristic
                        .setWriteType(BluetoothGattCharacteristic.WRITE_TYPE_DEFAULT);
                characteristic.setValue(data);
                sent = gatt.writeCharacteristic(characteristic);
            }
            if (!sent) writeFailed();
        });
    }

    /**
     * Drops all pending writes and aborts the current read and upload before disconnecting, so no
     * queued packet of a broken transfer can follow.
     */
    private void writeFailed() {
        operations.clear();
        release();
        finishRead(false, false);
        if (uploadResult != null) finishUpload(false, "蓝牙发送失败，请重试");
        else report("蓝牙发送失败");
        if (gatt != null) gatt.disconnect();
    }

    /**
     * Only a ready control channel counts; a lock session never exposes commands, reads or
     * uploads.
     */
    boolean available() { return ready && !lockOnly; }

    String firmwareVersion() { return available() ? firmwareVersion : null; }

    void command(String text) {
        if (!available()) report("请先连接阅读器");
        else sendText(text);
    }

    /**
     * Text fitting one packet of min(244, mtu - 3) bytes is sent raw. Longer text is split into
     * pieces of max - 1 bytes, each prefixed with TEXT_PART and the last with TEXT_END. With mtu
     * 23, max is 20, so 45 bytes go out as 19, 19 and 7 bytes with prefixes 5, 5, 6.
     */
    private void sendText(String text) {
        byte[] data = text.getBytes(StandardCharsets.UTF_8);
        int max = Math.min(244, mtu - 3);
        if (data.length <= max) {
            write(input, data);
            return;
        }
        int offset = 0;
        while (offset < data.length) {
            int count = Math.min(max - 1, data.length - offset);
            byte[] packet = new byte[count + 1];
            packet[0] = offset + count == data.length ? (byte) TEXT_END : (byte) TEXT_PART;
            System.arraycopy(data, offset, packet, 1, count);
            write(input, packet);
            offset += count;
        }
    }

    /**
     * Collects the stream in memory and passes the UTF-8 text on success, or null on failure.
     */
    void readText(String path, Consumer<String> completed) {
        ByteArrayOutputStream output = new ByteArrayOutputStream();
        read(path, output, success -> completed.accept(success
                ? new String(output.toByteArray(), StandardCharsets.UTF_8) : null));
    }

    void read(String path, OutputStream output, Consumer<Boolean> completed) {
        // Only one read may run. A rejected request still closes the caller's stream and reports
        // false at once.
        if (!available() || readOutput != null) {
            try {
                output.close();
            } catch (IOException ignored) {
            }
            report(readOutput != null ? "蓝牙传输正在进行" : "请先连接阅读器");
            completed.accept(false);
            return;
        }
        readOutput = output;
        readCompleted = completed;
        readSize = -1;
        readCount = 0;
        // Ids wrap within one byte, so after 255 the next read uses 0; acceptRead matches them
        // against byte 1 of each packet.
        readId = (readId + 1) & 0xff;
        readPercent = -1;
        readTimeout();
        sendText("read " + readId + " " + path);
    }

    private void readTimeout() {
        main.removeCallbacks(readTimeout);
        main.postDelayed(readTimeout, 8_000);
    }

    void cancelRead() { finishRead(false, true); }

    /**
     * Does nothing when no read is active. A failure to close the stream turns success into
     * failure. The fields are cleared before the consumer runs so it can start a new read, and
     * remote asks a still-connected reader to stop.
     */
    private void finishRead(boolean success, boolean remote) {
        if (readOutput == null) return;
        main.removeCallbacks(readTimeout);
        try {
            readOutput.close();
        } catch (IOException ignored) {
            success = false;
        }
        Consumer<Boolean> completed = readCompleted;
        readOutput = null;
        readCompleted = null;
        if (remote && available()) sendText("cancel read " + readId);
        completed.accept(success);
    }

    private void acceptRead(byte[] data) {
        OutputStream output = readOutput;
        // Packets are [type, read id, payload...]; packets for another id or too short to carry an
        // id are dropped.
        if (output == null || data.length < 2 || (data[1] & 0xff) != readId) return;
        byte type = data[0];
        // A six-byte header carries a little-endian 32-bit size, so bytes 00 10 00 00 give 4096. A
        // second header falls to the final branch and fails the read.
        if (type == READ_START && data.length == 6 && readSize < 0) {
            readSize = (data[2] & 0xffL)
                    | ((data[3] & 0xffL) << 8)
                    | ((data[4] & 0xffL) << 16)
                    | ((data[5] & 0xffL) << 24);
        } else if (type == READ_DATA && data.length > 2
                && readSize >= readCount + data.length - 2L) {
            try {
                output.write(data, 2, data.length - 2);
            } catch (IOException e) {
                finishRead(false, true);
                return;
            }
            readCount += data.length - 2;
            // Files under 4096 bytes report no progress; larger ones report when the 5 % step
            // changes, so moving from 9 % to 12 % reports because 9 / 5 = 1 and 12 / 5 = 2.
            if (readSize >= 4_096) {
                int percent = (int) (readCount * 100 / readSize);
                if (percent / 5 != readPercent / 5 || readPercent < 0) {
                    readPercent = percent;
                    report("蓝牙接收 " + percent + "%");
                }
            }
        } else if (type == READ_END) {
            // Success needs a known size and exactly that many bytes received.
            finishRead(readSize >= 0 && readCount == readSize, false);
            return;
        } else {
            // Unexpected packets fail the read and send a cancel; a READ_ERROR from the reader is
            // not answered with a cancel.
            finishRead(false, type != READ_ERROR);
            return;
        }
        // Each accepted packet rearms the timer and asks for the next one, so the reader sends one
        // packet per "more".
        readTimeout();
        sendText("more " + readId);
    }

    boolean supportsWallpaperCompression() {
        // Both flags are set only by "wall zip" and "wall flow" messages on the current connection
        // and cleared in resetConnection.
        return wallpaperFlow && wallpaperCompression;
    }

    void uploadWallpaper(String name, byte[] original, byte[] compressed,
                         Consumer<Boolean> completed) {
        // The compressed bytes are used only when given and supported; the command announces the
        // length of whichever array is sent.
        boolean compress = compressed != null && supportsWallpaperCompression();
        byte[] bytes = compress ? compressed : original;
        upload((compress ? "wallz " : "wall ") + name + " " + bytes.length,
                bytes, "wallpaper", completed);
    }

    void uploadFont(String name, byte[] bytes) {
        // The font command puts the length before the name and passes no completion callback.
        upload("font " + bytes.length + " " + name, bytes, "font", null);
    }

    /**
     * Only one upload can run. It records the state, arms the timeout and sends the begin command;
     * no data is sent until the reader replies "upload <result>". Checkpointed batches apply only
     * to wallpapers when the reader announced "wall flow".
     */
    private void upload(String begin, byte[] bytes, String result, Consumer<Boolean> completed) {
        if (!available()) {
            report("请先连接阅读器");
            if (completed != null) completed.accept(false);
            return;
        }
        if (uploadResult != null) {
            report("请等待当前蓝牙传输结束");
            if (completed != null) completed.accept(false);
            return;
        }
        uploadResult = result;
        uploadCompleted = completed;
        uploadAccepted = false;
        uploadWithCheckpoint = wallpaperFlow && result.equals("wallpaper");
        waitingForCheckpoint = false;
        uploadBatchPackets = 0;
        uploadBytes = bytes;
        uploadOffset = 0;
        uploadStarted = SystemClock.elapsedRealtime();
        report("蓝牙 · 0% · 准备发送");
        main.postDelayed(uploadTimeout, 12_000);
        sendText(begin);
    }

    private void finishUpload(boolean success, String message) {
        // The callback is captured before clearing so it can start another upload.
        Consumer<Boolean> completed = uploadCompleted;
        clearUpload();
        report(message);
        if (completed != null) completed.accept(success);
    }

    private void clearUpload() {
        main.removeCallbacks(uploadTimeout);
        uploadBytes = null;
        uploadResult = null;
        uploadCompleted = null;
    }

    /**
     * Called after every write completion and on acceptance, and proceeds only with an idle queue,
     * so one data packet is in flight at a time. After the last packet it sends the single byte 3
     * and waits for an ok or error reply.
     */
    private void nextUpload() {
        if (!uploadAccepted || uploadBytes == null || waitingForCheckpoint
                || busy || !operations.isEmpty()) return;
        main.removeCallbacks(uploadTimeout);
        main.postDelayed(uploadTimeout, 12_000);
        if (uploadOffset == uploadBytes.length) {
            uploadBytes = null;
            report("蓝牙 · 100% · 等待读取器保存到 SD 卡");
            write(input, new byte[]{3});
            return;
        }
        // Payload is min(240, mtu - 4) bytes; with mtu 247 a 1000-byte file goes out as 240, 240,
        // 240, 240 and 40 bytes.
        int count = Math.min(Math.min(240, mtu - 4), uploadBytes.length - uploadOffset);
        byte[] packet = new byte[count + 1];
        System.arraycopy(uploadBytes, uploadOffset, packet, 1, count);
        int percent = uploadOffset * 100 / uploadBytes.length;
        uploadOffset += count;
        // A checkpoint ends each batch of eight packets and always the final packet.
        waitingForCheckpoint = uploadWithCheckpoint && (++uploadBatchPackets
                == WALLPAPER_BATCH_PACKETS || uploadOffset == uploadBytes.length);
        packet[0] = waitingForCheckpoint ? UPLOAD_CHECKPOINT : 2;
        // Without checkpoints progress is reported whenever the whole percentage changes, except
        // on the last packet; checkpointed uploads report when a checkpoint is confirmed.
        if (!uploadWithCheckpoint && uploadOffset < uploadBytes.length
                && uploadOffset * 100 / uploadBytes.length != percent) reportUploadProgress();
        write(input, packet);
    }

    private void reportUploadProgress() {
        // Elapsed time has a floor of 0.1 s to avoid dividing by zero; 51200 bytes after 10 s
        // shows 5.0 KB/s.
        double seconds = Math.max(.1, (SystemClock.elapsedRealtime() - uploadStarted) / 1_000.0);
        report(String.format(Locale.ROOT, "蓝牙 · %d%% · %.1f KB/s",
                uploadOffset * 100 / uploadBytes.length, uploadOffset / seconds / 1_024.0));
    }

    /**
     * Sends a "data <resource>" header, then chunks prefixed with 1, then a lone byte 4. Chunks
     * are min(240, max(19, mtu - 4)), so mtu 23 gives 19-byte chunks. Empty text sends only the
     * header and terminator.
     */
    private void payload(String resource, String text) {
        byte[] data = text.getBytes(StandardCharsets.UTF_8);
        sendText("data " + resource);
        int chunk = Math.min(240, Math.max(19, mtu - 4));
        for (int offset = 0; offset < data.length; offset += chunk) {
            int count = Math.min(chunk, data.length - offset);
            byte[] packet = new byte[count + 1];
            packet[0] = 1;
            System.arraycopy(data, offset, packet, 1, count);
            write(input, packet);
        }
        write(input, new byte[]{4});
    }

    private void receive(BluetoothGatt source, UUID characteristic, byte[] data) {
        // Only notifications from the current connection's event characteristic are handled; empty
        // packets are ignored.
        if (source != gatt || !characteristic.equals(eventId) || data.length == 0) return;
        byte prefix = data[0];
        if (prefix >= READ_START && prefix <= READ_ERROR) {
            acceptRead(data);
            return;
        }
        String message;
        // Fragments accumulate until TEXT_END; a packet of any other prefix is taken whole as
        // UTF-8 text.
        if (prefix == TEXT_PART || prefix == TEXT_END) {
            textParts.write(data, 1, data.length - 1);
            if (prefix == TEXT_PART) return;
            message = new String(textParts.toByteArray(), StandardCharsets.UTF_8);
        } else {
            message = new String(data, StandardCharsets.UTF_8);
        }
        // Cleared after every complete message so the next fragment sequence starts empty.
        textParts.reset();
        if (uploadResult != null && message.equals("upload " + uploadResult)) {
            uploadAccepted = true;
            nextUpload();
            return;
        }
        if (uploadWithCheckpoint && uploadBytes != null && waitingForCheckpoint
                && message.startsWith("received ")) {
            // The reader must confirm exactly the bytes sent so far; any other count aborts the
            // upload and disconnects.
            if (!message.equals("received " + uploadOffset)) {
                finishUpload(false, "阅读器收到的图片数据不完整，请重试");
                source.disconnect();
                return;
            }
            waitingForCheckpoint = false;
            uploadBatchPackets = 0;
            if (uploadOffset < uploadBytes.length) reportUploadProgress();
            nextUpload();
            return;
        }
        if (message.equals("ok wallpaper") || message.equals("error wallpaper")) {
            // The failure text depends on whether the reader had already accepted the upload.
            if ("wallpaper".equals(uploadResult)) {
                boolean success = message.startsWith("ok ");
                finishUpload(success, success ? "图片已保存到阅读器"
                        : !uploadAccepted ? "阅读器无法开始写入图片，请检查 SD 卡"
                        : "阅读器未能保存图片，请检查 SD 卡后重试");
            }
            return;
        }
        if ("font".equals(uploadResult)
                && (message.equals("ok font") || message.equals("error font"))) {
            boolean success = message.startsWith("ok ");
            finishUpload(success, success ? "蓝牙传输完成" : "阅读器未能保存文件");
        }
        // Capability announcements enable compressed wallpapers and checkpointed wallpaper
        // uploads.
        if (message.equals("wall zip")) {
            wallpaperCompression = true;
            return;
        }
        if (message.equals("wall flow")) {
            wallpaperFlow = true;
            return;
        }
        if (!lockOnly && message.startsWith("firmware ")) {
            firmwareVersion = message.substring(9);
            // The firmware line may arrive after "ready", so the listener is told again once it is
            // known.
            if (ready && listener != null) listener.readerReady();
            return;
        }
        if (message.equals("ready")) {
            ready = true;
            // The setup timeout ends here; a lock session instead gets a fixed lifetime of
            // LOCK_SESSION_MS.
            main.removeCallbacks(connectionTimeout);
            if (lockOnly) {
                Log.d("Y1LockSync", "Lock service ready");
                main.postDelayed(connectionTimeout, LOCK_SESSION_MS);
            } else {
                String address = source.getDevice().getAddress();
                // A control connection to a new reader saves its address and arms lock scanning
                // for it.
                if (!address.equals(LockScanReceiver.readerAddress(this))) {
                    getSharedPreferences("y1", MODE_PRIVATE).edit()
                            .putString("readerAddress", address).apply();
                    armLockScan();
                }
                report("Y1 蓝牙已连接");
                if (listener != null) listener.readerReady();
            }
            return;
        }
        if (lockOnly && (message.equals("poll todo") || message.equals("poll both"))) {
            Log.d("Y1LockSync", "Replying to todo request");
            payload("todo", todoForLockScreen());
        }
        if (lockOnly && (message.equals("poll messages") || message.equals("poll both"))) {
            Log.d("Y1LockSync", "Replying to messages request");
            payload("messages", NotificationMirror.current(this));
        }
        // Remaining messages on the control channel go to the listener.
        if (!lockOnly && listener != null) listener.message(message);
    }

    private String todoForLockScreen() {
        String saved = getSharedPreferences("y1", MODE_PRIVATE).getString("todo", "");
        StringBuilder entries = new StringBuilder();
        int count = 0;
        for (String line : saved.split("\\R")) {
            line = NotificationMirror.clean(line, 42);
            if (line.isEmpty()) continue;
            if (++count > 16) continue;
            entries.append('\n').append(line);
        }
        if (count == 0) return "";
        LocalDate date = LocalDate.now();
        return "@todo " + count + " 今天 · " + date.getMonthValue() + "月"
                + date.getDayOfMonth() + "日" + entries;
    }

    /**
     * The single teardown path: it clears channel and capability state, fails any upload and read,
     * empties the queue, restores the MTU, closes the connection and releases the wake lock. gatt
     * is nulled before closing so late callbacks from it are ignored. The lock job callback runs
     * once, and a foreground service rescans after one second.
     */
    private void resetConnection(BluetoothGatt closed) {
        main.removeCallbacks(connectionTimeout);
        autoConnect = false;
        linkConnected = false;
        input = null;
        eventId = null;
        ready = false;
        firmwareVersion = null;
        wallpaperFlow = false;
        wallpaperCompression = false;
        if (uploadResult != null) {
            finishUpload(false, "蓝牙传输中断，请重新连接");
        }
        finishRead(false, false);
        textParts.reset();
        gatt = null;
        busy = false;
        operations.clear();
        mtu = 23;
        closed.close();
        releaseLockWake();
        Runnable completed = lockDisconnected;
        lockDisconnected = null;
        if (completed != null) completed.run();
        if (foreground) main.postDelayed(this::scan, 1_000);
    }

    /**
     * Picks the lock or control service and its input and event characteristics; a missing service
     * or characteristic disconnects.
     */
    private void setupChannel(BluetoothGatt target, boolean lock) {
        lockOnly = lock;
        BluetoothGattService service = target.getService(lock ? LOCK : CONTROL);
        if (service == null) {
            target.disconnect();
            return;
        }
        input = service.getCharacteristic(lock ? LOCK_INPUT : COMMAND);
        eventId = lock ? LOCK_EVENT : EVENT;
        BluetoothGattCharacteristic event = service.getCharacteristic(eventId);
        if (input == null || event == null) {
            target.disconnect();
            return;
        }
        if (autoConnect) Log.d("Y1LockSync", "Subscribing to GATT characteristic " + eventId);
        subscribe(target, event);
    }

    /**
     * A direct connection keeps the channel chosen in connect. An auto-connect needs LOCK_INPUT:
     * if it is not readable the session is a lock session; otherwise it is read and onSessionRead
     * decides.
     */
    private void selectChannel(BluetoothGatt target) {
        if (!autoConnect) {
            setupChannel(target, lockOnly);
            return;
        }
        BluetoothGattCharacteristic input = target.getService(LOCK)
                == null ? null : target.getService(LOCK).getCharacteristic(LOCK_INPUT);
        if (input == null) {
            target.disconnect();
        } else if ((input.getProperties() & BluetoothGattCharacteristic.PROPERTY_READ) == 0) {
            setupChannel(target, true);
        } else if (!target.readCharacteristic(input)) target.disconnect();
    }

    /**
     * A denied read means a lock session. A one-byte value of 1 selects the lock channel and any
     * other byte the control channel; errors or other lengths disconnect.
     */
    private void onSessionRead(BluetoothGatt source, UUID characteristic,
                               byte[] data, int status) {
        main.post(() -> {
            if (source != gatt || !characteristic.equals(LOCK_INPUT)) return;
            if (status == BluetoothGatt.GATT_READ_NOT_PERMITTED) setupChannel(source, true);
            else if (status != BluetoothGatt.GATT_SUCCESS || data == null || data.length != 1)
                source.disconnect();
            else setupChannel(source, data[0] == 1);
        });
    }
}
