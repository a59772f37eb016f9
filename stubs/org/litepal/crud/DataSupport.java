/*
 * Stand-in for LitePal's DataSupport, the storage library the Ximalaya SDK bundles (not served by
 * Maven Central): the base class of stored models. Each model class has one table in the
 * database of Connector.getDatabase(), named after the class in lower case, with an "id" INTEGER PRIMARY KEY
 * and one column per stored field (field name in lower case). Stored fields are the non-static,
 * non-transient fields of type boolean, int, long, float, double or String (or their boxes)
 * declared by the model class and its parents below DataSupport; a field named "id" is the key.
 * Conditions follow the library's form: conditions[0] is the WHERE clause with "?" marks and the
 * rest are its arguments. The eager flag of findAll (loading associated models) has nothing to
 * load here, since only plain columns are stored.
 */
package org.litepal.crud;

import android.content.ContentValues;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import java.lang.reflect.Field;
import java.lang.reflect.Modifier;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Locale;

import org.litepal.tablemanager.Connector;

public class DataSupport
{
    public static synchronized int deleteAll(Class<?> modelClass, String... conditions)
    {
        SQLiteDatabase db = Connector.getDatabase();
        if (db == null) {
            return 0;
        }
        ensureTable(db, modelClass);
        return db.delete(table(modelClass), where(conditions), whereArgs(conditions));
    }

    public static synchronized int updateAll(Class<?> modelClass, ContentValues values, String... conditions)
    {
        SQLiteDatabase db = Connector.getDatabase();
        if (db == null) {
            return 0;
        }
        ensureTable(db, modelClass);
        return db.update(table(modelClass), values, where(conditions), whereArgs(conditions));
    }

    /**
     * The rows with the given ids in id order, or every row when no id is given, each read into a
     * new instance made with the model's no-argument constructor.
     */
    public static synchronized <T> List<T> findAll(Class<T> modelClass, boolean isEager, long... ids)
    {
        List<T> result = new ArrayList<T>();
        SQLiteDatabase db = Connector.getDatabase();
        if (db == null) {
            return result;
        }
        ensureTable(db, modelClass);
        String selection = null;
        String[] args = null;
        if (ids != null && ids.length > 0) {
            StringBuilder sb = new StringBuilder("id IN (");
            args = new String[ids.length];
            for (int i = 0; i < ids.length; i++) {
                sb.append(i == 0 ? "?" : ",?");
                args[i] = String.valueOf(ids[i]);
            }
            selection = sb.append(')').toString();
        }
        Cursor c = db.query(table(modelClass), null, selection, args, null, null, "id");
        try {
            List<Field> fields = fields(modelClass);
            while (c.moveToNext()) {
                T item = modelClass.getDeclaredConstructor().newInstance();
                for (Field f : fields) {
                    int col = c.getColumnIndex(column(f));
                    if (col >= 0 && !c.isNull(col)) {
                        read(c, col, f, item);
                    }
                }
                result.add(item);
            }
        } catch (ReflectiveOperationException e) {
            throw new IllegalStateException("cannot build " + modelClass.getName(), e);
        } finally {
            c.close();
        }
        return result;
    }

    /**
     * Inserts this object as a new row; an "id" field that is not 0 is kept as the row id. True
     * when the row was written.
     */
    public synchronized boolean save()
    {
        SQLiteDatabase db = Connector.getDatabase();
        if (db == null) {
            return false;
        }
        ensureTable(db, getClass());
        ContentValues values = new ContentValues();
        try {
            for (Field f : fields(getClass())) {
                Object v = f.get(this);
                String col = column(f);
                if (col.equals("id") && v instanceof Number && ((Number) v).longValue() == 0) {
                    continue;
                }
                put(values, col, v);
            }
        } catch (IllegalAccessException e) {
            return false;
        }
        return db.insert(table(getClass()), null, values) != -1;
    }

    static String table(Class<?> modelClass)
    {
        return modelClass.getSimpleName().toLowerCase(Locale.ROOT);
    }

    static String column(Field f)
    {
        return f.getName().toLowerCase(Locale.ROOT);
    }

    static String where(String[] conditions)
    {
        return conditions == null || conditions.length == 0 ? null : conditions[0];
    }

    static String[] whereArgs(String[] conditions)
    {
        return conditions == null || conditions.length < 2 ? null
                : Arrays.copyOfRange(conditions, 1, conditions.length);
    }

    static List<Field> fields(Class<?> modelClass)
    {
        List<Field> list = new ArrayList<Field>();
        for (Class<?> c = modelClass; c != null && c != DataSupport.class && c != Object.class; c = c.getSuperclass()) {
            for (Field f : c.getDeclaredFields()) {
                int m = f.getModifiers();
                if (Modifier.isStatic(m) || Modifier.isTransient(m) || sqlType(f.getType()) == null) {
                    continue;
                }
                f.setAccessible(true);
                list.add(f);
            }
        }
        return list;
    }

    static String sqlType(Class<?> t)
    {
        if (t == String.class) {
            return "TEXT";
        }
        if (t == float.class || t == double.class || t == Float.class || t == Double.class) {
            return "REAL";
        }
        if (t == int.class || t == long.class || t == boolean.class || t == Integer.class
                || t == Long.class || t == Boolean.class) {
            return "INTEGER";
        }
        return null;
    }

    static void ensureTable(SQLiteDatabase db, Class<?> modelClass)
    {
        StringBuilder sql = new StringBuilder("CREATE TABLE IF NOT EXISTS ").append(table(modelClass))
                .append(" (id INTEGER PRIMARY KEY AUTOINCREMENT");
        for (Field f : fields(modelClass)) {
            String col = column(f);
            if (!col.equals("id")) {
                sql.append(", ").append(col).append(' ').append(sqlType(f.getType()));
            }
        }
        db.execSQL(sql.append(')').toString());
    }

    static void put(ContentValues values, String col, Object v)
    {
        if (v == null) {
            values.putNull(col);
        } else if (v instanceof Boolean) {
            values.put(col, ((Boolean) v) ? 1 : 0);
        } else if (v instanceof Integer) {
            values.put(col, (Integer) v);
        } else if (v instanceof Long) {
            values.put(col, (Long) v);
        } else if (v instanceof Float) {
            values.put(col, (Float) v);
        } else if (v instanceof Double) {
            values.put(col, (Double) v);
        } else {
            values.put(col, v.toString());
        }
    }

    static void read(Cursor c, int col, Field f, Object target) throws IllegalAccessException
    {
        Class<?> t = f.getType();
        if (t == String.class) {
            f.set(target, c.getString(col));
        } else if (t == int.class || t == Integer.class) {
            f.set(target, c.getInt(col));
        } else if (t == long.class || t == Long.class) {
            f.set(target, c.getLong(col));
        } else if (t == boolean.class || t == Boolean.class) {
            f.set(target, c.getInt(col) == 1);
        } else if (t == float.class || t == Float.class) {
            f.set(target, c.getFloat(col));
        } else {
            f.set(target, c.getDouble(col));
        }
    }
}
