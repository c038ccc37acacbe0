/*
 * Tests the seven ActiveObjects controllers against one shared ActiveObjects instance built once
 * from TABLES. Before every test each listed table is emptied, so every count a test checks equals
 * the rows it created minus the rows it deleted. Each test builds its controller and creates rows
 * through a small builder. It checks each lookup for a hit and a miss, then updates a row's key
 * columns and deletes one row.
 */
package com.solvarel.jira.SprintHealth.aosh;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;

import com.atlassian.activeobjects.external.ActiveObjects;

import java.util.Arrays;
import java.util.Date;
import java.util.List;

import net.java.ao.Entity;
import net.java.ao.RawEntity;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import stub.ActiveObjectsImpl;

/**
 * Runs each controller against the PostgreSQL database that stub.properties names. Each lookup is
 * given rows that differ in one key column, so finding the right row means matching that column.
 */
class ControllersTest
{
    /**
     * The entity types the stub is built from and that clearTables empties. An entity whose rows a
     * test creates must be listed here, or rows left by an earlier test would change the counts.
     */
    private static final List<Class<? extends RawEntity<?>>> TABLES = List.of(AgingParameters.class, BoardStatus.class,
            NrabParameters.class, ReportDatas.class, SendedWorklogs.class, SprintCapability.class, T2mLtCtParameter.class);

    /**
     * Static, so every test reuses the same instance.
     */
    private static ActiveObjects ao;

    /**
     * Runs once before any test; all tests share the instance it builds.
     */
    @BeforeAll
    static void migrate()
    {
        ao = new ActiveObjectsImpl(TABLES);
    }

    @BeforeEach
    @SuppressWarnings("unchecked")
    void clearTables()
    {
        for (Class<? extends RawEntity<?>> type : TABLES)
        {
            // The unchecked cast lets one loop call find and delete for every table type. It
            // relies on each listed type being an Entity, which the ids helper also assumes for
            // the rows it is given.
            Entity[] rows = ao.find((Class<Entity>) type);
            // Skips the delete call for a table that is already empty; otherwise all its rows go
            // in one call.
            if (rows.length > 0)
            {
                ao.delete(rows);
            }
        }
    }

    /**
     * Turns rows into their IDs in order, so assertArrayEquals compares which rows came back
     * rather than entity objects. A different order fails the check.
     */
    private static int[] ids(Entity... rows)
    {
        return Arrays.stream(rows).mapToInt(Entity::getID).toArray();
    }

    @Test
    void agingParameters()
    {
        AgingParametersController controller = new AgingParametersControllerImpl(ao);
        // Three rows: two on board 10 that differ only in issue type, and one on board 11.
        controller.createRecordInAOTable(aging("10", "1"));
        AgingParameters task = controller.createRecordInAOTable(aging("10", "2"));
        AgingParameters other = controller.createRecordInAOTable(aging("11", "1"));

        // Board 10 with type "2" must pick the second row and not the first, which shows the type
        // argument is matched.
        assertEquals(task.getID(), controller.getRecordFromAOTableByBoardIdAndType("10", "2").getID());
        assertEquals(other.getID(), controller.getRecordFromAOTableByBoardId("11").getID());
        assertNull(controller.getRecordFromAOTableByBoardId("12"));
        assertEquals(task.getID(), controller.getRecordFromAOTableById(Integer.toString(task.getID())).getID());
        // Not a number, so parseInt fails and the lookup gives null instead of throwing.
        assertNull(controller.getRecordFromAOTableById("abc"));

        // Moves the row from board 11 to board 12 in place, keeping its id. The next two checks
        // show that the new key finds it and the old key no longer does.
        controller.updateRecordInAOTable(other, aging("12", "2"));
        assertEquals(other.getID(), controller.getRecordFromAOTableByBoardId("12").getID());
        assertNull(controller.getRecordFromAOTableByBoardId("11"));

        controller.deleteRecordFromAOTable(task);
        assertNull(controller.getRecordFromAOTableById(Integer.toString(task.getID())));
        // Three created, one deleted: two left.
        assertEquals(2, controller.getAllEntriesFromAOTable().length);

        // a copy of a stored row, changed and written back, keeps its exception statuses
        AgingParametersObject withExceptions = aging("13", "1");
        withExceptions.setExceptionStatusesIds("10010");
        withExceptions.setExceptionStatusesNames("Canceled");
        AgingParameters row = controller.createRecordInAOTable(withExceptions);
        AgingParametersObject copy = new AgingParametersObject(row);
        copy.setOpenStatuses("3");
        // The update writes every column from the copy, so the exception values survive only if
        // the copy carried them over from the row.
        controller.updateRecordInAOTable(row, copy);
        AgingParameters updated = controller.getRecordFromAOTableByBoardId("13");
        // Joins the three columns so that one assertion checks the changed open status and both
        // kept exception values.
        assertEquals("3/10010/Canceled", updated.getOpenStatuses() + "/" + updated.getExceptionStatusesIds() + "/" + updated.getExceptionStatusesNames());
    }

    /**
     * Sets only boardId and issueTypeId; every other column is written as whatever the object
     * defaults to.
     */
    private static AgingParametersObject aging(String boardId, String issueTypeId)
    {
        AgingParametersObject object = new AgingParametersObject();
        object.setBoardId(boardId);
        object.setIssueTypeId(issueTypeId);
        return object;
    }

    @Test
    void boardStatus()
    {
        BoardStatusController controller = new BoardStatusControllerImpl(ao);
        // One scrum and one kanban board, so the type lookup has a row to leave out.
        BoardStatus scrum = controller.createRecordInAOTable(board("1", "scrum"));
        BoardStatus kanban = controller.createRecordInAOTable(board("2", "kanban"));

        assertEquals(kanban.getID(), controller.getRecordFromAOTableByBoardId("2").getID());
        assertNull(controller.getRecordFromAOTableByBoardId("3"));
        // Only the scrum row comes back, compared by id.
        assertArrayEquals(ids(scrum), ids(controller.getRecordFromAOTableByBoardType("scrum")));
        // An unknown type yields an empty array, not null.
        assertEquals(0, controller.getRecordFromAOTableByBoardType("hybrid").length);
        assertEquals(scrum.getID(), controller.getRecordFromAOTableById(Integer.toString(scrum.getID())).getID());
        // A well-formed id that no row has also gives null.
        assertNull(controller.getRecordFromAOTableById(Integer.toString(kanban.getID() + 1000)));

        // Board 1 changes type in place; the hybrid lookup then finds the row by its old id.
        controller.updateRecordInAOTable(scrum, board("1", "hybrid"));
        assertArrayEquals(ids(scrum), ids(controller.getRecordFromAOTableByBoardType("hybrid")));

        controller.deleteRecordFromAOTable(kanban);
        // After kanban is deleted, the table holds exactly the scrum row.
        assertArrayEquals(ids(scrum), ids(controller.getAllEntriesFromAOTable()));
    }

    private static BoardStatusObject board(String boardId, String boardType)
    {
        BoardStatusObject object = new BoardStatusObject();
        object.setBoardId(boardId);
        object.setBoardType(boardType);
        return object;
    }

    @Test
    void nrabParameters()
    {
        NrabParametersController controller = new NrabParametersControllerImpl(ao);
        // Two rows, on boards 0 and 7; the lookups must tell them apart by boardId alone.
        NrabParameters defaults = controller.createRecordInAOTable(nrab("0"));
        NrabParameters board = controller.createRecordInAOTable(nrab("7"));

        assertEquals(board.getID(), controller.getRecordFromAOTableByBoardId("7").getID());
        assertNull(controller.getRecordFromAOTableByBoardId("8"));
        assertEquals(board.getID(), controller.getRecordFromAOTableById(Integer.toString(board.getID())).getID());

        // Rewriting the boardId to 8 turns the earlier miss at board 8 into a hit on the same row.
        controller.updateRecordInAOTable(board, nrab("8"));
        assertEquals(board.getID(), controller.getRecordFromAOTableByBoardId("8").getID());

        controller.deleteRecordFromAOTable(defaults);
        assertNull(controller.getRecordFromAOTableByBoardId("0"));
        // Two created, one deleted.
        assertEquals(1, controller.getAllEntriesFromAOTable().length);
    }

    private static NrabParametersObject nrab(String boardId)
    {
        NrabParametersObject object = new NrabParametersObject();
        object.setBoardId(boardId);
        return object;
    }

    @Test
    void reportDatas()
    {
        ReportDatasController controller = new ReportDatasControllerImpl(ao);
        // A 5000-character text, to check that additionalInfo keeps long values whole.
        String longInfo = "x".repeat(5000);
        // March 2026 of board 5 with data type oldest is the target row. Each of the next four
        // rows differs from it in exactly one key: data type, month, year or board.
        ReportDatas march = controller.createRecordInAOTable(report(5, "oldest", 3, 2026, longInfo));
        ReportDatas youngest = controller.createRecordInAOTable(report(5, "youngest", 3, 2026, null));
        ReportDatas april = controller.createRecordInAOTable(report(5, "oldest", 4, 2026, null));
        ReportDatas lastYear = controller.createRecordInAOTable(report(5, "oldest", 3, 2025, null));
        ReportDatas otherBoard = controller.createRecordInAOTable(report(6, "oldest", 3, 2026, null));

        // month before year, as the servlets pass them
        ReportDatas found = controller.getRecordFromAOTable("5", "OpenIssueAging", "oldest", "3", "2026");
        assertEquals(march.getID(), found.getID());
        assertEquals(longInfo, found.getAdditionalInfo());
        // Month and year swapped: month 2026 of year 3 matches no row.
        assertNull(controller.getRecordFromAOTable("5", "OpenIssueAging", "oldest", "2026", "3"));
        assertEquals(youngest.getID(), controller.getRecordFromAOTable("5", "OpenIssueAging", "youngest", "3", "2026").getID());
        assertEquals(april.getID(), controller.getRecordFromAOTable("5", "OpenIssueAging", "oldest", "4", "2026").getID());
        assertEquals(lastYear.getID(), controller.getRecordFromAOTable("5", "OpenIssueAging", "oldest", "3", "2025").getID());
        assertEquals(otherBoard.getID(), controller.getRecordFromAOTable("6", "OpenIssueAging", "oldest", "3", "2026").getID());
        // The same keys but another report name, which no row has.
        assertNull(controller.getRecordFromAOTable("5", "ClosedIssueAging", "oldest", "3", "2026"));
        // A board id that is not a number makes parseInt fail, so the lookup returns null without
        // querying.
        assertNull(controller.getRecordFromAOTable("five", "OpenIssueAging", "oldest", "3", "2026"));
        assertNull(controller.getRecordFromAOTable("5", "OpenIssueAging", "oldest", "March", "2026"));
        // Board 6 holds a single row, so the board-only lookup has one answer.
        assertEquals(otherBoard.getID(), controller.getRecordFromAOTableByBoardId("6").getID());
        assertNull(controller.getRecordFromAOTableByBoardId("7"));

        // Moves the target row to May and replaces its long info with a short value.
        controller.updateRecordInAOTable(march, report(5, "oldest", 5, 2026, "short"));
        assertNull(controller.getRecordFromAOTable("5", "OpenIssueAging", "oldest", "3", "2026"));
        // Queries ActiveObjects directly with the int 5 for the month column, checking that both
        // rewritten columns hit the same row.
        assertArrayEquals(ids(march), ids(ao.find(ReportDatas.class, "month = ? AND additionalInfo = ?", 5, "short")));
        controller.deleteRecordFromAOTable(march);
        assertNull(controller.getRecordFromAOTableById(Integer.toString(march.getID())));
        // Five created, one deleted.
        assertEquals(4, controller.getAllEntriesFromAOTable().length);
    }

    /**
     * Every row gets the report name OpenIssueAging, so lookups with another report name must
     * miss.
     */
    private static ReportDatasObject report(int boardId, String dataType, int month, int year, String additionalInfo)
    {
        ReportDatasObject object = new ReportDatasObject();
        object.setBoardId(boardId);
        object.setReportName("OpenIssueAging");
        object.setDataType(dataType);
        object.setMonth(month);
        object.setYear(year);
        object.setAdditionalInfo(additionalInfo);
        return object;
    }

    @Test
    void sendedWorklogs()
    {
        SendedWorklogsController controller = new SendedWorklogsControllerImpl(ao);
        SendedWorklogs first = controller.createRecordInAOTable(worklog("100", "OK"));
        SendedWorklogs second = controller.createRecordInAOTable(worklog("101", "OK"));

        assertEquals(second.getID(), controller.getRecordFromAOTableByWorklogId("101").getID());
        assertNull(controller.getRecordFromAOTableByWorklogId("102"));

        // Only the response changes; the query below finds the row by its new message.
        controller.updateRecordInAOTable(first, worklog("100", "Rejected"));
        assertArrayEquals(ids(first), ids(ao.find(SendedWorklogs.class, "responseMessage = ?", "Rejected")));

        controller.deleteRecordFromAOTable(first);
        assertNull(controller.getRecordFromAOTableByWorklogId("100"));
        // Deleting the first row leaves exactly the second.
        assertArrayEquals(ids(second), ids(controller.getAllEntriesFromAOTable()));
    }

    private static SendedWorklogsObject worklog(String worklogId, String responseMessage)
    {
        SendedWorklogsObject object = new SendedWorklogsObject();
        object.setWorklogId(worklogId);
        // Each row is stamped with the time the helper runs; no assertion reads it.
        object.setSendedDate(new Date());
        object.setResponseMessage(responseMessage);
        return object;
    }

    @Test
    void sprintCapability()
    {
        SprintCapabilityController controller = new SprintCapabilityControllerImpl(ao);
        // Two sprints on board 1 and one on board 2, all with capability "100".
        SprintCapability first = controller.createRecordInAOTable(capability("1", "41"));
        SprintCapability second = controller.createRecordInAOTable(capability("1", "42"));
        SprintCapability otherBoard = controller.createRecordInAOTable(capability("2", "43"));

        assertArrayEquals(ids(second), ids(controller.getRecordFromAOTableByBoardIdAndSprintId("1", "42")));
        // Sprint 42 exists, but on board 1, so board 2 with sprint 42 finds nothing.
        assertEquals(0, controller.getRecordFromAOTableByBoardIdAndSprintId("2", "42").length);
        // The sprint-only lookup ignores the board and finds sprint 43 on board 2.
        assertEquals(otherBoard.getID(), controller.getRecordFromAOTableBySprintId("43").getID());
        assertNull(controller.getRecordFromAOTableBySprintId("44"));
        assertEquals(first.getID(), controller.getRecordFromAOTableById(Integer.toString(first.getID())).getID());
        // An empty id fails parseInt and gives null.
        assertNull(controller.getRecordFromAOTableById(""));

        // Sprint 44, a miss before, now finds the first row.
        controller.updateRecordInAOTable(first, capability("1", "44"));
        assertEquals(first.getID(), controller.getRecordFromAOTableBySprintId("44").getID());

        controller.deleteRecordFromAOTable(second);
        assertEquals(0, controller.getRecordFromAOTableByBoardIdAndSprintId("1", "42").length);
        // Three created, one deleted.
        assertEquals(2, controller.getAllEntriesFromAOTable().length);
    }

    private static SprintCapabilityObject capability(String boardId, String sprintId)
    {
        SprintCapabilityObject object = new SprintCapabilityObject();
        object.setBoardId(boardId);
        object.setSprintId(sprintId);
        object.setSprintCapability("100");
        return object;
    }

    @Test
    void t2mLtCtParameter()
    {
        T2mLtCtParameterController controller = new T2mLtCtParameterControllerImpl(ao);
        // Two rows under board "default" with types t2m and lt, and one lt row on board 9.
        T2mLtCtParameter t2m = controller.createRecordInAOTable(t2mLtCt("default", "t2m"));
        T2mLtCtParameter lt = controller.createRecordInAOTable(t2mLtCt("default", "lt"));
        T2mLtCtParameter board = controller.createRecordInAOTable(t2mLtCt("9", "lt"));

        assertEquals(lt.getID(), controller.getRecordFromAOTableByBoardIdAndType("default", "lt").getID());
        assertEquals(board.getID(), controller.getRecordFromAOTableByBoardIdAndType("9", "lt").getID());
        // Board 9 has no ct row yet, so this is null.
        assertNull(controller.getRecordFromAOTableByBoardIdAndType("9", "ct"));
        assertEquals(board.getID(), controller.getRecordFromAOTableById(Integer.toString(board.getID())).getID());

        // Changes board 9's type from lt to ct in place; the new pair finds the row and the old
        // pair no longer does.
        controller.updateRecordInAOTable(board, t2mLtCt("9", "ct"));
        assertEquals(board.getID(), controller.getRecordFromAOTableByBoardIdAndType("9", "ct").getID());
        assertNull(controller.getRecordFromAOTableByBoardIdAndType("9", "lt"));

        controller.deleteRecordFromAOTable(t2m);
        assertNull(controller.getRecordFromAOTableByBoardIdAndType("default", "t2m"));
        // Three created, one deleted.
        assertEquals(2, controller.getAllEntriesFromAOTable().length);
    }

    private static T2mLtCtParameterObject t2mLtCt(String boardId, String type)
    {
        T2mLtCtParameterObject object = new T2mLtCtParameterObject();
        object.setBoardId(boardId);
        object.setType(type);
        return object;
    }
}
