package com.lanriria.svarog_common;

import com.google.gson.JsonElement;
import com.google.gson.JsonObject;

import java.util.ArrayList;
import java.util.List;

/**
 * Stand-in for the platform's DbQueryExpression: items joined in order, each the child of the one
 * before. Its JSON form is {"com.lanriria.svarog_common.DbQueryExpression": {"items": [{"table":
 * "FARMER", "search": {DbSearchExpression JSON}}, {"table": "APPLICATION", "returnType": true}]}}.
 */
public class DbQueryExpression {
	private final List<DbQueryObject> items = new ArrayList<DbQueryObject>();
	private DbDataObject returnType;

	public void addItem(DbQueryObject item) {
		items.add(item);
	}

	public List<DbQueryObject> getItems() {
		return items;
	}

	public void setReturnType(DbDataObject returnType) {
		this.returnType = returnType;
	}

	public void fromJson(JsonObject json) {
		JsonObject body = json.getAsJsonObject(DbQueryExpression.class.getName());
		for (JsonElement el : body.getAsJsonArray("items")) {
			JsonObject item = el.getAsJsonObject();
			DbDataObject dbt = new DbDataObject();
			dbt.setObject_type(50L);
			dbt.setVal("TABLE_NAME", item.get("table").getAsString());
			DbSearchExpression search = null;
			if (item.has("search")) {
				search = new DbSearchExpression();
				search.fromJson(item.getAsJsonObject("search"));
			}
			DbQueryObject qo = new DbQueryObject(null, null, dbt, null, search, DbQueryObject.DbJoinType.INNER, null,
					DbQueryObject.LinkType.CHILD, null, null);
			if (item.has("returnType") && item.get("returnType").getAsBoolean()) {
				qo.setIsReturnType(true);
				setReturnType(dbt);
			}
			addItem(qo);
		}
	}
}
