/*
 * Stand-in for the host's API type of this name, written for the Sprint Health stand-in from the
 * plugin's own calls. It is not the host's code; it holds only the members the plugin uses.
 */
package com.atlassian.jira.issue.worklog;

import com.atlassian.jira.issue.Issue;
import com.atlassian.jira.user.ApplicationUser;

import java.util.Date;

public class Worklog
{
    private final Long id;
    private final Issue issue;
    private final ApplicationUser author;
    private final String comment;
    private final Date startDate;
    private final Long timeSpent;

    public Worklog(Long id, Issue issue, ApplicationUser author, String comment, Date startDate, Long timeSpent)
    {
        this.id = id;
        this.issue = issue;
        this.author = author;
        this.comment = comment;
        this.startDate = startDate;
        this.timeSpent = timeSpent;
    }

    public Long getId()
    {
        return id;
    }

    public Issue getIssue()
    {
        return issue;
    }

    public ApplicationUser getAuthorObject()
    {
        return author;
    }

    public String getComment()
    {
        return comment;
    }

    public Date getStartDate()
    {
        return startDate;
    }

    /** Seconds. */
    public Long getTimeSpent()
    {
        return timeSpent;
    }

    public Date getCreated()
    {
        return startDate;
    }

    public Date getUpdated()
    {
        return startDate;
    }
}
