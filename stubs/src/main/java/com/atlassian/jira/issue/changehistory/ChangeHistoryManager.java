/*
 * Stand-in for the host's API type of this name, written for the Sprint Health stand-in from the
 * plugin's own calls. It is not the host's code; it holds only the members the plugin uses.
 */
package com.atlassian.jira.issue.changehistory;

import com.atlassian.jira.issue.Issue;

import java.util.ArrayList;
import java.util.List;

import stub.JiraData;

public class ChangeHistoryManager
{
    /** Oldest first, as the host gives them. */
    public List<ChangeHistory> getChangeHistories(Issue issue)
    {
        List<ChangeHistory> histories = JiraData.get().histories.get(issue.getKey());
        return histories == null ? new ArrayList<>() : histories;
    }
}
