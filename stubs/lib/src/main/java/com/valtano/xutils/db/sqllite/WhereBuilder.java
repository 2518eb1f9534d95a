// Stands in for the xUtils WhereBuilder: a WHERE condition with bound values.
package com.valtano.xutils.db.sqllite;

import java.util.ArrayList;
import java.util.List;

public class WhereBuilder {

	private final StringBuilder sql = new StringBuilder();
	private final List<Object> args = new ArrayList<Object>();

	WhereBuilder() {
	}

	public static WhereBuilder b(String column, String op, Object value) {
		return new WhereBuilder().and(column, op, value);
	}

	public WhereBuilder and(String column, String op, Object value) {
		if (sql.length() > 0) {
			sql.append(" AND ");
		}
		sql.append('"').append(column).append('"');
		if (value == null) {
			sql.append("!=".equals(op) ? " IS NOT NULL" : " IS NULL");
		} else {
			sql.append(' ').append(op).append(" ?");
			args.add(value);
		}
		return this;
	}

	WhereBuilder and(WhereBuilder other) {
		if (other.sql.length() > 0) {
			if (sql.length() > 0) {
				sql.append(" AND ");
			}
			sql.append('(').append(other.sql).append(')');
			args.addAll(other.args);
		}
		return this;
	}

	public SqlInfo toSqlInfo() {
		return new SqlInfo(sql.toString(), args.toArray());
	}

	boolean isEmpty() {
		return sql.length() == 0;
	}
}
