/*
 * Two static helpers: one opens the system install screen for a package file, using the intent
 * that DownLoadManager's shared instance builds from the file's path; the other tells whether the
 * active network is WiFi and connected.
 */
package com.evnovo.auto;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;

import java.io.File;

public class AlarmUtil {

	/**
	 * 打开安装界面
	 */
	public static void installAPK(Context context, File file) {
		context.startActivity(DownLoadManager.getInstance(context).getInstallIntent(file.getPath()));
	}

	/**
	 * 当前网络是否为已连接的WiFi
	 */
	public static boolean isWifiActive(Context context) {
		ConnectivityManager cm = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
		NetworkInfo info = cm.getActiveNetworkInfo();
		return info != null && info.getType() == ConnectivityManager.TYPE_WIFI && info.isConnected();
	}
}
