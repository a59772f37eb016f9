/*
 * Holds the authorization value, request date and security token that go with a signed request,
 * and is serializable. Gson maps the token under the key "x-oss-security-token". When no date is
 * given, the constructor stamps the current time, so a newly built object carries a date.
 */
package com.minelix.library.mpd.data;

import android.text.TextUtils;

import com.google.gson.annotations.SerializedName;

import java.io.Serializable;
import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

public class HifiSecret implements Serializable {
    private String Authorization;
    private String date;
    @SerializedName("x-oss-security-token")
    private String xOssSecurityToken;

    public HifiSecret(String date,String xOssSecurityToken,String Authorization){
        this.date = date;
        this.xOssSecurityToken = xOssSecurityToken;
        this.Authorization = Authorization;
        // An empty or null date is replaced by the current time in a pattern giving weekday, day,
        // month name, year, time and numeric zone offset. The English locale keeps the day and
        // month names independent of the device language.
        if(TextUtils.isEmpty(date)){
            SimpleDateFormat format = (SimpleDateFormat) DateFormat.getDateInstance(DateFormat.MEDIUM, Locale.ENGLISH);
            format.applyPattern("EEE, dd MMM yyyy HH:mm:ss ZZZ");
            this.date = format.format(new Date(System.currentTimeMillis()));
        }
    }

    public String getAuthorization() {
        return Authorization;
    }

    public String getDate() {
        return date;
    }

    public String getxOssSecurityToken() {
        return xOssSecurityToken;
    }

    public void setAuthorization(String authorization) {
        Authorization = authorization;
    }

    public void setDate(String date) {
        this.date = date;
    }

    public void setxOssSecurityToken(String xOssSecurityToken) {
        this.xOssSecurityToken = xOssSecurityToken;
    }
}
