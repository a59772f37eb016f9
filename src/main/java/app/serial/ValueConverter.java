package app.serial;

import java.lang.reflect.Array;
import java.lang.reflect.ParameterizedType;
import java.lang.reflect.Type;
import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.Map;
import java.util.Set;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Turns a value read from a JSONObject into a value for a field of the given type: numbers, booleans,
 * characters, strings and enums by their text or value, a JSONArray into an array or collection, a
 * JSONObject into a map or, through ObjectSerializer, an object of the field's class. JSON null
 * becomes null. A value that fits no case is returned as it is.
 */
public final class ValueConverter {

	private ValueConverter() {
	}

	public static Object convert(Object value, Type type) throws Exception {
		if (value == null || value == JSONObject.NULL) {
			return null;
		}
		if (type instanceof ParameterizedType) {
			ParameterizedType parameterized = (ParameterizedType) type;
			Class raw = (Class) parameterized.getRawType();
			Type[] args = parameterized.getActualTypeArguments();
			if (Collection.class.isAssignableFrom(raw) && value instanceof JSONArray) {
				return toCollection((JSONArray) value, raw, args[0]);
			}
			if (Map.class.isAssignableFrom(raw) && value instanceof JSONObject) {
				return toMap((JSONObject) value, raw, args[1]);
			}
			return convert(value, raw);
		}
		if (!(type instanceof Class)) {
			return value;
		}
		Class cls = (Class) type;
		if (cls == String.class) {
			return value.toString();
		}
		if (cls == int.class || cls == Integer.class) {
			return toNumber(value).intValue();
		}
		if (cls == long.class || cls == Long.class) {
			return toNumber(value).longValue();
		}
		if (cls == double.class || cls == Double.class) {
			return toNumber(value).doubleValue();
		}
		if (cls == float.class || cls == Float.class) {
			return toNumber(value).floatValue();
		}
		if (cls == short.class || cls == Short.class) {
			return toNumber(value).shortValue();
		}
		if (cls == byte.class || cls == Byte.class) {
			return toNumber(value).byteValue();
		}
		if (cls == boolean.class || cls == Boolean.class) {
			return value instanceof Boolean ? value : Boolean.valueOf(value.toString());
		}
		if (cls == char.class || cls == Character.class) {
			return value.toString().charAt(0);
		}
		if (cls.isEnum()) {
			return Enum.valueOf(cls, value.toString());
		}
		if (cls.isArray() && value instanceof JSONArray) {
			JSONArray json = (JSONArray) value;
			Object array = Array.newInstance(cls.getComponentType(), json.length());
			for (int i = 0; i < json.length(); i++) {
				Array.set(array, i, convert(json.get(i), cls.getComponentType()));
			}
			return array;
		}
		if (Collection.class.isAssignableFrom(cls) && value instanceof JSONArray) {
			return toCollection((JSONArray) value, cls, Object.class);
		}
		if (Map.class.isAssignableFrom(cls) && value instanceof JSONObject) {
			return toMap((JSONObject) value, cls, Object.class);
		}
		if (value instanceof JSONObject && !cls.isInstance(value)) {
			return new ObjectSerializer().decode(value, cls);
		}
		return value;
	}

	private static Number toNumber(Object value) {
		if (value instanceof Number) {
			return (Number) value;
		}
		return new BigDecimal(value.toString());
	}

	// An interface type gets an ArrayList, or a LinkedHashSet for a Set; a class is instantiated.
	private static Collection toCollection(JSONArray json, Class cls, Type itemType) throws Exception {
		Collection collection;
		if (!cls.isInterface()) {
			collection = (Collection) cls.newInstance();
		} else if (Set.class.isAssignableFrom(cls)) {
			collection = new LinkedHashSet();
		} else {
			collection = new ArrayList();
		}
		for (int i = 0; i < json.length(); i++) {
			collection.add(convert(json.get(i), itemType));
		}
		return collection;
	}

	// An interface type gets a LinkedHashMap; a class is instantiated. Keys stay strings.
	private static Map toMap(JSONObject json, Class cls, Type valueType) throws Exception {
		Map map = cls.isInterface() ? new LinkedHashMap() : (Map) cls.newInstance();
		Iterator<String> keys = json.keys();
		while (keys.hasNext()) {
			String key = keys.next();
			map.put(key, convert(json.get(key), valueType));
		}
		return map;
	}
}
