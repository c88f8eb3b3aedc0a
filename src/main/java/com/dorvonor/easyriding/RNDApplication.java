package com.dorvonor.easyriding;

import android.app.Application;

import com.arialyy.aria.core.Aria;

public class RNDApplication extends Application {

    private static RNDApplication instance;

    public static RNDApplication getInstance() {
        return instance;
    }

    @Override
    public void onCreate() {
        super.onCreate();
        instance = this;
        // ControlPresenter is no Context: Aria.download(presenter) needs Aria started with one
        Aria.init(this);
    }
}
