/*
 * Static helpers for the web view activity: manifest meta-data, images, MAC address, user agent,
 * media folders, content URIs and files in the download folder. GetMetaData and getFilePathByUri
 * reach the activity through BaseWebViewActivity.getInstance(), so that activity must exist. The
 * other helpers work only on what they are passed.
 */
package com.evtalix.h5qp.gtea.tools;

import android.app.Activity;
import android.content.Context;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.os.Environment;
import android.provider.MediaStore;
import android.util.DisplayMetrics;
import android.webkit.WebSettings;
import android.widget.ImageView;

import com.evtalix.h5qp.BaseWebViewActivity;
import com.evtalix.h5qp.gtea.utils.ComFunc;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.net.NetworkInterface;
import java.util.ArrayList;
import java.util.Collections;

public class SysTools
{
	/**
	 * A meta-data value of the app's application tag, typed as aapt stored it (numbers as Integer,
	 * true/false as Boolean), or null when it is missing.
	 */
	public static Object GetMetaData(String name)
	{
		Context context = BaseWebViewActivity.getInstance();
		try {
			return context.getPackageManager().getApplicationInfo(context.getPackageName(), PackageManager.GET_META_DATA).metaData.get(name);
		} catch (PackageManager.NameNotFoundException e) {
			return null;
		}
	}

	//把图片资源缩放到屏幕大小后显示
	public static void scaleImage(Activity activity, ImageView view, int resId)
	{
		Bitmap bitmap = BitmapFactory.decodeResource(activity.getResources(), resId);
		// decodeResource gives null for a resource that is not a decodable image, and the view is
		// then left unchanged.
		if (bitmap == null) return;
		DisplayMetrics dm = activity.getResources().getDisplayMetrics();
		// Stretches to exactly the screen's width and height, so the image's aspect ratio is not
		// kept.
		view.setImageBitmap(Bitmap.createScaledBitmap(bitmap, dm.widthPixels, dm.heightPixels, true));
	}

	//wlan0的硬件地址,取不到时用WifiManager的
	public static String getMacAddress(Context context)
	{
		try {
			for (NetworkInterface ni : Collections.list(NetworkInterface.getNetworkInterfaces())) {
				byte[] mac = ni.getHardwareAddress();
				// Interfaces are matched by name ignoring case, and one without a hardware address
				// is passed over.
				if (!ni.getName().equalsIgnoreCase("wlan0") || mac == null) continue;
				StringBuilder sb = new StringBuilder();
				// Each byte becomes two upper-case hex digits and a colon, and the substring drops
				// the last colon, so six bytes give 17 characters. An empty address makes
				// substring throw, and the catch then leads to the WifiManager fallback.
				for (byte b : mac) sb.append(String.format("%02X:", b));
				return sb.substring(0, sb.length() - 1);
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
		WifiManager wm = (WifiManager) context.getApplicationContext().getSystemService(Context.WIFI_SERVICE);
		WifiInfo info = wm == null ? null : wm.getConnectionInfo();
		// Returns an empty string, never null, when no Wi-Fi manager, connection info or address
		// is available.
		return info == null || info.getMacAddress() == null ? "" : info.getMacAddress();
	}

	public static String getUserAgent(Context context)
	{
		try {
			return WebSettings.getDefaultUserAgent(context);
		} catch (Exception e) {
			// If getDefaultUserAgent throws, the http.agent property is used, or an empty string
			// when that is unset.
			return System.getProperty("http.agent", "");
		}
	}

	public static Bitmap getImageFromFile(String path)
	{
		// A missing path or a directory gives null without decoding.
		return new File(path).isFile() ? BitmapFactory.decodeFile(path) : null;
	}

	//相册插入失败多因媒体目录不存在,建好后可重试
	public static boolean fixMediaDir()
	{
		File root = Environment.getExternalStorageDirectory();
		boolean ok = true;
		for (String dir : new String[] {Environment.DIRECTORY_PICTURES, "DCIM/Camera"}) {
			File f = new File(root, dir);
			// A folder counts as fine if it exists or can be made; &= still tries the second
			// folder after the first fails.
			ok &= f.isDirectory() || f.mkdirs();
		}
		return ok;
	}

	public static String getFilePathByUri(Uri uri)
	{
		if (uri == null) return null;
		String[] columns = {MediaStore.Images.Media.DATA};
		Cursor cursor = BaseWebViewActivity.getInstance().getContentResolver().query(uri, columns, null, null, null);
		// Without a cursor, or with no row, the URI's own path is returned instead.
		if (cursor == null) return uri.getPath();
		try {
			return cursor.moveToFirst() ? cursor.getString(0) : uri.getPath();
		} finally {
			cursor.close();
		}
	}

	/**
	 * True when the file still has to be fetched: downloadPath + subdir + path is missing or its
	 * MD5 is not key.
	 */
	public static boolean checkDownloadFile(BaseWebViewActivity activity, String path, String key, String subdir)
	{
		String md5 = ComFunc.getFileMD5(new File(activity.downloadPath + subdir + path));
		// A null MD5 counts as needing download, and the key compares ignoring case, so upper- and
		// lower-case hex both match.
		return md5 == null || !md5.equalsIgnoreCase(key);
	}

	//dir下所有文件,路径相对于base
	public static ArrayList<String> getAllFiles(String dir, String base)
	{
		ArrayList<String> list = new ArrayList<String>();
		File[] files = new File(dir).listFiles();
		// listFiles is null when dir is missing or not a folder, and an empty list comes back
		// then.
		if (files == null) return list;
		// Paths are cut after base's absolute path plus a separator, so dir must lie inside base:
		// base /a and file /a/b/c.js give b/c.js.
		String basePath = new File(base).getAbsolutePath() + File.separator;
		for (File f : files) {
			if (f.isDirectory()) list.addAll(getAllFiles(f.getPath(), base));
			else list.add(f.getAbsolutePath().substring(basePath.length()));
		}
		return list;
	}

	public static long getFileSize(File file)
	{
		// Gives 0 for a missing file or a directory.
		return file.isFile() ? file.length() : 0;
	}

	public static byte[] bmpToByteArray(Bitmap bmp, boolean needRecycle)
	{
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		// The bitmap is compressed before it may be recycled, so the bytes are complete either
		// way.
		bmp.compress(Bitmap.CompressFormat.PNG, 100, out);
		if (needRecycle) bmp.recycle();
		return out.toByteArray();
	}
}
