/*
 * Stand-in for the host's API type of this name, written for the Sprint Health stand-in from the
 * plugin's own calls. It is not the host's code; it holds only the members the plugin uses.
 */
package com.atlassian.jira.bc.issue.worklog;

import java.math.BigDecimal;

public class TimeTrackingConfiguration
{
    private final BigDecimal hoursPerDay;

    public TimeTrackingConfiguration(BigDecimal hoursPerDay)
    {
        this.hoursPerDay = hoursPerDay;
    }

    public BigDecimal getHoursPerDay()
    {
        return hoursPerDay;
    }
}
