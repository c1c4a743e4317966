package com.lanriria.svarog_common;

import java.util.LinkedHashMap;

/**
 * Stand-in for the platform's DbDataObject: one object of a type, with its id, parent, status and
 * field values (keys in upper case).
 */
public class DbDataObject {
	private Long object_id;
	private Long object_type;
	private Long parent_id;
	private String status;
	private Boolean is_dirty = false;
	private LinkedHashMap<String, Object> values = new LinkedHashMap<String, Object>();

	public Long getObject_id() {
		return object_id;
	}

	public void setObject_id(Long object_id) {
		this.object_id = object_id;
	}

	public Long getObject_type() {
		return object_type;
	}

	public void setObject_type(Long object_type) {
		this.object_type = object_type;
	}

	public Long getParent_id() {
		return parent_id;
	}

	public void setParent_id(Long parent_id) {
		this.parent_id = parent_id;
	}

	public String getStatus() {
		return status;
	}

	public void setStatus(String status) {
		this.status = status;
	}

	public void setIs_dirty(Boolean is_dirty) {
		this.is_dirty = is_dirty;
	}

	public Object getVal(String key) {
		return values.get(key.toUpperCase());
	}

	public void setVal(String key, Object value) {
		values.put(key.toUpperCase(), value);
	}

	public LinkedHashMap<String, Object> getValues() {
		return values;
	}
}
