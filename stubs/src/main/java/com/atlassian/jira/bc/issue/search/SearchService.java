/*
 * Stand-in for the host's API type of this name, written for the Sprint Health stand-in from the
 * plugin's own calls. It is not the host's code; it holds only the members the plugin uses.
 */
package com.atlassian.jira.bc.issue.search;

import com.atlassian.jira.issue.Issue;
import com.atlassian.jira.issue.search.SearchException;
import com.atlassian.jira.issue.search.SearchResults;
import com.atlassian.jira.user.ApplicationUser;
import com.atlassian.jira.web.bean.PagerFilter;
import com.atlassian.query.Query;

import java.util.List;

import stub.Jql;

public class SearchService
{
    public static class ParseResult
    {
        private final Query query;

        ParseResult(Query query)
        {
            this.query = query;
        }

        public boolean isValid()
        {
            return query != null;
        }

        public Query getQuery()
        {
            return query;
        }
    }

    public ParseResult parseQuery(ApplicationUser user, String jql)
    {
        try
        {
            return new ParseResult(new Query(jql, Jql.parse(jql)));
        }
        catch (IllegalArgumentException e)
        {
            return new ParseResult(null);
        }
    }

    public SearchResults search(ApplicationUser user, Query query, PagerFilter pagerFilter) throws SearchException
    {
        if (query == null || query.getClause() == null)
        {
            throw new SearchException("Query is not parsed");
        }
        List<Issue> found = Jql.search((Jql.Clause) query.getClause());
        return new SearchResults(found.size() > pagerFilter.getMax() ? found.subList(0, pagerFilter.getMax()) : found);
    }
}
