/*
 * Carries one ReportDatas row's values into create and update calls. Here boardId, year and month
 * are ints, while the controller's lookups take them as Strings, and any field never set reaches
 * the row as 0 or null.
 */
package com.solvarel.jira.SprintHealth.aosh;

/**
 * Plain holder for ReportDatas values without the entity ID, passed to create and update calls.
 */
public class ReportDatasObject
{
    /**
     * An int here, while the lookups take the board id as a String and parse it.
     */
    private int boardId;
    private String boardName;
    private String reportName;
    private String dataType;
    private int year;
    /**
     * Lookups match on month and year together, so the same month of another year is a separate
     * row.
     */
    private int month;
    private double data;
    private double monthlyData;
    /**
     * May be long: the tests store 5000 characters here and read them back unchanged.
     */
    private String additionalInfo;

    public int getBoardId()
    {
        return boardId;
    }

    public void setBoardId(int boardId)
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

    public String getReportName()
    {
        return reportName;
    }

    public void setReportName(String reportName)
    {
        this.reportName = reportName;
    }

    public String getDataType()
    {
        return dataType;
    }

    public void setDataType(String dataType)
    {
        this.dataType = dataType;
    }

    public int getYear()
    {
        return year;
    }

    public void setYear(int year)
    {
        this.year = year;
    }

    public int getMonth()
    {
        return month;
    }

    public void setMonth(int month)
    {
        this.month = month;
    }

    public double getData()
    {
        return data;
    }

    public void setData(double data)
    {
        this.data = data;
    }

    public double getMonthlyData()
    {
        return monthlyData;
    }

    public void setMonthlyData(double monthlyData)
    {
        this.monthlyData = monthlyData;
    }

    public String getAdditionalInfo()
    {
        return additionalInfo;
    }

    public void setAdditionalInfo(String additionalInfo)
    {
        this.additionalInfo = additionalInfo;
    }
}
