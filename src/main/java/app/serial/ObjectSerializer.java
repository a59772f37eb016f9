/*
 * Converts objects to maps and from JSON by reflection over declared fields. encode walks the
 * class chain from the runtime class up to Object, putting each non-null field value, serialized
 * by ValueSerializer, into a TreeMap keyed by field name. decode creates an instance of the target
 * class and fills each field, in that class and its superclasses, whose name appears in the
 * JSONObject, converting values with ValueConverter. Any exception, checked or not, is rethrown
 * unchanged.
 */
package app.serial;

import java.lang.reflect.Field;
import java.lang.reflect.Type;
import java.util.Map;
import java.util.TreeMap;

public final class ObjectSerializer implements ObjectDecoder, ObjectEncoder {

	@Override
	public final boolean accepts(Class<?> cls) {

		return true;

	}

	@Override
	public final Object encode(Object source) {

		try {
			Map map = new TreeMap();
			Object serialized;
			// The loop only ends at the Object check below, so every superclass is visited. A
			// superclass field with the same name as a subclass field is put later and replaces
			// the subclass value in the map.
			for (Class cls = source.getClass(); true; cls = cls.getSuperclass()) {
				Field[] declaredFields = cls.getDeclaredFields();
				if (cls.equals(Object.class)) {
					return map;
				}
				if (declaredFields != null && declaredFields.length > 0) {
					int length = declaredFields.length;
					int i;
					for (i = 0; i < length; i++) {
						Field field = declaredFields[i];
						if (field == null) {
							serialized = null;
						} else if ("this$0".equals(field.getName())) {
							serialized = null;
						} else {
							boolean wasAccessible = field.isAccessible();
							field.setAccessible(true);
							Object value = field.get(source);
							if (value == null) {
								serialized = null;
							} else {
								field.setAccessible(wasAccessible);
								serialized = ValueSerializer.serialize(value);
							}
						}
						if (serialized != null) {
							map.put(field.getName(), serialized);
						}
					}
				}
			}
		} catch (Throwable thrown) {
			throw sneakyThrow(thrown);
		}
	}

	@Override
	public final Object decode(Object source, Type type) {

		try {
			// Only an exact JSONObject is decoded; any other source, including a subclass, yields
			// null.
			if (!source.getClass().equals(org.json.JSONObject.class)) {
				return null;
			}
			org.json.JSONObject json = (org.json.JSONObject) source;
			Class cls = (Class) type;
			// Needs an accessible no-argument constructor. type must be a plain Class, so a
			// parameterized Type fails the cast.
			Object newInstance = cls.newInstance();
			while (!cls.equals(Object.class)) {
				Field[] declaredFields = cls.getDeclaredFields();
				if (!(declaredFields == null || declaredFields.length <= 0)) {
					int length = declaredFields.length;
					for (int i = 0; i < length; i++) {
						Field field = declaredFields[i];
						String name = field.getName();
						Type genericType = field.getGenericType();
						if (json.has(name)) {
							field.setAccessible(true);
							Object value = json.get(name);
							field.set(newInstance, ValueConverter.convert(value, genericType));
						}
					}
				}
				cls = cls.getSuperclass();
			}
			return newInstance;
		} catch (Throwable thrown) {
			throw sneakyThrow(thrown);
		}
	}

	// Rethrows checked reflection exceptions without declaring them.
	@SuppressWarnings("unchecked")
	private static <T extends Throwable> RuntimeException sneakyThrow(Throwable thrown) throws T {
		throw (T) thrown;
	}
}
