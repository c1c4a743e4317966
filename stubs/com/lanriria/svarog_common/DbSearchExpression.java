package com.lanriria.svarog_common;

import com.google.gson.JsonElement;
import com.google.gson.JsonObject;

import java.util.ArrayList;
import java.util.List;

/**
 * Stand-in for the platform's DbSearchExpression: criteria that all must hold. Its JSON form is
 * {"com.lanriria.svarog_common.DbSearchExpression": {"criteria": [{"field": "STATUS", "operand":
 * "EQUAL", "value": "SUBMITTED"}]}}.
 */
public class DbSearchExpression {
	private final List<DbSearchCriterion> items = new ArrayList<DbSearchCriterion>();

	public void addDbSearchItem(DbSearchCriterion criterion) {
		items.add(criterion);
	}

	public List<DbSearchCriterion> getItems() {
		return items;
	}

	public void fromJson(JsonObject json) {
		JsonObject body = json.getAsJsonObject(DbSearchExpression.class.getName());
		for (JsonElement el : body.getAsJsonArray("criteria")) {
			JsonObject crit = el.getAsJsonObject();
			addDbSearchItem(new DbSearchCriterion(crit.get("field").getAsString(),
					DbSearchCriterion.DbCompareOperand.valueOf(crit.get("operand").getAsString()),
					crit.get("value").getAsString()));
		}
	}
}
