/*
 * Runs the monthly report service and the Temp report service against a small Jira data set loaded
 * through the test host, then checks the rows they write to the ReportDatas table. Each test
 * starts from emptied board, report, t2m and aging tables, one default t2m parameter and one aging
 * parameter. It then enables boards through the controller or, for the Temp service, by inserting
 * row 1223 directly. Every issue date is relative to the first day of the current month, so the
 * expected day counts hold in whatever month the tests run.
 */
package com.solvarel.jira.service;

import com.solvarel.jira.SprintHealth.aosh.AgingParametersController;
import com.solvarel.jira.SprintHealth.aosh.AgingParametersObject;
import com.solvarel.jira.SprintHealth.aosh.BoardStatus;
import com.solvarel.jira.SprintHealth.aosh.BoardStatusController;
import com.solvarel.jira.SprintHealth.aosh.BoardStatusObject;
import com.solvarel.jira.SprintHealth.aosh.ReportDatas;
import com.solvarel.jira.SprintHealth.aosh.ReportDatasController;
import com.solvarel.jira.SprintHealth.aosh.T2mLtCtParameter;
import com.solvarel.jira.SprintHealth.aosh.T2mLtCtParameterController;
import com.solvarel.jira.SprintHealth.aosh.T2mLtCtParameterObject;
import com.atlassian.jira.ofbiz.DefaultOfBizConnectionFactory;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.time.LocalDate;
import java.time.YearMonth;
import java.time.temporal.ChronoUnit;
import java.util.Arrays;
import java.util.Locale;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import stub.TestHost;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

/* The two Jira services over a small data set: the figures they store in ReportDatas. */
class ReportDataUpdateServiceTest
{
    /**
     * Anchor for every date in the data set; negative offsets land in the previous month.
     */
    private static final LocalDate MONTH_START = LocalDate.now().withDayOfMonth(1);

    private BoardStatusController boardStatus;
    private ReportDatasController reportDatas;
    private T2mLtCtParameterController t2mParameters;

    /**
     * Joins the ISO date MONTH_START plus offset with a time. For example, offset -4 and 10:00
     * give the date four days before the month start, at 10:00.
     */
    private static String day(int offset, String time)
    {
        return MONTH_START.plusDays(offset) + " " + time;
    }

    /** A story done at 00:05 on the month's first day; it went In Progress startOffset days before. */
    private static String story(String key, String talepTuru, int startOffset)
    {
        // The story is created 20 days before the month start, moves from Open to In Progress at
        // day(-startOffset) and moves to Done at 00:05 on the first day. The tests therefore
        // expect startOffset days as its figure, e.g. 10 for SCRUM-1.
        return "{\"key\": \"" + key + "\", \"type\": 10001, \"status\": 10001, \"created\": \"" + day(-20, "10:00") + "\","
                + " \"fields\": {\"customfield_10200\": \"" + talepTuru + "\"}, \"history\": ["
                + "{\"field\": \"status\", \"from\": 1, \"to\": 3, \"date\": \"" + day(-startOffset, "10:00") + "\"},"
                + "{\"field\": \"status\", \"from\": 3, \"to\": 10001, \"date\": \"" + day(0, "00:05") + "\"}]}";
    }

    /** firstIssues: more issues, each followed by ", ", listed before the others. */
    private static void data(String secondTalepTuru, String firstIssues) throws Exception
    {
        // Besides the three SCRUM stories, SCRUM-3 has sat In Progress since 29 days before the
        // month start. KAN-1, on the kanban board, spends day -6 to -4 in BA Analysis and day -4
        // to 0 in Development.
        TestHost.data("{\"users\": [{\"name\": \"admin\"}], \"projects\": [{\"id\": 1, \"key\": \"SCRUM\"}, {\"id\": 2, \"key\": \"KAN\"}],"
                + " \"statuses\": [{\"id\": 1, \"name\": \"Open\"}, {\"id\": 3, \"name\": \"In Progress\"}, {\"id\": 10001, \"name\": \"Done\", \"color\": \"green\"},"
                + " {\"id\": 10002, \"name\": \"BA Analysis\"}, {\"id\": 10004, \"name\": \"Development\"}, {\"id\": 10010, \"name\": \"Canceled\"}],"
                + " \"issueTypes\": [{\"id\": 10000, \"name\": \"Epic\"}, {\"id\": 10001, \"name\": \"Story\"}],"
                + " \"customFields\": [{\"id\": \"customfield_10200\", \"name\": \"Talep Türü\", \"type\": \"option\"}],"
                + " \"boards\": [{\"id\": 1, \"name\": \"S\", \"type\": \"scrum\", \"jql\": \"project = SCRUM ORDER BY Rank ASC\"},"
                + " {\"id\": 2, \"name\": \"K\", \"type\": \"kanban\", \"jql\": \"project = KAN ORDER BY Rank ASC\"}],"
                + " \"issues\": [" + firstIssues + story("SCRUM-1", "Support", 10) + ", " + story("SCRUM-2", secondTalepTuru, 4) + ","
                + " {\"key\": \"SCRUM-3\", \"type\": 10001, \"status\": 3, \"created\": \"" + day(-30, "10:00") + "\","
                + "  \"history\": [{\"field\": \"status\", \"from\": 1, \"to\": 3, \"date\": \"" + day(-29, "10:00") + "\"}]},"
                + " {\"key\": \"KAN-1\", \"type\": 10001, \"status\": 10001, \"created\": \"" + day(-8, "10:00") + "\", \"history\": ["
                + "  {\"field\": \"status\", \"from\": 1, \"to\": 10002, \"date\": \"" + day(-6, "10:00") + "\"},"
                + "  {\"field\": \"status\", \"from\": 10002, \"to\": 10004, \"date\": \"" + day(-4, "10:00") + "\"},"
                + "  {\"field\": \"status\", \"from\": 10004, \"to\": 10001, \"date\": \"" + day(0, "00:05") + "\"}]}]}");
    }

    @BeforeEach
    void setUp() throws Exception
    {
        boardStatus = (BoardStatusController) TestHost.host().getBeanFactory().getBean("BoardStatusControllerImpl");
        reportDatas = (ReportDatasController) TestHost.host().getBeanFactory().getBean("ReportDatasControllerImpl");
        t2mParameters = (T2mLtCtParameterController) TestHost.host().getBeanFactory().getBean("T2mLtCtParameterControllerImpl");
        AgingParametersController agingParameters = (AgingParametersController) TestHost.host().getBeanFactory().getBean("AgingParametersControllerImpl");
        // Clears every table the services read or write, so rows left by another test cannot
        // change the figures.
        Arrays.stream(boardStatus.getAllEntriesFromAOTable()).forEach(boardStatus::deleteRecordFromAOTable);
        Arrays.stream(reportDatas.getAllEntriesFromAOTable()).forEach(reportDatas::deleteRecordFromAOTable);
        Arrays.stream(t2mParameters.getAllEntriesFromAOTable()).forEach(t2mParameters::deleteRecordFromAOTable);
        Arrays.stream(agingParameters.getAllEntriesFromAOTable()).forEach(agingParameters::deleteRecordFromAOTable);

        // The t2m default, stored under board id default, measures from In Progress (3) to Done
        // (10001), with empty issue type and exception lists and with stories included.
        T2mLtCtParameterObject t2m = new T2mLtCtParameterObject();
        t2m.setBoardId("default");
        t2m.setType("t2m");
        t2m.setStartStatus("3");
        t2m.setEndStatus("10001");
        t2m.setIssueTypeId("");
        t2m.setExceptionStatusId("");
        t2m.setIsIncludeStory("yes");
        t2mParameters.createRecordInAOTable(t2m);
        // The aging parameters sit under board id 0: In Progress counts as open, Done as closed,
        // the issue type is Story, and Canceled (10010) is the exception status.
        AgingParametersObject aging = new AgingParametersObject();
        aging.setBoardId("0");
        aging.setOpenStatuses("3");
        aging.setClosedStatuses("10001");
        aging.setIssueTypeId("10001");
        aging.setExceptionStatusesIds("10010");
        agingParameters.createRecordInAOTable(aging);
        // Loads the data set with SCRUM-2 typed Project and no extra issues; tests that need other
        // data reload it.
        data("Project", "");
    }

    private ReportDatas row(int boardId, String report, String type, YearMonth month)
    {
        // Looks a row up by board, report name, data type, month number and year, all passed as
        // strings. It returns null when no row matches, which the assertNull checks rely on.
        return reportDatas.getRecordFromAOTable(String.valueOf(boardId), report, type, String.valueOf(month.getMonthValue()), String.valueOf(month.getYear()));
    }

    private void enable(String boardId, String type)
    {
        BoardStatusObject board = new BoardStatusObject();
        board.setBoardId(boardId);
        board.setBoardName("Board " + boardId);
        board.setBoardType(type);
        boardStatus.createRecordInAOTable(board);
    }

    /** Board 1 as the row 1223 that the Temp service reads; the other service takes it as any enabled board. */
    private static void enable1223() throws Exception
    {
        // Writes through a raw JDBC connection rather than the controller, so the row gets the
        // fixed id 1223 that the Temp service reads.
        try (Connection connection = new DefaultOfBizConnectionFactory().getConnection();
             PreparedStatement insert = connection.prepareStatement("INSERT INTO boardstatus (id, boardid, boardname, boardtype) VALUES (?, ?, ?, ?)"))
        {
            insert.setInt(1, 1223);
            insert.setString(2, "1");
            insert.setString(3, "S");
            insert.setString(4, "scrum");
            insert.executeUpdate();
        }
    }

    @Test
    void runStoresTheMonthsFiguresOfEveryEnabledBoardAndASecondRunReplacesThem() throws Exception
    {
        enable("1", "scrum");
        enable("2", "kanban");
        YearMonth now = YearMonth.now();
        TestHost.host().createService(ReportDataUpdateService.class.getName()).run();

        // While SCRUM-2 is typed Project, only SCRUM-1 enters the t2m figure, so both the monthly
        // value and the data value are its 10 days.
        ReportDatas t2m = row(1, "t2mltct", "t2m", now);
        assertEquals(10.0, t2m.getMonthlyData());
        assertEquals(10.0, t2m.getData());
        assertTrue(t2m.getAdditionalInfo().endsWith("&&&{SCRUM-1=10.0}"), t2m.getAdditionalInfo());
        assertEquals(0.0, row(1, "t2mltct", "lt", now).getMonthlyData());
        // SCRUM-3 was created 30 days before the month start and is still In Progress, so its age
        // runs to the last day of this month.
        assertEquals(ChronoUnit.DAYS.between(MONTH_START.minusDays(30), now.atEndOfMonth()), row(1, "OpenIssueAging", "oldest", now).getData());
        assertEquals("SCRUM-3", row(1, "OpenIssueAging", "oldest", now).getAdditionalInfo());
        assertEquals(1.0, row(1, "OpenIssueAging", "totalIssue", now).getData());
        // The two closed SCRUM stories took 10 and 4 days, giving (10 + 4) / 2 = 7.
        assertEquals(2.0, row(1, "ClosedIssueAging", "totalIssue", now).getData());
        assertEquals(7.0, row(1, "ClosedIssueAging", "avarage", now).getData());
        // KAN-1 spent day -6 to day -4 in BA Analysis, which is 2 days. The scrum board gets no
        // StatusTime row.
        assertEquals(2.0, row(2, "StatusTime", "baAnalysis", now).getData());
        assertTrue(row(2, "StatusTime", "baAnalysis", now).getAdditionalInfo().contains("KAN-1=2.0"));
        assertNull(row(1, "StatusTime", "baAnalysis", now));

        // Retyping SCRUM-2 as Support lets it into the t2m average: (10 + 4) / 2 = 7. The second
        // run overwrites rather than adds, so a single t2m row remains for board 1.
        data("Support", "");
        TestHost.host().createService(ReportDataUpdateService.class.getName()).run();
        assertEquals(7.0, row(1, "t2mltct", "t2m", now).getMonthlyData());
        assertEquals(1, Arrays.stream(reportDatas.getAllEntriesFromAOTable())
                .filter(r -> r.getBoardId() == 1 && r.getDataType().equals("t2m")).count());
    }

    @Test
    void tempServiceFillsTheCurrentAndTenEarlierMonthsOfRow1223() throws Exception
    {
        // Only board 1 is behind row 1223. Board 2 is enabled the normal way, yet the Temp service
        // writes no row for it.
        enable1223();
        enable("2", "kanban");
        TestHost.host().createService(ReportDataUpdateServiceTemp.class.getName()).run();

        YearMonth month = YearMonth.now();
        assertEquals(10.0, row(1, "t2mltct", "t2m", month).getMonthlyData());
        // Eleven months, the current one and the ten before it, each get a closed aging row; the
        // month eleven back does not.
        for (int i = 0; i <= 10; i++)
        {
            assertNotNull(row(1, "ClosedIssueAging", "totalIssue", month.minusMonths(i)), month.minusMonths(i).toString());
        }
        assertNull(row(1, "ClosedIssueAging", "totalIssue", month.minusMonths(11)));
        assertNull(row(2, "t2mltct", "t2m", month));
    }

    @Test
    void withIncludeStoryNoAStoryListedAfterItsEpicLeavesTheAverage() throws Exception
    {
        // With stories excluded, a story linked under an epic drops out of the t2m figure.
        T2mLtCtParameter t2m = t2mParameters.getRecordFromAOTableByBoardIdAndType("default", "t2m");
        t2m.setIsIncludeStory("no");
        t2m.save();
        // SCRUM-0 becomes an epic: the replace swaps its issue type 10001 for 10000 and adds an
        // Epic-Story link to SCRUM-2. It is listed before the other issues and went In Progress 20
        // days before the month start.
        data("Support", story("SCRUM-0", "Support", 20).replace("10001, \"status\"", "10000, \"links\": [{\"type\": \"Epic-Story Link\", \"to\": \"SCRUM-2\"}], \"status\"") + ", ");
        enable1223();
        // Both services run in turn on the same data, and each must store the same average.
        for (Class<?> service : Arrays.asList(ReportDataUpdateServiceTemp.class, ReportDataUpdateService.class))
        {
            TestHost.host().createService(service.getName()).run();
            // Epic 20 days and SCRUM-1 10 days; the epic's story SCRUM-2 counts in neither sum nor divisor.
            assertEquals(15.0, row(1, "t2mltct", "t2m", YearMonth.now()).getMonthlyData(), service.getName());
        }
    }

    @Test
    void bothServicesStoreAFractionalAgingAverageUnderACommaDecimalLocale() throws Exception
    {
        // Adds SCRUM-4, a 2-day Project story, so the closed aging average becomes (10 + 4 + 2) /
        // 3 = 5.333..., stored as 5.33.
        data("Project", story("SCRUM-4", "Project", 2) + ", ");
        enable1223();
        Locale locale = Locale.getDefault();
        // The German locale writes decimals with a comma. The old default is put back in finally
        // so later tests do not inherit it.
        Locale.setDefault(Locale.GERMANY);
        try
        {
            for (Class<?> service : Arrays.asList(ReportDataUpdateServiceTemp.class, ReportDataUpdateService.class))
            {
                TestHost.host().createService(service.getName()).run();
                assertEquals(5.33, row(1, "ClosedIssueAging", "avarage", YearMonth.now()).getData(), service.getName());
            }
        }
        finally
        {
            Locale.setDefault(locale);
        }
    }
}
