/*
 * Reads and writes NrabParameters rows through ActiveObjects. Single-row lookups take the first
 * match or null, and create inserts an empty row and fills it through updateRecordInAOTable. The
 * exception statuses come as an IDs field and a names field, and this code stores both as given.
 */
package com.solvarel.jira.SprintHealth.aosh;

import com.atlassian.activeobjects.external.ActiveObjects;

/**
 * NrabParametersController over the ActiveObjects service.
 */
public class NrabParametersControllerImpl implements NrabParametersController
{
    private final ActiveObjects ao;

    public NrabParametersControllerImpl(ActiveObjects ao)
    {
        this.ao = ao;
    }

    @Override
    public NrabParameters getRecordFromAOTableByBoardId(String boardId)
    {
        // Only one row per board is returned. The query sets no order, so a board with several
        // rows has no fixed winner.
        return first(ao.find(NrabParameters.class, "boardId = ?", boardId));
    }

    @Override
    public NrabParameters getRecordFromAOTableById(String id)
    {
        try
        {
            return first(ao.find(NrabParameters.class, "id = ?", Integer.parseInt(id)));
        }
        catch (NumberFormatException e)
        {
            return null;
        }
    }

    @Override
    public NrabParameters[] getAllEntriesFromAOTable()
    {
        return ao.find(NrabParameters.class);
    }

    @Override
    public NrabParameters createRecordInAOTable(NrabParametersObject entity)
    {
        return updateRecordInAOTable(ao.create(NrabParameters.class), entity);
    }

    @Override
    public void deleteRecordFromAOTable(NrabParameters entity)
    {
        ao.delete(entity);
    }

    @Override
    public NrabParameters updateRecordInAOTable(NrabParameters nrab, NrabParametersObject entity)
    {
        nrab.setBoardId(entity.getBoardId());
        nrab.setBoardName(entity.getBoardName());
        nrab.setBugItId(entity.getBugItId());
        nrab.setBugItNames(entity.getBugItNames());
        nrab.setNewRequestItId(entity.getNewRequestItId());
        nrab.setNewRequestItNames(entity.getNewRequestItNames());
        nrab.setExceptionStatusesIds(entity.getExceptionStatusesIds());
        nrab.setExceptionStatusesNames(entity.getExceptionStatusesNames());
        nrab.save();
        return nrab;
    }

    private static NrabParameters first(NrabParameters[] rows)
    {
        return rows.length == 0 ? null : rows[0];
    }
}
