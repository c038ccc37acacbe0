package com.solvarel.jira.SprintHealth.aosh;

/**
 * Interface: NrabParametersController
 * it is used to control AOs entities
 */
public interface NrabParametersController
{
    /**
     * The getRecordFromAOTableByBoardId method is used to Find row in Entities table by boardId from request parameters
     *
     * @param boardId
     * @return NrabParameters
     */
    NrabParameters getRecordFromAOTableByBoardId(String boardId);

    /**
     * The getRecordFromAOTableById method is used to Find row in Entities table by id from request parameters
     *
     * @param id
     * @return NrabParameters
     */
    NrabParameters getRecordFromAOTableById(String id);

    /**
     * The getAllEntriesFromAOTable method is used to Get all rows from the Entities table
     *
     * @return NrabParameters[]
     */
    NrabParameters[] getAllEntriesFromAOTable();

    /**
     * The createRecordInAOTable method is used to Create a new record in the Entities table
     *
     * @param entity
     * @return NrabParameters
     */
    NrabParameters createRecordInAOTable(NrabParametersObject entity);

    /**
     * The deleteRecordFromAOTable method is used to Delete a record from the Entities table
     *
     * @param entity
     */
    void deleteRecordFromAOTable(NrabParameters entity);

    /**
     * The updateRecordInAOTable method is used to Update a record in the Entities table
     *
     * @param nrab
     * @param entity
     * @return NrabParameters
     */
    NrabParameters updateRecordInAOTable(NrabParameters nrab, NrabParametersObject entity);
}
