/*
 * Drives the board status, parameters and data input servlets over HTTP as the admin user would,
 * then checks both the returned HTML and the controller tables behind them. Each test starts from
 * a data set with five statuses, three issue types and three boards, and with the board, t2m,
 * aging and report tables emptied. A main page is fetched first. Form posts with a process field
 * then choose the action, and the response is the page's detail HTML, which the helpers scan with
 * regular expressions. Anonymous requests are checked to be redirected and to store nothing.
 */
package com.solvarel.jira.servlet;

import com.solvarel.jira.SprintHealth.aosh.AgingParameters;
import com.solvarel.jira.SprintHealth.aosh.AgingParametersController;
import com.solvarel.jira.SprintHealth.aosh.AgingParametersObject;
import com.solvarel.jira.SprintHealth.aosh.BoardStatus;
import com.solvarel.jira.SprintHealth.aosh.BoardStatusController;
import com.solvarel.jira.SprintHealth.aosh.BoardStatusObject;
import com.solvarel.jira.SprintHealth.aosh.NrabParametersController;
import com.solvarel.jira.SprintHealth.aosh.ReportDatas;
import com.solvarel.jira.SprintHealth.aosh.ReportDatasController;
import com.solvarel.jira.SprintHealth.aosh.T2mLtCtParameter;
import com.solvarel.jira.SprintHealth.aosh.T2mLtCtParameterController;

import java.net.http.HttpResponse;
import java.time.LocalDate;
import java.util.Arrays;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.TreeMap;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.json.JSONArray;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import stub.TestHost;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

/* The three admin pages as an administrator uses them: the page, then its detail with real input. */
class AdminPagesTest
{
    /**
     * The admin user's name and password, as the data set defines them.
     */
    private static final String ADMIN = "admin:admin";
    private static final String BOARD_STATUS = "/plugins/servlet/boardstatus";
    private static final String PARAMETERS = "/plugins/servlet/parameters";
    private static final String DATA_INPUT = "/plugins/servlet/datainput";

    private BoardStatusController boardStatus;
    private T2mLtCtParameterController t2mParameters;
    private AgingParametersController agingParameters;
    private ReportDatasController reportDatas;

    @BeforeEach
    void setUp() throws Exception
    {
        // The statuses, issue types and boards here supply the names the pages render for ids,
        // such as 3 as In Progress and 10000 as Epic.
        TestHost.data("{\"users\": [{\"name\": \"admin\", \"password\": \"admin\"}],"
                + " \"statuses\": [{\"id\": 1, \"name\": \"Open\"}, {\"id\": 3, \"name\": \"In Progress\"}, {\"id\": 10001, \"name\": \"Done\", \"color\": \"green\"},"
                + " {\"id\": 10002, \"name\": \"BA Analysis\"}, {\"id\": 10010, \"name\": \"Canceled\"}],"
                + " \"issueTypes\": [{\"id\": 10000, \"name\": \"Epic\"}, {\"id\": 10001, \"name\": \"Story\"}, {\"id\": 10002, \"name\": \"Task\"}],"
                + " \"boards\": [{\"id\": 1, \"name\": \"Scrum A\", \"type\": \"scrum\", \"jql\": \"project = SCRUM\"},"
                + " {\"id\": 2, \"name\": \"Kanban B\", \"type\": \"kanban\", \"jql\": \"project = KAN\"},"
                + " {\"id\": 3, \"name\": \"Scrum C\", \"type\": \"scrum\", \"jql\": \"project = CRM\"}]}");
        boardStatus = (BoardStatusController) TestHost.host().getBeanFactory().getBean("BoardStatusControllerImpl");
        t2mParameters = (T2mLtCtParameterController) TestHost.host().getBeanFactory().getBean("T2mLtCtParameterControllerImpl");
        agingParameters = (AgingParametersController) TestHost.host().getBeanFactory().getBean("AgingParametersControllerImpl");
        reportDatas = (ReportDatasController) TestHost.host().getBeanFactory().getBean("ReportDatasControllerImpl");
        // Emptied so that counts and rendered rows come only from this test.
        Arrays.stream(boardStatus.getAllEntriesFromAOTable()).forEach(boardStatus::deleteRecordFromAOTable);
        Arrays.stream(t2mParameters.getAllEntriesFromAOTable()).forEach(t2mParameters::deleteRecordFromAOTable);
        Arrays.stream(agingParameters.getAllEntriesFromAOTable()).forEach(agingParameters::deleteRecordFromAOTable);
        Arrays.stream(reportDatas.getAllEntriesFromAOTable()).forEach(reportDatas::deleteRecordFromAOTable);
    }

    private static Map<String, String> form(String... keysAndValues)
    {
        // Insertion order keeps the fields in the order given. Arguments are read in key, value
        // pairs, so an odd count throws on the missing value.
        Map<String, String> form = new LinkedHashMap<>();
        for (int i = 0; i < keysAndValues.length; i += 2)
        {
            form.put(keysAndValues[i], keysAndValues[i + 1]);
        }
        return form;
    }

    /**
     * Fails with the body as the message unless the status is 200, then returns the body for
     * further checks.
     */
    private static String ok(HttpResponse<String> response)
    {
        assertEquals(200, response.statusCode(), response.body());
        return response.body();
    }

    /** The main page: a full page with its detail placeholder and, here, the shared board picker. */
    private static void assertPage(String path, String title) throws Exception
    {
        String page = ok(TestHost.get(ADMIN, path));
        assertTrue(page.contains("<title>" + title + "</title>") && page.contains("<div id=\"detail\"></div>")
                && page.contains("<select id=\"boardId\"") && page.contains("function loadDetail("), page);
    }

    /** boardList as the page sends it: a JSON array of JSON-array strings [boardId, boardName, boardType]. */
    private static String boardList(String... idNameType)
    {
        // Each triple is serialised on its own and added as a string. For example, (1, Scrum A,
        // scrum) becomes the element string ["1","Scrum A","scrum"] inside the outer array.
        JSONArray list = new JSONArray();
        for (int i = 0; i < idNameType.length; i += 3)
        {
            list.put(new JSONArray().put(idNameType[i]).put(idNameType[i + 1]).put(idNameType[i + 2]).toString());
        }
        return list.toString();
    }

    private static Map<String, String> find(String html, String regex)
    {
        // Maps group 1 of each match to group 2, or to an empty string when group 2 did not take
        // part. Sorted keys make map comparisons independent of page order, and a repeated key
        // keeps its last value.
        Map<String, String> found = new TreeMap<>();
        Matcher matcher = Pattern.compile(regex, Pattern.DOTALL).matcher(html);
        while (matcher.find())
        {
            found.put(matcher.group(1), matcher.group(2) == null ? "" : matcher.group(2));
        }
        return found;
    }

    @Test
    void savingTwoBoardsEnablesExactlyThoseTwo() throws Exception
    {
        // Without credentials, the page redirects to login.jsp with an os_destination parameter.
        HttpResponse<String> anonymous = TestHost.get(null, BOARD_STATUS);
        assertEquals(302, anonymous.statusCode());
        assertTrue(anonymous.headers().firstValue("Location").orElse("").contains("/login.jsp?os_destination="));
        assertPage(BOARD_STATUS, "Board Status");

        // Board 2 is enabled beforehand, so the save below must also disable a board that is not
        // in the posted list.
        BoardStatusObject earlier = new BoardStatusObject();
        earlier.setBoardId("2");
        earlier.setBoardName("Kanban B");
        earlier.setBoardType("kanban");
        boardStatus.createRecordInAOTable(earlier);
        // Posts boards 1 and 3 as the only enabled ones.
        ok(TestHost.post(ADMIN, BOARD_STATUS, form("process", "save_board_status", "boardList", boardList("1", "Scrum A", "scrum", "3", "Scrum C", "scrum"))));

        // The initial detail lists all three boards and marks each Enabled or Disabled from the
        // stored rows.
        String detail = ok(TestHost.post(ADMIN, BOARD_STATUS, form("process", "initial",
                "boardList", boardList("1", "Scrum A", "scrum", "2", "Kanban B", "kanban", "3", "Scrum C", "scrum"))));
        // Pairs each board row id with the word in its status cell; the lazy .*? keeps each match
        // within one row.
        assertEquals(Map.of("1", "Enabled", "2", "Disabled", "3", "Enabled"),
                find(detail, "<tr id=\"board-(\\d+)\">.*?<td class=\"status\">(\\w+)</td>"));
        // Group 2 is absent for an unchecked box, which find turns into the empty value for board
        // 2.
        assertEquals(Map.of("1", " checked", "3", " checked", "2", ""), find(detail, "name=\"board\" value=\"(\\d+)\"( checked)?>"));
        Map<String, String> saved = new TreeMap<>();
        for (BoardStatus row : boardStatus.getAllEntriesFromAOTable())
        {
            saved.put(row.getBoardId(), row.getBoardName() + "/" + row.getBoardType());
        }
        // Only boards 1 and 3 remain stored, with the names and types from the posted list.
        assertEquals(Map.of("1", "Scrum A/scrum", "3", "Scrum C/scrum"), saved);

        // a board list that cannot be read leaves the saved boards as they were
        assertEquals(500, TestHost.post(ADMIN, BOARD_STATUS, form("process", "save_board_status", "boardList", "")).statusCode());
        assertEquals(2, boardStatus.getAllEntriesFromAOTable().length);
    }

    @Test
    void t2mParameterAddedThenDeleted() throws Exception
    {
        assertPage(PARAMETERS, "Parameters");
        // The initial detail offers statuses and issue types as options keyed by id, with names
        // from the data set.
        String initial = ok(TestHost.get(ADMIN, PARAMETERS + "?process=initial"));
        assertTrue(initial.contains("<option value=\"3\">In Progress</option>") && initial.contains("<option value=\"10000\">Epic</option>"), initial);

        // as the page sends them: the servlet drops the first separator of the issue types and exception statuses
        Map<String, String> add = form("process", "add_t2mltct_parameter", "boardId", "1", "boardName", "Scrum A",
                "type", "lt", "startStatus", "3", "endStatus", "10001", "issueTypeId", ",10000,10001", "issueTypeName", ", Epic, Story",
                "exceptionStatusId", ",10010", "exceptionStatusName", ", Canceled", "isIncludeStory", "no");
        // Without credentials, the post is redirected and stores nothing.
        assertEquals(302, TestHost.post(null, PARAMETERS, add).statusCode());
        assertEquals(0, t2mParameters.getAllEntriesFromAOTable().length);
        String added = ok(TestHost.post(ADMIN, PARAMETERS, add));
        T2mLtCtParameter stored = t2mParameters.getRecordFromAOTableByBoardIdAndType("1", "lt");
        // The stored lists lose the leading comma: ,10000,10001 becomes 10000,10001 and ,10010
        // becomes 10010.
        assertEquals("10000,10001", stored.getIssueTypeId());
        assertEquals("10010", stored.getExceptionStatusId());
        // The new row's HTML id carries the stored record's id. Its cells show the board name,
        // type, status names and the joined type and exception names.
        String row = "<tr id=\"t2mltct-" + stored.getID() + "\">";
        assertTrue(added.contains(row + "\n<td>Scrum A</td><td>lt</td><td>In Progress</td><td>Done</td>\n<td>Epic, Story</td><td>Canceled</td>"), added);

        // The record id for the delete is taken from the delete call embedded in the returned
        // page, as a click there would send it.
        Matcher delete = Pattern.compile("process: 'delete_t2mltct_parameter', parameterId: '(\\d+)'").matcher(added);
        assertTrue(delete.find());
        String deleted = ok(TestHost.post(ADMIN, PARAMETERS, form("process", "delete_t2mltct_parameter", "parameterId", delete.group(1))));
        // After the delete, neither the page nor the table holds a t2m row.
        assertFalse(deleted.contains("t2mltct-"), deleted);
        assertEquals(0, t2mParameters.getAllEntriesFromAOTable().length);
    }

    @Test
    void agingDefaultsReplacedByASecondUpdate() throws Exception
    {
        // A board-specific aging row for board 1, which the default updates must leave alone.
        AgingParametersObject board = new AgingParametersObject();
        board.setBoardId("1");
        board.setOpenStatuses("1");
        board.setClosedStatuses("10001");
        board.setIssueTypeId("10001");
        board.setExceptionStatusesIds("");
        agingParameters.createRecordInAOTable(board);

        // The first update creates the defaults under board id 0. The second, with other choices,
        // must replace it rather than add a second default row.
        ok(TestHost.post(ADMIN, PARAMETERS, form("process", "update_aging_defaults", "boardId", "0", "boardName", "Default",
                "openStatuses", "1,3", "selectedOpenStatusesName", "Open, In Progress", "closedStatuses", "10001", "selectedClosedStatusesName", "Done",
                "issueTypeId", "10001", "issueTypeName", "Story", "exceptionStatusId", "10010", "exceptionStatusName", "Canceled")));
        String detail = ok(TestHost.post(ADMIN, PARAMETERS, form("process", "update_aging_defaults", "boardId", "0", "boardName", "Default",
                "openStatuses", "10002", "selectedOpenStatusesName", "BA Analysis", "closedStatuses", "10001,10010", "selectedClosedStatusesName", "Done, Canceled",
                "issueTypeId", "10000,10002", "issueTypeName", "Epic, Task", "exceptionStatusId", "", "exceptionStatusName", "")));

        // the defaults form shows the second update's choices as selected, and only those
        String defaults = detail.substring(detail.indexOf("id=\"agingDefaults\""), detail.indexOf("<h2>New requests and bugs</h2>"));
        assertEquals(Map.of("agingDefaultOpen", "10002", "agingDefaultClosed", "10001,10010", "agingDefaultIssueTypes", "10000,10002", "agingDefaultExceptions", ""),
                selected(defaults));
        AgingParameters[] rows = agingParameters.getAllEntriesFromAOTable();
        // There are two rows: the single default under 0 and the untouched board 1 row.
        assertEquals(2, rows.length);
        assertEquals("10002", agingParameters.getRecordFromAOTableByBoardId("0").getOpenStatuses());
        assertEquals("1", agingParameters.getRecordFromAOTableByBoardId("1").getOpenStatuses());

        // a default that cannot be saved (a name past the column's 255 characters) leaves the old one in place
        ok(TestHost.post(ADMIN, PARAMETERS, form("process", "update_aging_defaults", "boardId", "0", "boardName", "Default",
                "openStatuses", "3", "selectedOpenStatusesName", "x".repeat(300), "closedStatuses", "10001", "selectedClosedStatusesName", "Done",
                "issueTypeId", "10001", "issueTypeName", "Story", "exceptionStatusId", "", "exceptionStatusName", "")));
        // The post still answers 200, but board 0 keeps the second update's open status.
        assertEquals("10002", agingParameters.getRecordFromAOTableByBoardId("0").getOpenStatuses());

        // the same for the new request and bug defaults
        NrabParametersController nrab = (NrabParametersController) TestHost.host().getBeanFactory().getBean("NrabParametersControllerImpl");
        // Emptied so that the first pass of the loop creates the default row.
        Arrays.stream(nrab.getAllEntriesFromAOTable()).forEach(nrab::deleteRecordFromAOTable);
        // The first pass stores Story. The second, with a 300-character name, fails to save, so
        // Story remains.
        for (String names : new String[] {"Story", "x".repeat(300)})
        {
            ok(TestHost.post(ADMIN, PARAMETERS, form("process", "update_nrab_defaults", "boardId", "0", "boardName", "Default", "newRequestIssueTypeIds", "10001",
                    "newRequestIssueTypeNames", names, "bugIssueTypeIds", "10002", "bugIssueTypeNames", "Task", "exceptionStatusId", "", "exceptionStatusName", "")));
        }
        assertEquals("Story", nrab.getRecordFromAOTableByBoardId("0").getNewRequestItNames());
    }

    /** Each select's selected option values, comma separated. */
    private static Map<String, String> selected(String html)
    {
        // Keyed by select id. Within each select the option regex requires the selected marker, so
        // only chosen values are kept, joined in string order. A select with no selected option
        // maps to an empty string.
        Map<String, String> selected = new TreeMap<>();
        Matcher select = Pattern.compile("<select id=\"(\\w+)\"[^>]*>(.*?)</select>", Pattern.DOTALL).matcher(html);
        while (select.find())
        {
            selected.put(select.group(1), String.join(",", find(select.group(2), "<option value=\"(\\d+)\"( selected)>").keySet()));
        }
        return selected;
    }

    @Test
    void valueAddedByHandThenDeletedAndTheSameKeyRefused() throws Exception
    {
        assertPage(DATA_INPUT, "Data Input");
        // The board, report name, data type, year and month form the row's key, and data is its
        // value.
        LocalDate today = LocalDate.now();
        Map<String, String> add = form("process", "add_new_data", "boardId", "1", "boardName", "Scrum A", "reportName", "ClosedIssueAging",
                "dataType", "avarage", "year", String.valueOf(today.getYear()), "month", String.valueOf(today.getMonthValue()), "data", "4.5");
        // An anonymous post is redirected and stores nothing.
        assertEquals(302, TestHost.post(null, DATA_INPUT, add).statusCode());
        assertEquals(0, reportDatas.getAllEntriesFromAOTable().length);
        ok(TestHost.post(ADMIN, DATA_INPUT, add));
        // The same key is posted with a new value and the servlet refuses it, so the row keeps 4.5
        // and 9.0 is never shown.
        add.put("data", "9");
        String detail = ok(TestHost.post(ADMIN, DATA_INPUT, add));

        ReportDatas[] rows = reportDatas.getAllEntriesFromAOTable();
        assertEquals(1, rows.length);
        assertEquals(4.5, rows[0].getData());
        // Closed aging rows are rendered between the closedaging and openaging markers, and the
        // avarage type shows there as Ortalama.
        String closedAging = detail.substring(detail.indexOf("id=\"closedaging\""), detail.indexOf("id=\"openaging\""));
        assertTrue(closedAging.contains("<tr id=\"data-" + rows[0].getID() + "\">\n<td>Scrum A</td>")
                && closedAging.contains("<td>Ortalama</td><td>" + today.getYear() + "</td>") && closedAging.contains("<td>4.5</td>"), detail);
        assertFalse(detail.contains("<td>9.0</td>"), detail);

        // Deletes by the record id seen in the row's HTML id.
        String deleted = ok(TestHost.post(ADMIN, DATA_INPUT, form("process", "delete_data", "dataId", String.valueOf(rows[0].getID()))));
        assertFalse(deleted.contains("<tr id=\"data-"), deleted);
        assertEquals(0, reportDatas.getAllEntriesFromAOTable().length);
    }
}
