/*
 * Classifies a media URL string into a source type and, for URLs served by the phone, rewrites it
 * into a local path; mapToSourceType then turns that type into a numeric source code. parse checks
 * local-device prefixes first, then parses the string as a java.net.URL and compares its host with
 * the phone address held in the shared AppContext. Otherwise it matches substrings of http URLs.
 * Empty or unparseable input yields an instance with type URL_TYPE_Null and a null url.
 */
package com.minelix.ams501.util;

import com.minelix.dms500.AppContext;
import httpd.UrlCodec;
import com.minelix.dms500phone.upnp.utils.StringUtils;

import java.net.InetAddress;
import java.net.MalformedURLException;
import java.net.URL;

public class UrlParse {
	private static final String TAG = "UrlParse";
	public String url = null;
	public int type = URL_TYPE_Null;
	
	public static final int URL_TYPE_Null = 0;
	public static final int URL_TYPE_PHONE = 1;
	public static final int URL_TYPE_DEVICE = 2;
	public static final int URL_TYPE_XIAMI = 3;
	public static final int URL_TYPE_XM_Music = 4;
	public static final int URL_TYPE_XM_Radio = 5;
	public static final int URL_TYPE_OtherNetwork = 6; //other network, not 认为xiami
	public static final int URL_TYPE_Unknown = 7;
	
	/**
	 * Returns -1 for the Null, OtherNetwork and Unknown types, and both XM types share code 3.
	 */
	public static int mapToSourceType(UrlParse urlParse){
		int result = -1;
		if (urlParse.type == UrlParse.URL_TYPE_XIAMI){
			//xiami
			result = 2;
		}else if ((urlParse.type == UrlParse.URL_TYPE_XM_Music)
				|| (urlParse.type == UrlParse.URL_TYPE_XM_Radio)){
			//xmi
			result = 3;
		}else if (urlParse.type == UrlParse.URL_TYPE_DEVICE){
			//local
			result = 1;
		}else if (urlParse.type == UrlParse.URL_TYPE_PHONE){
			//phone
			result = 0;
		}
		return result;
	}
	
	public static UrlParse parse(String url){
		UrlParse ret = new UrlParse();
		if (StringUtils.isEmpty(url)){
			return ret;
		}
		
		// indexOf == 0 is a prefix test, so "usb1/a.mp3" counts as a device path but "/usb" does
		// not; these paths return before URL parsing, which would reject them for lacking a
		// protocol.
		if (url.indexOf("usb") == 0){
			//load from local device.
			ret.url = url;
			ret.type = URL_TYPE_DEVICE;
			return ret;
		}
		if (url.indexOf("InternalStorage") == 0){
			//load from local device.
			ret.url = url;
			ret.type = URL_TYPE_DEVICE;
			return ret;
		}
		
		URL uri = null;
		try{
			uri = new URL(url);
	    } catch (MalformedURLException e) {
	        e.printStackTrace();
	    }
	
		if (uri == null) {
			AppLog.e(TAG, "cannot get url of "+url);
			return ret;
		}
		
		InetAddress addrPhone = AppContext.getInstance().mAddrPhone;
		// In off-car mode a missing phone address is tolerated, and the phone branch is simply
		// skipped.
		if ((!AppContext.getInstance().mInOffCarMode) && (addrPhone == null)){
			AppLog.e(TAG, "cannot get addrPhone");
			return ret;
		}
		AppLog.d(TAG, "url.getHost()="+uri.getHost());
		if (addrPhone != null)
			AppLog.d(TAG,"addrPhone.getHostAddress()="+addrPhone.getHostAddress());
		if ((addrPhone != null)
				&& (StringUtils.isEqual(uri.getHost(), addrPhone.getHostAddress()))){
			//from phone: map the served path back to the local file
			ret.type = URL_TYPE_PHONE;
			
			String into = UrlCodec.decode(StringUtils.getPrefixPath(1, uri.getPath()));
			// If decoding yields null, the result keeps type PHONE but has a null url.
			if (into != null) {
				url = into+StringUtils.getSuffixName(url);
				AppLog.d(TAG,"mapped uri="+url);
				
				if (url.indexOf("file://") == 0) {
					url = url.substring(new String("file://").length());
				}

				AppLog.d(TAG,"trimed mapped uri="+url);
			}else{
				AppLog.e(TAG, "cannot find file of "+StringUtils.getPrefixPath(1, uri.getPath()));
				return ret;
			}
		}else if (url.indexOf("http") == 0){
			//from other device
			if (url.indexOf("selvanix.com") != -1){
				ret.type = URL_TYPE_XIAMI;
			}else if (url.indexOf("fdfs.xmcdn.com") != -1){
				ret.type = URL_TYPE_XM_Music;
			}else if (url.indexOf("live.xmcdn.com") != -1){
				ret.type = URL_TYPE_XM_Radio;
			}else{					
				ret.type = URL_TYPE_OtherNetwork;
			}
		}else{
			// Parseable non-http schemes, such as ftp, end up here with the original url.
			ret.type = URL_TYPE_Unknown;
			ret.url = url;
			return ret;
		}
		ret.url = url;
		return ret;
	}
}
