/*
 * Stand-in for the host's API type of this name, written for the Sprint Health stand-in from the
 * plugin's own calls. It is not the host's code; it holds only the members the plugin uses.
 */
package com.atlassian.jira.timezone;

import java.util.TimeZone;

public class TimeZoneManager
{
    private final TimeZone defaultTimezone;

    public TimeZoneManager(TimeZone defaultTimezone)
    {
        this.defaultTimezone = defaultTimezone;
    }

    public TimeZone getDefaultTimezone()
    {
        return defaultTimezone;
    }
}
