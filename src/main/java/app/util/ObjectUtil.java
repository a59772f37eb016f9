/*
 * Invokes toString on a non-null object and discards the result.
 */
package app.util;

public final class ObjectUtil {

	/**
	 * calls <code>toString()</code>
	 */
	public static void toStringIfNotNull(Object obj) {
		if (null != obj) {
			obj.toString();
		}
	}

}
