/*
 * Records a worklog id with the Date it was sent and a response message, as an Active Objects row
 * whose columns preload.
 */
package com.solvarel.jira.SprintHealth.aosh;

import java.util.Date;

import net.java.ao.Entity;
import net.java.ao.Preload;

@Preload
public interface SendedWorklogs extends Entity
{
    String getWorklogId();
    Date getSendedDate();
    String getResponseMessage();

    void setWorklogId(String worklogId);
    void setSendedDate(Date sendedDate);
    void setResponseMessage(String responseMessage);
}
