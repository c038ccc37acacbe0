/*
 * Declares an Active Objects table row holding a board's id and name, closed and open status
 * values with their names, an issue type id and name, and exception status ids and names, all as
 * Strings. Entity supplies the int id key, and @Preload loads every column when a row is fetched.
 */
package com.solvarel.jira.SprintHealth.aosh;

import net.java.ao.Entity;
import net.java.ao.Preload;

@Preload
public interface AgingParameters extends Entity
{
    String getBoardId();
    String getBoardName();
    String getClosedStatuses();
    String getClosedStatusesNames();
    String getOpenStatuses();
    String getOpenStatusesNames();
    String getIssueTypeName();
    String getIssueTypeId();
    String getExceptionStatusesIds();
    String getExceptionStatusesNames();

    void setBoardId(String boardId);
    void setBoardName(String boardName);
    void setClosedStatuses(String closedStatuses);
    void setClosedStatusesNames(String closedStatusesNames);
    void setOpenStatuses(String openStatuses);
    void setOpenStatusesNames(String openStatusesNames);
    void setIssueTypeName(String issueTypeName);
    void setIssueTypeId(String issueTypeId);
    void setExceptionStatusesIds(String exceptionStatusesIds);
    void setExceptionStatusesNames(String exceptionStatusesNames);
}
