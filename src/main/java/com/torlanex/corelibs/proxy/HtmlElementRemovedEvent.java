/*
 * Holds one event's data about an HTML element: session and request ids, the matching filter rule,
 * the blocked URL, and the element's name and markup.
 */
package com.torlanex.corelibs.proxy;

import com.torlanex.filter.NativeFilterRule;
import com.torlanex.filter.ResourceType;

import java.util.EnumSet;

public class HtmlElementRemovedEvent {
    public long sessionId;
    public long requestId;
    public NativeFilterRule filterRule;
    public String blockedUrl;
    public String htmlElementName;
    public String htmlElement;
    public EnumSet<ResourceType> resourceType;

    public HtmlElementRemovedEvent(
            long sessionId,
            long requestId,
            NativeFilterRule filterRule,
            String blockedUrl,
            String htmlElementName,
            String htmlElement,
            int resourceTypeRaw
            ) {
        this.sessionId = sessionId;
        this.requestId = requestId;
        this.filterRule = filterRule;
        this.blockedUrl = blockedUrl;
        this.htmlElementName = htmlElementName;
        this.htmlElement = htmlElement;
        // The resource type arrives as a raw int and is kept as the EnumSet that
        // ResourceType.toEnumSet builds from it; all fields stay public and can be reassigned
        // later.
        this.resourceType = ResourceType.toEnumSet(resourceTypeRaw);
    }
}
