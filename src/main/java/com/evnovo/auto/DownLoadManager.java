/*
 * Downloads a file in the background and mirrors its progress in a status-bar notification, ending
 * in a tappable install notification. downLoad names the target file and builds the notification.
 * It then starts a thread that hands the URL, path, checksum and mHandler to NetWork.downLoadFile.
 * mHandler turns the integer codes it receives into toasts, an install call or progress updates.
 */
package com.evnovo.auto;

import android.annotation.SuppressLint;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Handler;
import android.os.Message;
import android.widget.Toast;

import java.io.File;

@SuppressLint("NewApi")
public class DownLoadManager {
	private static Context mContext;
	
	private static DownLoadManager mManager;
	private DownLoadManager(){}
	
	/**
	 * Each call replaces the shared static context, so later toasts and notifications use the most
	 * recent caller's context.
	 */
	public static DownLoadManager getInstance(Context context){
		if(mManager == null)mManager = new DownLoadManager();
		mContext = context;
		return mManager;
	}

	private NotificationManager mNotificationManager;
	private Notification.Builder builder;
	private String filePath;
	public void downLoad(final String url, final String path, final String md5, String appName, int pic){
		// The path must already end with a separator: path "/sd/" and url ".../x/game.apk" give
		// "/sd/game.apk".
		final String savePath = path + url.substring(url.lastIndexOf("/")+1);
		notification(mContext,savePath,appName,pic);
		new Thread(new Runnable() {
			@Override
			public void run() {
				NetWork work = new NetWork();
				work.downLoadFile(url, mHandler, savePath, md5);
			}
		}).start();
	}

	/**
	 * 显示通知栏
	 * @param context
	 */
	public void  notification(Context context,String path,String appName,int pic) {
		filePath = path;
		// 定义Notification的管理器对象
		mNotificationManager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
		// 定义Notificaiton的样式
		builder = new Notification.Builder(context);
		 builder.setContentTitle(appName)
				.setContentText("\u6d93\u5b2d\u6d47\u6d93?...")
				.setSmallIcon(pic);
	}
	/**
	 *  更新通知栏上显示的下载进度，下载完成后显示可点击安装的通知
	 * @param value 完成进度（0-100）
	 */
	public void notification(int value) {
		// Does nothing until the context-based notification method has built the builder. At 100
		// the builder is reposted under ID 1002 with an install intent and no bar, and ID 0 is
		// cancelled, leaving only the finished notification.
		if(builder != null){
			builder.setProgress(100, value, false);
			mNotificationManager.notify(0, builder.build());
			if (value >= 100) {
				PendingIntent intent = PendingIntent.getActivity(mContext, 0,
						getInstallIntent(filePath), 0);
				builder.setContentIntent(intent);
				builder.setContentText("\u6d93\u5b2d\u6d47\u7039\u5c7e\u762f");
				builder.setProgress(0, 0, false);
				mNotificationManager.notify(1002, builder.build());		
				mNotificationManager.cancel(0);
			}
		}
	}

	private Handler mHandler = new Handler() {
		@Override
		public void handleMessage(Message msg) {
			// Negative codes become toasts and 200 installs the File carried in obj; any other
			// value is a percentage, so 42 moves the bar to 42 of 100.
			switch (msg.what) {
			case -3:
				Toast.makeText(mContext, "\u947e\u5cf0\u5f47\u7f03\u6220\u7cb6\u93c2\u56e6\u6b22\u5a34\u4f78\u3051\u7490?", Toast.LENGTH_SHORT).show();
				break;
			case -2:
				Toast.makeText(mContext, "\u6d93\u5b2d\u6d47\u6fb6\u8fab\u89e6", Toast.LENGTH_SHORT).show();
				break;
			case -1:
				Toast.makeText(mContext, "\u9350\u546d\u74e8\u7ecc\u6d2a\u68ff\u6d93\u5d88\u51bb", Toast.LENGTH_SHORT).show();
				break;
			case 200:
				File file = (File) msg.obj;
				AlarmUtil.installAPK(mContext,file);
				break;
			default:
				notification(msg.what);
				break;
			}
		}
	};
	
    boolean downLoading = false;
    
    /**
     * 生成安装APK文件的Intent
     */
    public Intent getInstallIntent(String filePath) {
        // FLAG_ACTIVITY_NEW_TASK is required because the intent is launched through a
        // PendingIntent rather than from an Activity.
        File file  = new File(filePath);
        Intent intent = new Intent();
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        intent.setAction(Intent.ACTION_VIEW);
        intent.setDataAndType(Uri.fromFile(file), "application/vnd.android.package-archive");
        return intent;
    }
}
