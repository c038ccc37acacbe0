/*
 * The host stand-in's data: users, projects, statuses, issue types, resolutions, custom fields,
 * boards, sprints and issues with their histories, worklogs and links, held in memory and loaded
 * from a JSON data file (its format is in the README). Not part of the plugin.
 */
package stub;

import com.atlassian.greenhopper.service.sprint.Sprint;
import com.atlassian.jira.bc.project.component.ProjectComponent;
import com.atlassian.jira.issue.Issue;
import com.atlassian.jira.issue.changehistory.ChangeHistory;
import com.atlassian.jira.issue.customfields.option.LazyLoadedOption;
import com.atlassian.jira.issue.fields.CustomField;
import com.atlassian.jira.issue.history.ChangeItemBean;
import com.atlassian.jira.issue.issuetype.IssueType;
import com.atlassian.jira.issue.link.IssueLink;
import com.atlassian.jira.issue.resolution.Resolution;
import com.atlassian.jira.issue.status.Status;
import com.atlassian.jira.issue.worklog.Worklog;
import com.atlassian.jira.project.Project;
import com.atlassian.jira.user.ApplicationUser;

import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.sql.Timestamp;
import java.time.LocalDate;
import java.time.LocalDateTime;
import java.time.LocalTime;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.json.JSONArray;
import org.json.JSONObject;

public class JiraData
{
    private static volatile JiraData current = new JiraData();

    public final Map<String, ApplicationUser> users = new LinkedHashMap<>();
    public final Set<String> groups = new HashSet<>();
    public final Map<String, Project> projects = new LinkedHashMap<>();
    public final Map<String, List<ProjectComponent>> components = new HashMap<>();
    public final Map<String, Status> statuses = new LinkedHashMap<>();
    public final Map<String, IssueType> issueTypes = new LinkedHashMap<>();
    public final Map<String, Resolution> resolutions = new LinkedHashMap<>();
    public final Map<String, CustomField> customFields = new LinkedHashMap<>();
    public final Map<Long, Board> boards = new LinkedHashMap<>();
    public final Map<Long, Sprint> sprints = new LinkedHashMap<>();
    public final List<Issue> issues = new ArrayList<>();
    public final Map<String, Issue> issuesByKey = new HashMap<>();
    public final Map<String, List<ChangeHistory>> histories = new HashMap<>();
    public final List<IssueLink> links = new ArrayList<>();
    public final Map<Long, Worklog> worklogs = new LinkedHashMap<>();

    /** A board and the saved filter behind it; groups, when not empty, are the only ones whose members may see it. */
    public static class Board
    {
        public final Long id;
        public final String name;
        public final String type;
        public final Long filterId;
        public final String jql;
        public final Set<String> groups;

        public Board(Long id, String name, String type, Long filterId, String jql, Set<String> groups)
        {
            this.id = id;
            this.name = name;
            this.type = type;
            this.filterId = filterId;
            this.jql = jql;
            this.groups = groups;
        }
    }

    public static JiraData get()
    {
        return current;
    }

    public static void set(JiraData data)
    {
        current = data;
    }

    public static JiraData load(InputStream in) throws IOException
    {
        return parse(new JSONObject(new String(in.readAllBytes(), StandardCharsets.UTF_8)));
    }

    private static final Pattern RELATIVE = Pattern.compile("\\s*([+-]\\d+)d(?:\\s+(\\d{1,2}:\\d{2}))?\\s*");

    /** A date as "-40d 10:00" (days from today, at that time), "2026-03-01 10:00" or "2026-03-01". */
    public static Timestamp date(String text)
    {
        if (text == null || text.isEmpty())
        {
            return null;
        }
        Matcher relative = RELATIVE.matcher(text);
        if (relative.matches())
        {
            LocalTime time = relative.group(2) == null ? LocalTime.of(9, 0) : LocalTime.parse(relative.group(2).length() == 4 ? "0" + relative.group(2) : relative.group(2));
            return Timestamp.valueOf(LocalDate.now().plusDays(Long.parseLong(relative.group(1))).atTime(time));
        }
        String trimmed = text.trim();
        if (trimmed.length() == 10)
        {
            return Timestamp.valueOf(LocalDate.parse(trimmed).atStartOfDay());
        }
        return Timestamp.valueOf(LocalDateTime.parse(trimmed.replace(' ', 'T')));
    }

    public static JiraData parse(JSONObject json)
    {
        JiraData data = new JiraData();
        for (JSONObject user : objects(json, "users"))
        {
            Set<String> userGroups = new LinkedHashSet<>(strings(user.optJSONArray("groups")));
            data.groups.addAll(userGroups);
            data.users.put(user.getString("name"), new ApplicationUser(user.getString("name"),
                    user.optString("displayName", user.getString("name")), user.optString("password", null), userGroups));
        }
        for (JSONObject project : objects(json, "projects"))
        {
            String key = project.getString("key");
            data.projects.put(key, new Project(project.getLong("id"), key, project.optString("name", key)));
            List<ProjectComponent> projectComponents = new ArrayList<>();
            for (String component : strings(project.optJSONArray("components")))
            {
                projectComponents.add(new ProjectComponent(component));
            }
            data.components.put(key, projectComponents);
        }
        for (JSONObject status : objects(json, "statuses"))
        {
            data.statuses.put(status.get("id").toString(), new Status(status.get("id").toString(), status.getString("name"), status.optString("color", "blue-gray")));
        }
        for (JSONObject type : objects(json, "issueTypes"))
        {
            data.issueTypes.put(type.get("id").toString(), new IssueType(type.get("id").toString(), type.getString("name"), type.optBoolean("subtask")));
        }
        for (JSONObject resolution : objects(json, "resolutions"))
        {
            data.resolutions.put(resolution.get("id").toString(), new Resolution(resolution.get("id").toString(), resolution.getString("name")));
        }
        Map<String, String> fieldTypes = new HashMap<>();
        for (JSONObject field : objects(json, "customFields"))
        {
            data.customFields.put(field.getString("id"), new CustomField(field.getString("id"), field.getString("name")));
            fieldTypes.put(field.getString("id"), field.optString("type", "text"));
        }
        for (JSONObject board : objects(json, "boards"))
        {
            data.boards.put(board.getLong("id"), new Board(board.getLong("id"), board.getString("name"), board.optString("type", "scrum"),
                    board.optLong("filterId", board.getLong("id")), board.getString("jql"), new HashSet<>(strings(board.optJSONArray("groups")))));
        }
        for (JSONObject sprint : objects(json, "sprints"))
        {
            data.sprints.put(sprint.getLong("id"), new Sprint(sprint.getLong("id"), sprint.getLong("boardId"), sprint.getString("name"),
                    sprint.optString("state", "FUTURE"), date(sprint.optString("start", null)), date(sprint.optString("end", null)),
                    date(sprint.optString("activated", sprint.optString("start", null))), date(sprint.optString("complete", null))));
        }
        long nextIssueId = 10000;
        for (JSONObject item : objects(json, "issues"))
        {
            Issue issue = new Issue();
            issue.key = item.getString("key");
            issue.id = item.has("id") ? item.getLong("id") : nextIssueId;
            nextIssueId = Math.max(nextIssueId, issue.id) + 1;
            issue.summary = item.optString("summary", issue.key);
            String projectKey = item.optString("project", issue.key.substring(0, issue.key.indexOf('-')));
            issue.project = data.projects.get(projectKey);
            issue.issueType = data.issueTypes.get(item.get("type").toString());
            issue.status = data.statuses.get(item.get("status").toString());
            issue.resolution = item.has("resolution") ? data.resolutions.get(item.get("resolution").toString()) : null;
            issue.resolutionDate = date(item.optString("resolutionDate", null));
            issue.created = date(item.optString("created", "-0d 09:00"));
            issue.assignee = data.users.get(item.optString("assignee", ""));
            issue.originalEstimate = item.has("originalEstimate") ? item.getLong("originalEstimate") : null;
            for (String component : strings(item.optJSONArray("components")))
            {
                issue.components.add(new ProjectComponent(component));
            }
            JSONObject fields = item.optJSONObject("fields");
            if (fields != null)
            {
                for (String fieldId : fields.keySet())
                {
                    issue.customFieldValues.put(fieldId, fieldValue(data, fieldTypes.getOrDefault(fieldId, "text"), fields.get(fieldId)));
                }
            }
            List<ChangeHistory> issueHistory = new ArrayList<>();
            for (JSONObject change : objects(item, "history"))
            {
                // Each history entry in the data file becomes its own ChangeHistory holding
                // exactly one ChangeItemBean, whereas in Jira one change group can carry several
                // items made at the same moment, such as a status and a resolution changed in one
                // transition.
                issueHistory.add(new ChangeHistory(Collections.singletonList(new ChangeItemBean(change.getString("field"),
                        change.isNull("from") ? null : change.get("from").toString(), change.isNull("to") ? null : change.get("to").toString(),
                        date(change.getString("date"))))));
            }
            issueHistory.sort((a, b) -> a.getChangeItemBeans().get(0).getCreated().compareTo(b.getChangeItemBeans().get(0).getCreated()));
            data.histories.put(issue.key, issueHistory);
            data.issues.add(issue);
            data.issuesByKey.put(issue.key, issue);
        }
        for (JSONObject item : objects(json, "issues"))
        {
            Issue issue = data.issuesByKey.get(item.getString("key"));
            if (item.has("parent"))
            {
                issue.parent = data.issuesByKey.get(item.getString("parent"));
            }
            for (JSONObject link : objects(item, "links"))
            {
                data.links.add(new IssueLink(link.getString("type"), issue, data.issuesByKey.get(link.getString("to"))));
            }
            for (JSONObject worklog : objects(item, "worklogs"))
            {
                data.worklogs.put(worklog.getLong("id"), new Worklog(worklog.getLong("id"), issue, data.users.get(worklog.getString("author")),
                        worklog.optString("comment", ""), date(worklog.getString("start")), worklog.getLong("timeSpent")));
            }
        }
        return data;
    }

    private static Object fieldValue(JiraData data, String type, Object value)
    {
        if (value == JSONObject.NULL)
        {
            return null;
        }
        switch (type)
        {
            case "sprint":
                ArrayList<Sprint> fieldSprints = new ArrayList<>();
                for (Object id : (JSONArray) value)
                {
                    fieldSprints.add(data.sprints.get(Long.parseLong(id.toString())));
                }
                return fieldSprints;
            case "number":
                return ((Number) value).doubleValue();
            case "option":
                return new LazyLoadedOption(value.toString());
            case "project":
                return data.projects.get(value.toString());
            default:
                return value.toString();
        }
    }

    private static List<JSONObject> objects(JSONObject json, String key)
    {
        List<JSONObject> list = new ArrayList<>();
        JSONArray array = json.optJSONArray(key);
        if (array != null)
        {
            for (int i = 0; i < array.length(); i++)
            {
                list.add(array.getJSONObject(i));
            }
        }
        return list;
    }

    private static List<String> strings(JSONArray array)
    {
        List<String> list = new ArrayList<>();
        if (array != null)
        {
            for (int i = 0; i < array.length(); i++)
            {
                list.add(array.get(i).toString());
            }
        }
        return list;
    }
}
