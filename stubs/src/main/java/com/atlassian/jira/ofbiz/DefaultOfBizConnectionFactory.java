/*
 * Stand-in for the host's API type of this name, written for the Sprint Health stand-in from the
 * plugin's own calls. It is not the host's code; it holds only the members the plugin uses.
 */
package com.atlassian.jira.ofbiz;

import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.SQLException;

import stub.Settings;

public class DefaultOfBizConnectionFactory
{
    /** A JDBC connection to the database that the stand-in's settings name. */
    public Connection getConnection() throws SQLException
    {
        return DriverManager.getConnection(Settings.get("jdbc.url"), Settings.get("jdbc.user"), Settings.get("jdbc.password"));
    }
}
