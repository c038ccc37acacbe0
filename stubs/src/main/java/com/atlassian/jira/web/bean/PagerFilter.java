/*
 * Stand-in for the host's API type of this name, written for the Sprint Health stand-in from the
 * plugin's own calls. It is not the host's code; it holds only the members the plugin uses.
 */
package com.atlassian.jira.web.bean;

public class PagerFilter
{
    private final int max;

    private PagerFilter(int max)
    {
        this.max = max;
    }

    public static PagerFilter getUnlimitedFilter()
    {
        return new PagerFilter(Integer.MAX_VALUE);
    }

    public int getMax()
    {
        return max;
    }
}
