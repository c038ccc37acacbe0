/*
 * Runs each on-demand report servlet end to end against the Jira that TestHost serves, signed in
 * as the admin user. A test first loads a JSON dataset through data(), sometimes after seeding
 * parameter rows through the plugin's controller beans. It then checks the main page with
 * assertPage, fetches the detail HTML with detail(), and compares the table rows that rows()
 * extracts against strings built by months() and month(). Every date comes from LocalDate.now(),
 * so the expected rows follow the current month. change() appends to an issue's history in place,
 * so nested calls record entries innermost first.
 */
package com.solvarel.jira.servlet;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.solvarel.jira.SprintHealth.aosh.NrabParameters;
import com.solvarel.jira.SprintHealth.aosh.NrabParametersController;
import com.solvarel.jira.SprintHealth.aosh.NrabParametersObject;
import com.solvarel.jira.SprintHealth.aosh.SprintCapability;
import com.solvarel.jira.SprintHealth.aosh.SprintCapabilityController;
import com.solvarel.jira.util.Utils;

import java.net.URLEncoder;
import java.net.http.HttpResponse;
import java.nio.charset.StandardCharsets;
import java.time.DayOfWeek;
import java.time.LocalDate;
import java.time.temporal.TemporalAdjusters;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Locale;
import java.util.TimeZone;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.stream.Collectors;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import stub.TestHost;

/**
 * The reports that search Jira when they are asked (new request and bug, demand cancel, task,
 * sub-task, sprint analyze, work charge), through the started stand-in as a logged-in user: the
 * page, then the detail for test issues, and its figures.
 */
class LiveReportsTest
{
    /**
     * Credentials sent with every request; they match the only user that data() defines.
     */
    private static final String ADMIN = "admin:admin";
    /**
     * Issue type ids as data() lists them; ABAP, BA_ANALIZ and IT_TEST are the three with
     * "subtask": true there.
     */
    private static final String STORY = "10001", TASK = "10002", HATA = "10004", YENI_TALEP = "10005", ABAP = "10100", BA_ANALIZ = "10102", IT_TEST = "10108";
    /**
     * Status ids from data(); CANCELED (10010) and CANCELLED (10011) are two distinct statuses,
     * and the sub-task report treats them differently.
     */
    private static final String IN_PROGRESS = "3", DONE = "10001", DEMAND_CANCEL = "10008", CANCELED = "10010", CANCELLED = "10011";

    @BeforeAll
    static void start() throws Exception
    {
        TestHost.host(); // sets the default time zone before any date below is made
    }

    @Test
    void newRequestAndBugCountsClosedIssuesPerMonthWithTheBoardsParametersOrTheDefaults() throws Exception
    {
        // Board 1 covers SCRUM and board 2 covers KAN. SCRUM-4 ends in DEMAND_CANCEL, SCRUM-5 is
        // in the current month and so outside the six reported months, and SCRUM-6 is a Task, so
        // none of these three should count.
        TestHost.data(data(new JSONArray(),
                closed("SCRUM-1", HATA, day(1, 10, "10:00")),
                closed("SCRUM-2", YENI_TALEP, day(1, 12, "10:00")),
                closed("SCRUM-3", YENI_TALEP, day(2, 1, "00:30")),
                change(closed("SCRUM-4", HATA, day(1, 10, "10:00")), day(1, 20, "10:00"), "status", DONE, DEMAND_CANCEL).put("status", DEMAND_CANCEL),
                closed("SCRUM-5", HATA, day(0, 1, "00:30")),
                closed("SCRUM-6", TASK, day(1, 10, "10:00")),
                closed("KAN-1", HATA, day(1, 15, "10:00")),
                closed("KAN-2", YENI_TALEP, lastDay(3, "23:30"))));
        // Empties the parameter table first, so rows left by another test cannot decide which
        // types or statuses count.
        NrabParametersController parameters = nrabParameters();
        // Board 1's own row makes HATA bugs and YENI_TALEP new requests and leaves out issues
        // whose status is DEMAND_CANCEL, which drops SCRUM-4.
        parameters.createRecordInAOTable(nrab("1", HATA, YENI_TALEP, DEMAND_CANCEL));
        parameters.createRecordInAOTable(nrab("0", HATA, YENI_TALEP, CANCELED)); // the defaults, for board 2

        assertPage("/plugins/servlet/newrequestandbug", "scrum");
        String scrum = detail("/plugins/servlet/newrequestandbug", "boardId", "1");
        // Month 1 has SCRUM-2 as a request and SCRUM-1 as a bug, giving "1|1". SCRUM-3 closed at
        // 00:30 on the 1st still lands in month 2, giving "1|0". The columns are new request, then
        // bug.
        assertRows(months(k -> k == 2 ? "1|0" : k == 1 ? "1|1" : "0|0"), rows(scrum, "id=\"newRequestAndBugCounts\""));
        // Unlike the counts table, which months() builds oldest first, this table lists month 1
        // first. Each row holds the request keys, then the bug keys.
        assertRows(List.of(month(1) + "|SCRUM-2|SCRUM-1", month(2) + "|SCRUM-3|", month(3) + "||", month(4) + "||", month(5) + "||", month(6) + "||"),
                rows(scrum, "id=\"newRequestAndBugIssues\""));

        assertPage("/plugins/servlet/newrequestandbugkanban", "kanban");
        String kanban = detail("/plugins/servlet/newrequestandbugkanban", "boardId", "2");
        // With no row for board 2, the "0" row applies. KAN-2, closed at 23:30 on the last day of
        // month 3, counts there as a request, and KAN-1 counts in month 1 as a bug.
        assertRows(months(k -> k == 3 ? "1|0" : k == 1 ? "0|1" : "0|0"), rows(kanban, "id=\"newRequestAndBugCounts\""));
        assertTrue(kanban.contains(">KAN-2</a>") && kanban.contains(">KAN-1</a>"), kanban);
    }

    @Test
    void demandCancelCountsIssuesMovedToDemandCancelInEachMonth() throws Exception
    {
        // Only the status change into DEMAND_CANCEL dates an issue. There is no type filter, so
        // SCRUM-3, a Task, counts in month 4. SCRUM-2 at 23:59 on the last day still falls in
        // month 1, SCRUM-4 is in the current month, and KAN-1 belongs to another project.
        TestHost.data(data(new JSONArray(),
                change(issue("SCRUM-1", STORY, DEMAND_CANCEL), day(1, 5, "10:00"), "status", IN_PROGRESS, DEMAND_CANCEL),
                change(issue("SCRUM-2", STORY, DEMAND_CANCEL), lastDay(1, "23:59"), "status", IN_PROGRESS, DEMAND_CANCEL),
                change(issue("SCRUM-3", TASK, DEMAND_CANCEL), day(4, 1, "00:00"), "status", IN_PROGRESS, DEMAND_CANCEL),
                change(issue("SCRUM-4", STORY, DEMAND_CANCEL), day(0, 1, "00:00"), "status", IN_PROGRESS, DEMAND_CANCEL),
                closed("SCRUM-5", STORY, day(1, 5, "10:00")),
                change(issue("KAN-1", STORY, DEMAND_CANCEL), day(1, 5, "10:00"), "status", IN_PROGRESS, DEMAND_CANCEL)));

        // The demand cancel page is checked with an empty board type.
        assertPage("/plugins/servlet/demandcancel", "");
        String html = detail("/plugins/servlet/demandcancel", "boardId", "1");
        // Month 1 holds SCRUM-1 and SCRUM-2, month 4 holds SCRUM-3, and every other month is zero.
        assertRows(months(k -> k == 4 ? "1" : k == 1 ? "2" : "0"), rows(html, "id=\"demandCancelCounts\""));
        List<List<String>> searches = rows(html, "id=\"demandCancelSearches\"");
        // This table is newest first. Row k is month k's JQL, running from its first day at 00:00
        // to its last day at 23:59, with board 1's own JQL appended.
        for (int k = 1; k <= 6; k++)
        {
            LocalDate first = LocalDate.now().withDayOfMonth(1).minusMonths(k);
            assertText(month(k) + "|status changed to " + DEMAND_CANCEL + " during (\"" + first + " 00:00\", \""
                    + first.withDayOfMonth(first.lengthOfMonth()) + " 23:59\") and project = SCRUM ORDER BY Rank ASC", String.join("|", searches.get(k - 1)));
        }
    }

    @Test
    void taskReportCountsResolvedTasksAndTheirEstimatedDaysPerMonth() throws Exception
    {
        // The expected figures treat 28800 seconds of original estimate as one day: 28800 gives 1,
        // 14400 gives 0.5 and 7200 gives 0.25. SCRUM-4 counts in month 2 through its resolution
        // even though its status is CANCELED. SCRUM-5 drops out for DEMAND_CANCEL, SCRUM-6 is a
        // Story, and SCRUM-7 is in the current month.
        TestHost.data(data(new JSONArray(),
                closed("SCRUM-1", TASK, day(1, 3, "10:00")).put("originalEstimate", 28800),
                closed("SCRUM-2", TASK, day(1, 20, "10:00")).put("originalEstimate", 14400),
                closed("SCRUM-3", TASK, day(3, 1, "00:30")),
                change(change(issue("SCRUM-4", TASK, CANCELED), day(2, 7, "10:00"), "status", IN_PROGRESS, CANCELED),
                        day(2, 7, "10:00"), "resolution", null, "10001").put("resolution", "10001").put("originalEstimate", 7200),
                change(closed("SCRUM-5", TASK, day(1, 10, "10:00")), day(1, 11, "10:00"), "status", DONE, DEMAND_CANCEL).put("status", DEMAND_CANCEL),
                closed("SCRUM-6", STORY, day(1, 10, "10:00")).put("originalEstimate", 28800),
                closed("SCRUM-7", TASK, day(0, 1, "00:30")).put("originalEstimate", 28800),
                closed("KAN-1", TASK, lastDay(2, "23:30")).put("originalEstimate", 36000),
                change(closed("KAN-2", TASK, day(2, 10, "10:00")), day(2, 11, "10:00"), "status", DONE, DEMAND_CANCEL).put("status", DEMAND_CANCEL)
                        .put("originalEstimate", 28800),
                closed("KAN-3", TASK, day(1, 1, "01:00")).put("originalEstimate", 28800)));
        NrabParametersController parameters = nrabParameters();
        // Because board 2 has no row, KAN-2 in DEMAND_CANCEL still counts on the kanban page.
        parameters.createRecordInAOTable(nrab("1", HATA, YENI_TALEP, DEMAND_CANCEL)); // board 2 has none, and there are no defaults

        assertPage("/plugins/servlet/taskreport", "scrum");
        String scrum = detail("/plugins/servlet/taskreport", "boardId", "1");
        // Month 1 is SCRUM-1 plus SCRUM-2, that is 2 tasks and 1 + 0.5 days. Month 2 is SCRUM-4 at
        // 0.25. Month 3 is SCRUM-3, which has no estimate, so 1 and 0.
        assertRows(months(k -> k == 3 ? "1|0" : k == 2 ? "1|0.25" : k == 1 ? "2|1.5" : "0|0"), rows(scrum, "id=\"taskCounts\""));
        assertRows(List.of(month(1) + "|SCRUM-1, SCRUM-2", month(2) + "|SCRUM-4", month(3) + "|SCRUM-3", month(4) + "|", month(5) + "|", month(6) + "|"),
                rows(scrum, "id=\"taskIssues\""));

        assertPage("/plugins/servlet/taskreportkanban", "kanban");
        // the month bounds are Jira's, whatever the server's own time zone
        TimeZone jira = TimeZone.getDefault();
        // KAN-1 at 23:30 on a last day and KAN-3 at 01:00 on a first day sit within an hour of a
        // month edge. Running under UTC checks that they are still placed by the zone TestHost
        // set.
        TimeZone.setDefault(TimeZone.getTimeZone("UTC"));
        try
        {
            String kanban = detail("/plugins/servlet/taskreportkanban", "boardId", "2");
            // Month 2 holds KAN-1 (36000 s, 1.25 days) and KAN-2 (1 day), giving 2 and 2.25. Month
            // 3 holds KAN-3 at 1 day.
            assertRows(months(k -> k == 2 ? "2|2.25" : k == 1 ? "1|1" : "0|0"), rows(kanban, "id=\"taskCounts\""));
        }
        finally
        {
            // Restores the zone TestHost set, which later tests rely on for their month bounds.
            TimeZone.setDefault(jira);
        }
    }

    @Test
    void subTaskReportShowsTheDoneSubTasksOfTheSprintsStoriesAndBugsWithTheirWorkingDays() throws Exception
    {
        // This Monday falls inside sprint 10, which starts a week earlier and completes on the
        // Friday after it.
        LocalDate monday = LocalDate.now().minusWeeks(2).with(TemporalAdjusters.previousOrSame(DayOfWeek.MONDAY));
        String mon = monday + " ", tue = monday.plusDays(1) + " ", wed = monday.plusDays(2) + " ";
        // Sprint 10 is the one the detail is asked for. Sprint 11 holds SCRUM-10, which must not
        // appear, and sprint 12 has no dates.
        JSONArray sprints = new JSONArray()
                .put(sprint(10, "CLOSED", monday.minusDays(7) + " 09:00", monday.plusDays(4) + " 18:00"))
                .put(sprint(11, "ACTIVE", monday.plusDays(7) + " 09:00", null))
                .put(sprint(12, "FUTURE", null, null));
        // Shown under SCRUM-1: SCRUM-2 and SCRUM-3. Left out: SCRUM-4 (not done), SCRUM-5
        // (CANCELED), and SCRUM-9 (parent SCRUM-8 is CANCELLED). SCRUM-6, a bug still in progress,
        // is shown with its done SCRUM-7.
        TestHost.data(data(sprints,
                issue("SCRUM-1", STORY, DONE).put("components", new JSONArray().put("Backend").put("Frontend"))
                        .put("fields", new JSONObject().put("customfield_10100", new JSONArray().put(10)).put("customfield_10106", 5).put("customfield_10200", "Support")),
                subTask("SCRUM-2", ABAP, "SCRUM-1", mon + "09:00", tue + "13:30").put("assignee", "admin").put("components", new JSONArray().put("Backend"))
                        .put("fields", new JSONObject().put("customfield_10100", new JSONArray().put(10).put(11).put(12)).put("customfield_10106", 2).put("customfield_10200", "Project")),
                subTask("SCRUM-3", IT_TEST, "SCRUM-1", tue + "10:00", wed + "13:30"),
                subTask("SCRUM-4", IT_TEST, "SCRUM-1", mon + "10:00", null),
                subTask("SCRUM-5", BA_ANALIZ, "SCRUM-1", mon + "10:00", tue + "10:00").put("status", CANCELED),
                inSprint(issue("SCRUM-6", HATA, IN_PROGRESS), 10),
                subTask("SCRUM-7", ABAP, "SCRUM-6", mon + "09:00", mon + "18:00"),
                inSprint(issue("SCRUM-8", STORY, CANCELLED), 10),
                subTask("SCRUM-9", ABAP, "SCRUM-8", mon + "09:00", wed + "18:00"),
                inSprint(issue("SCRUM-10", STORY, DONE), 11),
                subTask("SCRUM-11", ABAP, "SCRUM-10", mon + "09:00", wed + "18:00")));

        String page = assertPage("/plugins/servlet/subtaskreport", "scrum");
        assertTrue(page.contains("<select id=\"sprintId\"") && page.contains("/rest/agile/1.0/board/"), page);
        String html = detail("/plugins/servlet/subtaskreport", "boardId", "1", "sprintId", "10");
        // ABAP averages SCRUM-2's 1.5 and SCRUM-7's 1.0 to give 1.25, and IT Test has SCRUM-3's
        // 1.0. sorted() removes any dependence on the order the servlet writes rows in.
        assertRows(List.of("Abap Geliştirme|1.25", "It Test|1.0"), sorted(rows(html, "id=\"subTaskAverages\"")));
        Locale server = Locale.getDefault();
        // The same detail is fetched under a tr-TR default locale, and the averages table must
        // keep the same type names.
        Locale.setDefault(new Locale("tr", "TR"));
        try
        {
            String turkish = detail("/plugins/servlet/subtaskreport", "boardId", "1", "sprintId", "10");
            assertRows(List.of("Abap Geliştirme|1.25", "It Test|1.0"), sorted(rows(turkish, "id=\"subTaskAverages\"")));
        }
        finally
        {
            Locale.setDefault(server);
        }
        // The expected text stops before the non-ASCII letter of "Talep Türü", because contains()
        // cannot allow for the character the response writes in its place.
        assertTrue(html.contains(">SCRUM-1</a><p>Talep T") && html.contains(": Support</p><p>Components: Backend,Frontend</p><p>Story Point: 5.0</p>"), html);
        // The minutes count only 09:00–18:00, and 540 minutes make a day. SCRUM-2 runs from Monday
        // 09:00 to Tuesday 13:30, which is 540 + 270 = 810 minutes, or 1.5 days. SCRUM-3 is timed
        // from SCRUM-2's end, the sub-task shown before it, so Tuesday 13:30 to Wednesday 13:30
        // gives 540 minutes.
        assertRows(List.of(
                "SCRUM-2|ABAP Geliştirme|Done (green)|Admin User|Project|2.0|Backend|Sprint 11|Sprint 10|Sprint 12|-|-|" + mon + "09:00:00.0|" + tue + "13:30:00.0|810|1.5",
                "SCRUM-3|IT Test|Done (green)|Unassigned|-|-|-||||SCRUM-2|ABAP Geliştirme|" + tue + "13:30:00.0|" + wed + "13:30:00.0|540|1.0"),
                rows(html, ">SCRUM-1</a><p>"));
        assertRows(List.of("SCRUM-7|ABAP Geliştirme|Done (green)|Unassigned|-|-|-||||-|-|" + mon + "09:00:00.0|" + mon + "18:00:00.0|540|1.0"),
                rows(html, ">SCRUM-6</a><p>"));
        assertTrue(!html.contains("SCRUM-4") && !html.contains("SCRUM-5") && !html.contains("SCRUM-8") && !html.contains("SCRUM-10"), html);

        // An empty or non-numeric sprint id must give an empty report with its message, not an
        // error.
        for (String sprintId : List.of("", "abc"))
        {
            String empty = detail("/plugins/servlet/subtaskreport", "boardId", "1", "sprintId", sprintId);
            assertTrue(rows(empty, "id=\"subTaskAverages\"").isEmpty() && empty.contains("No stories or bugs"), empty);
        }
    }

    @Test
    void sprintAnalyzeShowsPlannedCompletedAndTheCapacitySetThroughRest() throws Exception
    {
        // SCRUM-4 (1 point) was done before it was put into sprint 2: completed outside the sprint.
        LocalDate laterStart = LocalDate.now().minusWeeks(3);
        // Added to sprint 2 two days before that sprint starts, so SCRUM-4 counts as planned in
        // sprint 2 as well as completed there.
        JSONObject outside = change(sprintIssue("SCRUM-4", 1, laterStart.minusDays(3) + " 10:00", "2"), laterStart.minusDays(2) + " 10:00", "Sprint", "", "2");
        JSONObject[] issues = sprintIssues(2);
        TestHost.data(data(sprintsOfBoard1(2), issues[0], issues[1], issues[2], outside));
        // Clearing every capacity row leaves only the one posted below, so sprint 1 shows 0.0.
        SprintCapabilityController capabilities = (SprintCapabilityController) TestHost.host().getBeanFactory().getBean("SprintCapabilityControllerImpl");
        for (SprintCapability row : capabilities.getAllEntriesFromAOTable())
        {
            capabilities.deleteRecordFromAOTable(row);
        }

        assertPage("/plugins/servlet/sprintanalyze", "scrum");
        // Sets sprint 2's capacity through the REST resource the page itself uses. The answer's
        // "Error" field must read "false".
        HttpResponse<String> answer = TestHost.postJson(ADMIN, "/rest/sprinthealth/1.0/addNewSprintCapability",
                "{\"sprintInfo\": {\"boardId\": \"1\", \"sprintId\": \"2\", \"capability\": \"30\"}}");
        assertEquals(200, answer.statusCode(), answer.body());
        assertEquals("false", new JSONObject(answer.body()).getString("Error"), answer.body());
        String html = detail("/plugins/servlet/sprintanalyze", "boardId", "1", "estimatedValues", velocity("1"));
        // Sprint 1 is planned 8 and completed 3 from sprintIssues. Sprint 2 is planned 5 + 1 = 6
        // and completed 7 + 1 = 8, counting SCRUM-4. Capacity is 0.0 and 30.0.
        assertRows(List.of("Sprint 1 (1)|8.0|3.0|0.0|Set", "Sprint 2 (2)|6.0|8.0|30.0|Set"), rows(html, "id=\"sprintAnalyze\""));
        assertTrue(html.contains("id=\"capacity-2\" value=\"30.0\""), html);
        String unestimated = detail("/plugins/servlet/sprintanalyze", "boardId", "1", "estimatedValues", "{}");
        // Without velocity figures the report fails with its message instead of claiming there are
        // no closed sprints.
        assertTrue(unestimated.contains("The report could not be completed.") && !unestimated.contains("No closed sprints"), unestimated);

        String injected = detail("/plugins/servlet/sprintanalyze", "boardId", "1 OR 1=1", "estimatedValues", velocity("1"));
        // A board id that is not a plain number gives no rows.
        assertTrue(rows(injected, "id=\"sprintAnalyze\"").isEmpty() && injected.contains("No closed sprints"), injected);
    }

    @Test
    void velocityCommitsTheIssuesInTheSprintAtItsStartAndCompletesThoseDoneInItWithoutSubTasks() throws Exception
    {
        // Sprint 1: SCRUM-1 (3) done in it; SCRUM-2 (5) removed after the start; SCRUM-3 (13) added and
        // removed after the start; SCRUM-4 (a bug, 8) added after the start and done; SCRUM-5 (a sub-task, 4) done in it.
        LocalDate start = LocalDate.now().minusWeeks(3);
        // All four times sit inside the sprint that sprintsOfBoard1(1) starts three weeks back.
        String before = start.minusDays(1) + " 10:00", added = start.plusDays(1) + " 10:00", removed = start.plusDays(2) + " 10:00", done = start.plusDays(3) + " 10:00";
        TestHost.data(data(sprintsOfBoard1(1),
                change(sprintIssue("SCRUM-1", 3, done, "1"), before, "Sprint", "", "1"),
                change(change(sprintIssue("SCRUM-2", 5, start.plusDays(20) + " 10:00", "2"), before, "Sprint", "", "1"), removed, "Sprint", "1", "2"),
                change(change(sprintIssue("SCRUM-3", 13, start.plusDays(20) + " 10:00"), added, "Sprint", "", "1"), removed, "Sprint", "1", ""),
                change(sprintIssue("SCRUM-4", 8, done, "1"), added, "Sprint", "", "1").put("type", HATA),
                change(sprintIssue("SCRUM-5", 4, done, "1"), before, "Sprint", "", "1").put("type", ABAP).put("parent", "SCRUM-1")));

        // Committed comes to 3 + 5 = 8 (SCRUM-1 and SCRUM-2, both in the sprint at its start).
        // Completed comes to 3 + 8 = 11 (SCRUM-1 and SCRUM-4). SCRUM-3 is in neither, and SCRUM-5
        // is left out as a sub-task.
        JSONObject sprint = new JSONObject(velocity("1")).getJSONObject("1");
        assertEquals(8.0, sprint.getJSONObject("estimated").getDouble("value"), sprint.toString());
        assertEquals(11.0, sprint.getJSONObject("completed").getDouble("value"), sprint.toString());
    }

    @Test
    void workChargeShowsPlannedCompletedAndUltimateOfTheLastSixClosedSprintsOldestFirst() throws Exception
    {
        // Seven closed sprints, with the issues of sprints 6 and 7 only.
        TestHost.data(data(sprintsOfBoard1(7), sprintIssues(7)));

        assertPage("/plugins/servlet/workcharge", "scrum");
        String html = detail("/plugins/servlet/workcharge", "boardId", "1", "estimatedValues", velocity("1"));
        // Of the seven closed sprints, only the last six appear, so sprint 1 is dropped. Sprints
        // 2–5 have no issues. The columns are planned, completed and ultimate, and the figures
        // match sprintIssues' own comment.
        assertRows(List.of("Sprint 2 (2)|0|0|0", "Sprint 3 (3)|0|0|0", "Sprint 4 (4)|0|0|0", "Sprint 5 (5)|0|0|0", "Sprint 6 (6)|8|3|8", "Sprint 7 (7)|5|7|7"),
                rows(html, "id=\"workCharge\""));

        // A non-numeric board id gives no rows, whatever estimated values come with it.
        String injected = detail("/plugins/servlet/workcharge", "boardId", "abc", "estimatedValues", "{}");
        assertTrue(rows(injected, "id=\"workCharge\"").isEmpty() && injected.contains("No closed sprints"), injected);
    }

    // ---- data

    /** Closed sprints 1..count of board 1, two weeks each and ending a week ago, then an active one. */
    private static JSONArray sprintsOfBoard1(int count)
    {
        // The start of sprint i is 1 + 2·(count − i + 1) weeks back. With count 2, sprint 1 starts
        // 5 weeks back and sprint 2 starts 3 weeks back, which are the starts sprintIssues
        // assumes. Each is completed 13 days after it starts.
        JSONArray sprints = new JSONArray();
        for (int i = 1; i <= count; i++)
        {
            LocalDate start = LocalDate.now().minusWeeks(1 + 2L * (count - i + 1));
            sprints.put(sprint(i, "CLOSED", start + " 09:00", start.plusDays(13) + " 17:00"));
        }
        // The active sprint started six days ago and has no completion date.
        return sprints.put(sprint(count + 1, "ACTIVE", LocalDate.now().minusDays(6) + " 09:00", null));
    }

    /**
     * Issues of the last two closed sprints of sprintsOfBoard1 (ids last - 1 and last): SCRUM-1 (3
     * points) done in the earlier; SCRUM-2 (5) not done in the earlier, carried over before the
     * later started and done in it; SCRUM-3 (2) added to the later after its start and done in it.
     * So planned 8 and 5, completed 3 and 7, ultimate 8 and 7.
     */
    private static JSONObject[] sprintIssues(int last)
    {
        String earlier = String.valueOf(last - 1), later = String.valueOf(last);
        // These match the last two starts from sprintsOfBoard1, 5 and 3 weeks back, whatever its
        // count is.
        LocalDate earlierStart = LocalDate.now().minusWeeks(5), laterStart = LocalDate.now().minusWeeks(3);
        // SCRUM-2's second change moves its Sprint field to both sprints at 08:00 on the later
        // sprint's first day, before that sprint's 09:00 start, so it is committed there.
        return new JSONObject[] {
            change(sprintIssue("SCRUM-1", 3, earlierStart.plusDays(3) + " 10:00", earlier), earlierStart.minusDays(1) + " 10:00", "Sprint", "", earlier),
            change(change(sprintIssue("SCRUM-2", 5, laterStart.plusDays(3) + " 10:00", earlier, later), earlierStart.minusDays(1) + " 10:00", "Sprint", "", earlier),
                    laterStart + " 08:00", "Sprint", earlier, earlier + "," + later),
            change(sprintIssue("SCRUM-3", 2, laterStart.plusDays(4) + " 10:00", later), laterStart.plusDays(2) + " 10:00", "Sprint", "", later),
        };
    }

    private static JSONObject sprintIssue(String key, int points, String done, String... sprintIds)
    {
        // The story is done at the given time; points go in customfield_10106 and sprint ids in
        // customfield_10100.
        JSONObject issue = change(issue(key, STORY, DONE), done, "status", IN_PROGRESS, DONE);
        // This replaces any "fields" the issue already had.
        return issue.put("fields", new JSONObject().put("customfield_10100", new JSONArray(sprintIds)).put("customfield_10106", points));
    }

    private static JSONObject sprint(int id, String state, String start, String complete)
    {
        JSONObject sprint = new JSONObject().put("id", id).put("boardId", 1).put("name", "Sprint " + id).put("state", state);
        if (start != null)
        {
            // The planned end is always 13 days after the start at 18:00, and "activated" repeats
            // the start.
            sprint.put("start", start).put("activated", start).put("end", LocalDate.parse(start.substring(0, 10)).plusDays(13) + " 18:00");
        }
        return complete == null ? sprint : sprint.put("complete", complete);
    }

    /** Jira's data: the ids of pluginconfigProd.properties, board 1 over SCRUM (scrum) and 2 over KAN (kanban). */
    private static String data(JSONArray sprints, JSONObject... issues)
    {
        JSONObject data = new JSONObject("""
            {
              "users": [{"name": "admin", "displayName": "Admin User", "password": "admin", "groups": ["TIQ Users"]}],
              "projects": [{"id": 10000, "key": "SCRUM", "components": ["Backend", "Frontend"]}, {"id": 10001, "key": "KAN"}],
              "statuses": [{"id": "1", "name": "Open"}, {"id": "3", "name": "In Progress", "color": "yellow"},
                           {"id": "10001", "name": "Done", "color": "green"}, {"id": "10008", "name": "Demand Cancel", "color": "green"},
                           {"id": "10010", "name": "Canceled", "color": "green"}, {"id": "10011", "name": "Cancelled", "color": "green"}],
              "issueTypes": [{"id": "10001", "name": "Story"}, {"id": "10002", "name": "Task"}, {"id": "10004", "name": "Hata"},
                             {"id": "10005", "name": "Yeni Talep"}, {"id": "10100", "name": "ABAP Geliştirme", "subtask": true},
                             {"id": "10102", "name": "BA Analiz", "subtask": true}, {"id": "10108", "name": "IT Test", "subtask": true}],
              "resolutions": [{"id": "10000", "name": "Done"}, {"id": "10001", "name": "Won't Do"}],
              "customFields": [{"id": "customfield_10100", "name": "Sprint", "type": "sprint"},
                               {"id": "customfield_10106", "name": "Story Points", "type": "number"},
                               {"id": "customfield_10200", "name": "Talep Türü", "type": "option"}],
              "boards": [{"id": 1, "name": "SCRUM board", "type": "scrum", "jql": "project = SCRUM ORDER BY Rank ASC"},
                         {"id": 2, "name": "KAN board", "type": "kanban", "jql": "project = KAN ORDER BY Rank ASC"}]
            }
            """);
        // The JSON is parsed fresh on each call, so adding sprints and issues never carries over
        // between tests.
        return data.put("sprints", sprints).put("issues", new JSONArray(Arrays.asList(issues))).toString();
    }

    private static JSONObject issue(String key, String type, String status)
    {
        // Created on the 1st, eight months back, which is earlier than every dated change the
        // tests make; the history starts empty.
        return new JSONObject().put("key", key).put("type", type).put("status", status).put("created", day(8, 1, "09:00")).put("history", new JSONArray());
    }

    /** Done and resolved at date. */
    private static JSONObject closed(String key, String type, String date)
    {
        // Records the status change and the resolution change (from JSON null) at the same moment,
        // and also sets the current resolution fields.
        return change(change(issue(key, type, DONE), date, "status", IN_PROGRESS, DONE), date, "resolution", null, "10000")
                .put("resolution", "10000").put("resolutionDate", date);
    }

    /** A sub-task: in progress at started, and done and resolved at done (null: still in progress). */
    private static JSONObject subTask(String key, String type, String parent, String started, String done)
    {
        // The status history runs from Open ("1") to IN_PROGRESS at started; the parent link is
        // just the parent's key.
        JSONObject subTask = change(issue(key, type, done == null ? IN_PROGRESS : DONE), started, "status", "1", IN_PROGRESS).put("parent", parent);
        return done == null ? subTask : change(subTask, done, "status", IN_PROGRESS, DONE).put("resolution", "10000").put("resolutionDate", done);
    }

    private static JSONObject inSprint(JSONObject issue, int sprintId)
    {
        // This replaces the issue's "fields", so it must not be called on an issue that already
        // has custom fields.
        return issue.put("fields", new JSONObject().put("customfield_10100", new JSONArray().put(sprintId)));
    }

    private static JSONObject change(JSONObject issue, String date, String field, String from, String to)
    {
        // Mutates the given issue and returns it, so nested calls stack entries: the innermost
        // call is recorded first.
        issue.getJSONArray("history").put(history(date, field, from, to));
        return issue;
    }

    private static JSONObject history(String date, String field, String from, String to)
    {
        // A null from becomes JSONObject.NULL because org.json's put with a null value removes the
        // key instead of storing it.
        return new JSONObject().put("date", date).put("field", field).put("from", from == null ? JSONObject.NULL : from).put("to", to);
    }

    /** "yyyy-MM-dd HH:mm" on a day of the month monthsAgo months before the current one. */
    private static String day(int monthsAgo, int day, String time)
    {
        // withDayOfMonth throws for a day beyond the month's length, so callers keep to days 1–20
        // or use lastDay.
        return LocalDate.now().withDayOfMonth(1).minusMonths(monthsAgo).withDayOfMonth(day) + " " + time;
    }

    private static String lastDay(int monthsAgo, String time)
    {
        LocalDate first = LocalDate.now().withDayOfMonth(1).minusMonths(monthsAgo);
        return first.withDayOfMonth(first.lengthOfMonth()) + " " + time;
    }

    private static NrabParametersController nrabParameters() throws Exception
    {
        // Clears every row and returns the controller so that a test can add only the rows it
        // needs.
        NrabParametersController controller = (NrabParametersController) TestHost.host().getBeanFactory().getBean("NrabParametersControllerImpl");
        for (NrabParameters row : controller.getAllEntriesFromAOTable())
        {
            controller.deleteRecordFromAOTable(row);
        }
        return controller;
    }

    private static NrabParametersObject nrab(String boardId, String bugTypes, String newRequestTypes, String exceptionStatuses)
    {
        // Each id is also used as its own name.
        NrabParametersObject parameters = new NrabParametersObject();
        parameters.setBoardId(boardId);
        parameters.setBoardName("Board " + boardId);
        parameters.setBugItId(bugTypes);
        parameters.setBugItNames(bugTypes);
        parameters.setNewRequestItId(newRequestTypes);
        parameters.setNewRequestItNames(newRequestTypes);
        parameters.setExceptionStatusesIds(exceptionStatuses);
        parameters.setExceptionStatusesNames(exceptionStatuses);
        return parameters;
    }

    // ---- requests and the rendered HTML

    /** The main page: the board picker of that board type and the detail's place. */
    private static String assertPage(String path, String boardType) throws Exception
    {
        HttpResponse<String> page = TestHost.get(ADMIN, path);
        assertEquals(200, page.statusCode(), page.body());
        // The page's script must contain the board-type literal compared with '' and the
        // loadDetail call that fetches the detail.
        assertTrue(page.body().contains("<title>") && page.body().contains("<select id=\"boardId\"") && page.body().contains("<div id=\"detail\"></div>")
                && page.body().contains("'" + boardType + "' === ''") && page.body().contains("loadDetail({process: 'getReportDetail'"), page.body());
        return page.body();
    }

    /** The detail as the page asks for it: a GET with process=getReportDetail and the parameters. */
    private static String detail(String path, String... parameters) throws Exception
    {
        StringBuilder query = new StringBuilder("?process=getReportDetail");
        // Parameters come as name/value pairs, and only the values are URL-encoded.
        for (int i = 0; i < parameters.length; i += 2)
        {
            query.append('&').append(parameters[i]).append('=').append(URLEncoder.encode(parameters[i + 1], StandardCharsets.UTF_8));
        }
        HttpResponse<String> detail = TestHost.get(ADMIN, path + query);
        assertEquals(200, detail.statusCode(), detail.body());
        return detail.body();
    }

    /** The velocity chart's velocityStatEntries of a board, as the page sends them. */
    private static String velocity(String boardId) throws Exception
    {
        HttpResponse<String> chart = TestHost.get(ADMIN, "/rest/greenhopper/1.0/rapid/charts/velocity?rapidViewId=" + boardId);
        // Returns only the velocityStatEntries object, which is keyed by sprint id and is what the
        // reports take as estimatedValues.
        return new JSONObject(chart.body()).getJSONObject("velocityStatEntries").toString();
    }

    /** The data rows of the first table from marker on, each cell's text without tags. */
    private static List<List<String>> rows(String html, String marker)
    {
        int from = html.indexOf(marker);
        assertTrue(from >= 0, marker + " in " + html);
        // The section ends at the first "</table>" after the marker, so only that one table is
        // read.
        String table = html.substring(from, html.indexOf("</table>", from));
        List<List<String>> rows = new ArrayList<>();
        // Header rows hold no <td>, so they yield no cells and are skipped.
        for (String row : table.split("<tr>"))
        {
            List<String> cells = new ArrayList<>();
            Matcher cell = Pattern.compile("<td>(.*?)</td>", Pattern.DOTALL).matcher(row);
            while (cell.find())
            {
                // Inner tags such as links are removed, so a cell compares by its text alone.
                cells.add(cell.group(1).replaceAll("<[^>]*>", "").trim());
            }
            if (!cells.isEmpty())
            {
                rows.add(cells);
            }
        }
        return rows;
    }

    private static List<List<String>> sorted(List<List<String>> rows)
    {
        // Orders rows by their "|"-joined text.
        return rows.stream().sorted((a, b) -> String.join("|", a).compareTo(String.join("|", b))).collect(Collectors.toList());
    }

    /** The six months before the current one, oldest first, each as "name|" + cells(monthsAgo). */
    private static List<String> months(java.util.function.IntFunction<String> cells)
    {
        List<String> rows = new ArrayList<>();
        // k runs from 6 down to 1, so the oldest month comes first, as the count tables list them.
        for (int k = 6; k >= 1; k--)
        {
            rows.add(month(k) + "|" + cells.apply(k));
        }
        return rows;
    }

    private static String month(int monthsAgo)
    {
        // The month name comes from the plugin's own Utils, so the expectation uses whatever name
        // the pages render.
        return Utils.getMonthName(LocalDate.now().minusMonths(monthsAgo).getMonthValue());
    }

    private static void assertRows(List<String> expected, List<List<String>> actual)
    {
        assertText(String.join("\n", expected), actual.stream().map(row -> String.join("|", row)).collect(Collectors.joining("\n")));
    }

    /**
     * Equal, except that a non-ASCII character of expected matches any one character: the
     * servlets write without a character set, so Jetty's ISO-8859-1 writer turns Ş into ?.
     */
    private static void assertText(String expected, String actual)
    {
        // The match covers the whole string. Each ASCII character is quoted, and any other
        // character becomes "."; for example "Geliştirme" turns into a pattern that accepts any
        // single character in place of "ş".
        String pattern = expected.chars().mapToObj(c -> c < 128 ? Pattern.quote(String.valueOf((char) c)) : ".").collect(Collectors.joining());
        assertTrue(actual.matches(pattern), "expected:\n" + expected + "\nbut was:\n" + actual);
    }
}
