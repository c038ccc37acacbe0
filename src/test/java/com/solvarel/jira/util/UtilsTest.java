/*
 * These tests check the rules in Utils. Pure date, string and JQL rules are called directly with
 * fixed inputs. Host-backed rules run after TestHost.data seeds statuses, boards and issue
 * history. One test drops the sprint table and refills it in a finally block so later tests still
 * find it. doPost is aimed at a local HttpServer that gives canned error replies.
 */
package com.solvarel.jira.util;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.atlassian.greenhopper.service.rapid.view.RapidViewService;
import com.atlassian.jira.ofbiz.DefaultOfBizConnectionFactory;
import com.solvarel.jira.model.TimeModel;
import com.sun.net.httpserver.HttpServer;

import java.net.InetSocketAddress;
import java.sql.Connection;
import java.sql.Statement;
import java.sql.Timestamp;
import java.util.List;
import java.util.Locale;
import java.util.Map;

import org.junit.jupiter.api.Test;

import stub.Host;
import stub.JiraData;
import stub.Jql;
import stub.TestHost;

/**
 * The rules in Utils, the host-backed ones over the stand-in. 2026-03-02 is a Monday. Constants may have no properties file on the
 * class path, so the status id that the JQL builders take from it is not asserted.
 */
class UtilsTest
{
    /**
     * Timestamp.valueOf needs the "yyyy-mm-dd hh:mm:ss" form, which every call here uses.
     */
    private static int workingMinutes(String start, String end)
    {
        return Utils.getWorkingMinutes(Timestamp.valueOf(start), Timestamp.valueOf(end));
    }

    @Test
    void workingMinutesCountOnlyWeekdaysFromNineToSix()
    {
        // Monday 10:30 to 18:00 gives 450 minutes and Tuesday 09:00 to 12:00 gives 180, for 630 in
        // total.
        assertEquals(630, workingMinutes("2026-03-02 10:30:00", "2026-03-03 12:00:00"));
        // Saturday and Sunday add nothing; Monday 09:00 to 12:00 remains
        assertEquals(180, workingMinutes("2026-03-07 10:00:00", "2026-03-09 12:00:00"));
        // a start after 18:00 drops the whole first day
        assertEquals(180, workingMinutes("2026-03-02 19:00:00", "2026-03-03 12:00:00"));
        // an end before 09:00 drops the whole last day
        assertEquals(450, workingMinutes("2026-03-02 10:30:00", "2026-03-03 08:00:00"));
        // An end before the start gives 0, not a negative count.
        assertEquals(0, workingMinutes("2026-03-03 12:00:00", "2026-03-02 10:30:00"));
    }

    @Test
    void previousMonthWrapsJanuaryIntoDecember()
    {
        // Month 1 wraps to month 12 of the previous year. Other months just step back by one
        // within the same year.
        TimeModel january = Utils.getPreviousMonth(1, 2026);
        assertEquals(12, january.getMonth());
        assertEquals(2025, january.getYear());
        TimeModel march = Utils.getPreviousMonth(3, 2026);
        assertEquals(2, march.getMonth());
        assertEquals(2026, march.getYear());
    }

    @Test
    void convertStringToListSplitsOnCommasWithoutTrimming()
    {
        // An empty string gives an empty list, not a list holding one empty element.
        assertTrue(Utils.convertStringToList("").isEmpty());
        // The whitespace after a comma is kept, so " 2" keeps its leading space.
        assertEquals(List.of("1", " 2", "3"), Utils.convertStringToList("1, 2,3"));
    }

    @Test
    void jqlDateShiftsDaysAndRewritesTheFormat() throws Exception
    {
        // The input is dd.MM.yyyy and the output is yyyy/MM/dd. The shift crosses month ends: 30
        // January plus 3 is 2 February, and because 2026 is not a leap year, 1 March minus 1 is 28
        // February.
        assertEquals("2026/03/05", Utils.getJqlDate("01.03.2026", 4));
        assertEquals("2026/02/02", Utils.getJqlDate("30.01.2026", 3));
        assertEquals("2026/02/28", Utils.getJqlDate("01.03.2026", -1));
    }

    @Test
    void jqlBuildersWithEmptyLists() throws Exception
    {
        String closedNewRequestAndBug = Utils.prepareClosedNewRequestAndBugJQL(List.of(), List.of(), List.of(), "2026/03/01", "2026/03/31");
        // An empty issue type list is rendered as EMPTY, and empty exception statuses leave out
        // the "status not in" clause.
        assertTrue(closedNewRequestAndBug.startsWith("issueType in (EMPTY) and status changed to "));
        assertTrue(closedNewRequestAndBug.endsWith(" AFTER \"2026/03/01\" BEFORE \"2026/03/31\""));
        assertFalse(closedNewRequestAndBug.contains("status not in"));

        // The status id is passed in directly here, so the whole string can be asserted. The space
        // before the end date inside the quotes is part of the expected output.
        assertEquals("status changed to 6 during (\"2026/03/01 00:00\", \" 2026/03/31 23:59\")",
                Utils.prepareT2mLtCtJQL("6", "2026/03/01", "2026/03/31", List.of()));

        // With every list empty, the open-aging builder returns an empty query.
        assertEquals("", Utils.prepareIssueAgingJQLForOpen(List.of(), List.of(), List.of(), "2026/03/01", "2026/03/31"));

        String closedAging = Utils.prepareIssueAgingJQLForClosed(List.of(), List.of(), List.of(), "2026/03/01", "2026/03/31");
        assertTrue(closedAging.contains("status changed to "));
        assertTrue(closedAging.endsWith(" during (\"2026/03/01 00:00\", \" 2026/03/31 23:59\")"));
        assertFalse(closedAging.contains("issueType"));
        assertFalse(closedAging.contains("status was not in"));
        // without exception statuses the queries are still valid JQL
        Jql.parse(closedAging);
        // Given one status id, the open-aging query parses as JQL.
        Jql.parse(Utils.prepareIssueAgingJQLForOpen(List.of("3"), List.of(), List.of(), "2026/03/01", "2026/03/31"));
    }

    @Test
    void hostRulesKeepLaterFilterClausesParseDaysUnderCommaLocaleAndSurviveAFailedSprintQuery() throws Exception
    {
        TestHost.data("""
            {"statuses": [{"id": 1, "name": "Open"}, {"id": 3, "name": "In Progress"}, {"id": 10001, "name": "Done"}],
             "issueTypes": [{"id": 10001, "name": "Story"}],
             "boards": [{"id": 1, "name": "B", "jql": "project = A AND issuetype in (10001) AND status in (1, 3) ORDER BY Rank ASC"}],
             "issues": [{"key": "A-1", "type": 10001, "status": 10001, "history": [{"field": "status", "from": 1, "to": 3, "date": "2026-03-02 10:00"},
                                                                                 {"field": "status", "from": 3, "to": 10001, "date": "2026-03-02 12:30"}]}]}
            """);
        // The board filter loses its issuetype clause but keeps the clauses after it and the ORDER
        // BY.
        assertEquals("project = A AND status in (1, 3) ORDER BY Rank ASC", Utils.getBoardFilterJql("1", new RapidViewService(), null));

        Locale locale = Locale.getDefault();
        // The Turkish locale writes decimals with a comma. The In Progress span from 10:00 to
        // 12:30 is 150 minutes, which over a 540-minute working day is 0.2777, expected as 0.28.
        Locale.setDefault(new Locale("tr", "TR"));
        try
        {
            // 150 minutes are 0.28 working days
            assertEquals(0.28, Utils.calculateHoursBetweenTwoStatus("3", "10001", JiraData.get().issuesByKey.get("A-1")).get("days"));
        }
        finally
        {
            // The default locale is restored so that other tests do not run under the Turkish one.
            Locale.setDefault(locale);
        }

        try (Connection connection = new DefaultOfBizConnectionFactory().getConnection(); Statement statement = connection.createStatement())
        {
            // Dropping the table makes the sprint query fail. The method is expected to return an
            // empty list instead of throwing.
            statement.execute("DROP TABLE \"AO_60DB71_SPRINT\"");
            assertTrue(Utils.getCompletedSprintsFromDatabase("1").isEmpty());
        }
        finally
        {
            // The table is refilled even when an assertion fails, so later tests still find their
            // sprints.
            Host.fillSprintTable();
        }
    }

    @Test
    void errorStatusWithoutErrorsObjectGivesErrorMessagesOrTheBody() throws Exception
    {
        // Port 0 lets the system pick a free port, which is read back for the URL.
        HttpServer server = HttpServer.create(new InetSocketAddress("localhost", 0), 0);
        // Each context answers 400 with a fixed ASCII body, so its character length equals its
        // byte count.
        Map.of("/named", "{\"errorMessages\":\"Bad item\"}", "/empty", "{}").forEach((path, body) -> server.createContext(path, exchange -> {
            exchange.sendResponseHeaders(400, body.length());
            exchange.getResponseBody().write(body.getBytes());
            exchange.close();
        }));
        server.start();
        try
        {
            String url = "http://localhost:" + server.getAddress().getPort();
            Response named = Utils.doPost(url + "/named", "{}");
            assertEquals(400, named.getResponseCode());
            // When errorMessages is a string, that string becomes the response.
            assertEquals("Bad item", named.getResponse());
            // When there is no error field, the whole body is returned.
            assertEquals("{}", Utils.doPost(url + "/empty", "{}").getResponse());
        }
        finally
        {
            // stop(0) closes the server without waiting for open exchanges.
            server.stop(0);
        }
    }
}
