/*
 * Stand-in for the host's API type of this name, written for the Sprint Health stand-in from the
 * plugin's own calls. It is not the host's code; it holds only the members the plugin uses.
 */
package com.atlassian.jira.issue.history;

import java.sql.Timestamp;

public class ChangeItemBean
{
    private final String field;
    private final String from;
    private final String to;
    private final Timestamp created;

    public ChangeItemBean(String field, String from, String to, Timestamp created)
    {
        this.field = field;
        this.from = from;
        this.to = to;
        this.created = created;
    }

    public String getField()
    {
        return field;
    }

    public String getFrom()
    {
        return from;
    }

    public String getTo()
    {
        return to;
    }

    public Timestamp getCreated()
    {
        return created;
    }
}
