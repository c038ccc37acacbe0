/*
 * Carries a worklog id, send Date and response message in memory, matching the SendedWorklogs
 * columns, for SendedWorklogsController to create or update rows.
 */
package com.solvarel.jira.SprintHealth.aosh;

import java.util.Date;

public class SendedWorklogsObject
{
    private String worklogId;
    private Date sendedDate;
    private String responseMessage;

    public String getWorklogId()
    {
        return worklogId;
    }

    public void setWorklogId(String worklogId)
    {
        this.worklogId = worklogId;
    }

    public Date getSendedDate()
    {
        return sendedDate;
    }

    /**
     * The Date is kept by reference, so later changes to that Date object also show through
     * getSendedDate.
     */
    public void setSendedDate(Date sendedDate)
    {
        this.sendedDate = sendedDate;
    }

    public String getResponseMessage()
    {
        return responseMessage;
    }

    public void setResponseMessage(String responseMessage)
    {
        this.responseMessage = responseMessage;
    }
}
