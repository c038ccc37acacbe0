/*
 * Stand-in for the host's API type of this name, written for the Sprint Health stand-in from the
 * plugin's own calls. It is not the host's code; it holds only the members the plugin uses.
 */
package com.atlassian.jira.config;

import com.atlassian.jira.issue.resolution.Resolution;

import java.util.ArrayList;
import java.util.List;

import stub.JiraData;

public class ResolutionManager
{
    public List<Resolution> getResolutions()
    {
        return new ArrayList<>(JiraData.get().resolutions.values());
    }
}
