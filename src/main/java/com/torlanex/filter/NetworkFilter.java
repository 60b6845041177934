package com.torlanex.filter;

import java.io.Closeable;

/**
 * Closing releases the filter; the native implementation then rejects findRule and addRule with
 * IllegalStateException.
 */
public interface NetworkFilter extends Closeable {
	/**
	 * Finds a corresponding rule.
	 *
	 * @param ip The IP to test
	 * @param hostname The hostname to test
	 *
	 * @see NativeFilterRule
	 */
	NativeFilterRule findRule(String ip, String hostname);

	/**
	 * Adds a rule to the Network Filter
	 *
	 * @param serializedRule The rule text
	 * @param filterListId Id of filter list to which rule belongs
	 *
	 * @return true if rule was added
	 */
	boolean addRule(String serializedRule, int filterListId);
}
