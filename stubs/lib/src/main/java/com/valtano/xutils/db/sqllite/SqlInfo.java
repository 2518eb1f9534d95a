// Stands in for the xUtils SqlInfo: an SQL statement with its bound values.
package com.valtano.xutils.db.sqllite;

public class SqlInfo {

	private final String sql;
	private final Object[] bindArgs;

	public SqlInfo(String sql, Object... bindArgs) {
		this.sql = sql;
		this.bindArgs = bindArgs != null ? bindArgs : new Object[0];
	}

	public String getSql() {
		return sql;
	}

	public Object[] getBindArgs() {
		return bindArgs;
	}
}
