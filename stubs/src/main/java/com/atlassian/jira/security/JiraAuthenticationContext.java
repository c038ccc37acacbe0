/*
 * Stand-in for the host's API type of this name, written for the Sprint Health stand-in from the
 * plugin's own calls. It is not the host's code; it holds only the members the plugin uses.
 */
package com.atlassian.jira.security;

import com.atlassian.jira.user.ApplicationUser;

public class JiraAuthenticationContext
{
    private final ThreadLocal<ApplicationUser> user = new ThreadLocal<>();

    public ApplicationUser getLoggedInUser()
    {
        return user.get();
    }

    /** Set by the stand-in's log-in filter for the request being served. */
    public void setLoggedInUser(ApplicationUser applicationUser)
    {
        user.set(applicationUser);
    }
}
