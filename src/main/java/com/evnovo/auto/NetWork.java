/*
 * Blocking HTTP helpers that all move their bytes through the private copy loop. submitPostData
 * sends a UTF-8 POST and returns the reply text, or null on any failure. downLoadImg saves an
 * image to a path and decodes it from there. downLoadFile saves a file and reports progress,
 * missing space, fetch failure and the MD5 outcome to a Handler as message codes. getSDPath gives
 * the external storage root, or an empty string when no storage is mounted.
 */
package com.evnovo.auto;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Environment;
import android.os.Handler;
import android.os.Message;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.math.BigInteger;
import java.net.HttpURLConnection;
import java.net.URL;
import java.security.DigestInputStream;
import java.security.MessageDigest;

public class NetWork {

	/**
	 * 外部存储的路径，未挂载时返回""
	 */
	public static String getSDPath() {
		if (Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState())) {
			return Environment.getExternalStorageDirectory().getPath();
		}
		return "";
	}

	/**
	 * POST请求，返回应答的内容，失败时返回null
	 */
	public String submitPostData(String url, String params) {
		try {
			HttpURLConnection conn = (HttpURLConnection) new URL(url).openConnection();
			conn.setRequestMethod("POST");
			conn.setDoOutput(true);
			OutputStream out = conn.getOutputStream();
			out.write(params.getBytes("UTF-8"));
			out.close();
			ByteArrayOutputStream buf = new ByteArrayOutputStream();
			copy(conn.getInputStream(), buf, null, 0);
			return buf.toString("UTF-8");
		} catch (Exception e) {
			return null;
		}
	}

	/**
	 * 下载图片到path，返回图片
	 */
	public Bitmap downLoadImg(String url, String path) {
		try {
			copy(new URL(url).openStream(), new FileOutputStream(path), null, 0);
		} catch (Exception e) {
			return null;
		}
		return BitmapFactory.decodeFile(path);
	}

	/**
	 * 下载文件到path，向handler发送进度（0-100）；完成且MD5相同时发送200（obj为文件）；
	 * -3：取不到服务器的数据；-1：存储空间不足；-2：下载失败或MD5不同
	 */
	public void downLoadFile(String url, Handler handler, String path, String md5) {
		File file = new File(path);
		DigestInputStream in;
		long length;
		try {
			HttpURLConnection conn = (HttpURLConnection) new URL(url).openConnection();
			in = new DigestInputStream(conn.getInputStream(), MessageDigest.getInstance("MD5"));
			// getContentLength is -1 when the server sends no length; the space check below then
			// passes, and copy sends no progress.
			length = conn.getContentLength();
		} catch (Exception e) {
			handler.sendEmptyMessage(-3);
			return;
		}
		if (file.getAbsoluteFile().getParentFile().getUsableSpace() < length) {
			handler.sendEmptyMessage(-1);
			return;
		}
		try {
			copy(in, new FileOutputStream(file), handler, length);
			// BigInteger drops leading zero bytes, so %032x pads the result back to 32 hex digits;
			// signum 1 keeps the value positive.
			String sum = String.format("%032x", new BigInteger(1, in.getMessageDigest().digest()));
			if (sum.equalsIgnoreCase(md5)) {
				handler.sendMessage(Message.obtain(handler, 200, file));
				return;
			}
		} catch (Exception e) {
		}
		file.delete();
		handler.sendEmptyMessage(-2);
	}

	/**
	 * 复制in到out；handler不为null时发送进度（0-100）
	 */
	private static void copy(InputStream in, OutputStream out, Handler handler, long length) throws Exception {
		byte[] b = new byte[8192];
		long done = 0;
		int n, percent = -1;
		while ((n = in.read(b)) > 0) {
			out.write(b, 0, n);
			done += n;
			// done*100 is a long product, so large files don't overflow. percent starts at -1, so
			// the first change is always sent; for example, a full first read of 8192 of 100000
			// bytes sends 8.
			if (handler != null && length > 0 && done * 100 / length != percent) {
				percent = (int) (done * 100 / length);
				handler.sendEmptyMessage(percent);
			}
		}
		in.close();
		out.close();
	}
}
