/*
 * Pairs a pending playback action type with the PlaybackInfo items it applies to. The list starts
 * empty, so callers add the items after construction.
 */
package com.minelix.ams501.util;

import java.util.ArrayList;

/**
 * 用于保存待执行的播放操作
 */
public class PendingPlayObject {
	public static enum TYPE {
		CLEAR_PENDING, // 清空待执行的项目
		CLEAR_PLAY_QUEUE, // 清空播放列表
		SONG,
	}
	// 记录保存的项目的类型
	public TYPE type;
	// 记录要保存的项目列表
	public ArrayList<PlaybackInfo> items;
	
	public PendingPlayObject(TYPE type) {
		this.items = new ArrayList<PlaybackInfo>();
		this.type = type;
	}
}
