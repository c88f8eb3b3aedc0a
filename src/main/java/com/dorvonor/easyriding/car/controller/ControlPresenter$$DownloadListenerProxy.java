/*
 * Relays Aria download callbacks to a ControlPresenter: setListener stores the target, then task
 * completion and failure call its downLoadComplete and downLoadFail.
 */
package com.dorvonor.easyriding.car.controller;

import com.arialyy.aria.core.scheduler.AptNormalTaskListener;
import com.arialyy.aria.core.task.DownloadTask;

public final class ControlPresenter$$DownloadListenerProxy extends AptNormalTaskListener<DownloadTask> {
    private ControlPresenter obj;

    @Override
    public void setListener(Object target) {
        obj = (ControlPresenter) target;
    }

    @Override
    public void onTaskComplete(DownloadTask task) {
        obj.downLoadComplete(task);
    }

    @Override
    public void onTaskFail(DownloadTask task, Exception e) {
        obj.downLoadFail(task);
    }
}
