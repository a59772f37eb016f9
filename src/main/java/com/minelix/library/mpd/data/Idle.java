/*
 * Collects the subsystems named in an idle reply. Each "changed" line is mapped to a SUBSYSTEM
 * constant and appended, so one reply can yield several entries in arrival order.
 */
package com.minelix.library.mpd.data;

import java.util.ArrayList;

import com.minelix.library.mpd.util.MpdResponse;

/**
 * Idle 解析类。
 * 
 */
public class Idle extends MpdResponse {
	// idle 子系统
	public enum SUBSYSTEM {
		database, update, stored_playlist, playlist, player, mixer, output, options, sticker, subscription, message,poweron,none;
		/**
		 * Matches the name exactly and case-sensitively against the constant names; an unknown
		 * name or null throws inside valueOf and is returned as none.
		 */
		public static SUBSYSTEM tocmd(String name) {
			try {
				return Enum.valueOf(SUBSYSTEM.class, name);
			} catch (Exception ex) {
				return none;
			}
		}
	}

	@Override
	public boolean isValid() {
		return isValueSetted;
	}
	private boolean isValueSetted = false;
	public ArrayList<SUBSYSTEM> mSubSystemList = new ArrayList<SUBSYSTEM>();

	@Override
	public boolean parse(String parameter, String value) {
		if (parameter == null || parameter.isEmpty())
			return false;

		if (parameter.compareTo("changed") == 0) {
			mSubSystemList.add(SUBSYSTEM.tocmd(value));
			// Validity needs at least one changed line; other parameters are accepted but ignored.
			isValueSetted = true;
		}
		return true;
	}

	@Override
	public String toString() {
		String size = "idle:mSubSystem size()=" + mSubSystemList.size() + "\n";
		for (SUBSYSTEM e : mSubSystemList) {
			size = size + e + "\n";
		}
		size = size + ",isValueSetted=" + isValueSetted;
		return size;
	}

}
