/*
 * Checks the reports that show figures ReportDataUpdateService has stored. Before each test,
 * clearTables empties five plugin tables and re-adds the board status rows for board 1 (scrum) and
 * board 2 (kanban). A test then records issues with issue() or worked() into the issues array,
 * seeds parameter rows, calls load() to hand the data to TestHost, and runs the service once per
 * month through runService. The pages are then read as the admin user. Board 3 is limited to a
 * group the admin is not in and must be refused with 403; board 4 never has stored figures.
 */
package com.solvarel.jira.servlet;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.solvarel.jira.SprintHealth.aosh.AgingParametersController;
import com.solvarel.jira.SprintHealth.aosh.AgingParametersObject;
import com.solvarel.jira.SprintHealth.aosh.BoardStatusController;
import com.solvarel.jira.SprintHealth.aosh.BoardStatusObject;
import com.solvarel.jira.SprintHealth.aosh.NrabParametersController;
import com.solvarel.jira.SprintHealth.aosh.NrabParametersObject;
import com.solvarel.jira.SprintHealth.aosh.ReportDatasController;
import com.solvarel.jira.SprintHealth.aosh.T2mLtCtParameterController;
import com.solvarel.jira.SprintHealth.aosh.T2mLtCtParameterObject;

import java.net.http.HttpResponse;
import java.time.LocalDateTime;
import java.time.YearMonth;
import java.time.ZoneId;
import java.time.format.DateTimeFormatter;
import java.time.temporal.ChronoUnit;
import java.util.Arrays;
import java.util.Map;
import java.util.concurrent.Callable;

import org.joda.time.DateTimeUtils;
import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import stub.TestHost;

/**
 * The reports that read the figures ReportDataUpdateService stores: each test sets Jira's issues and
 * the parameter rows, runs the service as it runs in the months concerned (Joda's clock set to that
 * month, since the service stores the month it runs in), and reads the pages as a user does.
 */
class StoredReportsTest
{
    /**
     * Month names indexed by month value minus one, as name() uses them; these are the labels the
     * pages are expected to render.
     */
    private static final String[] MONTHS = {"Ocak", "Şubat", "Mart", "Nisan", "Mayıs", "Haziran", "Temmuz", "Ağustos", "Eylül", "Ekim", "Kasım", "Aralık"};
    /**
     * The format of history and creation times in the dataset.
     */
    private static final DateTimeFormatter MINUTE = DateTimeFormatter.ofPattern("yyyy-MM-dd HH:mm");
    private static final String BOARD_JQL = "project = SCRUM ORDER BY Rank ASC";
    /**
     * Status ids as load() defines them. BA_ANALYSIS and TASK share "10002", but one is a status
     * id and the other an issue type id.
     */
    private static final String OPEN = "1", IN_PROGRESS = "3", DONE = "10001", BA_ANALYSIS = "10002", DEVELOPMENT = "10004", UAT = "10007", CANCELED = "10010";
    private static final String EPIC = "10000", STORY = "10001", TASK = "10002", HATA = "10004", YENI_TALEP = "10005";

    /**
     * Each issue() call adds to this array, and load() serialises it. Later puts on a returned
     * issue therefore still reach Jira, provided they happen before load().
     */
    private final JSONArray issues = new JSONArray();
    /**
     * Captured once per test, so every month the test derives stays consistent even if the real
     * month turns during the run.
     */
    private YearMonth now;

    @BeforeEach
    void clearTables() throws Exception
    {
        TestHost.host();
        now = YearMonth.now();
        ReportDatasController reportDatas = bean("ReportDatasControllerImpl");
        // Stored figures and every parameter table are emptied, so no test sees rows another test
        // left behind.
        Arrays.stream(reportDatas.getAllEntriesFromAOTable()).forEach(reportDatas::deleteRecordFromAOTable);
        BoardStatusController boards = bean("BoardStatusControllerImpl");
        Arrays.stream(boards.getAllEntriesFromAOTable()).forEach(boards::deleteRecordFromAOTable);
        T2mLtCtParameterController t2m = bean("T2mLtCtParameterControllerImpl");
        Arrays.stream(t2m.getAllEntriesFromAOTable()).forEach(t2m::deleteRecordFromAOTable);
        AgingParametersController aging = bean("AgingParametersControllerImpl");
        Arrays.stream(aging.getAllEntriesFromAOTable()).forEach(aging::deleteRecordFromAOTable);
        NrabParametersController nrab = bean("NrabParametersControllerImpl");
        Arrays.stream(nrab.getAllEntriesFromAOTable()).forEach(nrab::deleteRecordFromAOTable);
        // The service and pages look boards up in these rows together with the boards in load();
        // only boards 1 and 2 get a row.
        for (String[] board : new String[][] {{"1", "scrum"}, {"2", "kanban"}})
        {
            BoardStatusObject row = new BoardStatusObject();
            row.setBoardId(board[0]);
            row.setBoardName("Board " + board[0]);
            row.setBoardType(board[1]);
            boards.createRecordInAOTable(row);
        }
    }

    @Test
    void openIssuesAging() throws Exception
    {
        // Runs happen only for m1 and m3, so m2 has no stored figures and shows dashes.
        YearMonth m1 = now.minusMonths(1), m3 = now.minusMonths(3);
        // SCRUM-3 closes within m1 and so is not open at its end, while SCRUM-4's type HATA is not
        // in the parameters' STORY and TASK.
        issue("SCRUM-1", STORY, at(m3, 5, 10), OPEN, at(m1, 2, 10), IN_PROGRESS);
        issue("SCRUM-2", TASK, at(m1, 20, 10), OPEN);
        issue("SCRUM-3", STORY, at(m1.minusMonths(1), 10, 10), OPEN, at(m1, 5, 10), DONE); // closed before m1 ends
        issue("SCRUM-4", HATA, at(m3, 1, 10), OPEN); // a type the parameters leave out
        agingParameters();
        load();
        runService(m1);
        runService(m3);

        // Ages run to the end of m1. SCRUM-1 is aged from its creation on m3's 5th. SCRUM-2 is
        // aged from m1's 20th, so a 31-day month gives 11 days.
        long old1 = ChronoUnit.DAYS.between(m3.atDay(5), m1.atEndOfMonth()), young1 = m1.lengthOfMonth() - 20;
        // Both pages read the same figures, since boards 1 and 2 use the same JQL.
        for (String[] page : new String[][] {{"openissuesaging", "1"}, {"openissuesagingkanban", "2"}})
        {
            assertMainPage(page[0], "get_open_issues_aging_data");
            assertTrue(get(page[0] + "?process=initial").contains("Choose a board"));
            String detail = post(page[0], "process", "get_open_issues_aging_data", "boardId", page[1]);
            // A request without credentials gets a 302 instead of the figures.
            assertEquals(302, TestHost.post(null, "/plugins/servlet/" + page[0], Map.of("process", "get_open_issues_aging_data", "boardId", page[1])).statusCode());
            assertEquals(403, refused(TestHost.post("admin:admin", "/plugins/servlet/" + page[0], Map.of("process", "get_open_issues_aging_data", "boardId", "3"))));
            // The columns are oldest age and key, youngest age and key, count, then the average of
            // the two ages and the search JQL with the excluded status 10010.
            assertTrue(detail.contains("<tr><td>" + name(m1) + "</td><td>" + old1 + ".0</td><td>SCRUM-1</td><td>" + young1 + ".0</td><td>SCRUM-2</td><td>2.0</td><td>"
                    + (old1 + young1) / 2.0 + "</td><td>status was not in ( 10010) during (\"" + m1.atEndOfMonth() + " 23:58\""), detail);
            assertTrue(row(detail, "<tr><td>" + name(m1)).endsWith(BOARD_JQL + "</td>"), detail);
            assertTrue(detail.contains("<tr><td>" + name(now.minusMonths(2)) + "</td><td>-</td><td>-</td><td>-</td><td>-</td><td>-</td><td>-</td><td>-</td></tr>"), detail);
            long old3 = m3.lengthOfMonth() - 5;
            // In m3 only SCRUM-1 exists, so it is both the oldest and the youngest, with a count
            // of 1.
            assertTrue(detail.contains("<tr><td>" + name(m3) + "</td><td>" + old3 + ".0</td><td>SCRUM-1</td><td>" + old3 + ".0</td><td>SCRUM-1</td><td>1.0</td><td>" + old3 + ".0</td>"), detail);
        }
    }

    @Test
    void closedIssuesAging() throws Exception
    {
        YearMonth m1 = now.minusMonths(1), m2 = now.minusMonths(2), m3 = now.minusMonths(3);
        // SCRUM-1 is aged from creation on m2's 10th to Done on m1's 8th.
        issue("SCRUM-1", STORY, at(m2, 10, 10), OPEN, at(m2, 12, 10), IN_PROGRESS, at(m1, 8, 10), DONE);
        issue("SCRUM-2", TASK, at(m1, 1, 10), OPEN, at(m1, 4, 10), DONE);
        // Ending in the excluded CANCELED status keeps SCRUM-3 out even though it passed through
        // Done in m1.
        issue("SCRUM-3", STORY, at(m1, 2, 10), OPEN, at(m1, 6, 10), DONE, at(m1, 15, 10), CANCELED); // an exception status at the end
        agingParameters();
        load();
        runService(m1);
        runService(m3);

        // SCRUM-2 takes 3 days, from the 1st to the 4th, so the average is (old + 3) / 2.
        long old = ChronoUnit.DAYS.between(m2.atDay(10), m1.atDay(8));
        for (String[] page : new String[][] {{"closedissuesaging", "1"}, {"closedissuesagingkanban", "2"}})
        {
            assertMainPage(page[0], "get_closed_issues_aging_data");
            assertTrue(get(page[0] + "?process=initial").contains("Choose a board"));
            String detail = post(page[0], "process", "get_closed_issues_aging_data", "boardId", page[1]);
            assertEquals(302, TestHost.post(null, "/plugins/servlet/" + page[0], Map.of("process", "get_closed_issues_aging_data", "boardId", page[1])).statusCode());
            assertEquals(403, refused(TestHost.post("admin:admin", "/plugins/servlet/" + page[0], Map.of("process", "get_closed_issues_aging_data", "boardId", "3"))));
            assertTrue(detail.contains("<tr><td>" + name(m1) + "</td><td>" + old + ".0</td><td>SCRUM-1</td><td>3.0</td><td>SCRUM-2</td><td>2.0</td><td>" + (old + 3) / 2.0
                    + "</td><td>status was not in ( 10010) during (\"" + m1.atEndOfMonth() + " 23:58\""), detail);
            assertTrue(row(detail, "<tr><td>" + name(m1)).endsWith(BOARD_JQL + "</td>"), detail);
            assertTrue(detail.contains("<tr><td>" + name(m2) + "</td><td>-</td><td>-</td><td>-</td><td>-</td><td>-</td><td>-</td><td>-</td></tr>"), detail);
            // Nothing closes in m3, so that month is stored with zero ages and empty keys, which
            // differs from m2's dashes for a month never run.
            assertTrue(detail.contains("<tr><td>" + name(m3) + "</td><td>0.0</td><td></td><td>0.0</td><td></td><td>0.0</td><td>0.0</td>"), detail);
        }
    }

    @Test
    void t2mLtCt() throws Exception
    {
        YearMonth m1 = now.minusMonths(1), m2 = now.minusMonths(2);
        // Default rows with no issue-type filter, and without adding stories of epics.
        t2mParameters("", "no");
        // t2m, lt and ct days: 10, 8, 6 and 8, 6, 4 in m1; 4, 3, 2 in m2
        worked("SCRUM-1", STORY, m1, 1, 3, 5, 11).put("fields", fields("Support", null));
        worked("SCRUM-2", STORY, m1, 2, 4, 6, 10).put("fields", fields(null, "Support")); // no request type: Proje/Support decides
        worked("SCRUM-3", STORY, m1, 1, 2, 3, 20).put("fields", fields("Proje", "Support")); // the request type wins
        worked("SCRUM-4", STORY, m2, 1, 2, 3, 5).put("fields", fields("Support", null));
        load();
        // m2 is run before m1, in calendar order.
        runService(m2);
        runService(m1);

        for (String[] page : new String[][] {{"t2mltct", "1"}, {"t2mltctkanban", "2"}})
        {
            assertMainPage(page[0], "getReportDetail");
            String detail = get(page[0] + "?process=getReportDetail&boardId=" + page[1]);
            assertEquals(403, refused(TestHost.get("admin:admin", "/plugins/servlet/" + page[0] + "?process=getReportDetail&boardId=3")));
            // rolling: this month and the stored months before it (m2), averaged
            assertTrue(detail.contains("<tr><td>" + name(m1) + "</td><td>6.5</td><td>9</td><td>5</td><td>7</td><td>3.5</td><td>5</td></tr>"), detail);
            assertTrue(detail.contains("<tr><td>" + name(m2) + "</td><td>4</td><td>4</td><td>3</td><td>3</td><td>2</td><td>2</td></tr>"), detail);
            assertTrue(detail.contains("<tr><td>" + name(now.minusMonths(3)) + "</td><td>0</td><td>0</td><td>0</td><td>0</td><td>0</td><td>0</td></tr>"), detail);
            String month = section(detail, "<h3>" + name(m1) + "</h3>", "</ul>");
            // The T2M search is for changes to Done within m1, with the board's JQL appended.
            assertTrue(month.contains("T2M JQL: status changed to 10001 during (\"" + m1.atDay(1) + " 00:00\", \" " + m1.atEndOfMonth() + " 23:59\") and " + BOARD_JQL), month);
            String ct = section(month, "CT JQL", "</li>");
            // CT lists each counted issue with its days, and SCRUM-3 must be absent.
            assertTrue(ct.contains("SCRUM-1 = 6.0") && ct.contains("SCRUM-2 = 4.0") && !ct.contains("SCRUM-3"), ct);
        }
    }

    @Test
    void t2mEpicWithItsStories() throws Exception
    {
        YearMonth m1 = now.minusMonths(1);
        t2mParameters(EPIC, "yes"); // epics alone are searched; "yes" adds every story of each epic
        // Both stories are reached only through Epic-Story links from SCRUM-1.
        worked("SCRUM-1", EPIC, m1, 1, 3, 5, 11).put("fields", fields("Support", null))
                .put("links", new JSONArray().put(new JSONObject().put("type", "Epic-Story Link").put("to", "SCRUM-2"))
                        .put(new JSONObject().put("type", "Epic-Story Link").put("to", "SCRUM-3")));
        // SCRUM-2 gives t2m 6 − 2 = 4 days and has no fields at all.
        worked("SCRUM-2", STORY, m1, 2, 3, 4, 6);
        issue("SCRUM-3", STORY, at(m1, 2, 9), OPEN); // not done: 0 days, still counted
        load();
        runService(m1);

        String detail = get("t2mltct?process=getReportDetail&boardId=1");
        // T2M averages the epic's 10, SCRUM-2's 4 and SCRUM-3's 0: 14 / 3 ≈ 4.67. With no earlier
        // month stored, the rolling column equals it.
        assertTrue(detail.contains("<tr><td>" + name(m1) + "</td><td>4.67</td><td>4.67</td>"), detail);
        String t2m = section(section(detail, "<h3>" + name(m1) + "</h3>", "</ul>"), "T2M JQL", "</li>");
        assertTrue(t2m.contains("SCRUM-1 = 10.0") && t2m.contains("SCRUM-2 = 4.0") && t2m.contains("SCRUM-3 = 0.0"), t2m);
    }

    @Test
    void metricReport() throws Exception
    {
        int year = now.getYear();
        YearMonth january = YearMonth.of(year, 1), march = YearMonth.of(year, 3);
        t2mParameters(STORY, "no");
        // SCRUM-1 gives t2m, lt and ct of 10, 8, 6 in January, and SCRUM-2 gives 6, 5, 3 in March.
        worked("SCRUM-1", STORY, january, 1, 3, 5, 11).put("fields", fields("Support", null));
        worked("SCRUM-2", STORY, march, 1, 2, 4, 7).put("fields", fields("Support", null));
        issue("SCRUM-3", HATA, at(january, 2, 9), OPEN, at(january, 3, 9), DONE);
        issue("SCRUM-4", HATA, at(january, 2, 9), OPEN, at(january, 20, 9), DONE);
        issue("SCRUM-5", HATA, at(january, 2, 9), OPEN, at(january, 31, 10), DONE); // on the month's last day
        issue("SCRUM-6", YENI_TALEP, at(january, 2, 9), OPEN, at(january, 10, 9), DONE);
        issue("SCRUM-7", YENI_TALEP, at(march, 2, 9), OPEN, at(march, 10, 9), DONE);
        // Board "0" is the default row: HATA counts as an incident, YENI_TALEP as a change, and no
        // status is excluded.
        NrabParametersObject nrab = new NrabParametersObject();
        nrab.setBoardId("0");
        nrab.setNewRequestItId(YENI_TALEP);
        nrab.setBugItId(HATA);
        nrab.setExceptionStatusesIds("");
        ((NrabParametersController) bean("NrabParametersControllerImpl")).createRecordInAOTable(nrab);
        load();
        runService(january);
        runService(march);

        assertMainPage("metricreport", "getReportDetail");
        // The page is read with the clock at March 20, which fixes the columns to January through
        // March of this year whatever the real date is.
        String detail = at(march.atDay(20).atTime(12, 0), () -> get("metricreport?process=getReportDetail&boardId=1"));
        assertTrue(detail.contains("<tr><th>Metric</th><th>Ocak</th><th>Şubat</th><th>Mart</th><th>Cumulative</th></tr>"), detail);
        // February was never run and shows 0.00. Cumulative is (10 + 6) / 2 = 8.
        assertTrue(detail.contains("<tr><th>Time To Market (Gün)</th><td>10</td><td>0.00</td><td>6</td><td>8</td></tr>"), detail);
        assertTrue(detail.contains("<tr><th>Lead Time (Gün)</th><td>8</td><td>0.00</td><td>5</td><td>6.5</td></tr>"), detail);
        assertTrue(detail.contains("<tr><th>Cycle Time (Gün)</th><td>6</td><td>0.00</td><td>3</td><td>4.5</td></tr>"), detail);
        // January has three HATA issues, counting SCRUM-5 closed on the 31st, against one
        // YENI_TALEP, giving 75% and 25%. March has only SCRUM-7. Cumulative is 3 of 5 = 60% and 2
        // of 5 = 40%.
        assertTrue(detail.contains("<tr><th>Incident (%)</th><td>75%</td><td>0.00%</td><td>0%</td><td>60%</td></tr>"), detail);
        assertTrue(detail.contains("<tr><th>Change (%)</th><td>25%</td><td>0.00%</td><td>100%</td><td>40%</td></tr>"), detail);
        assertEquals(403, refused(TestHost.get("admin:admin", "/plugins/servlet/metricreport?process=getReportDetail&boardId=3")));
        // a board with no stored month: its cumulative figures are 0
        String empty = at(march.atDay(20).atTime(12, 0), () -> get("metricreport?process=getReportDetail&boardId=4"));
        assertTrue(empty.contains("<tr><th>Time To Market (Gün)</th><td>0.00</td><td>0.00</td><td>0.00</td><td>0</td></tr>"), empty);
    }

    @Test
    void statusTimeKanban() throws Exception
    {
        YearMonth m1 = now.minusMonths(1);
        // SCRUM-1 spends 09:00 on the 2nd to 21:00 on the 3rd in BA Analysis, which is 1.5 days of
        // 24 hours, then 2.0 days in Development.
        issue("SCRUM-1", STORY, at(m1, 1, 9), OPEN, at(m1, 2, 9), BA_ANALYSIS, at(m1, 3, 21), DEVELOPMENT, at(m1, 5, 21), DONE);
        issue("SCRUM-2", STORY, at(m1, 1, 9), OPEN, at(m1, 10, 9), BA_ANALYSIS, at(m1, 11, 9), DEVELOPMENT, at(m1, 11, 15), DONE);
        // SCRUM-3 moves straight from Open to UAT, so BA Analysis shows it with 0.0 in the current
        // month.
        issue("SCRUM-3", STORY, at(now, 1, 9), OPEN, at(now, 1, 9), UAT, at(now, 1, 21), DONE);
        load();
        runService(m1);
        runService(now);

        assertMainPage("statustimekanban", "getReportDetail");
        String detail = get("statustimekanban?process=getReportDetail&boardId=2");
        assertEquals(403, refused(TestHost.get("admin:admin", "/plugins/servlet/statustimekanban?process=getReportDetail&boardId=3")));
        assertTrue(detail.contains("<tr><th>Status</th><th>" + name(now.minusMonths(2)) + "</th><th>" + name(m1) + "</th><th>" + name(now) + "</th></tr>"), detail);
        // Splitting on "<td>" leaves the status name at index 1 and the months from two back to
        // now at 2, 3 and 4.
        String[] ba = row(detail, "<tr id=\"status-baAnalysis\">").split("<td>");
        assertEquals("BA Analysis</td>", ba[1].trim());
        assertEquals("0</td>", ba[2].trim());
        // Each cell starts with the month's total of the issues' days, here 1.5 + 1.0 = 2.5,
        // followed by one line per issue.
        assertTrue(ba[3].startsWith("2.5<br>") && ba[3].contains("SCRUM-1 = 1.5") && ba[3].contains("SCRUM-2 = 1.0"), ba[3]);
        assertTrue(ba[4].startsWith("0<br>SCRUM-3 = 0.0"), ba[4]);
        String[] development = row(detail, "<tr id=\"status-development\">").split("<td>");
        assertTrue(development[3].startsWith("2.25<br>") && development[3].contains("SCRUM-1 = 2.0") && development[3].contains("SCRUM-2 = 0.25"), development[3]);
        assertTrue(row(detail, "<tr id=\"status-uat\">").contains("<td>0.5<br>SCRUM-3 = 0.5</td>"), detail);
        // the service stores status times for kanban boards only
        assertFalse(get("statustimekanban?process=getReportDetail&boardId=1").contains("SCRUM-"));
    }

    // ---- data and parameters

    /** An issue created at the first time in the first status, then moved at each later time to the status after it. */
    private JSONObject issue(String key, String type, Object... timesAndStatuses)
    {
        // Arguments alternate time and status. The first pair is the creation, and each later pair
        // is a status change from the previous status.
        String status = (String) timesAndStatuses[1];
        JSONArray history = new JSONArray();
        for (int i = 2; i < timesAndStatuses.length; i += 2)
        {
            String date = ((LocalDateTime) timesAndStatuses[i]).format(MINUTE), to = (String) timesAndStatuses[i + 1];
            history.put(new JSONObject().put("date", date).put("field", "status").put("from", status).put("to", to));
            // Moving into or out of Done adds a resolution change with only "to" or only "from"
            // set. SCRUM-3's Done-to-Canceled step in closedIssuesAging therefore clears its
            // resolution.
            if (to.equals(DONE) != status.equals(DONE))
            {
                history.put(new JSONObject().put("date", date).put("field", "resolution").put(to.equals(DONE) ? "to" : "from", "10000"));
            }
            status = to;
        }
        JSONObject issue = new JSONObject().put("key", key).put("type", type).put("status", status)
                .put("created", ((LocalDateTime) timesAndStatuses[0]).format(MINUTE)).put("history", history);
        if (status.equals(DONE))
        {
            issue.put("resolution", "10000");
        }
        issues.put(issue);
        return issue;
    }

    /** Created on day created of month, then BA Analysis, Development and Done on the other days, at 09:00. */
    private JSONObject worked(String key, String type, YearMonth month, int created, int analysis, int development, int done)
    {
        // All steps happen at 09:00, so every difference is a whole number of days.
        return issue(key, type, at(month, created, 9), OPEN, at(month, analysis, 9), BA_ANALYSIS, at(month, development, 9), DEVELOPMENT, at(month, done, 9), DONE);
    }

    private static JSONObject fields(String talepTuru, String projeSupport)
    {
        // Absent values are stored as JSON null, so the key is present with no value.
        return new JSONObject().put("customfield_10200", talepTuru == null ? JSONObject.NULL : talepTuru)
                .put("customfield_10201", projeSupport == null ? JSONObject.NULL : projeSupport);
    }

    private void load() throws Exception
    {
        // Board 3 belongs to the "Managers" group, which the admin user lacks; board 4 gets no
        // stored rows in any test.
        TestHost.data(new JSONObject("""
            {"users": [{"name": "admin", "password": "admin", "groups": ["TIQ Users"]}],
             "projects": [{"id": 10000, "key": "SCRUM"}],
             "statuses": [{"id": "1", "name": "Open"}, {"id": "3", "name": "In Progress"}, {"id": "10001", "name": "Done", "color": "green"},
                          {"id": "10002", "name": "BA Analysis"}, {"id": "10003", "name": "IT Analysis"}, {"id": "10004", "name": "Development"},
                          {"id": "10005", "name": "IT Test"}, {"id": "10006", "name": "BA Test"}, {"id": "10007", "name": "UAT"},
                          {"id": "10010", "name": "Canceled", "color": "green"}],
             "issueTypes": [{"id": "10000", "name": "Epic"}, {"id": "10001", "name": "Story"}, {"id": "10002", "name": "Task"},
                            {"id": "10004", "name": "Hata"}, {"id": "10005", "name": "Yeni Talep"}],
             "resolutions": [{"id": "10000", "name": "Done"}],
             "customFields": [{"id": "customfield_10200", "name": "Talep Türü", "type": "option"},
                              {"id": "customfield_10201", "name": "Proje/Support", "type": "option"}],
             "boards": [{"id": 1, "name": "Board 1", "type": "scrum", "jql": "project = SCRUM ORDER BY Rank ASC"},
                        {"id": 2, "name": "Board 2", "type": "kanban", "jql": "project = SCRUM ORDER BY Rank ASC"},
                        {"id": 3, "name": "Board 3", "type": "scrum", "jql": "project = SCRUM", "groups": ["Managers"]},
                        {"id": 4, "name": "Board 4", "type": "scrum", "jql": "project = SCRUM"}]}
            """).put("issues", issues).toString());
    }

    /** Default t2m (from Open), lt (from BA Analysis) and ct (from Development) parameters, each up to Done. */
    private static void t2mParameters(String issueTypes, String includeStory) throws Exception
    {
        // These are rows for board "default", while the aging and nrab defaults use board "0". The
        // same issue types and include-story flag go on all three rows.
        for (String[] type : new String[][] {{"t2m", OPEN}, {"lt", BA_ANALYSIS}, {"ct", DEVELOPMENT}})
        {
            T2mLtCtParameterObject row = new T2mLtCtParameterObject();
            row.setBoardId("default");
            row.setType(type[0]);
            row.setStartStatus(type[1]);
            row.setEndStatus(DONE);
            row.setIssueTypeId(issueTypes);
            row.setExceptionStatusId("");
            row.setIsIncludeStory(includeStory);
            ((T2mLtCtParameterController) bean("T2mLtCtParameterControllerImpl")).createRecordInAOTable(row);
        }
    }

    /** The default aging parameters: open Open and In Progress, closed Done, stories and tasks, Canceled left out. */
    private static void agingParameters() throws Exception
    {
        AgingParametersObject row = new AgingParametersObject();
        row.setBoardId("0");
        row.setOpenStatuses(OPEN + "," + IN_PROGRESS);
        row.setClosedStatuses(DONE);
        row.setIssueTypeId(STORY + "," + TASK);
        row.setExceptionStatusesIds(CANCELED);
        ((AgingParametersController) bean("AgingParametersControllerImpl")).createRecordInAOTable(row);
    }

    /** Runs the service as it runs in month: it stores that month's figures. */
    private static void runService(YearMonth month) throws Exception
    {
        // The clock sits at noon on the month's 1st, so the service stores figures for that month.
        // A fresh service instance is created and run on each call.
        at(month.atDay(1).atTime(12, 0), () -> {
            TestHost.host().createService("com.solvarel.jira.service.ReportDataUpdateService").run();
            return null;
        });
    }

    /** Calls action with Joda's clock, which the plugin reads for "now", set to time. */
    private static <T> T at(LocalDateTime time, Callable<T> action) throws Exception
    {
        // The fixed time is converted in the system zone, and the finally block returns Joda's
        // clock to real time even if the action fails.
        DateTimeUtils.setCurrentMillisFixed(time.atZone(ZoneId.systemDefault()).toInstant().toEpochMilli());
        try
        {
            return action.call();
        }
        finally
        {
            DateTimeUtils.setCurrentMillisSystem();
        }
    }

    private static LocalDateTime at(YearMonth month, int day, int hour)
    {
        return month.atDay(day).atTime(hour, 0);
    }

    @SuppressWarnings("unchecked")
    private static <T> T bean(String key) throws Exception
    {
        // The cast is unchecked, so a wrong type only fails where the result is assigned.
        return (T) TestHost.host().getBeanFactory().getBean(key);
    }

    // ---- pages

    private static void assertMainPage(String page, String process) throws Exception
    {
        String html = get(page);
        assertTrue(html.contains("<title>") && html.contains("<select id=\"boardId\"") && html.contains("<div id=\"detail\"></div>")
                && html.contains("process: '" + process + "'"), html);
    }

    private static String get(String pageAndQuery) throws Exception
    {
        return body(TestHost.get("admin:admin", "/plugins/servlet/" + pageAndQuery));
    }

    private static String post(String page, String... form) throws Exception
    {
        // Uses exactly the first two name/value pairs of form; any further ones are ignored.
        return body(TestHost.post("admin:admin", "/plugins/servlet/" + page, Map.of(form[0], form[1], form[2], form[3])));
    }

    /** The status of a response that shows no stored figures. */
    private static int refused(HttpResponse<String> response)
    {
        // Checks that a refusal carries no issue key before returning its status.
        assertFalse(response.body().contains("SCRUM-"), response.body());
        return response.statusCode();
    }

    private static String body(HttpResponse<String> response)
    {
        assertEquals(200, response.statusCode(), response.body());
        return response.body();
    }

    private static String name(YearMonth month)
    {
        return MONTHS[month.getMonthValue() - 1];
    }

    /** The row of html that starts with start, up to its closing tag. */
    private static String row(String html, String start)
    {
        return section(html, start, "</tr>");
    }

    private static String section(String html, String start, String end)
    {
        // A missing start fails the assertion; a missing end makes substring throw.
        int from = html.indexOf(start);
        assertTrue(from >= 0, start + " in " + html);
        return html.substring(from, html.indexOf(end, from));
    }
}
