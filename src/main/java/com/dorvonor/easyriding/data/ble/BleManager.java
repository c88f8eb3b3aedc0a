/*
 * Holds the app's single BLE client, the device picked on the scan screen and its live connection.
 * connect opens the link, enables notifications on the data characteristic, and forwards each
 * packet and state change to a listener on the main thread. sendCmd and the characteristic check
 * use the connection while it is set. The connection field is set as soon as the link exists and
 * cleared when the stream ends, so it also serves as the connected flag.
 */
package com.dorvonor.easyriding.data.ble;

import com.dorvonor.easyriding.RNDApplication;
import com.polidea.rxandroidble2.RxBleClient;
import com.polidea.rxandroidble2.RxBleConnection;
import com.polidea.rxandroidble2.RxBleDevice;

import java.util.UUID;

import io.reactivex.android.schedulers.AndroidSchedulers;
import io.reactivex.disposables.Disposable;

public class BleManager {

    /** Telink 8258 OTA characteristic */
    public static final UUID UUID_OTA_8258 = UUID.fromString("00010203-0405-0607-0809-0a0b0c0d2b12");
    /** TI OAD service F000FFC0: image identify (FFC1) and image block (FFC2) */
    public static final UUID UUID_OTA_3432_FFC1 = UUID.fromString("f000ffc1-0451-4000-b000-000000000000");
    public static final UUID UUID_OTA_3432_FFC2 = UUID.fromString("f000ffc2-0451-4000-b000-000000000000");
    /**
     * No document names the command characteristic nor the one whose notifications are the
     * scooter's data: the plain BLE serial characteristic FFE1 of service FFE0 serves both.
     */
    public static final UUID UUID_SET = UUID.fromString("0000ffe1-0000-1000-8000-00805f9b34fb");
    /**
     * Notifications arrive on the same characteristic that commands are written to.
     */
    public static final UUID UUID_NOTIFY = UUID_SET;

    private static BleManager instance;

    private RxBleClient client;
    private RxBleDevice current;
    /**
     * Written from the BLE thread, before observeOn, and read on the main thread by sendCmd and
     * isConnected; volatile makes the update visible across threads.
     */
    private volatile RxBleConnection connection;
    private Disposable connectionDisposable, stateDisposable;

    public static synchronized BleManager getInstance() {
        if (instance == null) {
            instance = new BleManager();
        }
        return instance;
    }

    public synchronized RxBleClient getClient() {
        if (client == null) {
            // Needs the Application instance, so this must not run before RNDApplication.onCreate.
            client = RxBleClient.create(RNDApplication.getInstance());
        }
        return client;
    }

    public RxBleDevice getCurrent() {
        return current;
    }

    public void setCurrent(RxBleDevice device) {
        current = device;
    }

    public boolean isConnected() {
        return connection != null;
    }

    /**
     * Requires setCurrent to have chosen a device; each call subscribes anew and overwrites both
     * earlier disposables.
     */
    public void connect(BleListener.OnConnectListener listener) {
        String mac = current.getMacAddress();
        stateDisposable = current.observeConnectionStateChanges()
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(state -> {
                    listener.onConnectStateChanged(mac);
                    // Every state change is reported first; DISCONNECTING and DISCONNECTED then
                    // get their own callbacks.
                    if (state == RxBleConnection.RxBleConnectionState.DISCONNECTING) {
                        listener.onDisconnecting(mac);
                    } else if (state == RxBleConnection.RxBleConnectionState.DISCONNECTED) {
                        // The state observer ends its own subscription once the link is down, so a
                        // later connect starts from a fresh one.
                        stateDisposable.dispose();
                        listener.onDisconnected();
                    }
                });
        // autoConnect false connects directly. The connection is stored before the switch to the
        // main thread, so it is already set when onConnected runs, and a command sent from there
        // goes through.
        connectionDisposable = current.establishConnection(false)
                .doOnNext(rxBleConnection -> connection = rxBleConnection)
                .observeOn(AndroidSchedulers.mainThread())
                .doOnNext(rxBleConnection -> listener.onConnected(mac))
                .flatMap(rxBleConnection -> rxBleConnection.setupNotification(UUID_NOTIFY))
                .flatMap(notifications -> notifications)
                .observeOn(AndroidSchedulers.mainThread())
                .doFinally(() -> connection = null)
                .subscribe(listener::onReceivedData, e -> listener.onError(-1, String.valueOf(e.getMessage())));
    }

    /**
     * Disposing the connection subscription closes the link; the state observer then reports
     * DISCONNECTING and DISCONNECTED.
     */
    public void disconnect() {
        if (connectionDisposable != null) {
            connectionDisposable.dispose();
        }
    }

    public void sendCmd(UUID uuid, byte[] data) {
        sendCmd(uuid, data, null);
    }

    public void sendCmd(UUID uuid, byte[] data, BleListener.OnSendCmdListener listener) {
        // With no connection the command is dropped; the listener, if any, gets code -1.
        if (connection == null) {
            if (listener != null) {
                listener.onError(-1, "not connected");
            }
            return;
        }
        // No observeOn here, so the listener runs on the thread where the write completes, not
        // necessarily the main thread.
        connection.writeCharacteristic(uuid, data).subscribe(written -> {
            if (listener != null) {
                listener.onSuccess();
            }
        }, e -> {
            if (listener != null) {
                listener.onError(-1, String.valueOf(e.getMessage()));
            }
        });
    }

    /** onSuccess where the connected scooter offers the characteristic uuid, else onError */
    public void checkIs8258UUIDor3432UUID(UUID uuid, BleListener.OnSendCmdListener listener) {
        if (connection == null) {
            listener.onError(-1, "not connected");
            return;
        }
        // Looks up uuid among the discovered services; a lookup that fails is reported through
        // onError.
        connection.discoverServices()
                .flatMap(services -> services.getCharacteristic(uuid))
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(characteristic -> listener.onSuccess(),
                        e -> listener.onError(-1, String.valueOf(e.getMessage())));
    }
}
