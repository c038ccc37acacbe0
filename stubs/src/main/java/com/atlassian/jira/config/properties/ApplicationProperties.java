/*
 * Stand-in for the host's API type of this name, written for the Sprint Health stand-in from the
 * plugin's own calls. It is not the host's code; it holds only the members the plugin uses.
 */
package com.atlassian.jira.config.properties;

import java.util.Properties;

public class ApplicationProperties
{
    private final Properties properties;

    public ApplicationProperties(Properties properties)
    {
        this.properties = properties;
    }

    public String getString(String key)
    {
        return properties.getProperty(key);
    }
}
