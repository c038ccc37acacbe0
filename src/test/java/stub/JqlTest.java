/*
 * Loads a small data set and runs JQL strings through Jql.parse and Jql.search, comparing the keys
 * found, in order, with expected lists. The issues are built to split cases: ABC-5 turns Done in
 * March's last minute, ABC-6 finishes inside sprint 5 and ABC-1 after it, ABC-7 leaves the sprint,
 * ABC-3 is created after March, and XYZ-1 is outside the board's project.
 */
package stub;

import com.atlassian.jira.issue.Issue;

import java.util.List;
import java.util.stream.Collectors;

import org.json.JSONObject;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;

/* The host stand-in's JQL over a small data set: the forms the plugin builds. */
class JqlTest
{
    /**
     * The board's own JQL from the data set; appended after "and" it limits a query to project
     * ABC, which is what drops XYZ-1 from the board queries.
     */
    private static final String BOARD = "project = ABC ORDER BY Rank ASC";
    /**
     * A one-minute window at the end of March; the leading space lets it follow a clause directly.
     */
    private static final String END_MINUTE = " during (\"2026-03-31 23:58\", \"2026-03-31 23:59\")";

    @BeforeAll
    static void data()
    {
        JiraData.set(JiraData.parse(new JSONObject("""
            {
              "users": [{"name": "alice"}, {"name": "bob"}],
              "projects": [{"id": 10000, "key": "ABC"}, {"id": 10001, "key": "XYZ"}],
              "statuses": [{"id": 1, "name": "Open"}, {"id": 3, "name": "In Progress", "color": "yellow"},
                           {"id": 10001, "name": "Done", "color": "green"}, {"id": 6, "name": "Cancelled", "color": "green"}],
              "issueTypes": [{"id": 10001, "name": "Story"}, {"id": 10002, "name": "Bug"}, {"id": 10003, "name": "Task"},
                             {"id": 10100, "name": "Sub-task", "subtask": true}],
              "resolutions": [{"id": 1, "name": "Done"}, {"id": 2, "name": "Won't Do"}],
              "customFields": [{"id": "customfield_10100", "name": "Sprint", "type": "sprint"},
                               {"id": "customfield_10106", "name": "Story Points", "type": "number"},
                               {"id": "customfield_10200", "name": "Talep", "type": "option"}],
              "boards": [{"id": 1, "name": "ABC board", "jql": "project = ABC ORDER BY Rank ASC"}],
              "sprints": [{"id": 5, "boardId": 1, "name": "S5", "state": "CLOSED", "start": "2026-03-02 09:00",
                           "end": "2026-03-13 18:00", "complete": "2026-03-13 17:00"}],
              "issues": [
                {"key": "ABC-1", "type": 10001, "status": 10001, "resolution": 1, "created": "2026-02-20 10:00",
                 "fields": {"customfield_10100": [5], "customfield_10106": 3, "customfield_10200": "Yes"},
                 "history": [{"field": "Sprint", "from": "", "to": "5", "date": "2026-03-01 10:00"},
                             {"field": "status", "from": 1, "to": 3, "date": "2026-03-05 10:00"},
                             {"field": "status", "from": 3, "to": 10001, "date": "2026-03-20 10:00"},
                             {"field": "resolution", "from": null, "to": 1, "date": "2026-03-20 10:00"}],
                 "worklogs": [{"id": 1, "author": "alice", "start": "2026-03-06 10:00", "timeSpent": 3600}]},
                {"key": "ABC-2", "type": 10002, "status": 3, "created": "2026-02-25 10:00", "fields": {"customfield_10100": [5]},
                 "history": [{"field": "Sprint", "from": "", "to": "5", "date": "2026-03-04 10:00"},
                             {"field": "status", "from": 1, "to": 3, "date": "2026-03-10 10:00"}]},
                {"key": "ABC-3", "type": 10003, "status": 1, "created": "2026-04-02 10:00"},
                {"key": "ABC-4", "type": 10001, "status": 6, "resolution": 2, "created": "2026-02-01 10:00",
                 "history": [{"field": "status", "from": 1, "to": 6, "date": "2026-03-15 10:00"},
                             {"field": "resolution", "from": null, "to": 2, "date": "2026-03-15 10:00"}]},
                {"key": "ABC-5", "type": 10100, "status": 10001, "parent": "ABC-1", "created": "2026-03-03 10:00",
                 "history": [{"field": "status", "from": 1, "to": 10001, "date": "2026-03-31 23:59"}]},
                {"key": "ABC-6", "type": 10001, "status": 10001, "created": "2026-02-26 10:00", "fields": {"customfield_10100": [5]},
                 "history": [{"field": "status", "from": 3, "to": 10001, "date": "2026-03-12 10:00"}]},
                {"key": "ABC-7", "type": 10001, "status": 1, "created": "2026-02-26 10:00", "fields": {"customfield_10100": []},
                 "history": [{"field": "Sprint", "from": "5", "to": "", "date": "2026-03-06 10:00"}]},
                {"key": "XYZ-1", "type": 10001, "status": 10001, "created": "2026-02-26 10:00",
                 "history": [{"field": "status", "from": 1, "to": 10001, "date": "2026-03-10 10:00"}]}
              ]
            }""")));
    }

    private static List<String> keys(String jql)
    {
        // Keys come back in the order the search gives them, so each assertEquals on a list also
        // checks ordering, as the created DESC case shows.
        return Jql.search(Jql.parse(jql)).stream().map(Issue::getKey).collect(Collectors.toList());
    }

    @Test
    void statusChanged()
    {
        // the services' closed-issues query: changes to Done in March, end minute included, on the board
        assertEquals(List.of("ABC-1", "ABC-5", "ABC-6"),
                keys("status changed TO 10001 DURING (\"2026-03-01 00:00\" ,\"2026-03-31 23:59\")  and " + BOARD));
        // Done given by name and a start date with no time are both accepted; ending at 23:58
        // leaves out ABC-5.
        assertEquals(List.of("ABC-1", "ABC-6"), keys("status changed TO Done DURING (\"2026-03-01\", \"2026-03-31 23:58\") and " + BOARD));
        // T2M/LT/CT: the same with issue types, and a stray space inside the end date's quotes
        assertEquals(List.of("ABC-1", "ABC-6"),
                keys("status changed to 10001 during (\"2026-03-01 00:00\", \" 2026-03-31 23:59\") and issueType in ( 10001, 10002) and " + BOARD));
        // AFTER/BEFORE are strict, with yyyy/MM/dd dates
        assertEquals(List.of("ABC-6"), keys("issueType in ( 10001) and status not in ( 6) and status changed to 10001 AFTER \"2026/02/28\" BEFORE \"2026/03/13\" and " + BOARD));
        // There is no board clause here; ABC-1's resolution was set on March 20, outside the
        // window, and ABC-4's on March 15, inside it.
        assertEquals(List.of("ABC-4"), keys("resolution changed to (1, 2) AFTER \"2026/03/01\" BEFORE \"2026/03/16\" and issuetype = \"10001\""));
    }

    @Test
    void statusAndResolutionWas()
    {
        // the services' open-aging query: ABC-5 was Open in the window's first moment; ABC-3 did not exist yet
        assertEquals(List.of("ABC-2", "ABC-5", "ABC-7"), keys("status was not in ( 6)" + END_MINUTE + " and status was in (1, 3)" + END_MINUTE
                + " and issueType in ( 10001, 10002, 10100) and resolution was EMPTY DURING (\"2026-03-31 23:58\" ,\"2026-03-31 23:59\")  and " + BOARD));
        // Only ABC-4, Cancelled, and ABC-3, not yet created, are missing, so a was-not-in clause
        // does not match an issue that did not exist in the window.
        assertEquals(List.of("ABC-1", "ABC-2", "ABC-5", "ABC-6", "ABC-7", "XYZ-1"), keys("status was not in (6)" + END_MINUTE));
        assertEquals(List.of("ABC-2", "ABC-5", "ABC-7"), keys("status was in (Open, \"in progress\")" + END_MINUTE));
        // Resolution follows the resolution history, not the status: ABC-6 is Done but never got a
        // resolution, so it stays, while ABC-1 and ABC-4 are resolved by then.
        assertEquals(List.of("ABC-6", "ABC-7", "XYZ-1"), keys("resolution was EMPTY" + END_MINUTE + " and issuetype = Story"));
        // Unquoted dates and a one-day window are accepted; on March 1 neither ABC-1 nor ABC-4 was
        // resolved yet, so both are in.
        assertEquals(List.of("ABC-1", "ABC-4", "ABC-6", "ABC-7", "XYZ-1"), keys("resolution was EMPTY DURING (2026-03-01, 2026-03-01) and issuetype = Story"));
        // the services' closed-aging query
        assertEquals(List.of("ABC-1", "ABC-6"), keys("status was not in ( 6)" + END_MINUTE
                + " and issueType in ( 10001) and status changed to 10001 during (\"2026-03-01 00:00\", \" 2026-03-31 23:59\") and " + BOARD));
    }

    @Test
    void sprintFunctions()
    {
        // ABC-1 was In Progress when the sprint completed, though Done now
        assertEquals(List.of("ABC-6"), keys("issueFunction in completeInSprint(\"1\", \"5\")"));
        // ABC-7 left the sprint and ABC-6 is complete, which leaves ABC-1 and ABC-2.
        assertEquals(List.of("ABC-1", "ABC-2"), keys("issueFunction in incompleteInSprint(1, 5)"));
        // sprint = 5 leaves out ABC-7, whose sprint field is now empty, so the result equals the
        // incomplete set.
        assertEquals(List.of("ABC-1", "ABC-2"), keys("issueFunction not in completeInSprint(1, 5) and sprint = 5"));
        // ABC-1 was added before the start
        assertEquals(List.of("ABC-2"), keys("issueFunction in addedAfterSprintStart(\"1\", \"5\")"));
        assertEquals(List.of("ABC-7"), keys("issueFunction in removedAfterSprintStart(\"1\", \"5\")"));
        // cf[10100] addresses customfield_10100, the sprint list, and matches when the list holds
        // 5.
        assertEquals(List.of("ABC-1", "ABC-2", "ABC-6"), keys("cf[10100] = 5 AND issuetype not in (subTaskIssueTypes())"));
        // Every non-subtask issue in sprint 5 is either complete or incomplete, so excluding both
        // leaves nothing.
        assertEquals(List.of(), keys("sprint = 5 AND issuetype not in (subTaskIssueTypes()) AND issueFunction not in completeInSprint(1, 5)"
                + " AND issueFunction not in incompleteInSprint(1, 5)"));
    }

    @Test
    void otherFields()
    {
        assertEquals(List.of(), keys("issueType in (EMPTY) and status = 1"));
        assertEquals(List.of("ABC-1"), keys("worklogAuthor = alice"));
        assertEquals(List.of(), keys("worklogAuthor = bob"));
        // The option value is stored as "Yes", so this match on yes is case-insensitive.
        assertEquals(List.of("ABC-1"), keys("cf[10106] = 3 and cf[10200] = yes"));
        assertEquals(List.of(), keys("cf[10106] = 2"));
        // ABC-5 is the only subtask of ABC-1, and the missing space before ORDER BY must still
        // parse.
        assertEquals(List.of("ABC-5"), keys("issueFunction in subtasksOf(\"issuekey = ABC-1\") and status = 10001 and status not in(6)"
                + " and issuetype in (10100, 10003)ORDER BY resolutiondate ASC"));
        assertEquals(List.of(), keys("issueFunction in subtasksOf(\"key = ABC-2\")"));
        // The lower-case key still finds ABC-3, and created DESC puts it, created April 2, ahead
        // of XYZ-1, created February 26.
        assertEquals(List.of("ABC-3", "XYZ-1"), keys("project in (XYZ) or key = abc-3 ORDER BY created DESC"));
        // ABC-7 is Open but a Story, so only ABC-2, a Bug in progress, and ABC-3, an open Task,
        // remain.
        assertEquals(List.of("ABC-2", "ABC-3"), keys("status in (\"in progress\", Open) and (issuetype = Bug OR issuetype = Task)"));
    }

    @Test
    void unparseable()
    {
        // Each string must make Jql.parse throw IllegalArgumentException: a dangling and, an
        // unknown field, unbalanced brackets or quotes, an unknown function, an impossible date,
        // was with no window, a sprint function with one argument; the string is the failure
        // message.
        for (String jql : List.of("", " and status was in (1)" + END_MINUTE, "status = ", "status = 1 and ", "foo = 1", "(status = 1",
                "status = 1)", "status in (1, 2", "status = \"1", "issueFunction in nothing(1)", "status changed to 1 during (\"2026-13-45\", \"x\")",
                "status was in (1)", "issueFunction in completeInSprint(1)"))
        {
            assertThrows(IllegalArgumentException.class, () -> Jql.parse(jql), jql);
        }
    }
}
