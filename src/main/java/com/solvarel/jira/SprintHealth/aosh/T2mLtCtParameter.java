/*
 * Declares an Active Objects row found by board id and type through T2mLtCtParameterController,
 * holding start and end status, issue type id and name, one exception status id and name, and an
 * include-story flag kept as a String.
 */
package com.solvarel.jira.SprintHealth.aosh;

import net.java.ao.Entity;
import net.java.ao.Preload;

@Preload
public interface T2mLtCtParameter extends Entity
{
    String getEndStatus();
    String getType();
    String getBoardId();
    String getBoardName();
    String getStartStatus();
    String getIssueTypeName();
    String getIssueTypeId();
    String getExceptionStatusId();
    String getExceptionStatusName();
    String getIsIncludeStory();

    void setIssueTypeName(String issueTypeName);
    void setIssueTypeId(String issueTypeId);
    void setExceptionStatusId(String exceptionStatusId);
    void setExceptionStatusName(String exceptionStatusName);
    void setEndStatus(String endStatus);
    void setType(String type);
    void setBoardId(String boardId);
    void setBoardName(String boardName);
    void setStartStatus(String startStatus);
    /**
     * Active Objects maps columns by method name, so the differing parameter name still sets
     * IsIncludeStory.
     */
    void setIsIncludeStory(String isIncludeStoryString);

}
