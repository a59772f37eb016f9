/*
 * Holds a three-part version number H.M.L, parses it from a dotted string and orders versions
 * field by field, most significant first; parts that are not given stay zero.
 */
package com.minelix.library.util;

import java.io.Serializable;

public class Version implements Serializable{
	public int mVersionH;
	public int mVersionM;
	public int mVersionL;
	/**
	 * Returns 1, 0 or -1 rather than a difference; ret starts at -1, so each "less than" branch
	 * only breaks. The do/while(true) runs once as a breakable block. Example: 1.2.3 against 1.3.0
	 * stops at M, where 2 < 3, giving -1.
	 */
	public int compareTo(Version other) {
		int ret = -1;
		do{
			if(this.mVersionH > other.mVersionH) {
				ret = 1;
				break;
			} else if(this.mVersionH < other.mVersionH) {
				break;
			} else {
				if(this.mVersionM > other.mVersionM) {
					ret = 1;
					break;
				} else if(this.mVersionM < other.mVersionM) {
					break;
				} else {
					if(this.mVersionL > other.mVersionL) {
						ret = 1;
						break;
					} else if(this.mVersionL < other.mVersionL) {
						break;
					}
					ret = 0;
					break;
				}
			}
		} while(true);
		return ret;
	}
	
	public Version(int versionH) {
		super();
		this.mVersionH = versionH;
	}

	public Version(int versionH, int versionM) {
		super();
		this.mVersionH = versionH;
		this.mVersionM = versionM;
	}

	public Version(int versionH, int versionM, int versionL) {
		super();
		this.mVersionH = versionH;
		this.mVersionM = versionM;
		this.mVersionL = versionL;
	}
	
	/**
	 * The parse status is discarded, so a bad string quietly yields 0.0.0.
	 */
	public Version(String strVer) {
		fromString(strVer);
	}
	
	public int fromString(String strVer) {
		int ret = 0;
		do {
			try {
				int index = strVer.indexOf(".");
				if(index != -1) {
					mVersionH = Integer.parseInt(strVer.substring(0, index));
					index++;

					int index2 = strVer.indexOf(".",index);
					if(index2 != -1) {
						mVersionM = Integer.parseInt(strVer.substring(index, index2));
						index2++;
						
						mVersionL = Integer.parseInt(strVer.substring(index2, strVer.length()));
						return ret;
					} else {
						mVersionM = Integer.parseInt(strVer.substring(index, strVer.length()));
					}
				} else {
					mVersionH = Integer.parseInt(strVer);
					mVersionM = 0;
				}
				mVersionL = 0;
			} catch(Exception e) {
				mVersionH = 0;
				mVersionM = 0;
				mVersionL = 0;
				ret = 1;
				break;
			}
		} while(false);
		return ret;
	}

}
