/*
 * Stand-in for the host's API type of this name, written for the Sprint Health stand-in from the
 * plugin's own calls. It is not the host's code; it holds only the members the plugin uses.
 */
package com.atlassian.greenhopper.service.sprint;

import java.util.Date;

public class Sprint
{
    private final Long id;
    private final Long rapidViewId;
    private final String name;
    private final String state;
    private final Date startDate, endDate, activatedDate, completeDate;

    public Sprint(Long id, Long rapidViewId, String name, String state, Date startDate, Date endDate, Date activatedDate, Date completeDate)
    {
        this.id = id;
        this.rapidViewId = rapidViewId;
        this.name = name;
        this.state = state;
        this.startDate = startDate;
        this.endDate = endDate;
        this.activatedDate = activatedDate;
        this.completeDate = completeDate;
    }

    public Long getId()
    {
        return id;
    }

    public Long getRapidViewId()
    {
        return rapidViewId;
    }

    public String getName()
    {
        return name;
    }

    public String getState()
    {
        return state;
    }

    public boolean isActive()
    {
        return "ACTIVE".equalsIgnoreCase(state);
    }

    public boolean isClosed()
    {
        return "CLOSED".equalsIgnoreCase(state);
    }

    public boolean isFuture()
    {
        return "FUTURE".equalsIgnoreCase(state);
    }

    public Date getStartDate()
    {
        return startDate;
    }

    public Date getEndDate()
    {
        return endDate;
    }

    public Date getActivatedDate()
    {
        return activatedDate;
    }

    public Date getCompleteDate()
    {
        return completeDate;
    }

    @Override
    public String toString()
    {
        return name;
    }
}
