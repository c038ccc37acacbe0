/*
 * Stand-in for the host's API type of this name, written for the Sprint Health stand-in from the
 * plugin's own calls. It is not the host's code; it holds only the members the plugin uses.
 */
package com.atlassian.jira.issue.search;

import com.atlassian.query.Query;

public class SearchRequest
{
    private final Long id;
    private final Query query;

    public SearchRequest(Long id, Query query)
    {
        this.id = id;
        this.query = query;
    }

    public Long getId()
    {
        return id;
    }

    public Query getQuery()
    {
        return query;
    }
}
