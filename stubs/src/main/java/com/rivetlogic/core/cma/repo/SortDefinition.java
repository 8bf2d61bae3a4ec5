/*
 * Stand-in for the content repository client library: one sort key of a query,
 * a property field "@{namespace}localName".
 */
package com.rivetlogic.core.cma.repo;

public final class SortDefinition {

	public enum SortType {
		FIELD
	}

	private final String field;
	private final boolean ascending;

	public SortDefinition(SortType type, String field, boolean ascending) {
		this.field = field;
		this.ascending = ascending;
	}

	public String getField() {
		return field;
	}

	public boolean isAscending() {
		return ascending;
	}
}
