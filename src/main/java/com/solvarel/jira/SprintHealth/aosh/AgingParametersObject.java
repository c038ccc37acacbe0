/*
 * Holds the ten AgingParameters column values in memory as Strings, so settings can be built or
 * changed before AgingParametersController creates or updates a row from them. The no-argument
 * constructor starts empty for the setters to fill. The copying constructor takes a stored row's
 * values so they can be edited without writing back. Getters and setters each read or assign a
 * single field.
 */
package com.solvarel.jira.SprintHealth.aosh;

public class AgingParametersObject
{
    /**
     * These eight fields have no access modifier, so classes in this package can assign them
     * directly without the setters; the two exception fields below are private.
     */
    String boardId, boardName, closedStatuses, closedStatusesNames, openStatuses, openStatusesNames, issueTypeId, issueTypeName;
    private String exceptionStatusesIds;
    private String exceptionStatusesNames;

    /**
     * All ten fields start null here.
     */
    public AgingParametersObject()
    {

    }

    /**
     * Copies board, status, issue-type and exception status values from a stored row. The argument must not be null.
     * Later setter calls change only this object, never the stored row.
     */
    public AgingParametersObject(AgingParameters agingParameters)
    {
        this.boardId = agingParameters.getBoardId();
        this.boardName = agingParameters.getBoardName();
        this.closedStatuses = agingParameters.getClosedStatuses();
        this.closedStatusesNames = agingParameters.getClosedStatusesNames();
        this.openStatuses = agingParameters.getOpenStatuses();
        this.openStatusesNames = agingParameters.getOpenStatusesNames();
        this.issueTypeId = agingParameters.getIssueTypeId();
        this.issueTypeName = agingParameters.getIssueTypeName();
        this.exceptionStatusesIds = agingParameters.getExceptionStatusesIds();
        this.exceptionStatusesNames = agingParameters.getExceptionStatusesNames();
    }

    public String getBoardId()
    {
        return boardId;
    }

    public void setBoardId(String boardId)
    {
        this.boardId = boardId;
    }

    public String getClosedStatuses()
    {
        return closedStatuses;
    }

    public void setClosedStatuses(String closedStatuses)
    {
        this.closedStatuses = closedStatuses;
    }

    public String getOpenStatuses()
    {
        return openStatuses;
    }

    public void setOpenStatuses(String openStatuses)
    {
        this.openStatuses = openStatuses;
    }

    public String getBoardName()
    {
        return boardName;
    }

    public void setBoardName(String boardName)
    {
        this.boardName = boardName;
    }

    public String getClosedStatusesNames()
    {
        return closedStatusesNames;
    }

    public void setClosedStatusesNames(String closedStatusesNames)
    {
        this.closedStatusesNames = closedStatusesNames;
    }

    public String getOpenStatusesNames()
    {
        return openStatusesNames;
    }

    public void setOpenStatusesNames(String openStatusesNames)
    {
        this.openStatusesNames = openStatusesNames;
    }

    /**
     * Issue type name and id are set separately; changing one leaves the other as it was, so
     * callers keep the pair in step themselves.
     */
    public String getIssueTypeName()
    {
        return issueTypeName;
    }

    public String getIssueTypeId()
    {
        return issueTypeId;
    }

    public void setIssueTypeName(String issueTypeName)
    {
        this.issueTypeName = issueTypeName;
    }

    public void setIssueTypeId(String issueTypeId)
    {
        this.issueTypeId = issueTypeId;
    }

    public String getExceptionStatusesIds()
    {
        return exceptionStatusesIds;
    }

    /**
     * Exception status ids and names are also separate Strings; setting one does not touch the
     * other.
     */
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
