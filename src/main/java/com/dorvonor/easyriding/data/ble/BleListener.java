/*
 * Callbacks BleManager reports through: connection events with the device MAC, received
 * notification bytes, and the outcome of one write or check.
 */
package com.dorvonor.easyriding.data.ble;

public interface BleListener {

    interface OnConnectListener {
        void onReceivedData(byte[] data);

        void onDisconnecting(String mac);

        void onConnectStateChanged(String mac);

        void onConnected(String mac);

        void onError(int code, String msg);

        void onDisconnected();
    }

    interface OnSendCmdListener {
        void onSuccess();

        void onError(int code, String msg);
    }
}
