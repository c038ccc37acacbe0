/*
 * Stand-in for the host's API type of this name, written for the Sprint Health stand-in from the
 * plugin's own calls. It is not the host's code; it holds only the members the plugin uses.
 */
package com.opensymphony.module.propertyset;

import java.util.Map;

public class PropertySet
{
    private final Map<String, String> values;

    public PropertySet(Map<String, String> values)
    {
        this.values = values;
    }

    public String getString(String key)
    {
        return values.get(key);
    }
}
