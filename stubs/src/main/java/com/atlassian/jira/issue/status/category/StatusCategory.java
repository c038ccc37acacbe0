/*
 * Stand-in for the host's API type of this name, written for the Sprint Health stand-in from the
 * plugin's own calls. It is not the host's code; it holds only the members the plugin uses.
 */
package com.atlassian.jira.issue.status.category;

public class StatusCategory
{
    private final String colorName;

    public StatusCategory(String colorName)
    {
        this.colorName = colorName;
    }

    public String getColorName()
    {
        return colorName;
    }
}
