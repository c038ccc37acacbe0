/*
 * Stand-in for the host's API type of this name, written for the Sprint Health stand-in from the
 * plugin's own calls. It is not the host's code; it holds only the members the plugin uses.
 */
package com.atlassian.greenhopper.service.rapid.view;

import com.atlassian.greenhopper.model.rapid.RapidView;
import com.atlassian.jira.user.ApplicationUser;

import stub.JiraData;

public class RapidViewService
{
    /** The outcome of a lookup: the board, or null when there is none or the user may not see it. */
    public static class Outcome
    {
        private final RapidView value;

        Outcome(RapidView value)
        {
            this.value = value;
        }

        public RapidView get()
        {
            return value;
        }
    }

    public Outcome getRapidView(ApplicationUser user, long rapidViewId)
    {
        JiraData.Board board = JiraData.get().boards.get(rapidViewId);
        boolean visible = board != null && (board.groups.isEmpty() || (user != null && user.getGroupNames().stream().anyMatch(board.groups::contains)));
        return new Outcome(visible ? new RapidView(board.id, board.name, board.filterId) : null);
    }
}
