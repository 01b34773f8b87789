/*
 * Wraps one Android BLE GATT connection and runs its operations one at a time on a private
 * background thread. The public read, write, RSSI and notification methods only post an
 * OperationRunnable to the handler. Each runnable starts one GATT call on the connection held in
 * gatt, then blocks on the shared lock for up to 10 seconds until the matching callback from
 * createGattCallback calls notify. The callback also maps connection, read, write, change and RSSI
 * events onto onConnectionState, onOperationResult and onUpdateRssi of the TAProtocol base, and
 * keeps connectionState current. connect must have created gatt first, because each job does
 * nothing while gatt is null.
 */
package com.tellefen.tymappplatform.TAProtocol.TABluetoothLowEnergy;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCallback;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattDescriptor;
import android.bluetooth.BluetoothGattService;
import android.bluetooth.BluetoothProfile;
import android.content.Context;
import android.os.Handler;
import android.os.HandlerThread;
import android.os.Looper;
import android.os.Message;
import android.util.Log;
import android.util.Pair;

import com.tellefen.tymappplatform.TAProtocol.TAProtocol.TAProtocol;
import com.tellefen.tymappplatform.TAProtocol.TAProtocol.TASystem;

import java.lang.reflect.Method;
import java.util.Arrays;
import java.util.List;
import java.util.UUID;

public class TABluetoothLowEnergyDevice extends TAProtocol {
    /**
     * Default adapter of the phone, taken once in the constructor; connect resolves addresses
     * through it.
     */
    private BluetoothAdapter adapter = null;
    /**
     * Bound to the looper of the single "bleDevice" thread, so posted jobs run there one after
     * another in the order they were posted, never on the caller's thread.
     */
    private Handler handler;
    /**
     * The current connection: created or reused by connect and cleared by close. A job copies it
     * once when it starts.
     */
    private BluetoothGatt gatt = null;
    /**
     * Holds one of the STATE_* constants below. The GATT callbacks write it and getDeviceStatus
     * reads it; it starts as disconnected.
     */
    private int connectionState = STATE_DISCONNECTED;
    /**
     * Monitor shared by the job thread and the GATT callbacks. A job waits on it after starting an
     * operation, and the callback for that operation calls notify. A notify sent while no job is
     * waiting is lost, so every job takes the lock before it starts its operation.
     */
    private Object lock = new Object();
    private final String tag = "TABLEDevice";

    public TABluetoothLowEnergyDevice(Context context) {
        super(context);

        // getDefaultAdapter returns null on hardware without Bluetooth.
        adapter = BluetoothAdapter.getDefaultAdapter();
        // Each instance starts its own worker thread, so separate devices do not queue behind each
        // other.
        HandlerThread workThread = new HandlerThread("bleDevice");
        workThread.start();

        // getLooper blocks until the started thread has prepared its looper, so it must come after
        // start().
        Looper looper = workThread.getLooper();
        handler = new Handler(looper);
    }

    /**
     * Formats each byte as two lowercase hex digits followed by a comma, so {0x0A, 0xFF} gives
     * "0a,ff,". A null or empty array returns null, not an empty string. Used here only for
     * logging notification payloads.
     */
    public static String bytesToHexString(byte[] value) {
        StringBuilder stringBuilder = new StringBuilder("");
        if (value == null || value.length <= 0) {
            return null;
        }

        for (int i = 0; i < value.length; i++) {
            // Masking keeps negative bytes positive, so byte -1 gives "ff" and not "ffffffff".
            int v = value[i] & 0xFF;
            String hv = Integer.toHexString(v);
            // Single-digit values get a leading zero, e.g. 0x0A gives "a", which becomes "0a".
            if (hv.length() < 2) {
                stringBuilder.append(0);
            }
            stringBuilder.append(hv);
            stringBuilder.append(",");
        }
        return stringBuilder.toString();
    }

    /**
     * Searches the field gatt, so it needs a live connection. Jobs use the two-argument form with
     * their own copy instead.
     */
    private BluetoothGattCharacteristic findCharacteristic(UUID charUUID) {
        return findCharacteristic(gatt, charUUID);
    }

    /**
     * The same search on the given connection, which must be non-null.
     */
    private BluetoothGattCharacteristic findCharacteristic(BluetoothGatt gatt, UUID charUUID) {
        // Walks the services in the order getServices returns them and stops at the first one that
        // holds the UUID, so if two services share a characteristic UUID the earlier service wins.
        // Returns null when no service has it or when the service list is null. This monitor is
        // the object itself, separate from lock.
        synchronized (this) {
            List<BluetoothGattService> srvs = gatt.getServices();

            BluetoothGattCharacteristic gattCharacteristic = null;
            for (int i = 0; srvs != null && i < srvs.size(); i++) {
                BluetoothGattService srv = srvs.get(i);
                gattCharacteristic = srv.getCharacteristic(charUUID);
                if (gattCharacteristic != null) {
                    break;
                }
            }
            return gattCharacteristic;
        }
    }

    /**
     * A fresh callback is made for each connectGatt call. The stack delivers its events on its own
     * thread, not on the handler thread, which lets them wake a job that is blocked in lock.wait.
     */
    private BluetoothGattCallback createGattCallback() {
        BluetoothGattCallback callback = new BluetoothGattCallback() {
            @Override
            public void onConnectionStateChange(BluetoothGatt gatt, int status, int newState) {
                super.onConnectionStateChange(gatt, status, newState);
                Log.i(tag, "onConnectionStateChange");
                Log.i(tag, "status:" + status + "; newState:" + newState);

                // Two independent checks run in sequence. For example, status GATT_FAILURE with
                // newState disconnected first reports STATE_CLOSED and then, in the second check,
                // STATE_DISCONNECTED, so listeners get two calls. GATT_ERROR only counts in the
                // first check when paired with a connected state.
                if (status == GATT_FAILURE){
                    connectionState = STATE_CLOSED;
                    TASystem system = new TASystem();
                    system.setDevice(gatt.getDevice());
                    onConnectionState(system, connectionState);
                }else if (status == GATT_ERROR && newState == BluetoothGatt.STATE_CONNECTED){
                    connectionState = STATE_CONNECTING;
                    TASystem system = new TASystem();
                    system.setDevice(gatt.getDevice());
                    onConnectionState(system, connectionState);
                }
                // A successful connection is reported as connected only once services are known.
                // Otherwise a discovery job is queued, and onServicesDiscovered does the
                // reporting.
                if (status == GATT_SUCCESS && newState == BluetoothProfile.STATE_CONNECTED){
                    // Need service discover after connected
                    if (gatt.getServices() != null && gatt.getServices().isEmpty() == false){

                        connectionState = STATE_CONNECTED;
                        TASystem system = new TASystem();
                        system.setDevice(gatt.getDevice());
                        onConnectionState(system, connectionState);
                    }else
                    {
                        // Discovery goes through the handler, so it waits behind any running job
                        // and then blocks until onServicesDiscovered notifies.
                        Message job = handler.obtainMessage(JOB_SERVICE_DISCOVER);
                        handler.post(new OperationRunnable(job));
                    }
                }else if (newState == BluetoothProfile.STATE_DISCONNECTED){
                    // Any disconnected newState that did not take the success branch lands here,
                    // whatever the status, e.g. status GATT_ERROR with newState disconnected.
                    connectionState = STATE_DISCONNECTED;
                    TASystem system = new TASystem();
                    system.setDevice(gatt.getDevice());
                    onConnectionState(system, connectionState);

                    // Releases a job that is still waiting on an operation that cannot complete
                    // now that the link is down.
                    synchronized(lock) {
                        lock.notify();
                    }
                }

            }

            @Override
            public void onServicesDiscovered(BluetoothGatt gatt, int status) {
                super.onServicesDiscovered(gatt, status);
                Log.i(tag, "onServicesDiscovered");

                // Flag whether the FE24 characteristic is present on the device
                com.tellefen.tymappplatform.TAProtocol.TABluetoothLowEnergy.Proxy.PacketEncoder.hasFe24Characteristic = false;
                for (BluetoothGattService mBluetoothGattService : gatt.getServices())
                {
                    Log.i(tag, "Gatt Service UUID: " + mBluetoothGattService.getUuid());
                    for (BluetoothGattCharacteristic mBluetoothGattCharacteristic : mBluetoothGattService.getCharacteristics())
                    {
                        Log.i(tag, "Gatt Characteristic UUID: " + mBluetoothGattCharacteristic.getUuid());
                        // compareTo returns 0 only for an equal UUID, so this logs 0 for the
                        // matching characteristic and a nonzero value for all others.
                        Log.e("TABLEDevice", "Gatt Characteristic UUID:=========> " + mBluetoothGattCharacteristic.getUuid().compareTo(UUID.fromString("0000FE24-8E22-4541-9D4C-21EDAE82ED19")));
                        if(mBluetoothGattCharacteristic.getUuid().compareTo(UUID.fromString("0000FE24-8E22-4541-9D4C-21EDAE82ED19")) == 0){
                            com.tellefen.tymappplatform.TAProtocol.TABluetoothLowEnergy.Proxy.PacketEncoder.hasFe24Characteristic = true;

                        }

                    }
                }


                // Connected is reported only when discovery succeeded and found at least one
                // service. Otherwise the state stays as it was, but the lock is still notified
                // below so the discovery job stops waiting.
                if (status == BluetoothGatt.GATT_SUCCESS && gatt.getServices().size() > 0){
                    connectionState = STATE_CONNECTED;
                    TASystem system = new TASystem();
                    system.setDevice(gatt.getDevice());
                    onConnectionState(system, connectionState);
                }
                synchronized(lock) {
                    lock.notify();
                }
            }

            @Override
            public void onCharacteristicRead(BluetoothGatt gatt, BluetoothGattCharacteristic characteristic, int status) {
                super.onCharacteristicRead(gatt, characteristic, status);
                Log.i(tag, "onCharacteristicRead");
                // This result carries the device name and address instead of the device object the
                // other callbacks set.
                TASystem system = new TASystem();
                system.setDeviceName(gatt.getDevice().getName());
                system.deviceAddress = gatt.getDevice().getAddress();
                if (status != GATT_SUCCESS){
                    Log.i(tag, "onCharacteristicRead failed: " + String.valueOf(status));
                    // A failed read is reported with code 1 and a successful one with code 0. The
                    // name argument is the simple class name of the characteristic object, not its
                    // UUID.
                    onOperationResult(system, characteristic.getClass().getSimpleName(), characteristic, 1);
                }else{
                    onOperationResult(system, characteristic.getClass().getSimpleName(), characteristic, 0);
                }
                synchronized(lock) {
                    lock.notify();
                }
            }

            @Override
            public void onCharacteristicWrite(BluetoothGatt gatt, BluetoothGattCharacteristic characteristic, int status) {
                super.onCharacteristicWrite(gatt, characteristic, status);
                Log.i(tag, "onCharacteristicWrite: " + "Thread-" + Thread.currentThread().getName());
                TASystem system = new TASystem();
                system.setDevice(gatt.getDevice());

                // A successful write reports code 2. An invalid attribute length and every other
                // failure both report code 3, and only the log line tells them apart.
                if (status == BluetoothGatt.GATT_SUCCESS){
                    onOperationResult(system, characteristic.getClass().getSimpleName(), characteristic, 2);
                }else if (status == BluetoothGatt.GATT_INVALID_ATTRIBUTE_LENGTH){
                    Log.i(tag, "onCharacteristicWrite: GATT_INVALID_ATTRIBUTE_LENGTH: " + String.valueOf(status));
                    onOperationResult(system, characteristic.getClass().getSimpleName(), characteristic, 3);
                } else{
                    Log.i(tag, "onCharacteristicWrite failed: " + String.valueOf(status));
                    onOperationResult(system, characteristic.getClass().getSimpleName(), characteristic, 3);
                }
                // Wakes JOB_WRITE, which waits here after gatt.writeCharacteristic returned true.
                synchronized(lock) {
                    lock.notify();
                }
            }

            @Override
            public void onDescriptorRead(BluetoothGatt gatt, BluetoothGattDescriptor descriptor, int status) {
                super.onDescriptorRead(gatt, descriptor, status);
                Log.i(tag, "onDescriptorRead");
                // Only wakes a waiter; no result is reported for descriptor reads.
                synchronized(lock) {
                    lock.notify();
                }
            }

            @Override
            public void onDescriptorWrite(BluetoothGatt gatt, BluetoothGattDescriptor descriptor, int status) {
                super.onDescriptorWrite(gatt, descriptor, status);
                Log.i(tag, "onDescriptorWrite");
                // Wakes the notification-setup jobs, which wait after each descriptor write they
                // start.
                synchronized(lock) {
                    lock.notify();
                }
            }

            @Override
            public void onCharacteristicChanged(BluetoothGatt gatt, BluetoothGattCharacteristic characteristic) {
                super.onCharacteristicChanged(gatt, characteristic);
                Log.i(tag, "onCharacteristicChanged");
                // String.valueOf turns a null from bytesToHexString (empty payload) into the text
                // "null" for the log.
                Log.e(tag, String.valueOf(bytesToHexString(characteristic.getValue())));
                TASystem system = new TASystem();
                system.setDevice(gatt.getDevice());
                // Incoming notifications and indications are reported with code 8, carrying the
                // characteristic that holds the new value.
                onOperationResult(system, characteristic.getClass().getSimpleName(), characteristic, 8);
                // A notification does not release a waiting job; only that job's own completion
                // callback does.
            }

            @Override
            public void onReadRemoteRssi(BluetoothGatt gatt, int rssi, int status) {
                super.onReadRemoteRssi(gatt, rssi, status);
                Log.i(tag, "onReadRemoteRssi");
                TASystem system = new TASystem();
                system.setDevice(gatt.getDevice());
                // The RSSI value is passed on only when the read succeeded, but the waiting RSSI
                // job is woken either way.
                if (status == BluetoothGatt.GATT_SUCCESS){
                    onUpdateRssi(system, rssi);                }
                synchronized(lock) {
                    lock.notify();
                }
            }

            @Override
            public void onMtuChanged(BluetoothGatt gatt, int mtu, int status) {
                // MTU changes are neither reported nor notified, and no job in this class waits
                // for them.
                super.onMtuChanged(gatt, mtu, status);
            }

            @Override
            public void onReliableWriteCompleted(BluetoothGatt gatt, int status) {
                super.onReliableWriteCompleted(gatt, status);
                Log.i(tag, "onReliableWriteCompleted");
                // Only wakes a waiter; reliable-write results are not reported.
                synchronized(lock) {
                    lock.notify();
                }
            }

            @Override
            public void onPhyUpdate(BluetoothGatt gatt, int txPhy, int rxPhy, int status) {
                // PHY updates are ignored apart from the base call.
                super.onPhyUpdate(gatt, txPhy, rxPhy, status);
            }
        };
        return callback;
    }

    /**
     * Releases the connection so the next connect builds a new one. connectionState is left as it
     * was, and no state callback is sent from here.
     */
    public void close(){
        if (gatt != null)
        {
            gatt.close();
            gatt = null;
        }
    }

    /**
     * Three paths. A different device closes the old connection first. The same device with a live
     * gatt calls gatt.connect and returns that result. With no gatt, connectGatt starts a new
     * attempt and the method returns false, and the outcome then arrives through
     * onConnectionStateChange.
     */
    public boolean connect(String address){
        // A malformed address makes getRemoteDevice throw IllegalArgumentException.
        BluetoothDevice device = adapter.getRemoteDevice(address);
        if (device == null) {
            return false;
        }
        // Only a connection to another device is discarded; the same device keeps its gatt so
        // reconnecting can reuse it.
        if (gatt != null && device.equals(gatt.getDevice()) == false){
            gatt.close();
            gatt = null;
        }

        boolean ok = false;
        if (gatt != null){
            ok = gatt.connect();
            Log.i(tag, "Try to connect..." + String.valueOf(ok));
        }

        if (gatt == null){
            // autoConnect true lets the stack connect whenever the device becomes available
            // instead of making one direct attempt. TRANSPORT_LE forces the LE transport on
            // dual-mode devices.
            gatt =  device.connectGatt(context, true, createGattCallback(), BluetoothDevice.TRANSPORT_LE);
        }

        return ok;
    }

    /**
     * Finds the characteristic in the named service of the current connection and returns a new
     * detached characteristic with the same UUID, properties and permissions but no value or
     * descriptors. Callers set its value and pass it to writeCharacteristic, whose job maps it
     * back to the live characteristic by UUID. Needs a non-null gatt. Logs and returns null when
     * the service or the characteristic is missing.
     */
    public BluetoothGattCharacteristic createGattCharacterisiticFromList(UUID cmdServiceUUID, UUID cmdCharacteristic){
        BluetoothGattService pBluetoothGattService = gatt.getService(cmdServiceUUID);
        BluetoothGattCharacteristic pBluetoothGattCharacteristic = null;
        if (pBluetoothGattService != null)
        {
            pBluetoothGattCharacteristic = pBluetoothGattService.getCharacteristic(cmdCharacteristic);
        }
        else
        {
            Log.i(tag,"Get service failed, UUID:" + cmdServiceUUID.toString());
        }
        if (pBluetoothGattCharacteristic != null)
        {
            // A separate instance lets callers set values without touching the live characteristic
            // until the write job copies the value across.
            BluetoothGattCharacteristic pGattCharacteristic = new BluetoothGattCharacteristic(
                    pBluetoothGattCharacteristic.getUuid(),
                    pBluetoothGattCharacteristic.getProperties(),
                    pBluetoothGattCharacteristic.getPermissions());
            return pGattCharacteristic;
        }
        else
        {
            Log.i(tag,"Get character failed, UUID: " + cmdCharacteristic.toString());
        }
        return null;
    }

    /**
     * Asynchronous: the result comes through onConnectionStateChange. gatt is kept, so a later
     * connect to the same address reuses it.
     */
    public void disconnect(){
        if (gatt !=  null){
            gatt.disconnect();
        }
    }

    /**
     * Returns a STATE_* value, e.g. 0 when connected or 1 when disconnected.
     */
    public int getDeviceStatus() {
        return connectionState;
    }

    /**
     * Builds a new TASystem from the current connection's device name and address. Returns null
     * when there is no connection.
     */
    public TASystem getSystem() {
        if (gatt == null){
            return null;
        }

        BluetoothDevice device = gatt.getDevice();
        if (device ==  null){
            return null;
        }

        TASystem system = new TASystem();
        system.deviceName = device.getName();
        system.deviceAddress = device.getAddress();
        return system;
    }

    /**
     * The return value only says whether the job was queued. The read result comes later through
     * onOperationResult from onCharacteristicRead, or with code 1 if the stack rejects the read.
     */
    public boolean readCharacteristic(BluetoothGattCharacteristic tempBluetoothGattCharacteristic){
        if (tempBluetoothGattCharacteristic != null)
        {
            Message msg = handler.obtainMessage();
            msg.what = JOB_READ;
            msg.obj = tempBluetoothGattCharacteristic;
            return handler.post(new OperationRunnable(msg));
        }
        return false;
    }

    /**
     * As with reads, true means queued; the value reaches listeners through onUpdateRssi.
     */
    public boolean readRemoteRssi(){
        Message msg = handler.obtainMessage(JOB_RSSI);
        return handler.post(new OperationRunnable(msg));
    }

    /**
     * Calls BluetoothGatt's non-public refresh method by reflection to drop the cached service
     * list. Any exception, including NoSuchMethodException when the method is absent, is logged
     * and gives false, as does having no connection.
     */
    public boolean refresh(){
        if (gatt != null){
            try {
                BluetoothGatt localBluetoothGatt = gatt;
                Method localMethod = localBluetoothGatt.getClass().getMethod("refresh", new Class[0]);
                if (localMethod != null) {
                    boolean result = ((Boolean) localMethod.invoke(localBluetoothGatt, new Object[0])).booleanValue();
                    return result;
                }
            }
            catch (Exception localException)
            {
                Log.i(tag, "An exception occurred while refreshing device");
            }
        }
        return false;
    }

    /**
     * Returns true whenever the characteristic is non-null, since the post result is not checked.
     * The job reports only a failure, with code 5; success is not reported through
     * onOperationResult.
     */
    public boolean setCharacteristicNotification(BluetoothGattCharacteristic tempBluetoothGattCharacteristic, boolean enable){
        boolean isOK = false;
        if (tempBluetoothGattCharacteristic != null)
        {
            Pair<BluetoothGattCharacteristic,Boolean> pair = new Pair<BluetoothGattCharacteristic,Boolean>(tempBluetoothGattCharacteristic, enable);
            Message msg = handler.obtainMessage();
            msg.what = JOB_SET_CHARACTERISTIC_NOTIFICATION;
            msg.obj = pair;
            handler.post(new OperationRunnable(msg));
            isOK = true;
        }
        return isOK;
    }

    /**
     * Same flow as setCharacteristicNotification, except that enabling writes the indication value
     * to the descriptors instead of the notification value.
     */
    public boolean setSTV2OTACharacteristicNotification(BluetoothGattCharacteristic tempBluetoothGattCharacteristic, boolean enable){
        boolean isOK = false;
        if (tempBluetoothGattCharacteristic != null)
        {
            Pair<BluetoothGattCharacteristic,Boolean> pair = new Pair<BluetoothGattCharacteristic,Boolean>(tempBluetoothGattCharacteristic, enable);
            Message msg = handler.obtainMessage();
            msg.what = JOB_SET_STV2_OTA_CHARACTERISTIC_NOTIFICATION;
            msg.obj = pair;
            handler.post(new OperationRunnable(msg));
            isOK = true;
        }
        return isOK;
    }

    /**
     * Runs the same descriptor values and steps as setCharacteristicNotification under its own job
     * code.
     */
    public boolean setSTV2OTAModeCharacteristicNotification(BluetoothGattCharacteristic tempBluetoothGattCharacteristic, boolean enable){
        boolean isOK = false;
        if (tempBluetoothGattCharacteristic != null)
        {
            Pair<BluetoothGattCharacteristic,Boolean> pair = new Pair<BluetoothGattCharacteristic,Boolean>(tempBluetoothGattCharacteristic, enable);
            Message msg = handler.obtainMessage();
            msg.what = JOB_SET_STV2_OTA_MODE_CHARACTERISTIC_NOTIFICATION;
            msg.obj = pair;
            handler.post(new OperationRunnable(msg));
            isOK = true;
        }
        return isOK;
    }

    /**
     * The value must already be set on the given characteristic. The job reads it only when it
     * runs, so changing the value after this call but before the job starts changes what is sent.
     */
    public boolean writeCharacteristic(BluetoothGattCharacteristic tempBluetoothGattCharacteristic){
        boolean isOK = false;
        if (tempBluetoothGattCharacteristic != null)
        {
            Message msg = handler.obtainMessage();
            msg.what = JOB_WRITE;
            msg.obj = tempBluetoothGattCharacteristic;
            Log.i(tag, "Write Post: " + "Thread-" + Thread.currentThread().getName());
            handler.post(new OperationRunnable(msg));
            isOK = true;
        }
        return isOK;
    }

    /**
     * One queued GATT job. Message is used only as a holder for the job code in what and the
     * payload in obj; it is posted as a Runnable and never dispatched through handleMessage.
     */
    public class OperationRunnable
            implements Runnable
    {
        private Message message;

        public OperationRunnable(Message m_message)
        {
            this.message = m_message;
        }

        @Override
        @SuppressWarnings("unchecked")
        public void run()
        {
            // Read once, so a close() on another thread cannot null it while this job runs.
            BluetoothGatt gatt = TABluetoothLowEnergyDevice.this.gatt;
            BluetoothGattCharacteristic pBluetoothGattCharacteristic = null;
            switch (this.message.what)
            {
                case JOB_WRITE:
                    if ( this.message.obj instanceof BluetoothGattCharacteristic){
                        pBluetoothGattCharacteristic = (BluetoothGattCharacteristic) this.message.obj;
                    }

                    if (gatt!= null)
                    {
                        // Maps the caller's characteristic, often a detached copy, onto the live
                        // one of this connection by UUID.
                        BluetoothGattCharacteristic gattCharacteristic = findCharacteristic(gatt, pBluetoothGattCharacteristic.getUuid());
                        if (gattCharacteristic == null)
                        {
                            TASystem system = new TASystem();
                            system.setDevice(gatt.getDevice());
                            // No such characteristic on this connection, so nothing is written.
                            onOperationResult(system, pBluetoothGattCharacteristic.getClass().getSimpleName(), pBluetoothGattCharacteristic, 3);
                            break;
                        }
                        // The value is copied onto the live characteristic, because
                        // writeCharacteristic sends whatever that object currently holds.
                        gattCharacteristic.setValue(pBluetoothGattCharacteristic.getValue());
                        Log.e("Robin", "kCharacteristicOptionWrite:==>" + Arrays.toString(pBluetoothGattCharacteristic.getValue()));

                        boolean success = false;

                        // The lock is taken before the write starts, so its callback cannot
                        // notify before the wait below begins.
                        synchronized(lock) {
                            success = gatt.writeCharacteristic(gattCharacteristic);

                            Log.i(tag, "Write Gatt: " + "Thread-" + Thread.currentThread().getName());
                            // When the stack refuses to start the write, no callback will follow,
                            // so code 3 is reported here and the job does not wait.
                            if (!success)
                            {
                                TASystem system = new TASystem();
                                system.setDevice(gatt.getDevice());
                                onOperationResult(system, gattCharacteristic.getClass().getSimpleName(), gattCharacteristic, 3);
                            }
                            else
                            {
                                try {
                                    // Returns when onCharacteristicWrite notifies, when another
                                    // notifying callback such as a disconnect fires, or after
                                    // 10000 ms. After a timeout the next job starts and nothing is
                                    // reported for this one.
                                    lock.wait(10000);
                                } catch (InterruptedException e) {
                                    e.printStackTrace();
                                }
                            }
                        }
                    }
                    break;
                case JOB_READ:
                    if ( this.message.obj instanceof BluetoothGattCharacteristic){
                        pBluetoothGattCharacteristic = (BluetoothGattCharacteristic) this.message.obj;
                    }
                    if (gatt != null)
                    {
                        // The live characteristic is read, so the value arrives on that object in
                        // onCharacteristicRead and not on the one the caller passed.
                        pBluetoothGattCharacteristic = findCharacteristic(gatt, pBluetoothGattCharacteristic.getUuid());
                        if (pBluetoothGattCharacteristic == null)
                        {
                            // No such characteristic on this connection, so nothing is read.
                            break;
                        }

                        boolean success = false;
                        Log.i(tag, "Gatt Read");
                        synchronized(lock) {
                            success = gatt.readCharacteristic(pBluetoothGattCharacteristic);
                            if (!success)
                            {
                                TASystem system = new TASystem();
                                system.setDevice(gatt.getDevice());
                                // A refused read is reported with code 1, the same code the
                                // callback uses for a failed read, and no wait follows.
                                onOperationResult(system, pBluetoothGattCharacteristic.getClass().getSimpleName(), pBluetoothGattCharacteristic, 1);
                            }
                            else
                            {
                                try {
                                    lock.wait(10000);
                                } catch (InterruptedException e) {
                                    e.printStackTrace();
                                }
                            }
                        }
                    }
                    break;
                case JOB_SET_CHARACTERISTIC_NOTIFICATION:
                    if ( this.message.obj instanceof Pair<?,?>){
                        Pair<BluetoothGattCharacteristic,Boolean> pair = (Pair<BluetoothGattCharacteristic,Boolean>)this.message.obj;
                        if (gatt != null)
                        {
                            pBluetoothGattCharacteristic = findCharacteristic(gatt, pair.first.getUuid());
                            if (pBluetoothGattCharacteristic == null)
                            {
                                // No such characteristic on this connection, so nothing is subscribed.
                                break;
                            }
                            // With no descriptors the loop below does not run, isSuccess stays
                            // false, and the job reports code 5 without enabling local
                            // notifications.
                            List<BluetoothGattDescriptor> descriptors = pBluetoothGattCharacteristic.getDescriptors();
                            boolean isSuccess = false;
                            // Every descriptor of the characteristic gets the enable or disable
                            // value, one write at a time. isSuccess ends up holding only the last
                            // descriptor's result.
                            synchronized(lock) {
                                for (int i = 0; i < descriptors.size(); i++) {
                                    BluetoothGattDescriptor descriptor = descriptors.get(i);

                                    Log.e("RobinMoss","descriptor===>"+descriptor.getUuid());
                                    if (pair.second) {
                                        descriptor.setValue(BluetoothGattDescriptor.ENABLE_NOTIFICATION_VALUE);
                                    } else {
                                        descriptor.setValue(BluetoothGattDescriptor.DISABLE_NOTIFICATION_VALUE);
                                    }
                                    isSuccess = gatt.writeDescriptor(descriptor);
                                    if (!isSuccess) {
                                        Log.d(tag, "Fail to write descriptor: " + descriptor.getUuid().toString());
                                    } else if (i < descriptors.size() - 1) {
                                        // Waits for this write to complete before the next one.
                                        try {
                                            lock.wait(10000);
                                        } catch (InterruptedException e) {
                                            e.printStackTrace();
                                        }
                                    }
                                }
                                Log.e("Robin","subscribe 结果========》"+isSuccess);
                                // The last successful write is waited for here, not in the loop.
                                // For example, with two descriptors: write 1, wait, write 2, leave
                                // the loop, wait here. Each successful write is therefore waited
                                // on once.
                                if (!isSuccess) {
                                    TASystem system = new TASystem();
                                    system.setDevice(gatt.getDevice());
                                    // Enabling and disabling both report the same code 5.
                                    if (pair.second) {
                                        onOperationResult(system, pBluetoothGattCharacteristic.getClass().getSimpleName(), pBluetoothGattCharacteristic, 5);
                                    } else {
                                        onOperationResult(system, pBluetoothGattCharacteristic.getClass().getSimpleName(), pBluetoothGattCharacteristic, 5);
                                    }
                                }
                                else
                                {
                                    try {
                                        lock.wait(10000);
                                    } catch (InterruptedException e) {
                                        e.printStackTrace();
                                    }
                                }
                            }

                            // After the remote descriptors are written, this tells the local stack
                            // whether to deliver changes of this characteristic to
                            // onCharacteristicChanged.
                            if (isSuccess) {
                                if (gatt != null)
                                {
                                    gatt.setCharacteristicNotification(pBluetoothGattCharacteristic, pair.second);
                                }
                                else {
                                    Log.e(tag, "setCharacteristicNotification failed: mCurrentBluetoothGatt or origCharac is null");
                                }
                            }
                        }

                    }

                    break;

                // When enabling, the descriptor gets the indication value. Disabling uses the same
                // disable value as the other cases, which clears both the notification and
                // indication bits.
                case JOB_SET_STV2_OTA_CHARACTERISTIC_NOTIFICATION:
                    if ( this.message.obj instanceof Pair<?,?>){
                        Pair<BluetoothGattCharacteristic,Boolean> pair = (Pair<BluetoothGattCharacteristic,Boolean>)this.message.obj;
                        if (gatt != null)
                        {
                            pBluetoothGattCharacteristic = findCharacteristic(gatt, pair.first.getUuid());
                            if (pBluetoothGattCharacteristic == null)
                            {
                                // No such characteristic on this connection, so nothing is subscribed.
                                break;
                            }
                            List<BluetoothGattDescriptor> descriptors = pBluetoothGattCharacteristic.getDescriptors();
                            boolean isSuccess = false;
                            synchronized(lock) {
                                for (int i = 0; i < descriptors.size(); i++) {
                                    BluetoothGattDescriptor descriptor = descriptors.get(i);
                                    if (pair.second) {
                                        descriptor.setValue(BluetoothGattDescriptor.ENABLE_INDICATION_VALUE);
                                    } else {
                                        descriptor.setValue(BluetoothGattDescriptor.DISABLE_NOTIFICATION_VALUE);
                                    }
                                    isSuccess = gatt.writeDescriptor(descriptor);
                                    if (!isSuccess) {
                                        Log.d(tag, "Fail to write descriptor: " + descriptor.getUuid().toString());
                                    } else if (i < descriptors.size() - 1) {
                                        try {
                                            lock.wait(10000);
                                        } catch (InterruptedException e) {
                                            e.printStackTrace();
                                        }
                                    }
                                }
                                // Same rules as the notification case: code 5 when the last
                                // descriptor write failed or there were no descriptors, otherwise
                                // one more wait for the final write.
                                if (!isSuccess) {
                                    TASystem system = new TASystem();
                                    system.setDevice(gatt.getDevice());
                                    if (pair.second) {
                                        onOperationResult(system, pBluetoothGattCharacteristic.getClass().getSimpleName(), pBluetoothGattCharacteristic, 5);
                                    } else {
                                        onOperationResult(system, pBluetoothGattCharacteristic.getClass().getSimpleName(), pBluetoothGattCharacteristic, 5);
                                    }
                                }
                                else
                                {

                                    try {
                                        lock.wait(10000);
                                    } catch (InterruptedException e) {
                                        e.printStackTrace();
                                    }
                                }
                            }

                            if (isSuccess) {
                                // Local delivery is switched only when the last descriptor write
                                // was accepted.
                                gatt.setCharacteristicNotification(pBluetoothGattCharacteristic, pair.second);
                            }
                        }
                    }

                    break;

                // In the shown code this case performs the same steps, with the same descriptor
                // values, as JOB_SET_CHARACTERISTIC_NOTIFICATION.
                case JOB_SET_STV2_OTA_MODE_CHARACTERISTIC_NOTIFICATION:
                    if ( this.message.obj instanceof Pair<?,?>){
                        Pair<BluetoothGattCharacteristic,Boolean> pair = (Pair<BluetoothGattCharacteristic,Boolean>)this.message.obj;
                        if (gatt != null)
                        {
                            pBluetoothGattCharacteristic = findCharacteristic(gatt, pair.first.getUuid());
                            if (pBluetoothGattCharacteristic == null)
                            {
                                // No such characteristic on this connection, so nothing is subscribed.
                                break;
                            }
                            List<BluetoothGattDescriptor> descriptors = pBluetoothGattCharacteristic.getDescriptors();
                            boolean isSuccess = false;
                            synchronized(lock) {
                                for (int i = 0; i < descriptors.size(); i++) {
                                    BluetoothGattDescriptor descriptor = descriptors.get(i);
                                    if (pair.second) {
                                        descriptor.setValue(BluetoothGattDescriptor.ENABLE_NOTIFICATION_VALUE);
                                    } else {
                                        descriptor.setValue(BluetoothGattDescriptor.DISABLE_NOTIFICATION_VALUE);
                                    }
                                    isSuccess = gatt.writeDescriptor(descriptor);
                                    if (!isSuccess) {
                                        Log.d(tag, "Fail to write descriptor: " + descriptor.getUuid().toString());
                                    } else if (i < descriptors.size() - 1) {
                                        try {
                                            lock.wait(10000);
                                        } catch (InterruptedException e) {
                                            e.printStackTrace();
                                        }
                                    }
                                }
                                if (!isSuccess) {
                                    TASystem system = new TASystem();
                                    system.setDevice(gatt.getDevice());
                                    if (pair.second) {
                                        onOperationResult(system, pBluetoothGattCharacteristic.getClass().getSimpleName(), pBluetoothGattCharacteristic, 5);
                                    } else {
                                        onOperationResult(system, pBluetoothGattCharacteristic.getClass().getSimpleName(), pBluetoothGattCharacteristic, 5);
                                    }
                                }
                                else
                                {

                                    try {
                                        lock.wait(10000);
                                    } catch (InterruptedException e) {
                                        e.printStackTrace();
                                    }
                                }
                            }

                            if (isSuccess) {
                                gatt.setCharacteristicNotification(pBluetoothGattCharacteristic, pair.second);
                            }
                        }
                    }

                    break;
                // Queued by onConnectionStateChange. It waits for onServicesDiscovered, which
                // reports connected. If discoverServices returns false there is no wait and
                // nothing reports connected.
                case JOB_SERVICE_DISCOVER:
                    if (gatt!= null)
                    {
                        synchronized(lock) {
                            if(gatt.discoverServices()) {
                                try {
                                    lock.wait(10000);
                                } catch (InterruptedException e) {
                                    e.printStackTrace();
                                }
                            }
                        }
                    }
                    break;
                // The value reaches listeners through onUpdateRssi. A refused request skips the
                // wait and reports nothing.
                case JOB_RSSI:
                    if (gatt != null)
                    {
                        synchronized(lock) {
                            if (gatt.readRemoteRssi()){
                                try {
                                    lock.wait(10000);
                                } catch (InterruptedException e) {
                                    e.printStackTrace();
                                }
                            }
                        }
                    }
                    break;
            }
        }

    }

    /**
     * Connection states passed to onConnectionState and returned by getDeviceStatus. Connected is
     * 0 and closed is -1.
     */
    private final static int STATE_DISCONNECTED = 1;
    private final static int STATE_CONNECTING = 2;
    private final static int STATE_CONNECTED = 0;
    private final static int STATE_CLOSED = -1;
    /**
     * Job codes carried in Message.what. They only need to differ from each other; matching the
     * state values numerically does no harm because the two are never compared.
     */
    private final static int JOB_WRITE = 1;
    private final static int JOB_READ = 0;
    private final static int JOB_SET_CHARACTERISTIC_NOTIFICATION = 2;
    private final static int JOB_SET_STV2_OTA_CHARACTERISTIC_NOTIFICATION = 5; // 设置STV2的OTA notify
    private final static int JOB_SET_STV2_OTA_MODE_CHARACTERISTIC_NOTIFICATION = 6; // 设置STV2的OTA模式上报 notify
    private final static int JOB_SERVICE_DISCOVER = 3;
    private final static int JOB_RSSI = 4;

    /**
     * Raw status values that onConnectionStateChange and onCharacteristicRead compare against;
     * GATT_SUCCESS matches BluetoothGatt.GATT_SUCCESS.
     */
    private final static int GATT_SUCCESS = 0;
    private final static int GATT_FAILURE = 257;
    private final static int GATT_ERROR = 133;

}
