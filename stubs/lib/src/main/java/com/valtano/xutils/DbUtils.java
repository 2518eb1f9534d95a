// Stands in for the xUtils DbUtils: entity objects stored in one SQLite database, one table per class.
package com.valtano.xutils;

import java.lang.reflect.Constructor;
import java.lang.reflect.Field;
import java.lang.reflect.Modifier;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import com.valtano.xutils.db.sqllite.Selector;
import com.valtano.xutils.db.sqllite.SqlInfo;
import com.valtano.xutils.db.sqllite.WhereBuilder;
import com.valtano.xutils.db.table.TableUtils;
import com.valtano.xutils.exception.DbException;

public class DbUtils {

	private static final String DB_NAME = "xUtils.db";
	private static final Map<String, DbUtils> INSTANCES = new HashMap<String, DbUtils>();
	private static final Map<Class<?>, Table> TABLES = new ConcurrentHashMap<Class<?>, Table>();

	private final SQLiteDatabase database;
	private final Set<String> createdTables = Collections.newSetFromMap(new ConcurrentHashMap<String, Boolean>());

	private DbUtils(SQLiteDatabase database) {
		this.database = database;
	}

	public static synchronized DbUtils create(Context context) {
		Context app = context.getApplicationContext() != null ? context.getApplicationContext() : context;
		String path = app.getDatabasePath(DB_NAME).getPath();
		DbUtils db = INSTANCES.get(path);
		if (db == null || !db.database.isOpen()) {
			db = new DbUtils(app.openOrCreateDatabase(DB_NAME, Context.MODE_PRIVATE, null));
			INSTANCES.put(path, db);
		}
		return db;
	}

	public void save(Object entity) throws DbException {
		insert(entity, SQLiteDatabase.CONFLICT_NONE);
	}

	public void saveOrUpdate(Object entity) throws DbException {
		insert(entity, SQLiteDatabase.CONFLICT_REPLACE);
	}

	public void saveAll(List<?> entities) throws DbException {
		insertAll(entities, SQLiteDatabase.CONFLICT_NONE);
	}

	public void saveOrUpdateAll(List<?> entities) throws DbException {
		insertAll(entities, SQLiteDatabase.CONFLICT_REPLACE);
	}

	public void update(Object entity, String... updateColumnNames) throws DbException {
		Table table = table(entity.getClass());
		Object id = table.idValue(entity);
		List<String> names = Arrays.asList(updateColumnNames);
		ContentValues values = new ContentValues();
		for (Field field : table.columns) {
			if (field != table.id && (names.isEmpty() || names.contains(field.getName()))) {
				put(values, field.getName(), get(field, entity));
			}
		}
		try {
			ensureTable(table);
			database.update(quote(table.name), values, "\"id\" = ?", new String[] { argString(id) });
		} catch (RuntimeException e) {
			throw new DbException(e);
		}
	}

	public <T> T findFirst(Selector selector) throws DbException {
		List<T> list = findAll(selector.limit(1));
		return list.isEmpty() ? null : list.get(0);
	}

	public <T> T findFirst(Class<T> entityType) throws DbException {
		return findFirst(Selector.from(entityType));
	}

	public <T> List<T> findAll(Class<T> entityType) throws DbException {
		return findAll(Selector.from(entityType));
	}

	@SuppressWarnings("unchecked")
	public <T> List<T> findAll(Selector selector) throws DbException {
		Table table = table(selector.getEntityType());
		List<T> result = new ArrayList<T>();
		// A table that does not exist yet gives an empty list here, whereas xUtils's findAll
		// returns null in that case, so a caller's null check never fires with this stub.
		if (!tableExists(table)) {
			return result;
		}
		SqlInfo sqlInfo = selector.toSqlInfo();
		Cursor cursor = null;
		try {
			cursor = database.rawQuery(sqlInfo.getSql(), argStrings(sqlInfo.getBindArgs()));
			int[] indexes = new int[table.columns.size()];
			for (int i = 0; i < indexes.length; i++) {
				indexes[i] = cursor.getColumnIndex(table.columns.get(i).getName());
			}
			while (cursor.moveToNext()) {
				result.add((T) read(cursor, table, indexes));
			}
		} catch (RuntimeException e) {
			throw new DbException(e);
		} finally {
			if (cursor != null) {
				cursor.close();
			}
		}
		return result;
	}

	public void delete(Object entity) throws DbException {
		if (entity == null || entity instanceof Class) {
			return;
		}
		Table table = table(entity.getClass());
		deleteById(entity.getClass(), table.idValue(entity));
	}

	public void deleteById(Class<?> entityType, Object idValue) throws DbException {
		delete(entityType, WhereBuilder.b("id", "=", idValue));
	}

	public void delete(Class<?> entityType, WhereBuilder whereBuilder) throws DbException {
		Table table = table(entityType);
		if (!tableExists(table)) {
			return;
		}
		SqlInfo where = whereBuilder.toSqlInfo();
		try {
			database.delete(quote(table.name), where.getSql(), argStrings(where.getBindArgs()));
		} catch (RuntimeException e) {
			throw new DbException(e);
		}
	}

	public void deleteAll(Class<?> entityType) throws DbException {
		Table table = table(entityType);
		if (!tableExists(table)) {
			return;
		}
		try {
			database.delete(quote(table.name), null, null);
		} catch (RuntimeException e) {
			throw new DbException(e);
		}
	}

	public void deleteAll(List<?> entities) throws DbException {
		if (entities == null || entities.isEmpty()) {
			return;
		}
		database.beginTransaction();
		try {
			for (Object entity : entities) {
				delete(entity);
			}
			database.setTransactionSuccessful();
		} finally {
			database.endTransaction();
		}
	}

	public void execNonQuery(String sql) throws DbException {
		try {
			database.execSQL(sql);
		} catch (RuntimeException e) {
			throw new DbException(e);
		}
	}

	public void execNonQuery(SqlInfo sqlInfo) throws DbException {
		Object[] args = sqlInfo.getBindArgs();
		Object[] bound = new Object[args.length];
		for (int i = 0; i < args.length; i++) {
			bound[i] = columnValue(args[i]);
		}
		try {
			database.execSQL(sqlInfo.getSql(), bound);
		} catch (RuntimeException e) {
			throw new DbException(e);
		}
	}

	private void insertAll(List<?> entities, int conflict) throws DbException {
		if (entities == null || entities.isEmpty()) {
			return;
		}
		database.beginTransaction();
		try {
			for (Object entity : entities) {
				insert(entity, conflict);
			}
			database.setTransactionSuccessful();
		} finally {
			database.endTransaction();
		}
	}

	private void insert(Object entity, int conflict) throws DbException {
		Table table = table(entity.getClass());
		ContentValues values = new ContentValues();
		boolean newAutoId = false;
		for (Field field : table.columns) {
			Object value = get(field, entity);
			if (field == table.id && table.autoId && isUnset(value)) {
				newAutoId = true;
			} else {
				put(values, field.getName(), value);
			}
		}
		long rowId;
		try {
			ensureTable(table);
			rowId = database.insertWithOnConflict(quote(table.name), table.id != null ? "id" : null, values, conflict);
		} catch (RuntimeException e) {
			throw new DbException(e);
		}
		if (rowId == -1) {
			throw new DbException("insert into " + table.name + " failed");
		}
		// The generated id is written back for save and saveAll as well, whereas in xUtils save
		// leaves the field unset and only saveBindingId writes it.
		if (newAutoId) {
			Class<?> type = table.id.getType();
			set(table.id, entity, type == int.class || type == Integer.class ? (Object) (int) rowId : (Object) rowId);
		}
	}

	private void ensureTable(Table table) {
		if (createdTables.contains(table.name)) {
			return;
		}
		StringBuilder sql = new StringBuilder("CREATE TABLE IF NOT EXISTS ").append(quote(table.name)).append(" (");
		for (int i = 0; i < table.columns.size(); i++) {
			Field field = table.columns.get(i);
			sql.append(i > 0 ? ", " : "").append(quote(field.getName())).append(' ').append(sqlType(field.getType()));
			if (field == table.id) {
				sql.append(table.autoId ? " PRIMARY KEY AUTOINCREMENT" : " PRIMARY KEY");
			}
		}
		database.execSQL(sql.append(')').toString());
		createdTables.add(table.name);
	}

	private boolean tableExists(Table table) throws DbException {
		if (createdTables.contains(table.name)) {
			return true;
		}
		Cursor cursor = null;
		try {
			cursor = database.rawQuery("SELECT name FROM sqlite_master WHERE type = 'table' AND name = ?",
					new String[] { table.name });
			if (cursor.moveToFirst()) {
				createdTables.add(table.name);
				return true;
			}
			return false;
		} catch (RuntimeException e) {
			throw new DbException(e);
		} finally {
			if (cursor != null) {
				cursor.close();
			}
		}
	}

	private static Object read(Cursor cursor, Table table, int[] indexes) throws DbException {
		Object entity;
		try {
			Constructor<?> constructor = table.type.getDeclaredConstructor();
			constructor.setAccessible(true);
			entity = constructor.newInstance();
		} catch (ReflectiveOperationException e) {
			throw new DbException(e);
		}
		for (int i = 0; i < indexes.length; i++) {
			int index = indexes[i];
			if (index < 0 || cursor.isNull(index)) {
				continue;
			}
			Field field = table.columns.get(i);
			Class<?> type = field.getType();
			Object value;
			if (type == String.class) {
				value = cursor.getString(index);
			} else if (type == int.class || type == Integer.class) {
				value = cursor.getInt(index);
			} else if (type == long.class || type == Long.class) {
				value = cursor.getLong(index);
			} else if (type == boolean.class || type == Boolean.class) {
				value = cursor.getInt(index) != 0;
			} else if (type == double.class || type == Double.class) {
				value = cursor.getDouble(index);
			} else if (type == float.class || type == Float.class) {
				value = cursor.getFloat(index);
			} else {
				value = new Date(cursor.getLong(index));
			}
			set(field, entity, value);
		}
		return entity;
	}

	private static String sqlType(Class<?> type) {
		if (type == String.class) {
			return "TEXT";
		}
		if (type == int.class || type == Integer.class || type == long.class || type == Long.class
				|| type == boolean.class || type == Boolean.class || type == Date.class) {
			return "INTEGER";
		}
		if (type == double.class || type == Double.class || type == float.class || type == Float.class) {
			return "REAL";
		}
		return null;
	}

	private static Object columnValue(Object value) {
		if (value instanceof Boolean) {
			return (Boolean) value ? 1 : 0;
		}
		if (value instanceof Date) {
			return ((Date) value).getTime();
		}
		return value;
	}

	private static String argString(Object value) {
		Object column = columnValue(value);
		return column == null ? null : column.toString();
	}

	private static String[] argStrings(Object[] args) {
		String[] strings = new String[args.length];
		for (int i = 0; i < args.length; i++) {
			strings[i] = argString(args[i]);
		}
		return strings;
	}

	private static void put(ContentValues values, String field, Object value) {
		String name = quote(field);
		Object column = columnValue(value);
		if (column == null) {
			values.putNull(name);
		} else if (column instanceof String) {
			values.put(name, (String) column);
		} else if (column instanceof Integer || column instanceof Long) {
			values.put(name, ((Number) column).longValue());
		} else {
			values.put(name, ((Number) column).doubleValue());
		}
	}

	private static boolean isUnset(Object id) {
		return id == null || ((Number) id).longValue() == 0;
	}

	private static String quote(String name) {
		return '"' + name + '"';
	}

	private static Object get(Field field, Object entity) throws DbException {
		try {
			return field.get(entity);
		} catch (IllegalAccessException e) {
			throw new DbException(e);
		}
	}

	private static void set(Field field, Object entity, Object value) throws DbException {
		try {
			field.set(entity, value);
		} catch (IllegalAccessException e) {
			throw new DbException(e);
		}
	}

	private static Table table(Class<?> type) {
		Table table = TABLES.get(type);
		if (table == null) {
			table = new Table(type);
			TABLES.put(type, table);
		}
		return table;
	}

	private static class Table {
		final Class<?> type;
		final String name;
		final List<Field> columns = new ArrayList<Field>();
		Field id;
		boolean autoId;

		/**
		 * The id is found only by the field name "id", whereas xUtils also accepts a field named
		 * "_id" or one marked with its Id annotation. Fields whose type sqlType does not list are
		 * dropped without error, whereas xUtils maps more types, such as byte[] and short. This
		 * constructor also ignores xUtils's Column and Transient annotations.
		 */
		Table(Class<?> type) {
			this.type = type;
			this.name = TableUtils.getTableName(type);
			Set<String> names = new HashSet<String>();
			for (Class<?> c = type; c != null && c != Object.class; c = c.getSuperclass()) {
				for (Field field : c.getDeclaredFields()) {
					int modifiers = field.getModifiers();
					if (Modifier.isStatic(modifiers) || Modifier.isTransient(modifiers) || field.isSynthetic()
							|| sqlType(field.getType()) == null || !names.add(field.getName())) {
						continue;
					}
					field.setAccessible(true);
					columns.add(field);
					if (field.getName().equals("id")) {
						id = field;
						Class<?> idType = field.getType();
						autoId = idType == int.class || idType == Integer.class || idType == long.class || idType == Long.class;
					}
				}
			}
		}

		Object idValue(Object entity) throws DbException {
			if (id == null) {
				throw new DbException(name + " has no id field");
			}
			return get(id, entity);
		}
	}
}
