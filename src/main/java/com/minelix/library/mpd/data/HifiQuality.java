/*
 * Maps a player's audio-quality sticker to one of two levels. parse picks out sticker lines whose
 * value reads "audioquality=<code>" and turns the code into QUALITY_Normal or QUALITY_High through
 * mapQualityFromString. It then marks the object valid. getQualityString maps a level back to its
 * code.
 */
package com.minelix.library.mpd.data;

import com.minelix.library.mpd.util.MpdResponse;

/**
 * 播放设置 HifiQuality 类。
 * 
 */
public class HifiQuality extends MpdResponse {
	@Override
	public boolean isValid() {
		return isValueSetted;
	}

	public static final int QUALITY_Normal = 1;	
	public static final int QUALITY_High = 2;

	private static final String STR_QUALITY_Normal = "SQ";	
	private static final String STR_QUALITY_High = "CD";

	/**
	 * Only an exact "CD" gives QUALITY_High; any other string, including "SQ" or an unknown code,
	 * falls back to QUALITY_Normal.
	 */
	public static int mapQualityFromString(String str) {		
		if (STR_QUALITY_High.compareTo(str) == 0) {
			return QUALITY_High;						
		}else{
			return QUALITY_Normal;
		}	
	}
	public static String getQualityString(int nQuality)
	{
		String result;
		// Any level other than QUALITY_High, including an unknown number, yields "SQ".
		switch (nQuality) {
		case QUALITY_High:
			result = STR_QUALITY_High;
			break;
		default:
			result = STR_QUALITY_Normal;
			break;
		}
		return result;
	}

	private boolean isValueSetted;


	public int quality = QUALITY_Normal;

	@Override
	public boolean parse(String parameter, String value) {
		if (parameter == null || parameter.isEmpty())
			return false;

		if (parameter.compareTo("sticker") == 0) {
			// A value such as "audioquality = CD" splits into "audioquality " and " CD", which are
			// trimmed below; pieces after a second "=" are ignored.
			String[] result = value.split("=");
			if (result!=null&&result.length>=2) {
				String strParameter = result[0].trim();
				String strValue = result[1].trim();
				if (strParameter.compareTo("audioquality") == 0) {
					quality = mapQualityFromString(strValue);
				}	
			}
			// Set for every sticker line, even one naming another sticker, so validity only means
			// that a sticker line was seen.
			isValueSetted = true;
		}
		return true;
	}

	@Override
	public String toString() {
		return "HifiAccountNo:" + quality;
	}

}
