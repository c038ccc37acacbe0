/*
 * Stand-in for the host's API type of this name, written for the Sprint Health stand-in from the
 * plugin's own calls. It is not the host's code; it holds only the members the plugin uses.
 */
package com.atlassian.jira.user;

import java.util.Set;

public class ApplicationUser
{
    private final String username;
    private final String displayName;
    private final String password;
    private final Set<String> groups;

    public ApplicationUser(String username, String displayName, String password, Set<String> groups)
    {
        this.username = username;
        this.displayName = displayName;
        this.password = password;
        this.groups = groups;
    }

    public String getUsername()
    {
        return username;
    }

    public String getName()
    {
        return username;
    }

    public String getDisplayName()
    {
        return displayName;
    }

    /** The stand-in's log-in check. */
    public boolean checkPassword(String candidate)
    {
        return password != null && password.equals(candidate);
    }

    public Set<String> getGroupNames()
    {
        return groups;
    }
}
