/*
 * Stand-in for the host's API type of this name, written for the Sprint Health stand-in from the
 * plugin's own calls. It is not the host's code; it holds only the members the plugin uses.
 */
package com.atlassian.jira.issue.search;

import com.atlassian.query.Query;

import stub.JiraData;

public class SearchRequestManager
{
    /** A saved filter; the stand-in keeps each board's filter under the board's filter id. */
    public SearchRequest getSearchRequestById(Long id)
    {
        for (JiraData.Board board : JiraData.get().boards.values())
        {
            if (board.filterId.equals(id))
            {
                return new SearchRequest(id, new Query(board.jql, null));
            }
        }
        return null;
    }
}
