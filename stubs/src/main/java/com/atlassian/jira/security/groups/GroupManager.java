/*
 * Stand-in for the host's API type of this name, written for the Sprint Health stand-in from the
 * plugin's own calls. It is not the host's code; it holds only the members the plugin uses.
 */
package com.atlassian.jira.security.groups;

import com.atlassian.crowd.embedded.api.Group;
import com.atlassian.jira.user.ApplicationUser;

import stub.JiraData;

public class GroupManager
{
    public Group getGroup(String groupName)
    {
        return JiraData.get().groups.contains(groupName) ? new Group(groupName) : null;
    }

    public boolean isUserInGroup(ApplicationUser user, Group group)
    {
        return user != null && group != null && user.getGroupNames().contains(group.getName());
    }
}
