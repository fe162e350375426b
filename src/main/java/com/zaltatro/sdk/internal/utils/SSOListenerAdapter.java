/*
 * Receives the SSO service's remote callbacks on a binder thread and replays them on the main
 * thread through a Handler. onComplete packs the token and data into a message Bundle with what 0,
 * and onError sends what 1 with the code in arg1. handleMessage unpacks them and calls the wrapped
 * OnSSOListener, doing nothing when it is null.
 */
package com.zaltatro.sdk.internal.utils;

import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.os.RemoteException;

import com.zaltatro.sdk.api.entity.KugouToken;
import com.zaltatro.sdk.api.interfaces.OnSSOListener;
import com.zaltatro.sdk.internal.service.ISSOListener;

public class SSOListenerAdapter extends ISSOListener.Stub {

	private OnSSOListener callback;

	private static class CallbackHandler extends Handler {
		CallbackHandler(Looper looper) {
			super(looper);
		}
	};

	// 将远程回调转到主线程执行
	final CallbackHandler handler = new CallbackHandler(Looper.getMainLooper()) {
		@Override
		public void handleMessage(Message msg) {
			switch (msg.what) {
			case 0:
				if (callback != null) {
					Bundle bundle = msg.getData();
					KugouToken token = bundle.getParcelable("token");
					Bundle data = bundle.getBundle("data");
					callback.onComplete(token, data);
				}
				break;
			case 1:
				if (callback != null) {
					callback.onError(msg.arg1);
				}
				break;
			default:
				break;
			}
		}
	};

	public SSOListenerAdapter(OnSSOListener callback) {
		this.callback = callback;
	}

	@Override
	public void onComplete(KugouToken token, Bundle data) throws RemoteException {
		Bundle bundle = new Bundle();
		bundle.putParcelable("token", token);
		bundle.putBundle("data", data);
		// obtainMessage binds the message to the main-looper handler, so sendToTarget queues it
		// there instead of running the callback on the binder thread.
		Message msg = handler.obtainMessage();
		msg.what = 0;
		msg.setData(bundle);
		msg.sendToTarget();
	}

	@Override
	public void onError(int errorCode) throws RemoteException {
		handler.obtainMessage(1, errorCode, 0).sendToTarget();
	}
}
