package com.solvarel.jira.SprintHealth.aosh;

import net.java.ao.Entity;
import net.java.ao.Preload;

/**
 * Database object: <b>BoardStatus</b>
 *
 * BoardStatus table
 * Fields:
 *  - String boardId
 *  - String boardName
 *  - String boardType
 */
@Preload
public interface BoardStatus extends Entity
{
    // Get the boardId
    String getBoardId();
    // Get the boardName
    String getBoardName();
    // Get the boardType
    String getBoardType();

    // Set the boardId
    void setBoardId(String boardId);
    // Set the boardName
    void setBoardName(String boardName);
    // Set the boardType
    void setBoardType(String boardType);
}
