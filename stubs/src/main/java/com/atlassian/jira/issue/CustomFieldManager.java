/*
 * Stand-in for the host's API type of this name, written for the Sprint Health stand-in from the
 * plugin's own calls. It is not the host's code; it holds only the members the plugin uses.
 */
package com.atlassian.jira.issue;

import com.atlassian.jira.issue.fields.CustomField;

import java.util.ArrayList;
import java.util.Collection;

import stub.JiraData;

public class CustomFieldManager
{
    public CustomField getCustomFieldObject(String id)
    {
        return id == null ? null : JiraData.get().customFields.get(id);
    }

    public Collection<CustomField> getCustomFieldObjectsByName(String name)
    {
        Collection<CustomField> found = new ArrayList<>();
        for (CustomField customField : JiraData.get().customFields.values())
        {
            if (customField.getName().equals(name))
            {
                found.add(customField);
            }
        }
        return found;
    }
}
