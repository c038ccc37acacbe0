/*
 * Stores a sprint capability String for a board id and sprint id as an Active Objects row; all
 * columns preload.
 */
package com.solvarel.jira.SprintHealth.aosh;

import net.java.ao.Entity;
import net.java.ao.Preload;

@Preload
public interface SprintCapability extends Entity
{
    String getBoardId();
    String getSprintId();
    String getSprintCapability();

    void setBoardId(String boardId);
    void setSprintId(String sprintId);
    void setSprintCapability(String sprintCapability);
}
