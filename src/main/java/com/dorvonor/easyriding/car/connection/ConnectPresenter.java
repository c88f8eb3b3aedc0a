/*
 * Drives the scan screen from the BLE client. It watches the adapter state and chooses, for each
 * state, what the view shows and which settings screen its button opens. It scans once the state
 * is READY, and hands a tapped result to the shared BleManager. Two subscriptions, state and scan,
 * are kept, and each is disposed before it is replaced; dropView ends both and detaches the view.
 */
package com.dorvonor.easyriding.car.connection;

import android.content.Intent;
import android.provider.Settings;

import androidx.fragment.app.Fragment;

import com.dorvonor.easyriding.data.ble.BleManager;
import com.polidea.rxandroidble2.RxBleClient;
import com.polidea.rxandroidble2.scan.ScanResult;
import com.polidea.rxandroidble2.scan.ScanSettings;
import com.yanzhenjie.permission.AndPermission;

import java.util.HashSet;
import java.util.Set;

import io.reactivex.android.schedulers.AndroidSchedulers;
import io.reactivex.disposables.Disposable;

public class ConnectPresenter implements ConnectContract.Presenter {

    private final BleManager bleManager = BleManager.getInstance();
    /**
     * MACs already reported in the current scan; add returns false for a repeat, so the scan
     * filter passes each device once. Cleared at each scan start.
     */
    private final Set<String> foundMacs = new HashSet<>();
    private ConnectContract.View mView;
    private Disposable stateDisposable, scanDisposable;

    @Override
    public void takeView(ConnectContract.View view) {
        mView = view;
    }

    @Override
    public void dropView() {
        dispose(stateDisposable);
        dispose(scanDisposable);
        mView = null;
    }

    @Override
    public void setStateListener() {
        RxBleClient client = bleManager.getClient();
        dispose(stateDisposable);
        // startWith emits the client's current state at once, so the view gets a state right away
        // rather than waiting for the adapter to change.
        stateDisposable = client.observeStateChanges()
                .startWith(client.getState())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(this::onState);
    }

    private void onState(RxBleClient.State state) {
        if (mView == null) {
            return;
        }
        // The view must be a Fragment: it starts the settings screens and the permission request.
        Fragment fragment = (Fragment) mView;
        switch (state) {
            case BLUETOOTH_NOT_ENABLED:
                mView.onStateChanged(state, v -> fragment.startActivity(new Intent(Settings.ACTION_BLUETOOTH_SETTINGS)));
                break;
            case LOCATION_SERVICES_NOT_ENABLED:
                mView.onStateChanged(state, v -> fragment.startActivity(new Intent(Settings.ACTION_LOCATION_SOURCE_SETTINGS)));
                break;
            case LOCATION_PERMISSION_NOT_GRANTED:
                mView.onStateChanged(state, null);
                // Once granted, the client's state is read again and fed back through onState,
                // which reaches READY and starts the scan when nothing else is missing.
                AndPermission.with(fragment).runtime()
                        .permission(bleManager.getClient().getRecommendedScanRuntimePermissions())
                        .onGranted(permissions -> onState(bleManager.getClient().getState()))
                        .start();
                break;
            case READY:
                mView.onStateChanged(state, null);
                startDiscovering();
                break;
            default:
                mView.onStateChanged(state, null);
                break;
        }
    }

    @Override
    public void startDiscovering() {
        dispose(scanDisposable);
        foundMacs.clear();
        // Requires a bound view; this also runs from onState on READY, not only from the view.
        mView.onDiscoverStarted();
        scanDisposable = bleManager.getClient().scanBleDevices(new ScanSettings.Builder().build())
                .observeOn(AndroidSchedulers.mainThread())
                .filter(scanResult -> foundMacs.add(scanResult.getBleDevice().getMacAddress()))
                .subscribe(scanResult -> mView.onCarFound(scanResult), Throwable::printStackTrace);
    }

    @Override
    public void stopDiscovering() {
        dispose(scanDisposable);
        mView.onDiscoverStopped();
    }

    @Override
    public void tryConnecting(ScanResult scanResult) {
        // The scan is stopped before the device is stored, so no further results reach the view
        // while the control screen opens.
        dispose(scanDisposable);
        bleManager.setCurrent(scanResult.getBleDevice());
        mView.onTryConnecting();
    }

    private static void dispose(Disposable disposable) {
        if (disposable != null) {
            disposable.dispose();
        }
    }
}
