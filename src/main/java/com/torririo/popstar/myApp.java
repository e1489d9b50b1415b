/*
 * Bridges the game to the billing SDK and reports results to native code. init sets up the SDK,
 * the payment callback and the music and SIM-operator flags. feeRoad starts a billing request. Its
 * callback and back_data both queue updateThread on the GL thread, so popStar.javaCallCpp receives
 * the current gflag and gdata.
 */
package com.torririo.popstar;

import android.app.Activity;
import android.content.Context;
import android.telephony.TelephonyManager;
import android.util.Log;
import android.widget.Toast;

import cn.cmgame.billing.api.GameInterface;

import org.cocos2dx.lib.Cocos2dxGLSurfaceView;

public class myApp {
	private static String TAG = "HelloLua.Cocos2dxActivity";
	/**
	 * Static one-character flags that back_data joins in declaration order into a four-character
	 * string.
	 */
	public static String m_music = "0";

	public static String m_about = "0";
	public static String m_more = "0";
	public static String m_tel = "0";

	private int gflag = 0;
	private String gdata = "0";
	public Context mContext = null;

	Activity activity;

	public GameInterface.IPayCallback payCallback;

	/** 
	 * 把gflag和gdata传回C++层
	 */  
	Runnable updateThread = new Runnable() {
		@Override
		public void run() {
			Log.d(TAG, "mine ===begin  updateThread");
			try {
				// Runs on the GL thread via queueEvent, so gflag and gdata must be set before the
				// event is queued.
				popStar.javaCallCpp(gflag, gdata);
			} catch (Exception ex) {
				ex.printStackTrace();
			}
		}
	};

	public void init(final Context context, Activity act) {
		mContext = context;
		activity = act;
		//CMGameSDK SDK 初始化
        GameInterface.initializeApp(activity);
        payCallback = new GameInterface.IPayCallback() {
			@Override
			public void onResult(int resultCode, String billingIndex,
					Object ob) {
				//根据resultCode处理支付结果
				String result = "";
				// Only success changes gdata, to "suc". Failure and cancel keep the "0" that
				// feeRoad set, and native code is called back with the same flag in every case.
				switch (resultCode) {
				case 1:
					result = "购买道具：[" + billingIndex + "] 成功！";
					gdata = "suc";
					Cocos2dxGLSurfaceView.getInstance().queueEvent(updateThread);
					break;
				case 2:
					result = "购买道具：[" + billingIndex + "] 失败！";
					Cocos2dxGLSurfaceView.getInstance().queueEvent(updateThread);
					break;
				default:
					result = "购买道具：[" + billingIndex + "] 取消！";
					Cocos2dxGLSurfaceView.getInstance().queueEvent(updateThread);
					break;
				}
				Toast.makeText(context, result, Toast.LENGTH_SHORT).show();

			}
		};
		if (GameInterface.isMusicEnabled()) {
			m_music = "1";
		}
		/** 
		 * 根据SIM卡的运营商设置m_tel
		 */  
		TelephonyManager telManager = (TelephonyManager) context
				.getSystemService(Context.TELEPHONY_SERVICE);
		String operator = telManager.getSimOperator();

		// A null or unmatched operator code leaves m_tel at "0"; the listed codes fall into groups
		// reported as "1", "2" or "3".
		if (operator != null) {
			if (operator.equals("46000") || operator.equals("46002")
					|| operator.equals("46007")) {
				m_tel = "1";
			} else if (operator.equals("46001") || operator.equals("46006")) {
				m_tel = "2";
			} else if (operator.equals("46003") || operator.equals("46005")) {
				m_tel = "3";
			}
		}

	}

	/** 
	 * 传回数据
	 * @param flag
	 */  
	public void back_data(int flag) {

		gflag = flag;
		// With music on, m_about and m_more at "0" and m_tel at "1", gdata becomes "1001".
		gdata = m_music + m_about + m_more + m_tel;
		Cocos2dxGLSurfaceView.getInstance().queueEvent(updateThread);
	}


	/** 
	 * 退出游戏
	 * @param flag
	 */  
	public void onExit(int flag) {
		GameInterface.exit(mContext, new GameInterface.GameExitCallback() {
			/**
			 * 用户确认退出回调
			 */
			public void onConfirmExit() {
				activity.finish();
				System.exit(0);
			}

			/**
			 * 用户取消退出回调
			 */
			public void onCancelExit() {
			}
		});

	}

	/** 
	 * 更多游戏
	 * @param flag 
	 */  
	public void onMoreGame(int flag) {
		GameInterface.viewMoreGames(activity);
	}


	/** 
	 * 直接支付
	 * @param flag
	 * @param data
	 */  
	public void feeRoad(int flag, String data) {
		gflag = flag;
		gdata = "0";
		String iFeeName = Util.getBillingIndex(flag);
		GameInterface.doBilling(mContext, true, true, iFeeName, null,
				payCallback);
	}


}
