package com.solvarel.jira.SprintHealth.aosh;

/**
 * Interface: ReportDatasController
 * it is used to control AOs entities
 */
public interface ReportDatasController
{
    /**
     * The getRecordFromAOTableByBoardId method is used to Find row in Entities table by boardId from request parameters
     *
     * @param boardId
     * @return ReportDatas
     */
    ReportDatas getRecordFromAOTableByBoardId(String boardId);

    /**
     * Looks up a single row by board, report name, data type, month and year, in that order.
     * boardId, month and year are int columns in ReportDatas and are passed as decimal Strings;
     * a value that is not a number finds no row.
     */
    ReportDatas getRecordFromAOTable(String boardId, String reportName, String dataType, String month, String year);

    /**
     * The getRecordFromAOTableById method is used to Find row in Entities table by id from request parameters
     *
     * @param id
     * @return ReportDatas
     */
    ReportDatas getRecordFromAOTableById(String id);

    /**
     * The getAllEntriesFromAOTable method is used to Get all rows from the Entities table
     *
     * @return ReportDatas[]
     */
    ReportDatas[] getAllEntriesFromAOTable();

    /**
     * The createRecordInAOTable method is used to Create a new record in the Entities table
     *
     * @param entity
     * @return ReportDatas
     */
    ReportDatas createRecordInAOTable(ReportDatasObject entity);

    /**
     * The deleteRecordFromAOTable method is used to Delete a record from the Entities table
     *
     * @param entity
     */
    void deleteRecordFromAOTable(ReportDatas entity);

    /**
     * The updateRecordInAOTable method is used to Update a record in the Entities table
     *
     * @param rd
     * @param entity
     * @return ReportDatas
     */
    ReportDatas updateRecordInAOTable(ReportDatas rd, ReportDatasObject entity);
}
