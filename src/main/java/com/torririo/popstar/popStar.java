/*
 * Main game activity that routes requests from native code to Java features. Native code calls
 * cppCallJava, which wraps a flag and string into a Message for mHandler. Flags below 100 become
 * billing requests through myApp. Larger flags open exit or restart dialogs, vibrate, quit or
 * start the update check. Answers return to native code through javaCallCpp, queued on the GL
 * surface's thread.
 */
package com.torririo.popstar;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.os.Vibrator;
import android.util.Log;

import com.evnovo.auto.UpdateManager;
import com.example.antoupdate.R;

import org.cocos2dx.lib.Cocos2dxActivity;
import org.cocos2dx.lib.Cocos2dxGLSurfaceView;

public class popStar extends Cocos2dxActivity {
	private static String TAG = "HelloLua.Cocos2dxActivity";
	public static Context STATIC_REF = null;
	private static Handler mHandler;
	private static Handler subHandler;

	myApp mapp;

	static {
		System.loadLibrary("GDX");
		Log.d(TAG, "mine  cpp popStar  ++++++++++++++++++++++ ---");

	}

	public static native void javaCallCpp(int flag, String data);

	private int gflag = 0;
	private String gdata ="0";

	/** 
	 * 把gflag和gdata传回C++层
	 */  
	Runnable updateThread = new Runnable() {
		@Override
		public void run() {
			Log.d(TAG, "mine ===begin  updateThread");
			try {
				javaCallCpp(gflag, gdata);
			} catch (Exception ex) {
				ex.printStackTrace();
			}
		}
	};

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		STATIC_REF = this;
		mapp = new myApp();
		mapp.init(this, this);
		
		// cppCallJava posts to this handler, so native code may send messages only after onCreate
		// has run.
		mHandler = new Handler() {
			@Override
			public void handleMessage(Message msg) {
				// 得到传回来的数据
				int flag = msg.what;
				// Recording the flag lets the restart listeners reply under it: flag 1008 followed
				// by confirming sends javaCallCpp(1008, "sure").
				gflag = flag;
				gdata = "0";
				
				Log.d(TAG, "mine--msgId="+flag);
				String data = (String) msg.obj;
				if (flag < 100) {
					feeRoad(flag, data);
				} else {
					switch (flag) {
					
					case 1001: {
						dialog(1);
						break;
					}
					case 1002: {
						dialog(2);
						break;
					}
					case 1008: {
						dialog(3);
						break;
					}
					case 12342:{
						// data must be a decimal millisecond count such as "50"; anything else
						// makes parseInt throw on the main thread.
						vibrate(Integer.parseInt(data));
						break;
					}
					case 12344:{
						onExit();
						break;
					}
					case 10000:{
						http(flag);
						break;
					}
					
					}
				}
				super.handleMessage(msg);
			}
		};
	}	
		
	private void http(int flag) {
		// Sends the settings flags to native code under flag 10000 before starting the update
		// check.
		mapp.back_data(flag);
		String corpid = "18";//渠道号
		// A system property "update.url" overrides the default endpoint; the query carries channel
		// 18, the installed version name and isself=0.
		String url = System.getProperty("update.url", "https://api.updates.example/dsy/update.php")+"?corpid="+corpid+"&version="+getVersion()+"&isself=0";
		Log.d(TAG, "mine  cpp popStar  ++++++++++++++++++++++ ---" + url);
		String params = "";
		UpdateManager.getInstance(this).check(url, params, getString(R.string.app_name), com.wenzhuo.brother.migu.R.drawable.icon);
	}
	
	public String getVersion() {    
	    try {    
	        // Falls back to "1.0.0" when the package manager cannot find this package.
	        PackageInfo pi = STATIC_REF.getPackageManager().getPackageInfo(STATIC_REF.getPackageName(), 0);    
	        return pi.versionName;  
	    } catch (PackageManager.NameNotFoundException e) {    
	        e.printStackTrace();    
	    }
	    return "1.0.0";
	}
	
	/** 
	 * 1、2：退出；3：询问是否重新开始
	 * @param type 
	 */  
	public void dialog(int type) {
		// Types 1 and 2 both open the billing SDK's exit confirmation; type 3 asks about
		// restarting, and either answer is sent to native code.
		if (type == 2||type == 1) {
			mapp.onExit(1001);
		} else if (type == 3) {
			new AlertDialog.Builder(this).setTitle("重新开始").setMessage("存在游戏存档！想要重新开始新游戏吗？")
					.setPositiveButton("确定", mRestartOkListener)
					.setNegativeButton("取消", mRestartCancelListener).show();
		}
	}

	public static void vibrate(long time) {
		Vibrator v = (Vibrator) STATIC_REF.getSystemService(Context.VIBRATOR_SERVICE);
		v.vibrate(time);
	}

	/** 
	 * 确定弹出窗口
	 */  
	private DialogInterface.OnClickListener mOkListener = new DialogInterface.OnClickListener() {
		public void onClick(DialogInterface dialog, int whichButton) {
			feeRoad(gflag, gdata);
		}
	};
	
	/** 
	 * 取消弹出窗口
	 */  
	private DialogInterface.OnClickListener mCancelListener = new DialogInterface.OnClickListener() {
		public void onClick(DialogInterface dialog, int whichButton) {
			System.exit(0);
		}
	};

	private DialogInterface.OnClickListener mRestartOkListener = new DialogInterface.OnClickListener() {
		public void onClick(DialogInterface dialog, int whichButton) {
			gdata = "sure";
			Cocos2dxGLSurfaceView.getInstance().queueEvent(updateThread);
		}
	};

	private DialogInterface.OnClickListener mRestartCancelListener = new DialogInterface.OnClickListener() {
		public void onClick(DialogInterface dialog, int whichButton) {
			gdata = "cancel";
			Cocos2dxGLSurfaceView.getInstance().queueEvent(updateThread);
		}
	};

	@Override
	public Cocos2dxGLSurfaceView onCreateGLSurfaceView() {
		return new LuaGLSurfaceView(this);
	}

	/** 
	 * 退出游戏
	 */  
	public void onExit() {

		Log.d(TAG, "mine  onExit  ++++++++++++++++++++++ ---");
		// Ends the process at once with status 1, skipping the SDK exit confirmation that
		// dialog(1) shows.
		System.exit(1);
	}

	/** 
	 * 供C++调用，把消息转到主线程处理
	 */  
	public static void cppCallJava(int flag, String data) {
		Log.d(TAG, "mine  cpp call Java ++++++++++++++++++++++ ---data==" + data
				+ " flag==" + flag);

		Message msg = new Message();
		msg.what = flag;
		msg.obj = data;
		mHandler.sendMessage(msg);

	}

	/** 
	 * 得到上下文
	 */  
	public static Context getContext() {
		return STATIC_REF;
	}
	
	private void feeRoad(int flag, String data) {
		mapp.feeRoad(flag, data);
	}

}
