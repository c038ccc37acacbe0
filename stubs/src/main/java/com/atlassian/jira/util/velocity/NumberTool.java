/*
 * Stand-in for the host's API type of this name, written for the Sprint Health stand-in from the
 * plugin's own calls. It is not the host's code; it holds only the members the plugin uses.
 */
package com.atlassian.jira.util.velocity;

import java.text.DecimalFormat;

public class NumberTool
{
    /** Formats a number with a DecimalFormat pattern, such as "#.##"; null when it is no number. */
    public String format(String pattern, Object number)
    {
        if (!(number instanceof Number))
        {
            return null;
        }
        return new DecimalFormat(pattern).format(number);
    }
}
