/*
 * Web condition that shows a UI fragment only to members of the group named "TIQ Users". On each
 * check it looks up the group through ComponentAccessor's GroupManager and tests whether the
 * current user belongs to it.
 */
package com.solvarel.jira.conditions;

import com.atlassian.crowd.embedded.api.Group;
import com.atlassian.jira.component.ComponentAccessor;
import com.atlassian.jira.plugin.webfragment.conditions.AbstractWebCondition;
import com.atlassian.jira.plugin.webfragment.model.JiraHelper;
import com.atlassian.jira.security.JiraAuthenticationContext;
import com.atlassian.jira.security.groups.GroupManager;
import com.atlassian.jira.user.ApplicationUser;

import javax.inject.Inject;

public class TIQOptionDisplayable extends AbstractWebCondition {

    private final JiraAuthenticationContext jiraAuthenticationContext;

    @Inject
    public TIQOptionDisplayable(JiraAuthenticationContext jiraAuthenticationContext){
        this.jiraAuthenticationContext = jiraAuthenticationContext;
    }

    @Override
    public boolean shouldDisplay(ApplicationUser applicationUser, JiraHelper jiraHelper) {
        GroupManager groupManager = ComponentAccessor.getGroupManager();
        ApplicationUser user = jiraAuthenticationContext.getLoggedInUser();
        Group tiqGroup = groupManager.getGroup("TIQ Users");
        return groupManager.isUserInGroup(user, tiqGroup);
    }
}
