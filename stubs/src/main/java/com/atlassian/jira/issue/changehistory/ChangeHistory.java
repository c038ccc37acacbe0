/*
 * Stand-in for the host's API type of this name, written for the Sprint Health stand-in from the
 * plugin's own calls. It is not the host's code; it holds only the members the plugin uses.
 */
package com.atlassian.jira.issue.changehistory;

import com.atlassian.jira.issue.history.ChangeItemBean;

import java.util.List;

public class ChangeHistory
{
    private final List<ChangeItemBean> changeItemBeans;

    public ChangeHistory(List<ChangeItemBean> changeItemBeans)
    {
        this.changeItemBeans = changeItemBeans;
    }

    public List<ChangeItemBean> getChangeItemBeans()
    {
        return changeItemBeans;
    }
}
