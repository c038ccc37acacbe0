/*
 * Declares lookup by worklog id, listing, creation from a SendedWorklogsObject, deletion and
 * update of SendedWorklogs rows; update takes both the stored row and a SendedWorklogsObject.
 */
package com.solvarel.jira.SprintHealth.aosh;

/**
 * Interface: SendedWorklogsController
 * it is used to control AOs entities
 */
public interface SendedWorklogsController
{
    SendedWorklogs getRecordFromAOTableByWorklogId(String worklogId);

    SendedWorklogs[] getAllEntriesFromAOTable();

    SendedWorklogs createRecordInAOTable(SendedWorklogsObject entityObject);

    void deleteRecordFromAOTable(SendedWorklogs sendedWorklogs);

    SendedWorklogs updateRecordInAOTable(SendedWorklogs sendedWorklogs, SendedWorklogsObject sendedWorklogsObject);
}
