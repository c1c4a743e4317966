package com.lanriria.svarog_common;

/**
 * Stand-in for the platform's DbSearchCriterion: one field compared with one value.
 */
public class DbSearchCriterion {
	public enum DbCompareOperand {
		EQUAL
	}

	private final String fieldName;
	private final DbCompareOperand operand;
	private final Object value;

	public DbSearchCriterion(String fieldName, DbCompareOperand operand, Object value) {
		this.fieldName = fieldName;
		this.operand = operand;
		this.value = value;
	}

	public String getFieldName() {
		return fieldName;
	}

	public DbCompareOperand getOperand() {
		return operand;
	}

	public Object getValue() {
		return value;
	}
}
