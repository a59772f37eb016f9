package app.serial;

import java.lang.reflect.Array;
import java.util.ArrayList;
import java.util.Collection;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;

/**
 * Turns a field value into a JSON-ready value: strings, numbers and booleans as they are, a
 * character as a one-character string, an enum as its name, a map as a map with string keys,
 * a collection or array as a list, and any other object through ObjectSerializer. Null stays null.
 */
public final class ValueSerializer {

	private ValueSerializer() {
	}

	public static Object serialize(Object value) {
		if (value == null) {
			return null;
		}
		if (value instanceof String || value instanceof Number || value instanceof Boolean) {
			return value;
		}
		if (value instanceof Character) {
			return String.valueOf(value);
		}
		if (value instanceof Enum) {
			return ((Enum) value).name();
		}
		if (value instanceof Map) {
			Map<String, Object> map = new TreeMap<String, Object>();
			for (Object entry : ((Map) value).entrySet()) {
				Map.Entry e = (Map.Entry) entry;
				map.put(String.valueOf(e.getKey()), serialize(e.getValue()));
			}
			return map;
		}
		if (value instanceof Collection) {
			List<Object> list = new ArrayList<Object>();
			for (Object item : (Collection) value) {
				list.add(serialize(item));
			}
			return list;
		}
		if (value.getClass().isArray()) {
			int length = Array.getLength(value);
			List<Object> list = new ArrayList<Object>(length);
			for (int i = 0; i < length; i++) {
				list.add(serialize(Array.get(value, i)));
			}
			return list;
		}
		return new ObjectSerializer().encode(value);
	}
}
