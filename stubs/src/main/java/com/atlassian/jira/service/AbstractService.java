/*
 * Stand-in for the host's API type of this name, written for the Sprint Health stand-in from the
 * plugin's own calls. It is not the host's code; it holds only the members the plugin uses.
 */
package com.atlassian.jira.service;

import com.atlassian.configurable.ObjectConfiguration;
import com.atlassian.configurable.ObjectConfigurationException;
import com.opensymphony.module.propertyset.PropertySet;

import java.util.Map;

public abstract class AbstractService
{
    private String name;
    private PropertySet properties;

    public String getName()
    {
        return name;
    }

    public void setName(String name)
    {
        this.name = name;
    }

    public void init(PropertySet props) throws ObjectConfigurationException
    {
        this.properties = props;
    }

    public abstract void run();

    public void destroy()
    {
    }

    public abstract ObjectConfiguration getObjectConfiguration() throws ObjectConfigurationException;

    /** Reads the service's object configuration from the plugin's class path. */
    public ObjectConfiguration getObjectConfiguration(String id, String xmlFile, Map<String, String> params) throws ObjectConfigurationException
    {
        if (getClass().getClassLoader().getResource(xmlFile) == null)
        {
            throw new ObjectConfigurationException("No object configuration " + xmlFile + " for " + id);
        }
        return new ObjectConfiguration()
        {
        };
    }
}
