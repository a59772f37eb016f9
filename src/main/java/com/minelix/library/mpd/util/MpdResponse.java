package com.minelix.library.mpd.util;

import java.io.Serializable;

/**
 * Base of every MPD reply object. The request thread hands each "name: value" line of a reply to
 * parse, in order; a subclass keeps the names it knows. A plain MpdResponse stands for a reply
 * that carries nothing but OK: it accepts every line and is always valid.
 */
public class MpdResponse implements Serializable {

	/**
	 * Returning false makes the request thread stop and report a pair error (code 1005).
	 */
	public boolean parse(String name, String value) {
		return true;
	}

	public boolean isValid() {
		return true;
	}
}
