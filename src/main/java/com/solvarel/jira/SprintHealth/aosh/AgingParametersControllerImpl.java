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
    public AgingParameters updateRecordInAOTable(AgingParameters dashboardData, AgingParametersObject aprObj)
    {
        dashboardData.setBoardId(aprObj.getBoardId());
        dashboardData.setBoardName(aprObj.getBoardName());
        dashboardData.setClosedStatuses(aprObj.getClosedStatuses());
        dashboardData.setClosedStatusesNames(aprObj.getClosedStatusesNames());
        dashboardData.setOpenStatuses(aprObj.getOpenStatuses());
        dashboardData.setOpenStatusesNames(aprObj.getOpenStatusesNames());
        dashboardData.setIssueTypeId(aprObj.getIssueTypeId());
        dashboardData.setIssueTypeName(aprObj.getIssueTypeName());
        dashboardData.setExceptionStatusesIds(aprObj.getExceptionStatusesIds());
        dashboardData.setExceptionStatusesNames(aprObj.getExceptionStatusesNames());
        dashboardData.save();
        return dashboardData;
    }

    private static AgingParameters first(AgingParameters[] rows)
    {
        return rows.length == 0 ? null : rows[0];
    }
}
