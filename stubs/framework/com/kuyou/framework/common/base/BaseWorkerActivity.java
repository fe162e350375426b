/*
 * Stand-in for the maker's framework class of this name (the framework itself can't be had):
 * only the members that the SDK calls, doing the real work.
 */
package com.kuyou.framework.common.base;

import android.app.Activity;
import android.os.Bundle;
import android.os.Handler;
import android.os.HandlerThread;
import android.os.Looper;
import android.os.Message;

/**
 * An Activity with a worker thread: background messages are handled on the worker, UI messages on
 * the main thread.
 */
public class BaseWorkerActivity extends Activity {

    private HandlerThread workerThread;

    private Handler backgroundHandler;

    private Handler uiHandler;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        workerThread = new HandlerThread(getClass().getSimpleName());
        workerThread.start();
        backgroundHandler = new Handler(workerThread.getLooper()) {
            @Override
            public void handleMessage(Message msg) {
                handleBackgroundMessage(msg);
            }
        };
        uiHandler = new Handler(Looper.getMainLooper()) {
            @Override
            public void handleMessage(Message msg) {
                handleUiMessage(msg);
            }
        };
    }

    @Override
    protected void onDestroy() {
        workerThread.quit();
        super.onDestroy();
    }

    protected void handleBackgroundMessage(Message msg) {
    }

    protected void handleUiMessage(Message msg) {
    }

    public void sendEmptyBackgroundMessage(int what) {
        backgroundHandler.sendEmptyMessage(what);
    }

    public void sendEmptyUiMessage(int what) {
        uiHandler.sendEmptyMessage(what);
    }

    public void sendUiMessage(Message msg) {
        uiHandler.sendMessage(msg);
    }
}
