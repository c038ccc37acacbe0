package com.solvarel.jira.SprintHealth.aosh;

/**
 * Interface: BoardStatusController
 * it is used to control AOs entities
 */
public interface BoardStatusController
{
    /**
     * The getRecordFromAOTableByBoardId method is used to Find row in Entities table by boardId from request parameters
     * @param boardId
     * @return BoardStatus
     */
    BoardStatus getRecordFromAOTableByBoardId(String boardId);

    /**
     * The getRecordFromAOTableById method is used to Find row in Entities table by id from request parameters
     *
     * @param id
     * @return BoardStatus
     */
    BoardStatus getRecordFromAOTableById(String id);

    /**
     * The getAllEntriesFromAOTable method is used to Get all rows from the Entities table
     *
     * @return BoardStatus[]
     */
    BoardStatus[] getAllEntriesFromAOTable();

    /**
     * The getRecordFromAOTableByBoardType method is used to Get rows from the Entities by boardType table
     * @param boardType
     * @return BoardStatus[]
     */
    BoardStatus[] getRecordFromAOTableByBoardType(String boardType);

    /**
     * The createRecordInAOTable method is used to Create a new record in the Entities table
     *
     * @param entity
     * @return BoardStatus
     */
    BoardStatus createRecordInAOTable(BoardStatusObject entity);

    /**
     * The deleteRecordFromAOTable method is used to Delete a record from the Entities table
     *
     * @param entity
     */
    void deleteRecordFromAOTable(BoardStatus entity);

    /**
     * The updateRecordInAOTable method is used to Update a record in the Entities table
     *
     * @param boardStatus
     * @param boardStatusObject
     * @return BoardStatus
     */
    BoardStatus updateRecordInAOTable(BoardStatus boardStatus, BoardStatusObject boardStatusObject);
}
