/*
 * Asks a server for a newer version and offers it in a dialog. check stores the request and runs
 * run() on a new thread. run posts the request and parses the JSON reply into an Item, fetching
 * the promo image and, on WiFi, the APK. It then signals handler so the dialog is shown on the
 * handler's thread. Clicking the image installs the APK if present, or else starts a notified
 * download through DownLoadManager.
 */
package com.evnovo.auto;

import android.app.Dialog;
import android.content.Context;
import android.graphics.Bitmap;
import android.os.Handler;
import android.os.Message;
import android.view.View;
import android.view.ViewGroup.LayoutParams;
import android.widget.Button;
import android.widget.ImageView;

import com.example.antoupdate.R;

import java.io.File;

import org.json.JSONObject;

public class UpdateManager implements Runnable,View.OnClickListener{
	private String mUrl;
	private String mParams;
	private static Context mContext;
	private static UpdateManager manager;
	private UpdateManager(){}
	
	String path = "";
	private String mName = "";
	private int mIcon;
	
	public static UpdateManager getInstance(Context context){
		mContext = context;
		if(manager == null)manager = new UpdateManager();
		return manager;
	}
	
	/**
	 * @param url 请求的地址
	 * @param params 请求的参数
	 * @param appName 应用程序的名字
	 * @param iconId 应用程序的图标
	 */
	public void check(String url, String params,String appName,int iconId) {
		// Name and icon are stored even when an empty SD path or URL ends the check before any
		// thread starts.
		path = NetWork.getSDPath();
		mName = appName;
		mIcon = iconId;
		if(path.equals(""))return ;
		mUrl = url;
		mParams = params;
		if(url == null || url.equals(""))return;
		new Thread(this).start();
	}
	
	@Override
	public void run() {
		NetWork work = new NetWork();
		String response = work.submitPostData(mUrl, mParams);
		
		if(response == null || response.equals(""))return;
		try {
			// JSONObject.getString throws when a key is missing, so a reply lacking any of the
			// seven fields falls into the empty catch and no dialog appears.
			JSONObject obj = new JSONObject(response);
			String result = obj.getString("ret");
			if(result.equals("succ")){
				item = new Item();
				item.force = obj.getString("force");
				item.ret = result;
				item.ver = obj.getString("ver");
				item.note = obj.getString("note");
				item.url = obj.getString("url");
				item.pic = obj.getString("pic");
				item.md5 = obj.getString("md5");
				
				// Files are named after the last URL segment, e.g. pic ".../img/u.png" is saved as
				// path + "/u.png".
				String imgPath = path + File.separator
						+ item.pic.substring(item.pic.lastIndexOf("/")+1);
				item.bitmap = work.downLoadImg(item.pic, imgPath);
				
				item.apkPath = path + File.separator
						+ item.url.substring(item.url.lastIndexOf("/")+1);
				
				if(AlarmUtil.isWifiActive(mContext)){// WiFi下静默下载应用
					work.downLoadFile(item.url, handler, item.apkPath, item.md5);
				}else{
					handler.sendEmptyMessage(-10);
				}
			}
		} catch (Exception e) {// 请求出现问题
		}
	}
	
	Item item = null;
	private class Item{
		public String ret;
		public String newv;
		public String ver;
		public String url;
		public String pic;
		public String force;
		public String note;
		public String md5;
		
		public Bitmap bitmap;
		public String apkPath;
	}
	
	/**
	 * The no-argument Handler binds to the looper of the thread that constructs the singleton,
	 * which lets the worker in run() trigger the dialog indirectly.
	 */
	private Handler handler = new Handler(){
		@Override
		public void handleMessage(Message msg) {
			if(item != null){
				if(msg.what == -10 || msg.what == 200){// -10：非WiFi未下载；200：应用程序下载完成
					showDialog();
				}
			}
		}
	};

	private Dialog mDialog;
	/**
	 * Dismisses any dialog left from an earlier check. A force value of "1" stops the back key
	 * from cancelling it, leaving the close button as the way out.
	 */
	private void showDialog() {
		if(mDialog != null)mDialog.dismiss();
		mDialog = new Dialog(mContext,R.style.windowDialog);
		mDialog.setContentView(R.layout.lay_update);
		ImageView img = (ImageView) mDialog.findViewById(R.id.lay_update_img);
		Button closeButton = (Button) mDialog.findViewById(R.id.lay_update_close);
		img.setImageBitmap(item.bitmap);
		
		img.setOnClickListener(this);
		closeButton.setOnClickListener(this);
		
		mDialog.getWindow().setLayout(LayoutParams.FILL_PARENT, LayoutParams.WRAP_CONTENT);

		if(item.force != null && item.force.equals("1"))mDialog.setCancelable(false);
		mDialog.show();
	}

	@Override
	public void onClick(View v) {
		if(v.getId() == R.id.lay_update_close){
			if(mDialog != null)mDialog.dismiss();
		}else{
			if(item == null)return;
			File file = new File(item.apkPath);
			if(file.exists()){
				AlarmUtil.installAPK(mContext, file);
			}else{
				// downLoad() appends the file name itself, so pass the directory
				DownLoadManager.getInstance(mContext).downLoad(item.url, path + File.separator, item.md5, mName, mIcon);
			}
		}
		
	}
}
