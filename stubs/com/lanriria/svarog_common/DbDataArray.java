package com.lanriria.svarog_common;

import java.util.ArrayList;
import java.util.Comparator;

/**
 * Stand-in for the platform's DbDataArray: a list of objects.
 */
public class DbDataArray {
	private ArrayList<DbDataObject> items = new ArrayList<DbDataObject>();

	public ArrayList<DbDataObject> getItems() {
		return items;
	}

	public void setItems(ArrayList<DbDataObject> items) {
		this.items = items;
	}

	public void addDataItem(DbDataObject dbo) {
		items.add(dbo);
	}

	/**
	 * A copy of the items in ascending order of the field's value, empty values first.
	 */
	@SuppressWarnings({ "unchecked", "rawtypes" })
	public ArrayList<DbDataObject> getSortedItems(String field) {
		ArrayList<DbDataObject> sorted = new ArrayList<DbDataObject>(items);
		sorted.sort(Comparator.comparing(o -> (Comparable) o.getVal(field),
				Comparator.nullsFirst(Comparator.naturalOrder())));
		return sorted;
	}
}
