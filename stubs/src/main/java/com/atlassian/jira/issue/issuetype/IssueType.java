/*
 * Stand-in for the host's API type of this name, written for the Sprint Health stand-in from the
 * plugin's own calls. It is not the host's code; it holds only the members the plugin uses.
 */
package com.atlassian.jira.issue.issuetype;

public class IssueType
{
    private final String id;
    private final String name;
    private final boolean subTask;

    public IssueType(String id, String name, boolean subTask)
    {
        this.id = id;
        this.name = name;
        this.subTask = subTask;
    }

    public String getId()
    {
        return id;
    }

    public String getName()
    {
        return name;
    }

    public boolean isSubTask()
    {
        return subTask;
    }
}
