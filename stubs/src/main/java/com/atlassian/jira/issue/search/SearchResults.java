/*
 * Stand-in for the host's API type of this name, written for the Sprint Health stand-in from the
 * plugin's own calls. It is not the host's code; it holds only the members the plugin uses.
 */
package com.atlassian.jira.issue.search;

import com.atlassian.jira.issue.Issue;

import java.util.List;

public class SearchResults
{
    private final List<Issue> results;

    public SearchResults(List<Issue> results)
    {
        this.results = results;
    }

    public List<Issue> getResults()
    {
        return results;
    }
}
