package com.solvarel.jira.SprintHealth.aosh;

/**
 * Plain holder for BoardStatus values without the entity ID, passed to create and update calls.
 */
public class BoardStatusObject
{
    private String boardId;
    private String boardName;
    private String boardType;

    public String getBoardId()
    {
        return boardId;
    }

    public void setBoardId(String boardId)
    {
        this.boardId = boardId;
    }

    public String getBoardName()
    {
        return boardName;
    }

    public void setBoardName(String boardName)
    {
        this.boardName = boardName;
    }

    public String getBoardType()
    {
        return boardType;
    }

    public void setBoardType(String boardType)
    {
        this.boardType = boardType;
    }
}
