/*
 * Stores report results per board, report name, data type, month and year through ActiveObjects.
 * getRecordFromAOTable is the five-key lookup; the other lookups find by board or by row id.
 * Create inserts a row, then fills it through updateRecordInAOTable.
 */
package com.solvarel.jira.SprintHealth.aosh;

import com.atlassian.activeobjects.external.ActiveObjects;

/**
 * ReportDatasController over the ActiveObjects service. boardId, month and year arrive as Strings
 * and are parsed for their int columns; a value that is not a number finds no row.
 */
public class ReportDatasControllerImpl implements ReportDatasController
{
    private final ActiveObjects ao;

    public ReportDatasControllerImpl(ActiveObjects ao)
    {
        this.ao = ao;
    }

    @Override
    public ReportDatas getRecordFromAOTableByBoardId(String boardId)
    {
        try
        {
            // Returns a single row of the board, although a board can hold one row per report,
            // type and month; the query does not fix which one.
            return first(ao.find(ReportDatas.class, "boardId = ?", Integer.parseInt(boardId)));
        }
        catch (NumberFormatException e)
        {
            return null;
        }
    }

    @Override
    public ReportDatas getRecordFromAOTable(String boardId, String reportName, String dataType, String month, String year)
    {
        try
        {
            // Arguments bind in the order of the placeholders, so month must come before year:
            // passing "2026", "3" looks for month 2026 of year 3 and finds nothing. A parse
            // failure in any one of the three skips the query entirely.
            return first(ao.find(ReportDatas.class, "boardId = ? AND reportName = ? AND dataType = ? AND month = ? AND year = ?",
                    Integer.parseInt(boardId), reportName, dataType, Integer.parseInt(month), Integer.parseInt(year)));
        }
        catch (NumberFormatException e)
        {
            return null;
        }
    }

    @Override
    public ReportDatas getRecordFromAOTableById(String id)
    {
        try
        {
            return first(ao.find(ReportDatas.class, "id = ?", Integer.parseInt(id)));
        }
        catch (NumberFormatException e)
        {
            return null;
        }
    }

    @Override
    public ReportDatas[] getAllEntriesFromAOTable()
    {
        return ao.find(ReportDatas.class);
    }

    @Override
    public ReportDatas createRecordInAOTable(ReportDatasObject entity)
    {
        return updateRecordInAOTable(ao.create(ReportDatas.class), entity);
    }

    @Override
    public void deleteRecordFromAOTable(ReportDatas entity)
    {
        ao.delete(entity);
    }

    @Override
    public ReportDatas updateRecordInAOTable(ReportDatas rd, ReportDatasObject entity)
    {
        rd.setBoardId(entity.getBoardId());
        rd.setBoardName(entity.getBoardName());
        rd.setReportName(entity.getReportName());
        rd.setDataType(entity.getDataType());
        rd.setYear(entity.getYear());
        rd.setMonth(entity.getMonth());
        rd.setData(entity.getData());
        rd.setMonthlyData(entity.getMonthlyData());
        rd.setAdditionalInfo(entity.getAdditionalInfo());
        rd.save();
        return rd;
    }

    private static ReportDatas first(ReportDatas[] rows)
    {
        return rows.length == 0 ? null : rows[0];
    }
}
