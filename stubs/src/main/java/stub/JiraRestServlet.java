/*
 * Stand-in for the three host REST calls that the plugin's pages make (not the host's code),
 * answered from JiraData: the board list, a board's sprints and the velocity chart.
 */
package stub;

import com.atlassian.greenhopper.service.sprint.Sprint;
import com.atlassian.jira.issue.Issue;
import com.atlassian.jira.issue.fields.CustomField;

import java.io.IOException;
import java.util.Date;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.servlet.http.HttpServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.json.JSONArray;
import org.json.JSONObject;

public class JiraRestServlet extends HttpServlet
{
    private static final Pattern BOARD_SPRINTS = Pattern.compile("/board/(\\d+)/sprint/?");

    @Override
    protected void doGet(HttpServletRequest req, HttpServletResponse resp) throws IOException
    {
        String path = req.getPathInfo() == null ? "" : req.getPathInfo();
        JiraData data = JiraData.get();
        JSONObject answer = new JSONObject();
        Matcher boardSprints = BOARD_SPRINTS.matcher(path);
        // The board list comes back whole with isLast true, and startAt and maxResults in the
        // query are not read, whereas Jira's agile REST API pages this list, 50 boards at a time
        // by default.
        if (req.getServletPath().startsWith("/rest/agile") && path.matches("/board/?"))
        {
            JSONArray values = new JSONArray();
            for (JiraData.Board board : data.boards.values())
            {
                values.put(new JSONObject().put("id", board.id).put("name", board.name).put("type", board.type));
            }
            answer.put("values", values).put("isLast", true).put("startAt", 0).put("maxResults", values.length());
        }
        else if (req.getServletPath().startsWith("/rest/agile") && boardSprints.matches())
        {
            JSONArray values = new JSONArray();
            for (Sprint sprint : data.sprints.values())
            {
                // A board that does not exist gives an empty list here, where Jira answers 404.
                // The state filter and paging parameters of Jira's sprint call are not read
                // either.
                if (sprint.getRapidViewId() == Long.parseLong(boardSprints.group(1)))
                {
                    values.put(new JSONObject().put("id", sprint.getId()).put("name", sprint.getName())
                            .put("state", sprint.getState().toLowerCase()).put("originBoardId", sprint.getRapidViewId())
                            .putOpt("startDate", iso(sprint.getStartDate())).putOpt("endDate", iso(sprint.getEndDate()))
                            .putOpt("completeDate", iso(sprint.getCompleteDate())));
                }
            }
            answer.put("values", values).put("isLast", true).put("startAt", 0).put("maxResults", values.length());
        }
        else if (path.equals("/rapid/charts/velocity") && req.getParameter("rapidViewId") != null)
        {
            String boardId = req.getParameter("rapidViewId");
            JSONArray sprints = new JSONArray();
            JSONObject entries = new JSONObject();
            for (Sprint sprint : data.sprints.values())
            {
                if (String.valueOf(sprint.getRapidViewId()).equals(boardId) && sprint.isClosed())
                {
                    String id = String.valueOf(sprint.getId());
                    // Committed at the start: in the sprint or removed later, and not added after the start.
                    // Sub-tasks count in neither figure.
                    String noSubTasks = " AND issuetype not in (subTaskIssueTypes())";
                    String notAddedNorSubTask = " AND issueFunction not in addedAfterSprintStart(" + boardId + ", " + id + ")" + noSubTasks;
                    Set<Issue> committed = new HashSet<>(search("sprint = " + id + notAddedNorSubTask));
                    committed.addAll(search("issueFunction in removedAfterSprintStart(" + boardId + ", " + id + ")" + notAddedNorSubTask));
                    double estimated = storyPoints(committed);
                    double completed = storyPoints(search("issueFunction in completeInSprint(" + boardId + ", " + id + ")" + noSubTasks));
                    sprints.put(new JSONObject().put("id", sprint.getId()).put("name", sprint.getName()).put("state", sprint.getState()));
                    entries.put(id, new JSONObject().put("estimated", value(estimated)).put("completed", value(completed)));
                }
            }
            answer.put("sprints", sprints).put("velocityStatEntries", entries);
        }
        else
        {
            resp.sendError(HttpServletResponse.SC_NOT_FOUND);
            return;
        }
        resp.setContentType("application/json;charset=UTF-8");
        resp.getWriter().write(answer.toString());
    }

    private static List<Issue> search(String jql)
    {
        return Jql.search(Jql.parse(jql));
    }

    private static double storyPoints(Iterable<Issue> issues)
    {
        double sum = 0;
        for (CustomField field : JiraData.get().customFields.values())
        {
            if (field.getName().equalsIgnoreCase("Story Points"))
            {
                for (Issue issue : issues)
                {
                    Object value = issue.getCustomFieldValue(field);
                    sum += value instanceof Number ? ((Number) value).doubleValue() : 0;
                }
            }
        }
        return sum;
    }

    private static JSONObject value(double number)
    {
        return new JSONObject().put("value", number).put("text", number == Math.rint(number) ? String.valueOf((long) number) : String.valueOf(number));
    }

    private static String iso(Date date)
    {
        return date == null ? null : new java.text.SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss.SSSZ").format(date);
    }
}
