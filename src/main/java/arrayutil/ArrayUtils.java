package arrayutil;

/**
 * Array helpers.
 */
public class ArrayUtils {

	/**
	 * Copies src into dest from index 0, as many values as the shorter array holds. Values of dest
	 * beyond that are left as they were.
	 */
	public static void copy(int[] dest, int[] src) {
		int count = Math.min(dest.length, src.length);
		System.arraycopy(src, 0, dest, 0, count);
	}
}
