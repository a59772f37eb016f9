package app.serial;

import java.lang.reflect.Type;

/**
 * Builds an object of the given type, of an accepted class, from a parsed JSON value.
 */
public interface ObjectDecoder {

	boolean accepts(Class<?> cls);

	Object decode(Object source, Type type);
}
