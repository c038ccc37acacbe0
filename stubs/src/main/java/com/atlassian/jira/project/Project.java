/*
 * Stand-in for the host's API type of this name, written for the Sprint Health stand-in from the
 * plugin's own calls. It is not the host's code; it holds only the members the plugin uses.
 */
package com.atlassian.jira.project;

public class Project
{
    private final Long id;
    private final String key;
    private final String name;

    public Project(Long id, String key, String name)
    {
        this.id = id;
        this.key = key;
        this.name = name;
    }

    public Long getId()
    {
        return id;
    }

    public String getKey()
    {
        return key;
    }

    public String getName()
    {
        return name;
    }
}
