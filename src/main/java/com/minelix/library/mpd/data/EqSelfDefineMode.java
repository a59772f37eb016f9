/*
 * Bundles an Eq, an AudioBalance and an AudioDelay for one user-defined EQ mode. Each pair is fed
 * to all three, and each picks out its own keys. isValid needs all three to have received their
 * data.
 */
package com.minelix.library.mpd.data;

import com.minelix.library.mpd.util.MpdResponse;

/**
 * Eq数据，保存所有用户自定义模式信息<br>
 */

public class EqSelfDefineMode extends MpdResponse {

    public final static String MODE_Professional="Professional";
    public final static String MODE_SelfDefine1="SelfDefine1";
    public final static String MODE_SelfDefine2="SelfDefine2";

    public Eq mEq=new Eq();
    public AudioBalance mBalance=new AudioBalance();
    public AudioDelay mDelay=new AudioDelay();
    public boolean isValid()
    {
        return mEq.isValid()&&mBalance.isValid()&&mDelay.isValid();
    }


    public boolean parse(String key, String value)
    {
        if(key==null||key.isEmpty())
            return false;

        // The Eq result gates the other two, and it is false only for a null or empty key, which
        // this method has already rejected.
        boolean ret=mEq.parse(key, value);
        if(ret)mBalance.parse(key, value);
        if(ret)mDelay.parse(key, value);
        return ret;
    }

    @Override
    public String toString()
    {
        String text="EqSelfDefineMode:"+ mEq;
        text+=""+ mBalance;
        text+=""+ mDelay;
        return text;
    }
}
