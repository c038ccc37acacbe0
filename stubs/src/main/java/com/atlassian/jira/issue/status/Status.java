/*
 * Stand-in for the host's API type of this name, written for the Sprint Health stand-in from the
 * plugin's own calls. It is not the host's code; it holds only the members the plugin uses.
 */
package com.atlassian.jira.issue.status;

import com.atlassian.jira.issue.status.category.StatusCategory;

public class Status
{
    private final String id;
    private final String name;
    private final StatusCategory statusCategory;

    public Status(String id, String name, String colorName)
    {
        this.id = id;
        this.name = name;
        this.statusCategory = new StatusCategory(colorName);
    }

    public String getId()
    {
        return id;
    }

    public String getName()
    {
        return name;
    }

    public String getNameTranslation()
    {
        return name;
    }

    public StatusCategory getStatusCategory()
    {
        return statusCategory;
    }
}
