package app.serial;

/**
 * Turns an object of an accepted class into a JSON-ready value.
 */
public interface ObjectEncoder {

	boolean accepts(Class<?> cls);

	Object encode(Object source);
}
