/*
 * Stand-in for the host's API type of this name, written for the Sprint Health stand-in from the
 * plugin's own calls. It is not the host's code; it holds only the members the plugin uses.
 */
package com.atlassian.jira.util.json;

public class JSONArray
{
    private final org.json.JSONArray json;

    public JSONArray()
    {
        json = new org.json.JSONArray();
    }

    public JSONArray(java.util.Collection<?> values)
    {
        json = new org.json.JSONArray(values);
    }

    public JSONArray put(Object value)
    {
        json.put(value instanceof JSONObject ? ((JSONObject) value).json() : value);
        return this;
    }

    org.json.JSONArray json()
    {
        return json;
    }

    @Override
    public String toString()
    {
        return json.toString();
    }
}
