// Stand-in for xUtils 2 (com.lidroid.xutils), written for this project from its callers.
package com.lidroid.xutils.db.sqlite;

import java.util.ArrayList;
import java.util.List;

/**
 * Builds a WHERE clause from "column op value" conditions joined with AND/OR, in the order given
 * (plain SQL precedence, no grouping). The column text is used as written, so it may be an
 * expression; each value becomes a bound ? parameter. A null value with "=" gives "IS NULL" and
 * with "!=" or "<>" gives "IS NOT NULL".
 */
public class WhereBuilder {
    private final StringBuilder sql = new StringBuilder();
    private final List<Object> args = new ArrayList<Object>();

    private WhereBuilder() {
    }

    public static WhereBuilder b(String columnName, String op, Object value) {
        return new WhereBuilder().append(null, columnName, op, value);
    }

    public WhereBuilder and(String columnName, String op, Object value) {
        return append("AND", columnName, op, value);
    }

    public WhereBuilder or(String columnName, String op, Object value) {
        return append("OR", columnName, op, value);
    }

    private WhereBuilder append(String conj, String columnName, String op, Object value) {
        if (sql.length() > 0 && conj != null) {
            sql.append(' ').append(conj).append(' ');
        }
        sql.append(columnName);
        String o = op.trim();
        if (value == null && ("=".equals(o) || "==".equals(o))) {
            sql.append(" IS NULL");
        } else if (value == null && ("!=".equals(o) || "<>".equals(o))) {
            sql.append(" IS NOT NULL");
        } else {
            // Binds value as ?; xUtils writes it into the clause text and expands IN and BETWEEN.
            sql.append(' ').append(o).append(" ?");
            args.add(value);
        }
        return this;
    }

    public Object[] getBindArgs() {
        return args.toArray();
    }

    /** The clause without the WHERE keyword. */
    @Override
    public String toString() {
        return sql.toString();
    }
}
