package stub;

import com.atlassian.jira.issue.Issue;

import java.util.List;

/*
 * The host stand-in's search: parses the JQL that the plugin builds and evaluates it over the
 * issues in JiraData. Not part of the plugin.
 */
public final class Jql
{
    /** A parsed query. */
    public interface Clause
    {
        boolean matches(Issue issue);
    }

    private Jql()
    {
    }

    /** Throws IllegalArgumentException for a query it cannot parse. */
    public static Clause parse(String jql)
    {
        throw new IllegalArgumentException("not written yet");
    }

    public static List<Issue> search(Clause clause)
    {
        throw new UnsupportedOperationException("not written yet");
    }
}
