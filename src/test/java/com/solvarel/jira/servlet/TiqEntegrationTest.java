/*
 * These integration tests drive the TIQ servlet over HTTP through TestHost. Each test seeds users,
 * projects, issues and worklogs, empties the sent-worklog store, then posts forms and checks the
 * HTML that comes back. The private helpers post with "user:password" credentials and pull row
 * ids, table cells and span text out of the page with regexes. The sent flag, project names,
 * totals and stored response messages are checked on the page and also in the controller bean's
 * table.
 */
package com.solvarel.jira.servlet;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.solvarel.jira.SprintHealth.aosh.SendedWorklogs;
import com.solvarel.jira.SprintHealth.aosh.SendedWorklogsController;

import java.time.LocalDate;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import stub.TestHost;

/**
 * The TIQ page over HTTP: admin's worklogs of this month on SCRUM-1 (9001: 1.5 h, 9002: 0.5 h, 9005 last month),
 * "j doe"'s 9003 on the same issue (a name with a space), and admin's 9004 on SCRUM-3, a sub-task whose parent's "İlgili Proje" is ZZZ,
 * a project the TIQ stand-in does not know.
 */
class TiqEntegrationTest
{
    private static final String PATH = "/plugins/servlet/tiqentegration";
    /**
     * FIRST is the first day of the current month, so START and END cover the whole month.
     * lengthOfMonth handles short months, so END is day 28 or 29 in February.
     */
    private static final LocalDate FIRST = LocalDate.now().withDayOfMonth(1);
    private static final String START = FIRST.toString();
    private static final String END = FIRST.withDayOfMonth(FIRST.lengthOfMonth()).toString();

    /**
     * Taken from the host's bean factory in setUp. It is used both to clear stored send records
     * and to check what a send stored.
     */
    private SendedWorklogsController sended;

    @BeforeEach
    void setUp() throws Exception
    {
        // The placeholders are filled with FIRST (%1$s), the next day (%2$s) and the same day a
        // month earlier (%3$s), so the worklog dates move with the current month. FIRST plus one
        // day always stays inside the month.
        TestHost.data("""
                {"users": [{"name": "admin", "displayName": "Admin User", "password": "admin", "groups": ["TIQ Users"]},
                           {"name": "j doe", "displayName": "John Doe", "password": "jdoe", "groups": []}],
                 "projects": [{"id": 10000, "key": "SCRUM", "name": "Scrum Project"}, {"id": 10900, "key": "ZZZ", "name": "Unknown ERP"}],
                 "statuses": [{"id": "3", "name": "In Progress", "color": "yellow"}],
                 "issueTypes": [{"id": "10001", "name": "Story"}, {"id": "10100", "name": "ABAP Geliştirme", "subtask": true}],
                 "customFields": [{"id": "customfield_10202", "name": "İlgili Proje", "type": "project"}],
                 "issues": [
                   {"key": "SCRUM-1", "id": 20001, "type": "10001", "status": "3", "summary": "Story one", "worklogs": [
                     {"id": 9001, "author": "admin", "start": "%1$s 10:00", "timeSpent": 5400, "comment": "first"},
                     {"id": 9002, "author": "admin", "start": "%2$s 11:00", "timeSpent": 1800, "comment": "second"},
                     {"id": 9003, "author": "j doe", "start": "%1$s 12:00", "timeSpent": 3600, "comment": "other user"},
                     {"id": 9005, "author": "admin", "start": "%3$s 10:00", "timeSpent": 3600, "comment": "last month"}]},
                   {"key": "SCRUM-2", "id": 20002, "type": "10001", "status": "3", "summary": "ZZZ story", "fields": {"customfield_10202": "ZZZ"}},
                   {"key": "SCRUM-3", "id": 20003, "type": "10100", "status": "3", "summary": "ZZZ sub-task", "parent": "SCRUM-2", "worklogs": [
                     {"id": 9004, "author": "admin", "start": "%1$s 14:00", "timeSpent": 3600, "comment": "refused"}]}]}
                """.formatted(FIRST, FIRST.plusDays(1), FIRST.minusMonths(1)));
        // The bean is looked up by its registered name and cast to the controller type so its
        // table methods can be called.
        sended = (SendedWorklogsController) TestHost.host().getBeanFactory().getBean("SendedWorklogsControllerImpl");
        // Every stored record is deleted so each test starts with nothing marked as sent.
        // Otherwise a send from an earlier test would show as "Yes".
        for (SendedWorklogs row : sended.getAllEntriesFromAOTable())
        {
            sended.deleteRecordFromAOTable(row);
        }
    }

    @Test
    void sendsTwoWorklogsAndListsThemAsSent() throws Exception
    {
        // A plain GET renders only the filter form, with the project option, the sent selector and
        // an empty detail div.
        String page = TestHost.get("admin:admin", PATH).body();
        assertTrue(page.contains("<option value=\"10000\">Scrum Project (SCRUM)</option>") && page.contains("id=\"slcIsSend\"")
                && page.contains("<div id=\"detail\"></div>"), page);

        // An empty slcIsSend lists sent and unsent rows together. With both projects and this
        // month's range, the list is admin's 9001, 9002 and 9004. 9003 belongs to another user and
        // 9005 falls outside the range.
        String list = detail("admin:admin", Map.of("projectId", "10000,10900", "startDateVal", START, "endDateVal", END, "slcIsSend", ""));
        assertEquals(List.of("9001", "9002", "9004"), rowIds(list));
        assertEquals("No", cell(list, "9001", "isSend"));

        Map<String, String> send = new HashMap<>(Map.of("projectId", "10000,10900", "startDateVal", START, "endDateVal", END, "slcIsSend", ""));
        send.put("process", "sendToTiq");
        send.put("selectedWorklogList", "9001,9002,9003"); // 9003 is not admin's own: it is not sent
        // Without credentials the post is answered with 302, and the next assertion checks that
        // nothing was stored.
        assertEquals(302, TestHost.post(null, PATH, send).statusCode());
        assertEquals(0, sended.getAllEntriesFromAOTable().length);
        // The same form posted as admin carries out the send and returns the refreshed list.
        String sent = detail("admin:admin", send);
        assertTrue(sent.contains("<span id=\"errorMessage\">Sended</span>") && !sent.contains("id=\"error\""), sent);
        assertEquals(List.of("9001", "9002", "9004"), rowIds(sent));
        assertEquals("Yes", cell(sent, "9001", "isSend"));
        assertEquals("Yes", cell(sent, "9002", "isSend"));
        // 9004 was not in selectedWorklogList, so it stays unsent.
        assertEquals("No", cell(sent, "9004", "isSend"));
        // 5400 seconds, which is 1.5 h, is shown as 2.
        assertEquals("2", cell(sent, "9001", "timeSpent"));
        assertEquals("Scrum Project", cell(sent, "9001", "projectName"));
        assertEquals("Unknown ERP", cell(sent, "9004", "projectName"));
        // totalSendedWorklogCount counts rows (2). The other two totals, 4 and 3, are hour figures
        // and are larger than the exact 3 h and 2 h.
        assertEquals("4", span(sent, "totalWorklog"));
        assertEquals("3", span(sent, "totalSendedWorklog"));
        assertEquals("2", span(sent, "totalSendedWorklogCount"));
        assertEquals(2, sended.getAllEntriesFromAOTable().length);
        // The stored record keeps the service's response text for each sent worklog.
        assertEquals("Sended", sended.getRecordFromAOTableByWorklogId("9002").getResponseMessage());

        // Filtering SCRUM on "No" leaves nothing, because both of admin's rows there were sent.
        String unsent = detail("admin:admin", Map.of("projectId", "10000", "startDateVal", START, "endDateVal", END, "slcIsSend", "No"));
        assertEquals(List.of(), rowIds(unsent));
    }

    @Test
    void refusedItemShowsItsMessageAndStaysUnsent() throws Exception
    {
        // Filtering on 10900 alone lists 9004, whose project comes from its parent's İlgili Proje
        // field rather than from its own issue.
        Map<String, String> send = new HashMap<>(Map.of("projectId", "10900", "startDateVal", START, "endDateVal", END, "slcIsSend", "No"));
        send.put("process", "sendToTiq");
        send.put("selectedWorklogList", "9004");
        String html = detail("admin:admin", send);
        assertTrue(html.contains("id=\"error\"") && html.contains("<span id=\"errorMessage\">Project ZZZ is not known</span>"), html);
        assertEquals(List.of("9004"), rowIds(html));
        assertEquals("No", cell(html, "9004", "isSend"));
        // The refusal message is shown on the row even though the row stays unsent.
        assertEquals("Project ZZZ is not known", cell(html, "9004", "sendedMessage"));
        assertEquals("0", span(html, "totalSendedWorklogCount"));
    }

    @Test
    void listsOnlyTheLoggedInUsersWorklogs() throws Exception
    {
        // An empty form applies no date or project filter, so 9005 from last month appears too.
        // Rows come in the order they were seeded.
        assertEquals(List.of("9003"), rowIds(detail("j doe:jdoe", Map.of())));
        assertEquals(List.of("9001", "9002", "9005", "9004"), rowIds(detail("admin:admin", Map.of())));
    }

    /**
     * The helper fails with the body as its message unless the status is 200, so later assertions
     * always work on a rendered page.
     */
    private static String detail(String user, Map<String, String> form) throws Exception
    {
        var response = TestHost.post(user, PATH, form);
        assertEquals(200, response.statusCode(), response.body());
        return response.body();
    }

    private static List<String> rowIds(String html)
    {
        List<String> ids = new ArrayList<>();
        // Ids are collected in document order, which lets the tests compare the list order
        // exactly.
        Matcher m = Pattern.compile("<tr id=\"worklog-(\\d+)\"").matcher(html);
        while (m.find())
        {
            ids.add(m.group(1));
        }
        return ids;
    }

    private static String cell(String html, String worklogId, String name)
    {
        // The search is narrowed to one row, from its opening tag to the first following </tr>. If
        // the row is missing, indexOf gives -1 and substring throws.
        String row = html.substring(html.indexOf("<tr id=\"worklog-" + worklogId + "\""));
        row = row.substring(0, row.indexOf("</tr>"));
        // The name goes into the regex unescaped, and [^<]* matches only cells whose content is
        // plain text.
        Matcher m = Pattern.compile("<td class=\"" + name + "\"[^>]*>([^<]*)</td>").matcher(row);
        assertTrue(m.find(), row);
        return m.group(1);
    }

    private static String span(String html, String id)
    {
        // Only the first span with this id is read.
        Matcher m = Pattern.compile("<span id=\"" + id + "\">([^<]*)</span>").matcher(html);
        assertTrue(m.find(), html);
        return m.group(1);
    }
}
