// Stand-in for xUtils 2 (com.lidroid.xutils), written for this project from its callers.
package com.lidroid.xutils.db.table;

import java.util.HashMap;

/** One result row of DbUtils.findDbModelAll: column values by column name (case-insensitive). */
public class DbModel {
    private final HashMap<String, String> values = new HashMap<String, String>();

    public void add(String columnName, String value) {
        values.put(columnName.toLowerCase(), value);
    }

    public String getString(String columnName) {
        return values.get(columnName.toLowerCase());
    }

    /** A NULL or missing value reads as 0, as Cursor.getInt does. */
    public int getInt(String columnName) {
        String v = getString(columnName);
        return v == null ? 0 : Integer.parseInt(v.trim());
    }
}
