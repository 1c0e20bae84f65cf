/*
 * Callback reporting the position of a chosen filter entry.
 */
package com.fenretia.www.interfaces;

public interface FilterSelect {
	public void select(int position);
}
