/*
 * Stand-in for the host's API type of this name, written for the Sprint Health stand-in from the
 * plugin's own calls. It is not the host's code; it holds only the members the plugin uses.
 */
package com.atlassian.jira.issue;

import com.atlassian.jira.bc.project.component.ProjectComponent;
import com.atlassian.jira.issue.fields.CustomField;
import com.atlassian.jira.issue.issuetype.IssueType;
import com.atlassian.jira.issue.resolution.Resolution;
import com.atlassian.jira.issue.status.Status;
import com.atlassian.jira.project.Project;
import com.atlassian.jira.user.ApplicationUser;

import java.sql.Timestamp;
import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.Map;

/**
 * Jira's Issue is an interface; this stub is a plain class whose public fields are set directly,
 * with getCustomFieldValue a bare map lookup by field id.
 */
public class Issue
{
    // Filled by the stand-in's data loader.
    public Long id;
    public String key;
    public String summary;
    public Project project;
    public IssueType issueType;
    public Status status;
    public Resolution resolution;
    public Timestamp resolutionDate;
    public Timestamp created;
    public ApplicationUser assignee;
    public Issue parent;
    public Long originalEstimate;
    public Collection<ProjectComponent> components = new ArrayList<>();
    public Map<String, Object> customFieldValues = new HashMap<>();

    public Long getId()
    {
        return id;
    }

    public String getKey()
    {
        return key;
    }

    public String getSummary()
    {
        return summary;
    }

    public Project getProjectObject()
    {
        return project;
    }

    public IssueType getIssueType()
    {
        return issueType;
    }

    public Status getStatus()
    {
        return status;
    }

    public Resolution getResolution()
    {
        return resolution;
    }

    public Timestamp getResolutionDate()
    {
        return resolutionDate;
    }

    public Timestamp getCreated()
    {
        return created;
    }

    public ApplicationUser getAssignee()
    {
        return assignee;
    }

    public Issue getParentObject()
    {
        return parent;
    }

    public boolean isSubTask()
    {
        return parent != null;
    }

    public Long getOriginalEstimate()
    {
        return originalEstimate;
    }

    public Collection<ProjectComponent> getComponents()
    {
        return components;
    }

    public Object getCustomFieldValue(CustomField customField)
    {
        return customFieldValues.get(customField.getId());
    }

    @Override
    public String toString()
    {
        return key;
    }
}
