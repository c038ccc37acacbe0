package com.solvarel.jira.SprintHealth.aosh;

/**
 * Interface: AgingParametersController
 * it is used to control AOs entities
 */
public interface AgingParametersController
{
    /**
     * The getRecordFromAOTableByBoardIdAndType method is used to Find row in Entities table by boardId and type from request parameters
     * @param boardId
     * @param type
     * @return AgingParameters
     */
    AgingParameters getRecordFromAOTableByBoardIdAndType(String boardId, String type);

    /**
     * The getRecordFromAOTableByBoardId method is used to Find row in Entities table by boardId from request parameters
     * @param boardId
     * @return AgingParameters
     */
    AgingParameters getRecordFromAOTableByBoardId(String boardId);

    /**
     * The getRecordFromAOTableById method is used to Find row in Entities table by id from request parameters
     *
     * @param id
     * @return AgingParameters
     */
    AgingParameters getRecordFromAOTableById(String id);

    /**
     * The getAllEntriesFromAOTable method is used to Get all rows from the Entities table
     *
     * @return AgingParameters[]
     */
    AgingParameters[] getAllEntriesFromAOTable();

    /**
     * The createRecordInAOTable method is used to Create a new record in the Entities table
     *
     * @param entity
     * @return AgingParameters
     */
    AgingParameters createRecordInAOTable(AgingParametersObject entity);

    /**
     * The deleteRecordFromAOTable method is used to Delete a record from the Entities table
     *
     * @param entity
     */
    void deleteRecordFromAOTable(AgingParameters entity);

    /**
     * The updateRecordInAOTable method is used to Update a record in the Entities table
     *
     * @param agingParameters
     * @param agingParametersObject
     * @return AgingParameters
     */
    AgingParameters updateRecordInAOTable(AgingParameters agingParameters, AgingParametersObject agingParametersObject);

}
