/*
 * Carries a rule handed back from native code as public fields: rule type, text, filter list id
 * and a set of flags, with three predicates derived from those flags. isBlockingRule is true only
 * when the rule is not whitelisted and is neither content-modifying, content-overriding, cookie
 * nor header-removing. For example, a rule with isPopup set counts as overriding and so is not
 * blocking.
 */
package com.torlanex.filter;

import java.io.Serializable;

/**
 * A rule to be returned to the Java side from the native code
 */
public class NativeFilterRule implements Serializable {
	private static final long serialVersionUID = -1812240047845094169L;

	public enum RuleType {
		INVALID_RULE,
		BASIC_BLOCKING,
		BASIC_EXCEPTIONS,
		ELEMENT_HIDING,
		CSS_INJECTION,
		SCRIPT,
		CONTENT,
	}

	public boolean isElemhide;
	public boolean isContent;
	public boolean isCookie;
	public boolean isGenericBlock;
	public boolean isGenericHide;
	public boolean isJsInject;
	public boolean isPopup;
	public boolean isRemoveParam;
	public boolean isRemoveHeader;
	public boolean isReplace;
	public boolean isSpecificHide;
	public boolean isStealth;
	public boolean isWhitelist;
	public boolean isRedirect;
	public boolean isConnectionRule;
	public boolean isUrlBlock;
	public RuleType type;
	public String ruleText;

	public int filterListId;

	public boolean isBlockingRule() {
		// Each of the two helper predicates already returns false for whitelisted rules, so the
		// leading !isWhitelist is what excludes them here.
		return !isWhitelist && !isContentModifyingRule() && !isContentOverridingRule()
			&& !isCookie && !isRemoveHeader;
	}

	public boolean isContentModifyingRule() {
		return !isWhitelist && isReplace;
	}

	public boolean isContentOverridingRule() {
		return !isWhitelist && (isRedirect || isPopup);
	}

	@Override
	public String toString() {
		// Returns the raw rule text, which is null if it was never set.
		return ruleText;
	}
}
