/*
 * Stand-in for the host's API type of this name, written for the Sprint Health stand-in from the
 * plugin's own calls. It is not the host's code; it holds only the members the plugin uses.
 */
package com.atlassian.query;

public class Query
{
    private final String queryString;
    private final Object clause;

    /** clause is the stand-in search's parsed form of the query string. */
    public Query(String queryString, Object clause)
    {
        this.queryString = queryString;
        this.clause = clause;
    }

    public String getQueryString()
    {
        return queryString;
    }

    public Object getClause()
    {
        return clause;
    }
}
