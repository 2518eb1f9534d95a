// Stands in for the xUtils TableUtils: table names of entity classes.
package com.valtano.xutils.db.table;

public class TableUtils {

	public static String getTableName(Class<?> entityType) {
		return entityType.getName().replace('.', '_');
	}
}
