/*
 * Stores a capability value per board and sprint through ActiveObjects. Lookups by sprint or by
 * row id return one row or null, while the board-and-sprint lookup returns the whole matching
 * array. All writes go through updateRecordInAOTable.
 */
package com.solvarel.jira.SprintHealth.aosh;

import com.atlassian.activeobjects.external.ActiveObjects;

/**
 * SprintCapabilityController over the ActiveObjects service.
 */
public class SprintCapabilityControllerImpl implements SprintCapabilityController
{
    private final ActiveObjects ao;

    public SprintCapabilityControllerImpl(ActiveObjects ao)
    {
        this.ao = ao;
    }

    @Override
    public SprintCapability[] getRecordFromAOTableByBoardIdAndSprintId(String boardId, String sprintId)
    {
        // Returns every match, and an empty array when there is none. With rows (1,41), (1,42) and
        // (2,43), board 2 with sprint 42 gives length 0.
        return ao.find(SprintCapability.class, "boardId = ? AND sprintId = ?", boardId, sprintId);
    }

    @Override
    public SprintCapability getRecordFromAOTableBySprintId(String sprintId)
    {
        // Ignores the board: sprint 43 is found whichever board it was stored under. If two boards
        // share a sprint id, the first row returned wins.
        return first(ao.find(SprintCapability.class, "sprintId = ?", sprintId));
    }

    @Override
    public SprintCapability getRecordFromAOTableById(String id)
    {
        try
        {
            return first(ao.find(SprintCapability.class, "id = ?", Integer.parseInt(id)));
        }
        catch (NumberFormatException e)
        {
            return null;
        }
    }

    @Override
    public SprintCapability[] getAllEntriesFromAOTable()
    {
        return ao.find(SprintCapability.class);
    }

    @Override
    public SprintCapability createRecordInAOTable(SprintCapabilityObject sprintCapabilityObject)
    {
        return updateRecordInAOTable(ao.create(SprintCapability.class), sprintCapabilityObject);
    }

    @Override
    public void deleteRecordFromAOTable(SprintCapability sprintCapability)
    {
        ao.delete(sprintCapability);
    }

    @Override
    public SprintCapability updateRecordInAOTable(SprintCapability sprintCapability, SprintCapabilityObject sprintCapabilityObject)
    {
        sprintCapability.setBoardId(sprintCapabilityObject.getBoardId());
        sprintCapability.setSprintId(sprintCapabilityObject.getSprintId());
        sprintCapability.setSprintCapability(sprintCapabilityObject.getSprintCapability());
        sprintCapability.save();
        return sprintCapability;
    }

    private static SprintCapability first(SprintCapability[] rows)
    {
        return rows.length == 0 ? null : rows[0];
    }
}
