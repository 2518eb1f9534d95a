// Stands in for the xUtils Selector: a SELECT over one entity table.
package com.valtano.xutils.db.sqllite;

import com.valtano.xutils.db.table.TableUtils;

public class Selector {

	private final Class<?> entityType;
	private final WhereBuilder where = new WhereBuilder();
	private String orderBy;
	private int limit = -1;
	private int offset;

	private Selector(Class<?> entityType) {
		this.entityType = entityType;
	}

	public static Selector from(Class<?> entityType) {
		return new Selector(entityType);
	}

	public Selector where(String column, String op, Object value) {
		return and(column, op, value);
	}

	public Selector where(WhereBuilder whereBuilder) {
		return and(whereBuilder);
	}

	public Selector and(String column, String op, Object value) {
		where.and(column, op, value);
		return this;
	}

	public Selector and(WhereBuilder whereBuilder) {
		where.and(whereBuilder);
		return this;
	}

	public Selector orderBy(String column, boolean desc) {
		orderBy = '"' + column + '"' + (desc ? " DESC" : " ASC");
		return this;
	}

	public Selector limit(int limit) {
		this.limit = limit;
		return this;
	}

	public Selector offset(int offset) {
		this.offset = offset;
		return this;
	}

	public Class<?> getEntityType() {
		return entityType;
	}

	public SqlInfo toSqlInfo() {
		SqlInfo condition = where.toSqlInfo();
		StringBuilder sql = new StringBuilder("SELECT * FROM \"").append(TableUtils.getTableName(entityType))
				.append('"');
		if (!where.isEmpty()) {
			sql.append(" WHERE ").append(condition.getSql());
		}
		if (orderBy != null) {
			sql.append(" ORDER BY ").append(orderBy);
		}
		if (limit >= 0 || offset > 0) {
			sql.append(" LIMIT ").append(limit).append(" OFFSET ").append(offset);
		}
		return new SqlInfo(sql.toString(), condition.getBindArgs());
	}
}
