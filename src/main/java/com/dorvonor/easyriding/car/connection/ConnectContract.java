/*
 * Splits the scan screen into a view that only displays scan progress, found devices and Bluetooth
 * state, and a presenter that drives the scan, bound to a view by takeView and released by
 * dropView.
 */
package com.dorvonor.easyriding.car.connection;

import com.polidea.rxandroidble2.RxBleClient;
import com.polidea.rxandroidble2.scan.ScanResult;

public interface ConnectContract {

    interface View {
        void onDiscoverStarted();

        void onDiscoverStopped();

        void onCarFound(ScanResult scanResult);

        void onTryConnecting();

        /**
         * The listener is what the view's settings button should do for this state, or null when
         * the presenter gives no action.
         */
        void onStateChanged(RxBleClient.State state, android.view.View.OnClickListener listener);
    }

    interface Presenter {
        void takeView(View view);

        void dropView();

        void setStateListener();

        void startDiscovering();

        void stopDiscovering();

        void tryConnecting(ScanResult scanResult);
    }
}
