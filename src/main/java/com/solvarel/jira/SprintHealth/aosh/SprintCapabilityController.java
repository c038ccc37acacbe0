/*
 * Declares lookup, listing, creation, deletion and update of SprintCapability rows, with creation
 * and update taking SprintCapabilityObject values.
 */
package com.solvarel.jira.SprintHealth.aosh;

/**
 * Interface: SprintCapabilityController
 * it is used to control AOs entities
 */
public interface SprintCapabilityController
{
    /**
     * Returns an array, so a board and sprint pair may match several rows; the sprint-only lookup
     * below returns one.
     */
    SprintCapability[] getRecordFromAOTableByBoardIdAndSprintId(String boardId, String sprintId);

    SprintCapability getRecordFromAOTableBySprintId(String sprintId);

    SprintCapability getRecordFromAOTableById(String id);

    SprintCapability[] getAllEntriesFromAOTable();

    SprintCapability createRecordInAOTable(SprintCapabilityObject sprintCapabilityObject);

    void deleteRecordFromAOTable(SprintCapability sprintCapability);

    SprintCapability updateRecordInAOTable(SprintCapability sprintCapability, SprintCapabilityObject sprintCapabilityObject);
}
