package com.lanriria.svarog;

import com.lanriria.svarog_common.DbDataArray;
import com.lanriria.svarog_common.DbDataObject;

import java.util.Map;

import org.apache.commons.jexl3.JexlBuilder;
import org.apache.commons.jexl3.JexlEngine;
import org.apache.commons.jexl3.JexlException;
import org.apache.commons.jexl3.MapContext;

/**
 * Plain stand-in for the platform's rule engine. A rule (type 67) has actions (type 68, its
 * children) whose CODE is a JEXL expression over the object's values and the params. Each
 * execution is saved with one result per action (ACTION_ID, RESULT, EXEC_STATE PASS or FAIL).
 */
public class RuleEngine extends SvCore {
	private static final JexlEngine jexl = new JexlBuilder().create();

	public RuleEngine(SvCore core) {
		super(core);
	}

	public RuleEngine(String token, SvCore core) {
		super(core);
	}

	/**
	 * Returns true when no action failed: an action fails when its value is false or its expression
	 * throws.
	 */
	public Boolean execute(Long ruleId, DbDataArray results, DbDataObject object, Map<Object, Object> params,
			Boolean autoCommit) throws SvException {
		DbDataObject execution = new DbDataObject();
		execution.setObject_type(RULE_EXEC_TYPE);
		execution.setVal("RULE_ID", ruleId);
		execution.setVal("EXEC_OBJ_ID", object.getObject_id());
		save(execution);

		MapContext context = new MapContext();
		context.set("OBJECT_ID", object.getObject_id());
		context.set("PARENT_ID", object.getParent_id());
		context.set("STATUS", object.getStatus());
		object.getValues().forEach(context::set);
		params.forEach((k, v) -> context.set(String.valueOf(k), v));

		Boolean passed = true;
		for (DbDataObject action : new SvReader(this).getObjectsByParentId(ruleId, 68L, null, 0, 0).getItems()) {
			Object value;
			String state;
			try {
				value = jexl.createExpression((String) action.getVal("CODE")).evaluate(context);
				state = Boolean.FALSE.equals(value) ? "FAIL" : "PASS";
			} catch (JexlException e) {
				value = e.getMessage();
				state = "FAIL";
			}
			passed &= state.equals("PASS");
			DbDataObject result = new DbDataObject();
			result.setObject_type(RULE_RESULT_TYPE);
			result.setParent_id(execution.getObject_id());
			result.setVal("ACTION_ID", action.getObject_id());
			result.setVal("RESULT", String.valueOf(value));
			result.setVal("EXEC_STATE", state);
			save(result);
			results.addDataItem(result);
		}
		commitIf(this.autoCommit);
		return passed;
	}
}
