/*
 * Stand-in for the host's API type of this name, written for the Sprint Health stand-in from the
 * plugin's own calls. It is not the host's code; it holds only the members the plugin uses.
 */
package com.atlassian.jira.service;

public class ServiceManager
{
    /** The stand-in keeps no stored service state to refresh. */
    public void refreshServiceByName(String name)
    {
    }
}
