/*
 * Stand-in for the host's API type of this name, written for the Sprint Health stand-in from the
 * plugin's own calls. It is not the host's code; it holds only the members the plugin uses.
 */
package com.atlassian.jira.issue.worklog;

import com.atlassian.jira.issue.Issue;

import java.util.ArrayList;
import java.util.List;

import stub.JiraData;

public class WorklogManager
{
    public Worklog getById(Long id)
    {
        return JiraData.get().worklogs.get(id);
    }

    public List<Worklog> getByIssue(Issue issue)
    {
        List<Worklog> found = new ArrayList<>();
        for (Worklog worklog : JiraData.get().worklogs.values())
        {
            if (worklog.getIssue() == issue)
            {
                found.add(worklog);
            }
        }
        return found;
    }
}
