/*
 * Records sent worklogs through ActiveObjects, keyed by worklogId, and lets them be looked up,
 * listed, rewritten or deleted. Create inserts a row and fills it through updateRecordInAOTable.
 */
package com.solvarel.jira.SprintHealth.aosh;

import com.atlassian.activeobjects.external.ActiveObjects;

/**
 * SendedWorklogsController over the ActiveObjects service.
 */
public class SendedWorklogsControllerImpl implements SendedWorklogsController
{
    private final ActiveObjects ao;

    public SendedWorklogsControllerImpl(ActiveObjects ao)
    {
        this.ao = ao;
    }

    @Override
    public SendedWorklogs getRecordFromAOTableByWorklogId(String worklogId)
    {
        // An empty result becomes null. With several rows for one worklog id, the first one the
        // database returns wins.
        SendedWorklogs[] rows = ao.find(SendedWorklogs.class, "worklogId = ?", worklogId);
        return rows.length == 0 ? null : rows[0];
    }

    @Override
    public SendedWorklogs[] getAllEntriesFromAOTable()
    {
        return ao.find(SendedWorklogs.class);
    }

    @Override
    public SendedWorklogs createRecordInAOTable(SendedWorklogsObject entityObject)
    {
        return updateRecordInAOTable(ao.create(SendedWorklogs.class), entityObject);
    }

    @Override
    public void deleteRecordFromAOTable(SendedWorklogs sendedWorklogs)
    {
        ao.delete(sendedWorklogs);
    }

    @Override
    public SendedWorklogs updateRecordInAOTable(SendedWorklogs sendedWorklogs, SendedWorklogsObject sendedWorklogsObject)
    {
        sendedWorklogs.setWorklogId(sendedWorklogsObject.getWorklogId());
        sendedWorklogs.setSendedDate(sendedWorklogsObject.getSendedDate());
        sendedWorklogs.setResponseMessage(sendedWorklogsObject.getResponseMessage());
        sendedWorklogs.save();
        return sendedWorklogs;
    }
}
