/*
 * Declares an Active Objects row with a board id and name, the BugIt and NewRequestIt id and name
 * pairs, and exception status ids and names, all as Strings; Entity adds the int id key and
 * @Preload loads all columns.
 */
package com.solvarel.jira.SprintHealth.aosh;

import net.java.ao.Entity;
import net.java.ao.Preload;

@Preload
public interface NrabParameters extends Entity
{
    String getBoardName();
    String getBoardId();
    String getBugItId();
    String getBugItNames();
    String getNewRequestItId();
    String getNewRequestItNames();
    String getExceptionStatusesIds();
    String getExceptionStatusesNames();

    void setBoardName(String boardName);
    void setBoardId(String boardId);
    void setBugItId(String bugItId);
    void setBugItNames(String bugItNames);
    void setNewRequestItId(String newRequestItId);
    void setNewRequestItNames(String newRequestItNames);
    void setExceptionStatusesIds(String exceptionStatusesIds);
    void setExceptionStatusesNames(String exceptionStatusesNames);
}
