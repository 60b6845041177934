/*
 * Exposes native queries on rule text, with CoreLibs.load() run at class initialization before
 * either can be called.
 */
package com.torlanex.corelibs.proxy;

import com.torlanex.corelibs.CoreLibs;

import com.torlanex.filter.NativeFilterRule;

public class RuleTypes {
    static {
        CoreLibs.load();
    }

    public static native boolean isConnectionRule(String ruleText);
    public static native NativeFilterRule.RuleType getRuleType(String ruleText);
}
