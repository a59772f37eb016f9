/*
 * Classifies a media path string into a MediaUrl holding an integer type and a path, and maps some
 * types to a source id. parse tests fixed prefixes first, then parses the string as a java.net.URL
 * and compares its host with AppContext's phone address. A URL hosted on that address is turned
 * into a local path; others are sorted by scheme and host substrings. An empty or malformed input
 * yields type 0 with a null path.
 */
package com.minelix.ams501.util;

import com.minelix.dms500.AppContext;

import com.minelix.dms500phone.upnp.utils.StringUtils;
import com.minelix.ams501.util.AppLog;
import httpd.UrlCodec;

import java.net.InetAddress;
import java.net.MalformedURLException;
import java.net.URL;

public class MediaUrl {
	public String path = null;
	public int type = 0;

    /**
     * Maps type 8 to 4, 2 to 1 and 1 to 0; every other type, including 0 from a failed parse,
     * gives -1.
     */
    public static int toSourceId(MediaUrl mediaUrl) {
        int source;
        if (mediaUrl.type == 8) {
            source = 4;
        } else if(mediaUrl.type == 2) {
            source = 1;
        } else if(mediaUrl.type == 1) {
            source = 0;
        } else {
            source = -1;
        }
        return source;
    }

    public static MediaUrl parse(String path) {
        MediaUrl out = new  MediaUrl();
        if (StringUtils.isEmpty(path)) {
            return out;
        }
        // Prefix checks use indexOf(...)==0, so they match only at the start; "usb" and
        // "InternalStorage" both give type 2 and keep the path unchanged.
        if(path.indexOf("usb")==0)
        {
            out.type = 2;
            out.path = path;
            return out;
        }
        if(path.indexOf("InternalStorage")==0)
        {
            out.type = 2;
            out.path = path;
            return out;
        }
        if (path.indexOf("bluetooth://") == 0) {
            out.type = 9;
            out.path = path;
            return out;
        }
        if (path.indexOf("hifiok") == 0) {
            out.type = 8;
            out.path = path;
            return out;
        }
        URL url = null;
        try {
            url = new URL(path);
        } catch (MalformedURLException e1) {
            e1.printStackTrace();
        }
        if (url == null) {
            AppLog.error("UrlParse", "cannot get url of " + path);
            return out;
        }
        InetAddress addrPhone = AppContext.getInstance().mAddrPhone;
		// Outside off-car mode, a missing phone address aborts with type 0; in off-car mode
		// parsing goes on and the URL falls to the non-local branch.
		if (!AppContext.getInstance().mInOffCarMode && addrPhone == null) {
            AppLog.error("UrlParse", "cannot get addrPhone");
            return out;
        }
        AppLog.debug("UrlParse", "url.getHost()=" + url.getHost());
        if (addrPhone != null) {
            AppLog.debug("UrlParse", "addrPhone.getHostAddress()=" + addrPhone.getHostAddress());
        }
        // a url served by this phone is mapped back to its local file
        if (addrPhone != null && StringUtils.isEqual(url.getHost(), addrPhone.getHostAddress())) {
            out.type = 1;
            String uri = UrlCodec.decode(StringUtils.getPrefixPath(1, url.getPath()));
            // A null mapping returns with type 1 already set but path still null.
            if (uri == null) {
                AppLog.error("UrlParse", "cannot find file of " + StringUtils.getPrefixPath(1, url.getPath()));
                return out;
            }
            uri += StringUtils.getSuffixName(path);
            AppLog.debug("UrlParse", "mapped uri="+uri);
            if (uri.indexOf("file://") == 0) {
                uri = uri.substring(("file://").length());
            }
            AppLog.debug("UrlParse", "trimed mapped uri="+uri);
            path = uri;
        } else {
            if (path.indexOf("http") != 0) {
                out.type = 7;
            } else {
                if (path.indexOf("zhenxian.fm") != -1 || path.indexOf("hifiok.com") != -1) {
                    out.type = 8;
                } else {
                    out.type = 6;
                }
            }
        }
        out.path = path;
		return out;
	}

}
