/*
 * Stand-in for the host's API type of this name, written for the Sprint Health stand-in from the
 * plugin's own calls. It is not the host's code; it holds only the members the plugin uses.
 */
package com.atlassian.jira.util.json;

public class JSONObject
{
    private final org.json.JSONObject json = new org.json.JSONObject();

    public JSONObject put(String key, Object value)
    {
        json.put(key, value instanceof JSONObject ? ((JSONObject) value).json
                : value instanceof JSONArray ? ((JSONArray) value).json() : value);
        return this;
    }

    org.json.JSONObject json()
    {
        return json;
    }

    @Override
    public String toString()
    {
        return json.toString();
    }
}
