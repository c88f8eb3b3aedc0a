/*
 * Splits the control screen into a view that shows connection state, received bytes, toggle
 * states, toasts and OTA progress, and a presenter that holds the connected car and sends each
 * scooter command.
 */
package com.dorvonor.easyriding.car.controller;

import com.dorvonor.easyriding.data.model.RndCar;

public interface ControlContract {

    interface View {
        void onToasted(String msg);

        void onReceivedDataBytes(byte[] data);

        void onConnected();

        void onDisconnecting();

        void onDisconnected();

        void onLockStateChanged(boolean on);

        void onStartModeChanged(boolean isZeroStart);

        void onCruiseChanged(boolean on);

        void onOtaStart();

        void onOtaProgressUpdate(int progress);

        void onOtaComplete();
    }

    interface Presenter {
        /**
         * Returns null until the connected chip is known; the tests wait for a non-null car before
         * relying on chip-specific commands.
         */
        RndCar getCar();

        String getCurrentCarName();

        void takeView(View view);

        void dropView();

        void connect();

        void disconnect();

        boolean isConnected();

        void lock(boolean on);

        void zeroStart(boolean isZeroStart);

        void cruise(boolean on);

        void childrenMode(boolean open);

        void testModeOn();

        void testModeOff();

        void releaseSpd();

        void resetSpd();

        void reset();

        void resetOdm();

        void checkVersion();

        void setOdm(int odm);

        /**
         * The fragment calls this with presets 1 to 7.
         */
        void setUp4NeoLine(int mode);

        void otaKukirin();
    }
}
