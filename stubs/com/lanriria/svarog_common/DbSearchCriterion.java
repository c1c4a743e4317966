package com.lanriria.svarog_common;

/**
 * Stand-in for the platform's DbSearchCriterion: one field equal to one value (the code uses EQUAL
 * only).
 */
public class DbSearchCriterion {
	public enum DbCompareOperand {
		EQUAL
	}

	private final String fieldName;
	private final Object value;

	public DbSearchCriterion(String fieldName, DbCompareOperand operand, Object value) {
		this.fieldName = fieldName;
		this.value = value;
	}

	public String getFieldName() {
		return fieldName;
	}

	public Object getValue() {
		return value;
	}
}
