/*
 * Stand-in for the host's API type of this name, written for the Sprint Health stand-in from the
 * plugin's own calls. It is not the host's code; it holds only the members the plugin uses.
 */
package com.atlassian.jira.config;

import com.atlassian.jira.issue.status.Status;

import java.util.ArrayList;
import java.util.Collection;

import stub.JiraData;

public class StatusManager
{
    public Status getStatus(String id)
    {
        return JiraData.get().statuses.get(id);
    }

    public Collection<Status> getStatuses()
    {
        return new ArrayList<>(JiraData.get().statuses.values());
    }
}
