/*
 * Stand-in for the host's API type of this name, written for the Sprint Health stand-in from the
 * plugin's own calls. It is not the host's code; it holds only the members the plugin uses.
 */
package com.atlassian.jira.component;

import com.atlassian.jira.config.properties.ApplicationProperties;
import com.atlassian.jira.issue.CustomFieldManager;
import com.atlassian.jira.issue.changehistory.ChangeHistoryManager;
import com.atlassian.jira.issue.link.IssueLinkManager;
import com.atlassian.jira.security.groups.GroupManager;
import com.atlassian.jira.service.ServiceManager;
import com.atlassian.jira.user.util.UserManager;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

public class ComponentAccessor
{
    private static final Map<Class<?>, Object> COMPONENTS = new ConcurrentHashMap<>();

    /** The stand-in's start registers each host component here. */
    public static <T> void register(Class<T> type, T component)
    {
        COMPONENTS.put(type, component);
    }

    public static <T> T getComponent(Class<T> type)
    {
        return type.cast(COMPONENTS.get(type));
    }

    public static <T> T getComponentOfType(Class<T> type)
    {
        return getComponent(type);
    }

    public static <T> T getOSGiComponentInstanceOfType(Class<T> type)
    {
        return getComponent(type);
    }

    public static ApplicationProperties getApplicationProperties()
    {
        return getComponent(ApplicationProperties.class);
    }

    public static ChangeHistoryManager getChangeHistoryManager()
    {
        return getComponent(ChangeHistoryManager.class);
    }

    public static CustomFieldManager getCustomFieldManager()
    {
        return getComponent(CustomFieldManager.class);
    }

    public static GroupManager getGroupManager()
    {
        return getComponent(GroupManager.class);
    }

    public static IssueLinkManager getIssueLinkManager()
    {
        return getComponent(IssueLinkManager.class);
    }

    public static ServiceManager getServiceManager()
    {
        return getComponent(ServiceManager.class);
    }

    public static UserManager getUserManager()
    {
        return getComponent(UserManager.class);
    }
}
