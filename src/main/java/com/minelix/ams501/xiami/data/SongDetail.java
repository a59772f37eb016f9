package com.minelix.ams501.xiami.data;

import com.google.gson.annotations.SerializedName;
import com.minelix.ams501.xiami.base.BaseResponse;

/**
 * song.detail / song.long-time-file: one song with its play address. listen_file stays valid
 * for expire seconds from the answer.
 */
public class SongDetail extends BaseResponse
{
    /*
     song_id	Integer	歌曲id
     song_name	String	歌曲名称
     listen_file	String	试听文件地址
     expire	Integer	试听地址有效时间，秒
    */
    @SerializedName("song_id")
    private int songId;
    @SerializedName("song_name")
    private String songName;
    @SerializedName("listen_file")
    private String listenFile;
    private int expire;

    public int getSongId() {
        return songId;
    }

    public String getListenFile() {
        return listenFile;
    }

    public int getExpire() {
        return expire;
    }

    @Override
    public String toString() {
        return "SongDetail[songId:"+songId+",songName:"+songName+",listenFile:"+listenFile
                +",expire:"+expire+"]";
    }
}
