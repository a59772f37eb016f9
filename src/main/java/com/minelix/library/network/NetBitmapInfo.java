/*
 * Holds one network image request: its URL, the Bitmap once it is downloaded, a download listener
 * and a caller-owned tag. isValid gates on the URL, and getDrawable wraps the stored Bitmap for
 * display.
 */
package com.minelix.library.network;

import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;

import com.minelix.dms500phone.upnp.utils.StringUtils;

public class NetBitmapInfo {
	private static final String TAG = "NetBitmapInfo";
	private String url;
	/**
	 * The tag is an opaque value for the caller; this class only stores it and returns it.
	 */
	private Object tag;
	private Bitmap bitmap;
	private NetBitmapDownloadListener mNetBitmapDownloadListener;
	
	public NetBitmapInfo() {
		
	}
	
	public NetBitmapInfo(String url) {
		this.url = url;
	}
	
	public NetBitmapInfo(String url, NetBitmapDownloadListener listener) {
		this.url = url;
		this.mNetBitmapDownloadListener = listener;
	}
	
	public void setListener(NetBitmapDownloadListener listener) {
		this.mNetBitmapDownloadListener = listener;
	}
	
	public NetBitmapDownloadListener getListener() {
		return this.mNetBitmapDownloadListener;
	}
	
	public boolean isValid() {
		// A request counts as valid only when StringUtils.isEmpty reports the URL as non-empty.
		return !StringUtils.isEmpty(url);
	}
	
	public void setBitmap(Bitmap bmp) {
		this.bitmap = bmp;
	}
	
	public Bitmap getBitmap() {
		return this.bitmap;
	}
	
	public Drawable getDrawable() {
		BitmapDrawable b = null;
		// Before setBitmap is called with a non-null image, no Drawable is produced and null is
		// returned.
		if(bitmap == null) {
			b = null;
		} else {
			b = new BitmapDrawable(bitmap);
			b.setBounds(0, 0, b.getIntrinsicWidth(), b.getIntrinsicHeight());// 必须加上，不然b的大小就为0了
		}
		return b;
	}
	
	public String getUrl() {
		return this.url;
	}
	
	public void setTag(Object tag) {
		this.tag = tag;
	}
	
	public Object getTag() {
		return this.tag;
	}
}
