package com.lanriria.svarog_common;

import java.util.ArrayList;

/**
 * Stand-in for the platform's DbQueryObject: one type (its type-50 object) in a query, with its
 * search and its order fields. The code joins only INNER, each item the CHILD of the one before.
 */
public class DbQueryObject {
	public enum DbJoinType {
		INNER
	}

	public enum LinkType {
		CHILD
	}

	private final DbDataObject dbt;
	private final DbSearchExpression search;
	private final ArrayList<String> orderFields;
	private Boolean isReturnType = false;

	public DbQueryObject(DbDataObject repoDbt, DbDataArray repoFields, DbDataObject dbt, DbDataArray fields,
			DbSearchExpression search, DbJoinType joinType, DbDataObject linkToNextType, LinkType linkToNext,
			ArrayList<String> orderFields, ArrayList<String> denormalizedFields) {
		this.dbt = dbt;
		this.search = search;
		this.orderFields = orderFields;
	}

	public DbDataObject getDbt() {
		return dbt;
	}

	public DbSearchExpression getSearch() {
		return search;
	}

	public ArrayList<String> getOrderFields() {
		return orderFields;
	}

	public Boolean getIsReturnType() {
		return isReturnType;
	}

	public void setIsReturnType(Boolean isReturnType) {
		this.isReturnType = isReturnType;
	}
}
