/*
 * Holds the chip type of the connected scooter together with a daemon timer that stopTimer
 * cancels.
 */
package com.dorvonor.easyriding.data.model;

import java.util.Timer;

public class RndCar {

    /** -1: 8258 chip, 3: 3432 chip */
    private final int type;
    /**
     * A daemon timer, so a pending task doesn't keep the process alive; once cancelled, it cannot
     * schedule again.
     */
    private final Timer timer = new Timer(true);

    public RndCar(int type) {
        this.type = type;
    }

    public int getType() {
        return type;
    }

    public void stopTimer() {
        timer.cancel();
    }
}
