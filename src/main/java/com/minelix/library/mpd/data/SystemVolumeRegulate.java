/*
 * Reads the volume_regulate_enable key into mode and records that it arrived, so isValid stays
 * false until such a line is parsed; every other key is ignored. mode holds the raw parsed number,
 * and the constants name the values 0 to 3.
 */
package com.minelix.library.mpd.data;

import com.minelix.library.mpd.util.MpdResponse;
import com.minelix.library.util.ValueParser;

public class SystemVolumeRegulate extends MpdResponse{
	public static final int OFF = 0;
	public static final int VOLUME_MAX = 1;
	public static final int VOLUME_ADJUSTABLE = 2;
	public static final int VOLUME_DOP = 3;
	
	public int mode;
	private boolean isValueSetted = false;
	public boolean isValid(){
		return isValueSetted;
	}
	@Override
	public boolean parse(String name, String value) {
		if((name == null)||(name.isEmpty()))
		{
			return false;
		}
		if(name.compareTo("volume_regulate_enable") == 0)
		{
			mode = ValueParser.parseInt(value, 0);
			isValueSetted = true;
		}
		return true;
	}
	@Override
	public String toString() {
		return "SystemVolumeRegulate:" +
		mode;
	}
}
