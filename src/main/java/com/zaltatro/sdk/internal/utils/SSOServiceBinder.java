/*
 * Binds to the service that handles the "com.zaltatro.sdk.action.sso_service" action, passes its
 * ISSOService proxy to a BindListener once connected, and then unbinds at once. Each call creates
 * a new connection, so the listener must finish its calls inside onSSOServiceBinded and not keep
 * the proxy afterwards.
 */
package com.zaltatro.sdk.internal.utils;

import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.content.pm.ResolveInfo;
import android.os.IBinder;

import com.zaltatro.sdk.internal.service.ISSOService;

/**
 * SSO服务绑定器
 * 
 */
public class SSOServiceBinder {

	// 用于绑定SSO服务的回调函数
	public interface BindListener {
		void onSSOServiceBinded(Context context, ISSOService service);
	}

	// 绑定SSO服务的ServiceConnection
	static class SSOServiceConnection implements ServiceConnection {
		private Context context;
		private BindListener listener;

		public SSOServiceConnection(Context context, BindListener listener) {
			this.context = context;
			this.listener = listener;
		}

		// 服务连接上后，需要回调
		@Override
		public void onServiceConnected(ComponentName name, IBinder service) {
			// asInterface wraps the raw binder in a proxy, or returns the local object when the
			// service runs in the same process.
			ISSOService remoteService = ISSOService.Stub.asInterface(service);
			listener.onSSOServiceBinded(context, remoteService);
			// 回调用完服务后解绑
			context.unbindService(this);
		}

		// 服务断开连接时不做处理
		@Override
		public void onServiceDisconnected(ComponentName name) {

		}

	}

	/**
	 * 绑定SSO服务
	 */
	public static synchronized void bindSSOService(Context context,
			BindListener listener) {
		Intent intent = new Intent();
		intent.setAction("com.zaltatro.sdk.action.sso_service");
		// Android 5.0起不能隐式绑定: 绑定按action解析出的服务
		ResolveInfo ssoService = context.getPackageManager().resolveService(intent, 0);
		// Uses the package and class of the resolved service to make the intent explicit.
		intent.setClassName(ssoService.serviceInfo.packageName, ssoService.serviceInfo.name);
		SSOServiceConnection conn = new SSOServiceConnection(context, listener);
		context.bindService(intent, conn, Context.BIND_AUTO_CREATE);
	}
}
