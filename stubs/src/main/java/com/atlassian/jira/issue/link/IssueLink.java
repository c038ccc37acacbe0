/*
 * Stand-in for the host's API type of this name, written for the Sprint Health stand-in from the
 * plugin's own calls. It is not the host's code; it holds only the members the plugin uses.
 */
package com.atlassian.jira.issue.link;

import com.atlassian.jira.issue.Issue;

public class IssueLink
{
    private final IssueLinkType issueLinkType;
    private final Issue source;
    private final Issue destination;

    public IssueLink(String typeName, Issue source, Issue destination)
    {
        this.issueLinkType = new IssueLinkType(typeName);
        this.source = source;
        this.destination = destination;
    }

    public IssueLinkType getIssueLinkType()
    {
        return issueLinkType;
    }

    public Issue getSourceObject()
    {
        return source;
    }

    public Issue getDestinationObject()
    {
        return destination;
    }
}
