/*
 * Declares lookup by board id and type or by id, listing, creation, deletion and update for
 * T2mLtCtParameter rows; creation and update take a T2mLtCtParameterObject.
 */
package com.solvarel.jira.SprintHealth.aosh;

public interface T2mLtCtParameterController
{
    T2mLtCtParameter getRecordFromAOTableByBoardIdAndType(String boardId, String type);

    T2mLtCtParameter getRecordFromAOTableById(String id);

    T2mLtCtParameter[] getAllEntriesFromAOTable();

    T2mLtCtParameter createRecordInAOTable(T2mLtCtParameterObject t2mLtCtParameterObject);

    void deleteRecordFromAOTable(T2mLtCtParameter t2mLtCtParameter);

    T2mLtCtParameter updateRecordInAOTable(T2mLtCtParameter t2mLtCtParameter, T2mLtCtParameterObject t2mLtCtParameterObject);
}
