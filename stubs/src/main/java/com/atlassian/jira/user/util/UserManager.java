/*
 * Stand-in for the host's API type of this name, written for the Sprint Health stand-in from the
 * plugin's own calls. It is not the host's code; it holds only the members the plugin uses.
 */
package com.atlassian.jira.user.util;

import com.atlassian.jira.user.ApplicationUser;

import stub.JiraData;

public class UserManager
{
    public ApplicationUser getUserByName(String userName)
    {
        return userName == null ? null : JiraData.get().users.get(userName);
    }
}
