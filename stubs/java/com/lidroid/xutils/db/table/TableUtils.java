// Stand-in for xUtils 2 (com.lidroid.xutils), written for this project from its callers.
package com.lidroid.xutils.db.table;

import com.lidroid.xutils.db.annotation.Table;
import com.lidroid.xutils.db.annotation.Transient;

import java.lang.reflect.Field;
import java.lang.reflect.Modifier;
import java.util.ArrayList;
import java.util.Date;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/**
 * Maps a bean class to its table. Table name: @Table(name) if given, else the simple class name.
 * Columns: the non-static, non-synthetic, non-@Transient fields of the class and its superclasses
 * whose type is a plain value (String, primitives and their wrappers, Date, byte[]); the field
 * named "id" is the autoincrement primary key.
 */
public final class TableUtils {
    private static final Map<Class<?>, Map<String, Field>> COLUMNS = new ConcurrentHashMap<Class<?>, Map<String, Field>>();

    private TableUtils() {
    }

    public static String getTableName(Class<?> type) {
        Table table = type.getAnnotation(Table.class);
        if (table != null && table.name().length() > 0) {
            return table.name();
        }
        // xUtils falls back to the full class name with dots replaced by underscores; this stub
        // uses the simple name.
        return type.getSimpleName();
    }

    /** Column fields by lower-case column name, in declaration order (subclass first). */
    public static Map<String, Field> getColumns(Class<?> type) {
        Map<String, Field> columns = COLUMNS.get(type);
        if (columns == null) {
            columns = new LinkedHashMap<String, Field>();
            for (Class<?> c = type; c != null && c != Object.class; c = c.getSuperclass()) {
                for (Field f : c.getDeclaredFields()) {
                    int m = f.getModifiers();
                    if (Modifier.isStatic(m) || f.isSynthetic() || f.isAnnotationPresent(Transient.class)
                            || getColumnType(f.getType()) == null) {
                        continue;
                    }
                    String key = f.getName().toLowerCase();
                    if (!columns.containsKey(key)) {
                        f.setAccessible(true);
                        columns.put(key, f);
                    }
                }
            }
            COLUMNS.put(type, columns);
        }
        return columns;
    }

    /** The id field, or null when the class has none. */
    public static Field getIdField(Class<?> type) {
        // Only a field named "id" counts here; xUtils also takes an @Id field or "_id".
        return getColumns(type).get("id");
    }

    /** The SQLite column type for a field type, or null when the type is not stored. */
    public static String getColumnType(Class<?> t) {
        if (t == String.class || t == char.class || t == Character.class) {
            return "TEXT";
        }
        if (t == int.class || t == Integer.class || t == long.class || t == Long.class
                || t == short.class || t == Short.class || t == byte.class || t == Byte.class
                || t == boolean.class || t == Boolean.class || t == Date.class) {
            return "INTEGER";
        }
        if (t == float.class || t == Float.class || t == double.class || t == Double.class) {
            return "REAL";
        }
        if (t == byte[].class) {
            return "BLOB";
        }
        return null;
    }

    /** The value to store for a field: booleans as 1/0, dates as milliseconds, chars as text. */
    public static Object getColumnValue(Object entity, Field f) {
        try {
            Object v = f.get(entity);
            if (v instanceof Boolean) {
                return ((Boolean) v) ? 1 : 0;
            }
            if (v instanceof Date) {
                return ((Date) v).getTime();
            }
            if (v instanceof Character) {
                return v.toString();
            }
            return v;
        } catch (IllegalAccessException e) {
            throw new IllegalStateException(e);
        }
    }

    /** Column names of a class without the id column. */
    public static List<String> getNonIdColumns(Class<?> type) {
        List<String> names = new ArrayList<String>();
        for (Map.Entry<String, Field> e : getColumns(type).entrySet()) {
            if (!e.getKey().equals("id")) {
                names.add(e.getValue().getName());
            }
        }
        return names;
    }
}
