package com.solvarel.jira.SprintHealth.aosh;

import net.java.ao.Entity;
import net.java.ao.Preload;
import net.java.ao.schema.StringLength;

/**
 * Database object: <b>ReportDatas</b>
 *
 * ReportDatas table
 * Fields:
 *  - int boardId
 *  - String boardName
 *  - String reportName
 *  - String dataType
 *  - int year
 *  - int month
 *  - double data
 *  - double monthlyData
 *  - String additionalInfo
 */
@Preload
public interface ReportDatas extends Entity
{
    // Get the boardId
    int getBoardId();
    // Get the boardName
    String getBoardName();
    // Get the reportName
    String getReportName();
    // Get the dataType
    String getDataType();
    // Get the year
    int getYear();
    // Get the month
    int getMonth();
    // Get the data
    double getData();
    // Get the monthlyData
    double getMonthlyData();
    // Get the additionalInfo
    @StringLength(StringLength.UNLIMITED)
    String getAdditionalInfo();

    // Set the boardId
    void setBoardId(int boardId);
    // Set the boardName
    void setBoardName(String boardName);
    // Set the reportName
    void setReportName(String reportName);
    // Set the dataType
    void setDataType(String dataType);
    // Set the year
    void setYear(int year);
    // Set the month
    void setMonth(int month);
    // Set the data
    void setData(double data);
    // Set the monthlyData
    void setMonthlyData(double monthlyData);
    // Set the additionalInfo
    @StringLength(StringLength.UNLIMITED)
    void setAdditionalInfo(String additionalInfo);
}
