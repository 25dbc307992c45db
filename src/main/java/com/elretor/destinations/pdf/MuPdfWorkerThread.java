/*
 * Runs posted Runnables one after another, in posting order, on a single background thread with
 * its own Looper. run prepares the Looper, builds a Handler bound to it, sets the ready flag and
 * notifies the shared lock object, then loops forever. The creator waits on that lock before
 * posting anything.
 */
package com.elretor.destinations.pdf;

import android.os.Handler;
import android.os.Looper;
import android.os.Message;

import com.elretor.destinations.debug.log.DpsLog;
import com.elretor.destinations.debug.log.DpsLogCategory;

public class MuPdfWorkerThread extends Thread {
    private Handler _handler = null;
    private boolean _ready = false;
    private Object _readySignal = null;

    public MuPdfWorkerThread(Object readySignal) {
        _readySignal = readySignal;
    }

    public synchronized boolean isReady() {
        return _ready;
    }

    /**
     * Until run has created the handler, a post is only logged and the runnable is dropped.
     */
    public synchronized void post(Runnable runnable) {
        if(_handler == null) {
            DpsLog.e(DpsLogCategory.PDF, "MuPdfWorkerThread._handler is null");
        } else {
            Message msg = _handler.obtainMessage();
            msg.what = 0;
            msg.obj = runnable;
            _handler.sendMessage(msg);
        }
    }


    @Override
    public void run() {
        setName("MuPdfWorkerThread");
        Looper.prepare();
        // The no-argument Handler binds to the Looper of the thread that constructs it, so it has
        // to be created here inside run, after Looper.prepare.
        _handler = new Handler() {
            @Override
            public void handleMessage(Message msg) {
                switch(msg.what) {
                    // Only code 0, which post sets, carries a Runnable.
                    case 0:
                        Runnable r = (Runnable)msg.obj;
                        r.run();
                        break;

                    default:
                        break;
                }
            }
        };

        // Looper has been created, signal
        // that we are ready to handle messages.
        _ready = true;
        synchronized(_readySignal) {
            _readySignal.notify();
        }

        Looper.loop();
    }
}
