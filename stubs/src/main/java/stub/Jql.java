/*
 * The host stand-in's search: parses the JQL that the plugin builds and evaluates it over the
 * issues in JiraData. Not part of the plugin.
 */
package stub;

import com.atlassian.greenhopper.service.sprint.Sprint;
import com.atlassian.jira.issue.Issue;
import com.atlassian.jira.issue.changehistory.ChangeHistory;
import com.atlassian.jira.issue.fields.CustomField;
import com.atlassian.jira.issue.history.ChangeItemBean;
import com.atlassian.jira.issue.issuetype.IssueType;
import com.atlassian.jira.issue.resolution.Resolution;
import com.atlassian.jira.issue.status.Status;
import com.atlassian.jira.project.Project;

import java.time.LocalDateTime;
import java.time.ZoneId;
import java.time.format.DateTimeFormatter;
import java.time.format.DateTimeFormatterBuilder;
import java.time.format.DateTimeParseException;
import java.time.temporal.ChronoField;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Comparator;
import java.util.Date;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.function.Function;
import java.util.function.UnaryOperator;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public final class Jql
{
    /** A parsed query. */
    public interface Clause
    {
        boolean matches(Issue issue);
    }

    /** A whole query: its condition and the order of its ORDER BY (null for data order). */
    private static final class Query implements Clause
    {
        private final Clause where;
        private final Comparator<Issue> order;

        Query(Clause where, Comparator<Issue> order)
        {
            this.where = where;
            this.order = order;
        }

        @Override
        public boolean matches(Issue issue)
        {
            return where.matches(issue);
        }
    }

    private static final DateTimeFormatter DATE = new DateTimeFormatterBuilder().appendPattern("uuuu-MM-dd[ HH:mm]")
            .parseDefaulting(ChronoField.HOUR_OF_DAY, 0).parseDefaulting(ChronoField.MINUTE_OF_HOUR, 0).toFormatter();
    private static final Pattern CF = Pattern.compile("cf\\[(\\d+)\\]");
    private static final Set<String> RESERVED = Set.of("and", "or", "not", "in", "order", "by");
    private static final List<String> SPRINT_FUNCTIONS = List.of("completeinsprint", "incompleteinsprint", "addedaftersprintstart", "removedaftersprintstart");
    private static final Function<Issue, String> STATUS = i -> i.status == null ? "" : i.status.getId();
    private static final UnaryOperator<String> STATUS_ID = v -> id(v, JiraData.get().statuses, Status::getName);
    private static final UnaryOperator<String> RESOLUTION_ID = v -> id(v, JiraData.get().resolutions, Resolution::getName);

    /** Tokens: words, single-character symbols ( ) , = and quoted strings, kept with a leading '"'. */
    private final List<String> tokens = new ArrayList<>();
    private int pos;

    /**
     * Only ( ) , = are symbols, so JQL operators such as !=, ~, < and > become parts of words. A
     * query like status != Done then fails at expect("in"), where Jira would match it.
     */
    private Jql(String jql)
    {
        int length = jql.length();
        for (int i = 0; i < length; )
        {
            char c = jql.charAt(i);
            if (Character.isWhitespace(c))
            {
                i++;
            }
            else if (c == '"' || c == '\'')
            {
                StringBuilder text = new StringBuilder("\"");
                for (i++; i < length && jql.charAt(i) != c; i++)
                {
                    if (jql.charAt(i) == '\\' && i + 1 < length)
                    {
                        i++;
                    }
                    text.append(jql.charAt(i));
                }
                if (i++ >= length)
                {
                    throw bad("unterminated string");
                }
                tokens.add(text.toString());
            }
            else if ("(),=".indexOf(c) >= 0)
            {
                tokens.add(String.valueOf(c));
                i++;
            }
            else
            {
                int start = i;
                while (i < length && !Character.isWhitespace(jql.charAt(i)) && "(),=\"'".indexOf(jql.charAt(i)) < 0)
                {
                    i++;
                }
                tokens.add(jql.substring(start, i));
            }
        }
    }

    /** Throws IllegalArgumentException for a query it cannot parse. */
    public static Clause parse(String jql)
    {
        if (jql == null)
        {
            throw bad("no query");
        }
        Jql parser = new Jql(jql);
        Clause where = parser.or();
        Comparator<Issue> order = null;
        // Only one ORDER BY field is read. A second field, which Jira allows after a comma, leaves
        // the comma unread, and the check below throws.
        if (parser.accept("order"))
        {
            parser.expect("by");
            String field = parser.word();
            boolean desc = parser.accept("desc");
            if (!desc)
            {
                parser.accept("asc");
            }
            order = order(field, desc);
        }
        if (parser.pos < parser.tokens.size())
        {
            throw bad("unexpected " + parser.tokens.get(parser.pos));
        }
        return new Query(where, order);
    }

    /**
     * Every issue in JiraData is tested, whereas Jira also leaves out issues the user may not
     * browse.
     */
    public static List<Issue> search(Clause clause)
    {
        List<Issue> found = new ArrayList<>();
        for (Issue issue : JiraData.get().issues)
        {
            if (clause.matches(issue))
            {
                found.add(issue);
            }
        }
        if (clause instanceof Query && ((Query) clause).order != null)
        {
            found.sort(((Query) clause).order);
        }
        return found;
    }

    // ---- grammar

    private Clause or()
    {
        Clause left = and();
        while (accept("or"))
        {
            Clause a = left, b = and();
            left = i -> a.matches(i) || b.matches(i);
        }
        return left;
    }

    private Clause and()
    {
        Clause left = primary();
        while (accept("and"))
        {
            Clause a = left, b = primary();
            left = i -> a.matches(i) && b.matches(i);
        }
        return left;
    }

    private Clause primary()
    {
        if (accept("("))
        {
            Clause inner = or();
            expect(")");
            return inner;
        }
        String field = word().toLowerCase();
        switch (field)
        {
            case "issuetype":
                return simple(i -> i.issueType == null ? "" : i.issueType.getId(), Jql::types);
            case "status":
                return history(field, STATUS, STATUS_ID);
            case "resolution":
                return history(field, i -> i.resolution == null ? "" : i.resolution.getId(), RESOLUTION_ID);
            case "project":
                return simple(i -> i.project == null ? "" : i.project.getKey(), vs -> set(vs, v -> id(v, JiraData.get().projects, Project::getName)));
            case "issuekey":
            case "key":
                return simple(Issue::getKey, vs -> set(vs, String::toUpperCase));
            // Only sprint = id is parsed. Jira also accepts a sprint name, IN lists and functions
            // such as openSprints(). Here a name matches nothing, and the other forms throw.
            case "sprint":
                expect("=");
                String sprint = value();
                return i -> equal(sprints(i), sprint);
            // Only = is parsed. A function such as currentUser(), which Jira resolves to a user,
            // is compared here as the literal text currentuser().
            case "worklogauthor":
                expect("=");
                String author = value();
                return i -> JiraData.get().worklogs.values().stream().anyMatch(w -> w.getIssue() == i && w.getAuthorObject() != null
                        && w.getAuthorObject().getUsername().equalsIgnoreCase(author));
            case "issuefunction":
                return issueFunction();
            default:
                Matcher cf = CF.matcher(field);
                if (!cf.matches())
                {
                    throw bad("unknown field " + field);
                }
                String fieldId = "customfield_" + cf.group(1);
                expect("=");
                String value = value();
                return i -> equal(i.customFieldValues.get(fieldId), value);
        }
    }

    /** field = v, field in (...), field not in (...); values become ids through ids. */
    private Clause simple(Function<Issue, String> current, Function<List<String>, Set<String>> ids)
    {
        boolean not = accept("not");
        List<String> values;
        if (!not && accept("="))
        {
            values = List.of(value());
        }
        else
        {
            expect("in");
            values = values();
        }
        Set<String> set = ids.apply(values);
        return i -> set.contains(current.apply(i)) != not;
    }

    /** A field with a history: the simple forms, "changed ..." and "was [not] [in] ... during (a, b)". */
    private Clause history(String field, Function<Issue, String> current, UnaryOperator<String> id)
    {
        // The loop reads only TO, DURING, AFTER and BEFORE. Jira's FROM, BY and ON end the loop,
        // and the leftover tokens then make the parse throw.
        if (accept("changed"))
        {
            Set<String> to = null;
            long from = Long.MIN_VALUE, until = Long.MAX_VALUE;
            while (true)
            {
                if (accept("to"))
                {
                    to = set(values(), id);
                }
                else if (accept("during"))
                {
                    long[] window = during();
                    from = window[0];
                    until = window[1];
                }
                else if (accept("after"))
                {
                    from = date(value()) + 1;
                }
                else if (accept("before"))
                {
                    until = date(value());
                }
                else
                {
                    break;
                }
            }
            Set<String> values = to;
            long lo = from, hi = until;
            return i -> items(i, field).stream().anyMatch(item -> item.getCreated().getTime() >= lo && item.getCreated().getTime() < hi
                    && (values == null || values.contains(id.apply(item.getTo()))));
        }
        // WAS here requires DURING. Jira also accepts WAS with no predicate, or with BEFORE,
        // AFTER, ON or BY, and these throw here at expect("during").
        if (accept("was"))
        {
            boolean not = accept("not");
            Set<String> values = set(accept("in") ? values() : List.of(value()), id);
            expect("during");
            long[] window = during();
            return i -> i.created.getTime() < window[1] && held(i, field, current, id, values, window[0], window[1]) != not;
        }
        return simple(current, vs -> set(vs, id));
    }

    private Clause issueFunction()
    {
        boolean not = accept("not");
        expect("in");
        String name = word().toLowerCase();
        expect("(");
        List<String> args = new ArrayList<>();
        if (!accept(")"))
        {
            do
            {
                args.add(value());
            }
            while (accept(","));
            expect(")");
        }
        Clause clause;
        if (name.equals("subtasksof") && args.size() == 1)
        {
            Clause parent = parse(args.get(0));
            clause = i -> i.parent != null && parent.matches(i.parent);
        }
        else if (SPRINT_FUNCTIONS.contains(name) && args.size() == 2)
        {
            Long.parseLong(args.get(0).trim()); // the board id: only checked, the sprint alone decides
            Sprint sprint = JiraData.get().sprints.get(Long.parseLong(args.get(1).trim()));
            clause = i -> sprint != null && sprintFunction(name, i, sprint);
        }
        else
        {
            throw bad("unknown function " + name);
        }
        return not ? i -> !clause.matches(i) : clause;
    }

    /** A value, or a parenthesised list of them. */
    private List<String> values()
    {
        if (!accept("("))
        {
            return List.of(value());
        }
        List<String> values = new ArrayList<>();
        do
        {
            values.add(value());
        }
        while (accept(","));
        expect(")");
        return values;
    }

    /** A word or quoted string; EMPTY and null give "", and a call such as subTaskIssueTypes() gives "subtaskissuetypes()". */
    private String value()
    {
        String token = next();
        if (token.startsWith("\""))
        {
            return token.substring(1);
        }
        if (symbol(token) || RESERVED.contains(token.toLowerCase()))
        {
            throw bad("missing value before " + token);
        }
        if (token.equalsIgnoreCase("empty") || token.equalsIgnoreCase("null"))
        {
            return "";
        }
        if (accept("("))
        {
            expect(")");
            return token.toLowerCase() + "()";
        }
        return token;
    }

    /** DURING (a, b): from a to the end of b's minute. */
    private long[] during()
    {
        expect("(");
        long from = date(value());
        expect(",");
        long until = date(value()) + 60_000;
        expect(")");
        return new long[] {from, until};
    }

    private String word()
    {
        String token = next();
        if (token.startsWith("\"") || symbol(token))
        {
            throw bad("expected a name, found " + token);
        }
        return token;
    }

    private String next()
    {
        if (pos >= tokens.size())
        {
            throw bad("unexpected end of query");
        }
        return tokens.get(pos++);
    }

    private boolean accept(String word)
    {
        if (pos < tokens.size() && !tokens.get(pos).startsWith("\"") && tokens.get(pos).equalsIgnoreCase(word))
        {
            pos++;
            return true;
        }
        return false;
    }

    private void expect(String word)
    {
        if (!accept(word))
        {
            throw bad("expected " + word + (pos < tokens.size() ? ", found " + tokens.get(pos) : " at the end"));
        }
    }

    private static boolean symbol(String token)
    {
        return token.length() == 1 && "(),=".contains(token);
    }

    private static IllegalArgumentException bad(String message)
    {
        return new IllegalArgumentException("JQL: " + message);
    }

    // ---- evaluation

    /** yyyy-MM-dd HH:mm, yyyy-MM-dd or yyyy/MM/dd in Jira's default time zone, as epoch milliseconds. */
    private static long date(String text)
    {
        try
        {
            return LocalDateTime.parse(text.trim().replace('/', '-').replaceAll("\\s+", " "), DATE).atZone(ZoneId.of(Settings.get("jira.default.timezone"))).toInstant().toEpochMilli();
        }
        catch (DateTimeParseException e)
        {
            throw bad("bad date " + text);
        }
    }

    /** The id (key) in byId whose key or name is value, ignoring case; "" for none, value itself if unknown. */
    private static <T> String id(String value, Map<String, T> byId, Function<T, String> name)
    {
        if (value == null || value.trim().isEmpty())
        {
            return "";
        }
        for (Map.Entry<String, T> entry : byId.entrySet())
        {
            if (entry.getKey().equalsIgnoreCase(value.trim()) || name.apply(entry.getValue()).equalsIgnoreCase(value.trim()))
            {
                return entry.getKey();
            }
        }
        return value;
    }

    private static Set<String> set(List<String> values, UnaryOperator<String> id)
    {
        Set<String> set = new HashSet<>();
        for (String value : values)
        {
            if (value.endsWith("()"))
            {
                throw bad("unknown function " + value);
            }
            set.add(id.apply(value));
        }
        return set;
    }

    /** Issue type ids, with subTaskIssueTypes() standing for every sub-task type. */
    private static Set<String> types(List<String> values)
    {
        List<String> rest = new ArrayList<>(values);
        Set<String> set = new HashSet<>();
        if (rest.removeIf(v -> v.equals("subtaskissuetypes()")))
        {
            JiraData.get().issueTypes.values().stream().filter(IssueType::isSubTask).forEach(t -> set.add(t.getId()));
        }
        set.addAll(set(rest, v -> id(v, JiraData.get().issueTypes, IssueType::getName)));
        return set;
    }

    /** The issue's history items of a field, oldest first. */
    private static List<ChangeItemBean> items(Issue issue, String field)
    {
        List<ChangeItemBean> items = new ArrayList<>();
        for (ChangeHistory history : JiraData.get().histories.getOrDefault(issue.getKey(), List.of()))
        {
            history.getChangeItemBeans().stream().filter(item -> item.getField().equalsIgnoreCase(field)).forEach(items::add);
        }
        return items;
    }

    /**
     * Whether the field held one of values at some moment in [from, until), from the issue's
     * creation on. Before its first change the field held that change's from value; with no
     * changes it always held its current value.
     */
    private static boolean held(Issue issue, String field, Function<Issue, String> current, UnaryOperator<String> id, Set<String> values, long from, long until)
    {
        List<ChangeItemBean> items = items(issue, field);
        String value = items.isEmpty() ? current.apply(issue) : id.apply(items.get(0).getFrom());
        long start = issue.created.getTime();
        for (ChangeItemBean item : items)
        {
            long end = item.getCreated().getTime();
            if (start < until && end > from && values.contains(value))
            {
                return true;
            }
            value = id.apply(item.getTo());
            start = Math.max(start, end);
        }
        return start < until && values.contains(value);
    }

    /** A custom field value equal to v: a sprint list holding sprint v, a number, an option or text. */
    private static boolean equal(Object value, String v)
    {
        if (value instanceof Collection)
        {
            return ((Collection<?>) value).stream().anyMatch(element -> element != null && equal(element, v));
        }
        if (value instanceof Sprint)
        {
            return ((Sprint) value).getId().toString().equals(v.trim());
        }
        if (value instanceof Number)
        {
            try
            {
                return ((Number) value).doubleValue() == Double.parseDouble(v.trim());
            }
            catch (NumberFormatException e)
            {
                return false;
            }
        }
        return String.valueOf(value == null ? "" : value).equalsIgnoreCase(v);
    }

    /** The issue's value of the custom field named Sprint. */
    private static Object sprints(Issue issue)
    {
        for (CustomField field : JiraData.get().customFields.values())
        {
            if (field.getName().equalsIgnoreCase("Sprint"))
            {
                return issue.customFieldValues.get(field.getId());
            }
        }
        return null;
    }

    private static boolean sprintFunction(String name, Issue issue, Sprint sprint)
    {
        switch (name)
        {
            case "completeinsprint":
            case "incompleteinsprint":
                if (!equal(sprints(issue), sprint.getId().toString()))
                {
                    return false;
                }
                Set<String> green = new HashSet<>();
                JiraData.get().statuses.values().stream().filter(s -> "green".equalsIgnoreCase(s.getStatusCategory().getColorName())).forEach(s -> green.add(s.getId()));
                long at = sprint.getCompleteDate() == null ? System.currentTimeMillis() : sprint.getCompleteDate().getTime();
                boolean doneAtEnd = held(issue, "status", STATUS, STATUS_ID, green, at, at + 1);
                if (name.equals("incompleteinsprint"))
                {
                    return !doneAtEnd;
                }
                // Completed in the sprint: done at its end and not already done when it started;
                // an issue done before the start is neither complete nor incomplete.
                Date begun = sprint.getActivatedDate() != null ? sprint.getActivatedDate() : sprint.getStartDate();
                return doneAtEnd && (begun == null || !held(issue, "status", STATUS, STATUS_ID, green, begun.getTime(), begun.getTime() + 1));
            default:
                boolean added = name.equals("addedaftersprintstart");
                Date started = sprint.getActivatedDate() != null ? sprint.getActivatedDate() : sprint.getStartDate();
                String id = sprint.getId().toString();
                for (ChangeItemBean item : items(issue, "Sprint"))
                {
                    List<String> from = ids(item.getFrom()), to = ids(item.getTo());
                    if (started != null && item.getCreated().after(started) && (added ? to : from).contains(id) && !(added ? from : to).contains(id))
                    {
                        return true;
                    }
                }
                return false;
        }
    }

    private static List<String> ids(String commaSeparated)
    {
        return commaSeparated == null ? List.of() : Arrays.asList(commaSeparated.replaceAll("\\s", "").split(","));
    }

    /** ORDER BY field: created, updated, resolutiondate, key or id; null (data order) for any other field. */
    @SuppressWarnings({"unchecked", "rawtypes"})
    private static Comparator<Issue> order(String field, boolean desc)
    {
        // Any other field, such as priority, gives null. Results then keep JiraData order, where
        // Jira would sort by that field.
        Function<Issue, Comparable> key;
        switch (field.toLowerCase())
        {
            case "created":
                key = Issue::getCreated;
                break;
            // Only history items move this date, whereas in Jira a new comment also changes an
            // issue's updated time.
            case "updated":
                key = i -> JiraData.get().histories.getOrDefault(i.key, List.of()).stream().flatMap(h -> h.getChangeItemBeans().stream())
                        .map(ChangeItemBean::getCreated).reduce(i.created, (a, b) -> b.after(a) ? b : a);
                break;
            case "resolutiondate":
                key = Issue::getResolutionDate;
                break;
            case "key":
            case "issuekey":
                key = i -> String.format("%s-%012d", i.key.substring(0, i.key.indexOf('-')), Long.parseLong(i.key.substring(i.key.indexOf('-') + 1)));
                break;
            case "id":
                key = Issue::getId;
                break;
            default:
                return null;
        }
        Comparator<Comparable> direction = desc ? Comparator.reverseOrder() : Comparator.naturalOrder();
        return Comparator.comparing(key, Comparator.nullsLast(direction));
    }
}
