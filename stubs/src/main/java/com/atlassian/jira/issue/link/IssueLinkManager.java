/*
 * Stand-in for the host's API type of this name, written for the Sprint Health stand-in from the
 * plugin's own calls. It is not the host's code; it holds only the members the plugin uses.
 */
package com.atlassian.jira.issue.link;

import java.util.ArrayList;
import java.util.List;

import stub.JiraData;

public class IssueLinkManager
{
    public List<IssueLink> getOutwardLinks(Long sourceIssueId)
    {
        List<IssueLink> links = new ArrayList<>();
        for (IssueLink link : JiraData.get().links)
        {
            if (link.getSourceObject().getId().equals(sourceIssueId))
            {
                links.add(link);
            }
        }
        return links;
    }
}
