/*
 * Stand-in for the host's API type of this name, written for the Sprint Health stand-in from the
 * plugin's own calls. It is not the host's code; it holds only the members the plugin uses.
 */
package com.atlassian.greenhopper.model.rapid;

public class RapidView
{
    private final Long id;
    private final String name;
    private final Long savedFilterId;

    public RapidView(Long id, String name, Long savedFilterId)
    {
        this.id = id;
        this.name = name;
        this.savedFilterId = savedFilterId;
    }

    public Long getId()
    {
        return id;
    }

    public String getName()
    {
        return name;
    }

    public Long getSavedFilterId()
    {
        return savedFilterId;
    }
}
