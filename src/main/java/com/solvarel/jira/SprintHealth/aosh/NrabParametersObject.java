package com.solvarel.jira.SprintHealth.aosh;

/**
 * Plain holder for NrabParameters values without the entity ID, passed to createRecordInAOTable
 * and updateRecordInAOTable.
 */
public class NrabParametersObject
{
    /**
     * Each id field has a matching names field. Both come from the caller and are never derived
     * from each other here.
     */
    private String boardId, boardName, newRequestItId, newRequestItNames, bugItId, bugItNames;
    private String exceptionStatusesIds;
    private String exceptionStatusesNames;

    /**
     * The getter method
     *
     * @return boardName
     */
    public String getBoardName()
    {
        return boardName;
    }

    /**
     * The getter method
     *
     * @return boardId
     */
    public String getBoardId()
    {
        return boardId;
    }

    /**
     * The getter method
     *
     * @return bugItId
     */
    public String getBugItId()
    {
        return bugItId;
    }

    /**
     * The getter method
     *
     * @return bugItNames
     */
    public String getBugItNames()
    {
        return bugItNames;
    }

    /**
     * The getter method
     *
     * @return newRequestItId
     */
    public String getNewRequestItId()
    {
        return newRequestItId;
    }

    /**
     * The getter method
     *
     * @return newRequestItNames
     */
    public String getNewRequestItNames()
    {
        return newRequestItNames;
    }

    /**
     * The setter method
     *
     * @param boardName
     */
    public void setBoardName(String boardName)
    {
        this.boardName = boardName;
    }

    /**
     * The setter method
     *
     * @param boardId
     */
    public void setBoardId(String boardId)
    {
        this.boardId = boardId;
    }

    /**
     * The setter method
     *
     * @param bugItId
     */
    public void setBugItId(String bugItId)
    {
        this.bugItId = bugItId;
    }

    /**
     * The setter method
     *
     * @param bugItNames
     */
    public void setBugItNames(String bugItNames)
    {
        this.bugItNames = bugItNames;
    }

    /**
     * The setter method
     *
     * @param newRequestItId
     */
    public void setNewRequestItId(String newRequestItId)
    {
        this.newRequestItId = newRequestItId;
    }

    /**
     * The setter method
     *
     * @param newRequestItNames
     */
    public void setNewRequestItNames(String newRequestItNames)
    {
        this.newRequestItNames = newRequestItNames;
    }

    /**
     * Exception ids and names are stored independently; a caller that updates one must also update
     * the other to keep them consistent.
     */
    public String getExceptionStatusesIds()
    {
        return exceptionStatusesIds;
    }

    public void setExceptionStatusesIds(String exceptionStatusesIds)
    {
        this.exceptionStatusesIds = exceptionStatusesIds;
    }

    public String getExceptionStatusesNames()
    {
        return exceptionStatusesNames;
    }

    public void setExceptionStatusesNames(String exceptionStatusesNames)
    {
        this.exceptionStatusesNames = exceptionStatusesNames;
    }
}
