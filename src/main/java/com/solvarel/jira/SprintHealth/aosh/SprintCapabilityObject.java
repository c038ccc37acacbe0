package com.solvarel.jira.SprintHealth.aosh;

/**
 * Plain holder for SprintCapability values without the entity ID, passed to create and update calls.
 */
public class SprintCapabilityObject
{
    private String boardId;
    private String sprintId;
    private String sprintCapability;

    public String getBoardId()
    {
        return boardId;
    }

    public void setBoardId(String boardId)
    {
        this.boardId = boardId;
    }

    public String getSprintId()
    {
        return sprintId;
    }

    public void setSprintId(String sprintId)
    {
        this.sprintId = sprintId;
    }

    public String getSprintCapability()
    {
        return sprintCapability;
    }

    public void setSprintCapability(String sprintCapability)
    {
        this.sprintCapability = sprintCapability;
    }
}
