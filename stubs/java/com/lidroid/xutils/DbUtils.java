// Stand-in for xUtils 2 (com.lidroid.xutils), written for this project from its callers.
package com.lidroid.xutils;

import android.content.Context;
import android.database.Cursor;
import android.database.SQLException;
import android.database.sqlite.SQLiteCursor;
import android.database.sqlite.SQLiteCursorDriver;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteProgram;
import android.database.sqlite.SQLiteQuery;
import android.database.sqlite.SQLiteStatement;

import com.lidroid.xutils.db.sqlite.Selector;
import com.lidroid.xutils.db.sqlite.SqlInfo;
import com.lidroid.xutils.db.sqlite.WhereBuilder;
import com.lidroid.xutils.db.table.DbModel;
import com.lidroid.xutils.db.table.TableUtils;
import com.lidroid.xutils.exception.DbException;

import java.lang.reflect.Constructor;
import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.List;
import java.util.Map;

/**
 * Object store on an android.database.sqlite database. Beans map to tables as TableUtils
 * describes; every value goes in as a bound parameter. Reading a class whose table does not
 * exist yet gives an empty list, null or 0; saving creates the table first.
 */
public class DbUtils {

    /** Called by create when the stored schema version differs from the requested one. */
    public interface DbUpgradeListener {
        void onUpgrade(DbUtils db, int oldVersion, int newVersion);
    }

    /** Settings of an open database; setDbVersion stores the schema version in the file. */
    public class DaoConfig {
        public void setDbVersion(int dbVersion) {
            // Writes the version into the open database at once. In xUtils 2, setDbVersion only
            // changes the config value, and create stores the new version itself after the
            // listener returns.
            database.setVersion(dbVersion);
        }

        public int getDbVersion() {
            return database.getVersion();
        }
    }

    private final SQLiteDatabase database;
    private final DaoConfig daoConfig = new DaoConfig();
    private boolean allowTransaction;

    private DbUtils(SQLiteDatabase database) {
        this.database = database;
    }

    /**
     * Opens (or creates) the database file dbName. A new file gets dbVersion; an existing file
     * with another version is handed to the listener, which stores the new version through
     * getDaoConfig().setDbVersion.
     */
    public static DbUtils create(Context context, String dbName, int dbVersion, DbUpgradeListener listener) {
        SQLiteDatabase db = context.openOrCreateDatabase(dbName, Context.MODE_PRIVATE, null);
        DbUtils dbUtils = new DbUtils(db);
        int oldVersion = db.getVersion();
        if (oldVersion != dbVersion) {
            // When there is an old version and no listener, this stub only stores the new version
            // and keeps every table, while xUtils 2 drops all tables in that case. After calling a
            // listener, this stub leaves storing the version to the listener, whereas xUtils 2
            // writes it itself.
            if (oldVersion != 0 && listener != null) {
                listener.onUpgrade(dbUtils, oldVersion, dbVersion);
            } else {
                db.setVersion(dbVersion);
            }
        }
        return dbUtils;
    }

    public DaoConfig getDaoConfig() {
        return daoConfig;
    }

    /** When on, saveAll and updateAll run inside one transaction. */
    public void configAllowTransaction(boolean allowTransaction) {
        this.allowTransaction = allowTransaction;
    }

    // ---------------------------------------------------------------- tables

    public boolean tableIsExist(Class<?> entityType) throws DbException {
        Cursor c = query("SELECT COUNT(*) FROM sqlite_master WHERE type = 'table' AND lower(name) = lower(?)",
                new Object[]{TableUtils.getTableName(entityType)});
        try {
            return c.moveToFirst() && c.getInt(0) > 0;
        } finally {
            c.close();
        }
    }

    public void createTableIfNotExist(Class<?> entityType) throws DbException {
        if (tableIsExist(entityType)) {
            return;
        }
        StringBuilder sql = new StringBuilder("CREATE TABLE \"").append(TableUtils.getTableName(entityType))
                .append("\" (\"id\" INTEGER PRIMARY KEY AUTOINCREMENT");
        for (Field f : TableUtils.getColumns(entityType).values()) {
            if (!f.getName().equalsIgnoreCase("id")) {
                sql.append(", \"").append(f.getName()).append("\" ").append(TableUtils.getColumnType(f.getType()));
            }
        }
        execNonQuery(sql.append(')').toString());
    }

    // ---------------------------------------------------------------- writing

    /** Inserts the bean (its id field is left out) and sets the id field to the new row id. */
    public void save(Object entity) throws DbException {
        Class<?> type = entity.getClass();
        createTableIfNotExist(type);
        List<String> columns = TableUtils.getNonIdColumns(type);
        Map<String, Field> fields = TableUtils.getColumns(type);
        StringBuilder names = new StringBuilder();
        StringBuilder marks = new StringBuilder();
        Object[] args = new Object[columns.size()];
        for (int i = 0; i < columns.size(); i++) {
            String name = columns.get(i);
            names.append(i == 0 ? "" : ", ").append('"').append(name).append('"');
            marks.append(i == 0 ? "?" : ", ?");
            args[i] = TableUtils.getColumnValue(entity, fields.get(name.toLowerCase()));
        }
        String table = TableUtils.getTableName(type);
        String sql = columns.isEmpty() ? "INSERT INTO \"" + table + "\" DEFAULT VALUES"
                : "INSERT INTO \"" + table + "\" (" + names + ") VALUES (" + marks + ")";
        try {
            SQLiteStatement statement = database.compileStatement(sql);
            try {
                bind(statement, args);
                // Writes the new row id into an int or long id field. In xUtils 2, save leaves the
                // id field alone, and saveBindingId is the call that fills it.
                setId(entity, statement.executeInsert());
            } finally {
                statement.close();
            }
        } catch (SQLException e) {
            throw new DbException(e);
        }
    }

    public void saveAll(List<?> entities) throws DbException {
        beginTransaction();
        try {
            for (Object entity : entities) {
                save(entity);
            }
            setTransactionSuccessful();
        } finally {
            endTransaction();
        }
    }

    /**
     * Updates the row with the bean's id: the named columns (field names), or all columns when
     * none are named.
     */
    public void update(Object entity, String... updateColumnNames) throws DbException {
        Class<?> type = entity.getClass();
        Field idField = TableUtils.getIdField(type);
        Object id = idField == null ? null : TableUtils.getColumnValue(entity, idField);
        if (id == null) {
            throw new DbException("update: " + type.getName() + " has no id value");
        }
        List<String> columns = updateColumnNames == null || updateColumnNames.length == 0
                ? TableUtils.getNonIdColumns(type) : Arrays.asList(updateColumnNames);
        Map<String, Field> fields = TableUtils.getColumns(type);
        StringBuilder sql = new StringBuilder("UPDATE \"").append(TableUtils.getTableName(type)).append("\" SET ");
        Object[] args = new Object[columns.size() + 1];
        for (int i = 0; i < columns.size(); i++) {
            Field f = fields.get(columns.get(i).toLowerCase());
            if (f == null) {
                throw new DbException("update: " + type.getName() + " has no column " + columns.get(i));
            }
            sql.append(i == 0 ? "" : ", ").append('"').append(f.getName()).append("\" = ?");
            args[i] = TableUtils.getColumnValue(entity, f);
        }
        args[columns.size()] = id;
        execNonQuery(new SqlInfo(sql.append(" WHERE id = ?").toString(), args));
    }

    public void updateAll(List<?> entities, String... updateColumnNames) throws DbException {
        beginTransaction();
        try {
            for (Object entity : entities) {
                update(entity, updateColumnNames);
            }
            setTransactionSuccessful();
        } finally {
            endTransaction();
        }
    }

    /** Deletes the rows of entityType's table that match whereBuilder (all rows when it is null). */
    public void delete(Class<?> entityType, WhereBuilder whereBuilder) throws DbException {
        if (!tableIsExist(entityType)) {
            return;
        }
        String sql = "DELETE FROM \"" + TableUtils.getTableName(entityType) + "\"";
        if (whereBuilder != null && whereBuilder.toString().length() > 0) {
            execNonQuery(new SqlInfo(sql + " WHERE " + whereBuilder, whereBuilder.getBindArgs()));
        } else {
            execNonQuery(sql);
        }
    }

    public void deleteAll(Class<?> entityType) throws DbException {
        delete(entityType, null);
    }

    // ---------------------------------------------------------------- reading

    public <T> List<T> findAll(Class<T> entityType) throws DbException {
        return findAll(Selector.from(entityType));
    }

    @SuppressWarnings("unchecked")
    public <T> List<T> findAll(Selector selector) throws DbException {
        return (List<T>) select(selector, -1, false);
    }

    public <T> T findFirst(Class<T> entityType) throws DbException {
        return findFirst(Selector.from(entityType));
    }

    @SuppressWarnings("unchecked")
    public <T> T findFirst(Selector selector) throws DbException {
        List<Object> list = select(selector, 1, false);
        return list.isEmpty() ? null : (T) list.get(0);
    }

    public long count(Selector selector) throws DbException {
        List<Object> list = select(selector, -1, true);
        return list.isEmpty() ? 0 : (Long) list.get(0);
    }

    /** Rows of any query as DbModel (column name to text value). */
    public List<DbModel> findDbModelAll(SqlInfo sqlInfo) throws DbException {
        Cursor c = execQuery(sqlInfo);
        List<DbModel> result = new ArrayList<DbModel>();
        try {
            while (c.moveToNext()) {
                DbModel model = new DbModel();
                for (int i = 0; i < c.getColumnCount(); i++) {
                    model.add(c.getColumnName(i), c.isNull(i) ? null : c.getString(i));
                }
                result.add(model);
            }
        } finally {
            c.close();
        }
        return result;
    }

    private List<Object> select(Selector selector, int limit, boolean count) throws DbException {
        Class<?> type = selector.getEntityType();
        List<Object> result = new ArrayList<Object>();
        // When the table is missing, findAll gives an empty list here, while xUtils 2 returns
        // null. findFirst gives null and count gives 0, as they do there.
        if (!tableIsExist(type)) {
            if (count) {
                result.add(0L);
            }
            return result;
        }
        StringBuilder sql = new StringBuilder(count ? "SELECT COUNT(*) FROM \"" : "SELECT * FROM \"")
                .append(TableUtils.getTableName(type)).append('"');
        WhereBuilder where = selector.getWhereBuilder();
        Object[] args = null;
        if (where != null && where.toString().length() > 0) {
            sql.append(" WHERE ").append(where);
            args = where.getBindArgs();
        }
        if (!count && selector.getOrderBy().length() > 0) {
            sql.append(" ORDER BY ").append(selector.getOrderBy());
        }
        if (limit > 0) {
            sql.append(" LIMIT ").append(limit);
        }
        Cursor c = query(sql.toString(), args);
        try {
            if (count) {
                result.add(c.moveToFirst() ? c.getLong(0) : 0L);
                return result;
            }
            Map<String, Field> fields = TableUtils.getColumns(type);
            Constructor<?> constructor = type.getDeclaredConstructor();
            constructor.setAccessible(true);
            while (c.moveToNext()) {
                Object entity = constructor.newInstance();
                for (int i = 0; i < c.getColumnCount(); i++) {
                    Field f = fields.get(c.getColumnName(i).toLowerCase());
                    if (f != null) {
                        readColumn(entity, f, c, i);
                    }
                }
                result.add(entity);
            }
            return result;
        } catch (ReflectiveOperationException e) {
            throw new DbException(e);
        } finally {
            c.close();
        }
    }

    // ---------------------------------------------------------------- raw SQL

    public void execNonQuery(String sql) throws DbException {
        execNonQuery(new SqlInfo(sql));
    }

    public void execNonQuery(SqlInfo sqlInfo) throws DbException {
        try {
            Object[] args = sqlInfo.getBindArgs();
            if (args == null || args.length == 0) {
                database.execSQL(sqlInfo.getSql());
            } else {
                database.execSQL(sqlInfo.getSql(), args);
            }
        } catch (SQLException e) {
            throw new DbException(e);
        }
    }

    public Cursor execQuery(String sql) throws DbException {
        return query(sql, null);
    }

    public Cursor execQuery(SqlInfo sqlInfo) throws DbException {
        return query(sqlInfo.getSql(), sqlInfo.getBindArgs());
    }

    /** rawQuery with each argument bound by its own type (null, number, text, blob). */
    private Cursor query(String sql, final Object[] args) throws DbException {
        try {
            // Arguments are bound with their own types through this factory. xUtils 2 execQuery
            // hands them to rawQuery as a string array, so that library binds them all as text.
            return database.rawQueryWithFactory(new SQLiteDatabase.CursorFactory() {
                @Override
                public Cursor newCursor(SQLiteDatabase db, SQLiteCursorDriver driver, String editTable, SQLiteQuery query) {
                    bind(query, args);
                    return new SQLiteCursor(driver, editTable, query);
                }
            }, sql, null, null);
        } catch (SQLException e) {
            throw new DbException(e);
        }
    }

    private static void bind(SQLiteProgram program, Object[] args) {
        if (args == null) {
            return;
        }
        for (int i = 0; i < args.length; i++) {
            Object v = args[i];
            int index = i + 1;
            if (v == null) {
                program.bindNull(index);
            } else if (v instanceof Integer || v instanceof Long || v instanceof Short || v instanceof Byte) {
                program.bindLong(index, ((Number) v).longValue());
            } else if (v instanceof Float || v instanceof Double) {
                program.bindDouble(index, ((Number) v).doubleValue());
            } else if (v instanceof Boolean) {
                program.bindLong(index, ((Boolean) v) ? 1 : 0);
            } else if (v instanceof Date) {
                program.bindLong(index, ((Date) v).getTime());
            } else if (v instanceof byte[]) {
                program.bindBlob(index, (byte[]) v);
            } else {
                program.bindString(index, v.toString());
            }
        }
    }

    private static void readColumn(Object entity, Field f, Cursor c, int i) throws IllegalAccessException {
        Class<?> t = f.getType();
        if (c.isNull(i)) {
            if (!t.isPrimitive()) {
                f.set(entity, null);
            }
        } else if (t == String.class) {
            f.set(entity, c.getString(i));
        } else if (t == int.class || t == Integer.class) {
            f.set(entity, c.getInt(i));
        } else if (t == long.class || t == Long.class) {
            f.set(entity, c.getLong(i));
        } else if (t == short.class || t == Short.class) {
            f.set(entity, c.getShort(i));
        } else if (t == byte.class || t == Byte.class) {
            f.set(entity, (byte) c.getInt(i));
        } else if (t == boolean.class || t == Boolean.class) {
            f.set(entity, c.getInt(i) != 0);
        } else if (t == float.class || t == Float.class) {
            f.set(entity, c.getFloat(i));
        } else if (t == double.class || t == Double.class) {
            f.set(entity, c.getDouble(i));
        } else if (t == char.class || t == Character.class) {
            String s = c.getString(i);
            if (s.length() > 0) {
                f.set(entity, s.charAt(0));
            }
        } else if (t == Date.class) {
            f.set(entity, new Date(c.getLong(i)));
        } else if (t == byte[].class) {
            f.set(entity, c.getBlob(i));
        }
    }

    private static void setId(Object entity, long rowId) {
        Field f = TableUtils.getIdField(entity.getClass());
        if (f == null) {
            return;
        }
        try {
            Class<?> t = f.getType();
            if (t == int.class || t == Integer.class) {
                f.set(entity, (int) rowId);
            } else if (t == long.class || t == Long.class) {
                f.set(entity, rowId);
            }
        } catch (IllegalAccessException e) {
            throw new IllegalStateException(e);
        }
    }

    private void beginTransaction() {
        if (allowTransaction) {
            database.beginTransaction();
        }
    }

    private void setTransactionSuccessful() {
        if (allowTransaction) {
            database.setTransactionSuccessful();
        }
    }

    private void endTransaction() {
        if (allowTransaction) {
            database.endTransaction();
        }
    }
}
