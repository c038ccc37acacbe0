/*
 * Holds the ten T2mLtCtParameter column values in memory as Strings, which
 * T2mLtCtParameterController accepts when creating or updating rows. Every field starts null and
 * changes only through its setter. Unlike AgingParametersObject, there is no constructor that
 * copies a stored row.
 */
package com.solvarel.jira.SprintHealth.aosh;

public class T2mLtCtParameterObject
{
    private String boardId;
    private String boardName;
    /**
     * Together with boardId, type is what getRecordFromAOTableByBoardIdAndType searches on, so set
     * both before creating a row that must later be found that way.
     */
    private String type;
    private String startStatus;
    private String endStatus;
    private String issueTypeId;
    private String issueTypeName;
    /**
     * Singular exception status id and name, unlike the plural ids and names pairs in
     * AgingParametersObject.
     */
    private String exceptionStatusId;
    private String exceptionStatusName;
    /**
     * Kept as a String, so its accepted values are decided by the code that reads it, not here.
     */
    private String isIncludeStory;

    public String getEndStatus()
    {
        return endStatus;
    }

    public String getType()
    {
        return type;
    }

    public String getBoardId()
    {
        return boardId;
    }

    public String getBoardName()
    {
        return boardName;
    }

    public String getStartStatus()
    {
        return startStatus;
    }

    public String getIssueTypeName()
    {
        return issueTypeName;
    }

    public String getIssueTypeId()
    {
        return issueTypeId;
    }

    public String getExceptionStatusId()
    {
        return exceptionStatusId;
    }

    public String getExceptionStatusName()
    {
        return exceptionStatusName;
    }

    public void setIssueTypeName(String issueTypeName)
    {
        this.issueTypeName = issueTypeName;
    }

    public void setIssueTypeId(String issueTypeId)
    {
        this.issueTypeId = issueTypeId;
    }

    public void setExceptionStatusId(String exceptionStatusId)
    {
        this.exceptionStatusId = exceptionStatusId;
    }

    public void setExceptionStatusName(String exceptionStatusName)
    {
        this.exceptionStatusName = exceptionStatusName;
    }

    public void setEndStatus(String endStatus)
    {
        this.endStatus = endStatus;
    }

    public void setType(String type)
    {
        this.type = type;
    }

    public void setBoardId(String boardId)
    {
        this.boardId = boardId;
    }

    public void setBoardName(String boardName)
    {
        this.boardName = boardName;
    }

    public void setStartStatus(String startStatus)
    {
        this.startStatus = startStatus;
    }

    public String getIsIncludeStory()
    {
        return isIncludeStory;
    }

    public void setIsIncludeStory(String isIncludeStory){
        this.isIncludeStory = isIncludeStory;
    }
}
