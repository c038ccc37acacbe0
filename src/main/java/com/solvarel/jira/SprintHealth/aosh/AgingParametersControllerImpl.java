/*
 * Reads and writes AgingParameters rows through the injected ActiveObjects service. Single-row
 * lookups run a find and hand the array to first, which turns an empty result into null. Create
 * asks ActiveObjects for a new row, then reuses updateRecordInAOTable to copy the values in and
 * save them, so both paths write the same columns.
 */
package com.solvarel.jira.SprintHealth.aosh;

import com.atlassian.activeobjects.external.ActiveObjects;

/**
 * AgingParametersController over the ActiveObjects service.
 */
public class AgingParametersControllerImpl implements AgingParametersController
{
    private final ActiveObjects ao;

    public AgingParametersControllerImpl(ActiveObjects ao)
    {
        this.ao = ao;
    }

    /**
     * The table has no type column; the type is matched against issueTypeId.
     */
    @Override
    public AgingParameters getRecordFromAOTableByBoardIdAndType(String boardId, String type)
    {
        // Both arguments are bound as query parameters. With rows (10,1), (10,2) and (11,1), board
        // 10 with type 2 returns the second row.
        return first(ao.find(AgingParameters.class, "boardId = ? AND issueTypeId = ?", boardId, type));
    }

    @Override
    public AgingParameters getRecordFromAOTableByBoardId(String boardId)
    {
        return first(ao.find(AgingParameters.class, "boardId = ?", boardId));
    }

    @Override
    public AgingParameters getRecordFromAOTableById(String id)
    {
        try
        {
            // A null, empty or non-numeric id makes parseInt throw, and the catch turns that into
            // null. That is the same answer as an id no row has.
            return first(ao.find(AgingParameters.class, "id = ?", Integer.parseInt(id)));
        }
        catch (NumberFormatException e)
        {
            return null;
        }
    }

    @Override
    public AgingParameters[] getAllEntriesFromAOTable()
    {
        return ao.find(AgingParameters.class);
    }

    @Override
    public AgingParameters createRecordInAOTable(AgingParametersObject entity)
    {
        return updateRecordInAOTable(ao.create(AgingParameters.class), entity);
    }

    @Override
    public void deleteRecordFromAOTable(AgingParameters entity)
    {
        ao.delete(entity);
    }

    @Override
    public AgingParameters updateRecordInAOTable(AgingParameters agingParameters, AgingParametersObject agingParametersObject)
    {
        agingParameters.setBoardId(agingParametersObject.getBoardId());
        agingParameters.setBoardName(agingParametersObject.getBoardName());
        agingParameters.setClosedStatuses(agingParametersObject.getClosedStatuses());
        agingParameters.setClosedStatusesNames(agingParametersObject.getClosedStatusesNames());
        agingParameters.setOpenStatuses(agingParametersObject.getOpenStatuses());
        agingParameters.setOpenStatusesNames(agingParametersObject.getOpenStatusesNames());
        agingParameters.setIssueTypeId(agingParametersObject.getIssueTypeId());
        agingParameters.setIssueTypeName(agingParametersObject.getIssueTypeName());
        agingParameters.setExceptionStatusesIds(agingParametersObject.getExceptionStatusesIds());
        agingParameters.setExceptionStatusesNames(agingParametersObject.getExceptionStatusesNames());
        agingParameters.save();
        return agingParameters;
    }

    private static AgingParameters first(AgingParameters[] rows)
    {
        // The find sets no order. When several rows match, the one returned is whichever the
        // database lists first.
        return rows.length == 0 ? null : rows[0];
    }
}
