/*
 * Static helpers for a Jira reporting plugin. They read recent completed sprints straight from the
 * Jira database, run JQL searches as a user, and build JQL strings for sprint and monthly reports.
 * They also measure working time between status changes from issue change history, handle dates,
 * and post JSON over HTTP. There is no shared mutable state: each method fetches the Jira
 * components it needs through ComponentAccessor when called. Working time flows from
 * calculateHoursBetweenTwoStatus through getWorkingMinutesSince into getWorkingMinutes, all bound
 * by the weekday window in the constants. doPost builds an authenticated request and hands it to
 * send, which turns the reply into a Response. Most failures are logged through printError and
 * replaced by empty results instead of being thrown.
 */
package com.solvarel.jira.util;

import com.solvarel.jira.model.SprintModel;
import com.solvarel.jira.model.TimeModel;
import com.atlassian.greenhopper.model.rapid.RapidView;
import com.atlassian.greenhopper.service.rapid.view.RapidViewService;
import com.atlassian.jira.bc.issue.search.SearchService;
import com.atlassian.jira.component.ComponentAccessor;
import com.atlassian.jira.issue.Issue;
import com.atlassian.jira.issue.changehistory.ChangeHistory;
import com.atlassian.jira.issue.changehistory.ChangeHistoryManager;
import com.atlassian.jira.issue.history.ChangeItemBean;
import com.atlassian.jira.issue.link.IssueLink;
import com.atlassian.jira.issue.link.IssueLinkManager;
import com.atlassian.jira.issue.resolution.Resolution;
import com.atlassian.jira.issue.search.SearchException;
import com.atlassian.jira.issue.search.SearchRequest;
import com.atlassian.jira.issue.search.SearchRequestManager;
import com.atlassian.jira.issue.search.SearchResults;
import com.atlassian.jira.ofbiz.DefaultOfBizConnectionFactory;
import com.atlassian.jira.user.ApplicationUser;
import com.atlassian.jira.web.bean.PagerFilter;
import com.atlassian.query.Query;
import com.google.common.collect.Maps;
import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParseException;
import com.google.gson.JsonParser;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.PrintWriter;
import java.io.StringWriter;
import java.nio.charset.StandardCharsets;

import java.sql.Connection;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.sql.Timestamp;
import java.text.DateFormat;
import java.text.DecimalFormat;
import java.text.DecimalFormatSymbols;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.time.DayOfWeek;
import java.time.Duration;
import java.time.LocalDate;
import java.time.LocalDateTime;
import java.time.temporal.ChronoUnit;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Collection;
import java.util.Date;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.TimeUnit;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.stream.IntStream;



import org.apache.http.Header;
import org.apache.http.auth.Credentials;
import org.apache.http.auth.UsernamePasswordCredentials;
import org.apache.http.client.methods.CloseableHttpResponse;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.client.methods.HttpRequestBase;

import org.apache.http.entity.StringEntity;
import org.apache.http.impl.auth.BasicScheme;
import org.apache.http.impl.client.CloseableHttpClient;
import org.apache.http.impl.client.HttpClientBuilder;
import org.apache.http.impl.client.LaxRedirectStrategy;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class Utils
{
    private static final Logger log = LoggerFactory.getLogger(Utils.class);

    /**
     * Working window bounds in whole hours; the start hour counts as working and the end hour does
     * not (see isWorkingHours).
     */
    private static final int WORK_HOUR_START = 9;  //09:00
    private static final int WORK_HOUR_END = 18;   //18:00

    private static final long MINUTES = 60L;
    /**
     * Nine working hours per day (18 - 9), which calculateHoursBetweenTwoStatus also uses to turn
     * minutes into days.
     */
    private static final long WORKING_HOURS_PER_DAY = WORK_HOUR_END - WORK_HOUR_START;
    /**
     * 9 * 60 = 540 working minutes credited for each weekday in getWorkingMinutes.
     */
    private static final long WORKING_MINUTES_PER_DAY = WORKING_HOURS_PER_DAY * MINUTES;

    /**
     * Returns at most six sprints of the board, newest start date first, whose start, end,
     * activation and completion dates are all set. The SQL dialect is chosen by the database
     * product name; any other database runs no query and yields an empty list. Query failures are
     * logged, and other SQL errors are printed, leaving the list built so far. Only errors from
     * closing resources leave the method as SQLException.
     */
    public static List<SprintModel> getCompletedSprintsFromDatabase(String boardId) throws SQLException
    {
        List<SprintModel> sprints = new ArrayList<SprintModel>();

        // Board ids are numeric; anything else would be spliced into the SQL below
        if (boardId == null || !boardId.matches("\\d+"))
        {
            return sprints;
        }

        Connection connection = null;
        Statement statement = null;
        ResultSet resultSet = null;
        try
        {
            // Connection to Jira's own database through its OfBiz connection factory, so the
            // sprint table is read directly rather than through a Jira service.
            connection = new DefaultOfBizConnectionFactory().getConnection();
            String databaseProductName = connection.getMetaData().getDatabaseProductName();

            statement = connection.createStatement();
            // MySQL takes unquoted names and LIMIT. PostgreSQL and Oracle get quoted upper-case
            // identifiers, FETCH FIRST and the board id as a string literal.
            if (databaseProductName.equalsIgnoreCase("MySQL"))
            {
                try {
                    statement.execute("SELECT * FROM AO_60DB71_SPRINT " +
                            "WHERE RAPID_VIEW_ID = " + boardId
                            + " AND START_DATE IS NOT NULL"
                            + " AND ACTIVATED_DATE IS NOT NULL"
                            + " AND COMPLETE_DATE IS NOT NULL"
                            + " AND END_DATE IS NOT NULL"
                            + " ORDER BY START_DATE DESC LIMIT 6");
                } catch (SQLException e) {
                    log.warn("SQL could not execute. ERROR: " + e );
                }
            }
            else if (databaseProductName.equalsIgnoreCase("PostgreSQL"))
            {
                try {
                    statement.execute("SELECT * FROM \"AO_60DB71_SPRINT\" " +
                            "WHERE \"RAPID_VIEW_ID\" = '" + boardId
                            + "' AND \"START_DATE\" IS NOT NULL"
                            + " AND \"ACTIVATED_DATE\" IS NOT NULL"
                            + " AND \"COMPLETE_DATE\" IS NOT NULL"
                            + " AND \"END_DATE\" IS NOT NULL"
                            + " ORDER BY \"START_DATE\" DESC FETCH FIRST 6 ROWS ONLY");
                } catch (SQLException e) {
                    log.warn("SQL could not execute. ERROR: " + e );
                }
            }
            else if (databaseProductName.equalsIgnoreCase("Oracle"))
            {
                try {
                    statement.execute("SELECT * FROM \"AO_60DB71_SPRINT\" " +
                            "WHERE \"RAPID_VIEW_ID\" = '" + boardId
                            + "' AND \"START_DATE\" IS NOT NULL"
                            + " AND \"ACTIVATED_DATE\" IS NOT NULL"
                            + " AND \"COMPLETE_DATE\" IS NOT NULL"
                            + " AND \"END_DATE\" IS NOT NULL"
                            + " ORDER BY \"START_DATE\" DESC FETCH FIRST 6 ROWS ONLY");
                } catch (SQLException e) {
                    log.warn("SQL could not execute. ERROR: " + e );
                }
            }

            // No result set when no query ran (another database) or it failed; then no sprints.
            resultSet = statement.getResultSet();
            while (resultSet != null && resultSet.next())
            {
                // getLong yields 0 for an SQL NULL, so the zero tests are what drop rows with a
                // missing date.
                Long sdLong = resultSet.getLong("START_DATE");
                Long edLong = resultSet.getLong("END_DATE");
                Long adLong = resultSet.getLong("ACTIVATED_DATE");
                Long cdLong = resultSet.getLong("COMPLETE_DATE");
                if(!(sdLong == null || sdLong == 0 || edLong == null || edLong == 0 || adLong == null || adLong == 0 || cdLong == null || cdLong == 0)){
                    SprintModel sprintModel = new SprintModel();
                    sprintModel.setId(Integer.toString(resultSet.getInt("ID")));
                    sprintModel.setName(resultSet.getString("NAME"));
                    // The stored numbers are passed to Date(long), so they are read as epoch
                    // milliseconds.
                    sprintModel.setStartDate(new Date(sdLong));
                    sprintModel.setEndDate(new Date(edLong));
                    sprintModel.setActivatedDate(new Date(adLong));
                    sprintModel.setCompletedDate(new Date(cdLong));
                    sprints.add(sprintModel);
                }
            }
        }
        catch (SQLException throwables)
        {
            // An SQLException from opening the connection or reading rows is printed, and the
            // sprints collected so far are still returned.
            throwables.printStackTrace();
        }
        finally
        {
            // Each resource is closed only if it was created. A close failure propagates as the
            // declared SQLException.
            if (connection != null)
            {
                connection.close();
            }
            if (statement != null)
            {
                statement.close();
            }
            if (resultSet != null)
            {
                resultSet.close();
            }
        }
        return sprints;
    }

    @SuppressWarnings("deprecation")
    public static List<Issue> searchAndReturnList(String query, ApplicationUser user)
    {
        List<Issue> issueList = new ArrayList<Issue>();

        SearchService searchService = ComponentAccessor.getComponentOfType(SearchService.class);


        try
        {
            SearchService.ParseResult parseResult = searchService.parseQuery(user, query);

            if (parseResult.isValid())
            {
                log.debug("Parse result is valid!");

                try
                {
                    issueList = findIssue(parseResult.getQuery(), user);
                }
                catch (SearchException e)
                {
                    printError(e);
                    issueList = new ArrayList<Issue>();
                }
            }
            else
            {
                log.debug("JQL not valid!: " + query);
                issueList = new ArrayList<Issue>();
            }
        }
        catch (Exception e){
            printError(e);
            issueList = new ArrayList<Issue>();
        }
        return issueList;
    }

    /**
     * Runs an already parsed query with an unlimited pager, so all matches come back in one list.
     * A failing search is logged and leaves an empty list, and null results are only logged. The
     * declared SearchException is caught here rather than thrown.
     */
    private static List<Issue> findIssue(Query query, ApplicationUser user) throws SearchException{

        List<Issue> issueList = new ArrayList<Issue>();
        try
        {
            SearchService searchService = ComponentAccessor.getComponent(SearchService.class);
            SearchResults searchResults = null;
            try {
                searchResults = searchService.search(user, query, PagerFilter.getUnlimitedFilter());
            } catch (Exception e) 
            {
                printError(e);
                issueList = new ArrayList<Issue>();
            }

            if (searchResults != null) {
                issueList = searchResults.getResults();
            }
            else {
                log.debug("Search result is null!");
            }
        }
        catch (Exception e)
        {
            printError(e);
            issueList = new ArrayList<Issue>();
        }

        return issueList;
    }

    /**
     * Maps 1 to 12 onto Turkish month names, January first; any other value returns null.
     */
    public static String getMonthName(int month)
    {
        String monthName = null;
        switch (month)
        {
            case 1:
                monthName = "Ocak";
                break;
            case 2:
                monthName = "Şubat";
                break;
            case 3:
                monthName = "Mart";
                break;
            case 4:
                monthName = "Nisan";
                break;
            case 5:
                monthName = "Mayıs";
                break;
            case 6:
                monthName = "Haziran";
                break;
            case 7:
                monthName = "Temmuz";
                break;
            case 8:
                monthName = "Ağustos";
                break;
            case 9:
                monthName = "Eylül";
                break;
            case 10:
                monthName = "Ekim";
                break;
            case 11:
                monthName = "Kasım";
                break;
            case 12:
                monthName = "Aralık";
                break;
            default:
                break;
        }
        return monthName;
    }

    /**
     * Steps back one month, wrapping January into December of the year before. Month 1 of year Y
     * gives month 12 of year Y-1, and month 5 gives month 4 of the same year. The month is not
     * range-checked.
     */
    public static TimeModel getPreviousMonth(int month, int year)
    {
        if (--month == 0)
        {
            month = 12;
            year = --year;
        }
        TimeModel timeModel = new TimeModel();
        timeModel.setMonth(month);
        timeModel.setYear(year);
        return timeModel;
    }

    /**
     * Walks every resolution change in history order and keeps the target value of the last one
     * inside [startDate, endDate). The start bound is inclusive and the end exclusive. The result
     * is true only when that last in-window change set a resolution. A resolution set and then
     * cleared inside the window gives false, because the clearing change has a null or "null"
     * target.
     */
    public static boolean checkResolution(Date startDate, Date endDate, Issue issue)
    {
        ChangeHistoryManager changeHistoryManager = ComponentAccessor.getChangeHistoryManager();
        String resolution = null;
        List<ChangeHistory> changeHistories = changeHistoryManager.getChangeHistories(issue);
        Date changeDate;
        for(ChangeHistory changeHistory : changeHistories)
        {
            List<ChangeItemBean> changeItemBeans = changeHistory.getChangeItemBeans();
            for(ChangeItemBean changeItemBean : changeItemBeans)
            {
                if(changeItemBean.getField().equalsIgnoreCase("resolution"))
                {
                    changeDate = new Date(changeItemBean.getCreated().getTime());
                    if (changeDate.compareTo(startDate) >= 0 && changeDate.compareTo(endDate) < 0)
                    {
                        resolution = changeItemBean.getTo();
                    }
                }
            }
        }
        if (resolution == null || resolution.equalsIgnoreCase("null"))
        {
            return false;
        }
        return true;
    }

    /**
     * Finds the first change into startStatusId and the last change into endStatusId, comparing
     * status ids case-insensitively. It then measures the working minutes between them. The map
     * holds "time" (int minutes), "days" (minutes / 60 / 9, at most two decimals) and "date"
     * (start Timestamp). When either status was never reached, these are 0, 0.0 and null. For
     * example, 1080 working minutes gives 1080 / 60 / 9 = 2.0 days.
     */
    public static Map<String, Object> calculateHoursBetweenTwoStatus(String startStatusId, String endStatusId, Issue issue) throws ParseException
    {
        Map<String, Object> timeAndDate = Maps.newHashMap();
        int workingMinutes = 0;
        double days = 0;
        Date issueStartDate = null;
        boolean isFetchStartDate = true;
        Date issueEndDate = null;
        // Locale.ROOT fixes the decimal separator to '.', so Double.valueOf can parse the
        // formatted text; a comma locale would make it fail. The pattern keeps at most two
        // decimals, so 1000 minutes gives 1.85185… formatted as "1.85".
        DecimalFormat df = new DecimalFormat("###.##", DecimalFormatSymbols.getInstance(Locale.ROOT));
        List<ChangeHistory> changeHistories = ComponentAccessor.getChangeHistoryManager().getChangeHistories(issue);
        final int changeHistoryLength = changeHistories.size();
        for(int i=0; i<changeHistoryLength; i++)
        {
            final ChangeHistory changeHistory = changeHistories.get(i);
            final List<ChangeItemBean> changeItemBeans = changeHistory.getChangeItemBeans();
            final int changeItemBeanLength = changeItemBeans.size();
            for(int j=0; j<changeItemBeanLength; j++)
            {

                ChangeItemBean changeItemBean = changeItemBeans.get(j);
                if (changeItemBean.getField().equalsIgnoreCase("status"))
                {

                    if (changeItemBean.getTo().equalsIgnoreCase(startStatusId) && isFetchStartDate)
                    {
                        issueStartDate = new Date(changeItemBean.getCreated().getTime());
                        // The flag freezes the first arrival at the start status; later re-entries
                        // do not move it.
                        isFetchStartDate = false;
                    }

                    if (changeItemBean.getTo().equalsIgnoreCase(endStatusId))
                    {
                        // No flag here, so the last arrival at the end status wins, even one
                        // earlier than the start. getWorkingMinutes then returns 0 for a reversed
                        // range.
                        issueEndDate = new Date(changeItemBean.getCreated().getTime());
                    }
                }

            }
        }

        Timestamp returnStartDate = null;
        if(issueEndDate != null && issueStartDate != null)
        {

            workingMinutes = getWorkingMinutesSince(new Timestamp(issueStartDate.getTime()), new Timestamp(issueEndDate.getTime()));
            // Days are working days of nine hours, not calendar days.
            days = ((double)workingMinutes/MINUTES/WORKING_HOURS_PER_DAY);
            returnStartDate = new Timestamp(issueStartDate.getTime());
        }
        timeAndDate.put("time", workingMinutes);
        timeAndDate.put("days", Double.valueOf(df.format(days)));
        timeAndDate.put("date", returnStartDate);
        return timeAndDate;
    }

    /**
     * Parses a "dd.MM.yyyy" string in the default time zone and adds dayValue calendar days, which
     * may be negative. Calendar rolls month and year, so adding 1 to the last day of a month gives
     * the first of the next. A parse failure is thrown as ParseException.
     */
    public static Date getComparableDate(String comparableInputDate, int dayValue) throws Exception
    {
        DateFormat dateFormat =  new SimpleDateFormat("dd.MM.yyyy");
        Date inputDate = dateFormat.parse(comparableInputDate);
        Calendar c = Calendar.getInstance();
        c.setTime(inputDate);
        c.add(Calendar.DATE, dayValue);
        return c.getTime();
    }

    /**
     * Same shift as getComparableDate, rendered as "yyyy/MM/dd", a form JQL date clauses accept.
     */
    public static String getJqlDate(String jqlInputDate, int dayValue) throws Exception
    {
        Date date = getComparableDate(jqlInputDate, dayValue);
        return getFormattedDate(date, new SimpleDateFormat("yyyy/MM/dd"));
    }

    public static String getFormattedDate(Date date, DateFormat df)
    {
        return df.format(date);
    }

    /**
     * The sprint id is inserted unquoted into a clause on the custom field numbered
     * Constants.SPRINT_CF_ID, and sub-task types are excluded.
     */
    public static String prepareIssuesInSprintJQL(String sprintId) throws Exception
    {
        StringBuilder sb = new StringBuilder();
        sb.append("cf["+Constants.SPRINT_CF_ID+"] = " + sprintId + " AND issuetype not in (subTaskIssueTypes())");
        return sb.toString();
    }

    /**
     * Builds a call to the JQL function addedAfterSprintStart with the board and sprint as quoted
     * arguments; the search only works where that function is available.
     */
    public static String prepareAddedAfterSprintStartJQL(String boardId, String sprintId) throws Exception
    {
        StringBuilder sb = new StringBuilder();
        sb.append("issueFunction in addedAfterSprintStart(\""+boardId+"\", \""+sprintId+"\")");
        return sb.toString();
    }

    /**
     * Same shape as prepareAddedAfterSprintStartJQL, using the removedAfterSprintStart function.
     */
    public static String prepareRemovedAfterSprintStartJQL(String boardId, String sprintId) throws Exception
    {
        StringBuilder sb = new StringBuilder();
        sb.append("issueFunction in removedAfterSprintStart(\""+boardId+"\", \""+sprintId+"\")");
        return sb.toString();
    }

    /**
     * Same shape as prepareAddedAfterSprintStartJQL, using the completeInSprint function.
     */
    public static String prepareCompleteInSprintJQL(String boardId, String sprintId) throws Exception
    {
        StringBuilder sb = new StringBuilder();
        sb.append("issueFunction in completeInSprint(\""+boardId+"\", \""+sprintId+"\")");
        return sb.toString();
    }

    /**
     * Selects non-sub-task issues in the sprint that neither completeInSprint nor
     * incompleteInSprint reports; here the board and sprint ids go in unquoted.
     */
    public static String prepareSprintOutsideCompletedIssuesJQL(String boardId, String sprintId) throws Exception
    {
        StringBuilder sb = new StringBuilder();
        sb.append("sprint = " + sprintId + " AND issuetype not in (subTaskIssueTypes()) AND issueFunction not in completeInSprint(" + boardId + ", " + sprintId + ") AND issueFunction not in incompleteInSprint(" + boardId + ", " + sprintId + ")");
        return sb.toString();
    }

    /**
     * Issue types ["1", "2"] and exception statuses ["3"] give: issueType in ( 1, 2) and status
     * not in ( 3) and status changed to <done id> AFTER "start" BEFORE "end". With no types the
     * query uses "issueType in (EMPTY)". The status exclusion is added only when exception
     * statuses are given.
     */
    public static String prepareClosedNewRequestAndBugJQL(List<String> issueTypeList, List<Resolution> resolutionList, List<String> exceptionStatusList, String startDate, String endDate) throws Exception
    {
        StringBuilder sb = new StringBuilder();
        if(issueTypeList != null && issueTypeList.size() > 0){
            sb.append("issueType in ( " );
            // Joins the ids with ", " placed only between items, so the last id is followed
            // directly by ")".
            for(int i=0; i< issueTypeList.size(); i++){
                String issueTypeId = issueTypeList.get(i);
                sb.append(issueTypeId) ;
                if(i+1 < issueTypeList.size()){
                    sb.append(", ");
                }
            }
            sb.append(")");
        }else{
            sb.append("issueType in (EMPTY)");
        }
        if(exceptionStatusList != null && exceptionStatusList.size() > 0)
        {
            sb.append(" and status not in ( " );
            for(int i=0; i< exceptionStatusList.size(); i++){
                String statusId= exceptionStatusList.get(i);
                sb.append(statusId) ;
                if(i+1 < exceptionStatusList.size()){
                    sb.append(", ");
                }
            }
            sb.append(")");
        }

        sb.append(" and status changed to " + Constants.DONE_STATUS_ID + " AFTER \"" + startDate + "\" BEFORE \"" + endDate + "\"");


        return sb.toString();
    }

    /**
     * Issues moved to statusId within the window from startDayOfMonth 00:00 to endDayOfMonth
     * 23:59. When issue types are given, it is narrowed to them with an appended " and issueType
     * in (…)".
     */
    public static String prepareT2mLtCtJQL(String statusId, String startDayOfMonth, String endDayOfMonth, List<String> issueTypeList)
    {
        StringBuilder sb = new StringBuilder();
        sb.append("status changed to " + statusId + " during (\"" + startDayOfMonth + " 00:00\", \" " + endDayOfMonth + " 23:59\")");
        if(issueTypeList != null && issueTypeList.size() > 0){
            sb.append(" and issueType in ( " );
            for(int i=0; i< issueTypeList.size(); i++){
                String issueTypeId = issueTypeList.get(i);
                sb.append(issueTypeId) ;
                if(i+1 < issueTypeList.size()){
                    sb.append(", ");
                }
            }
            sb.append(")");
        }
        return sb.toString();
    }

    /**
     * Issues moved to the done status during the month, optionally limited to the given types.
     * Issues sitting in an exception status at the end of the month are excluded. Every clause
     * after the first starts with " and"; the final replaceFirst drops it when it ends up leading.
     */
    public static String prepareIssueAgingJQLForClosed(List<String> statusList, List<String> issueTypeList, List<String> exceptionStatusesIds, String startDayOfMonth, String endDayOfMonth){
        StringBuilder sb = new StringBuilder();
        if(exceptionStatusesIds != null && exceptionStatusesIds.size() > 0){
            sb.append("status was not in ( " );
            for(int i=0; i<exceptionStatusesIds.size(); i++){
                String statusId = exceptionStatusesIds.get(i);
                sb.append(statusId);
                if(i+1 < exceptionStatusesIds.size()){
                    sb.append(", ");
                }
            }
            sb.append(")");
            // The one-minute window 23:58–23:59 on the last day samples the status as it stood at
            // the end of the month.
            sb.append(" during (\"" + endDayOfMonth + " 23:58\", \"" + endDayOfMonth + " 23:59\")");
        }
        if(issueTypeList != null && issueTypeList.size() > 0){
            sb.append(" and issueType in ( " );
            for(int i=0; i< issueTypeList.size(); i++){
                String issueTypeId= issueTypeList.get(i);
                sb.append(issueTypeId) ;
                if(i+1 < issueTypeList.size()){
                    sb.append(", ");
                }
            }
            sb.append(")");
        }
        sb.append(" and status changed to " + Constants.DONE_STATUS_ID + " during (\"" + startDayOfMonth + " 00:00\", \" " + endDayOfMonth + " 23:59\")");
        // Without exception statuses the query would start with " and", which is not valid JQL.
        return sb.toString().replaceFirst("^ and ", "");
    }

    /**
     * Issues that, at the end of the month, were in one of statusList and not in an exception
     * status, optionally limited by type. Unlike the closed variant, there is no done-transition
     * clause. With all three lists empty, the result is an empty string.
     */
    public static String prepareIssueAgingJQLForOpen(List<String> statusList, List<String> issueTypeList, List<String> exceptionStatusesIds, String startDayOfMonth, String endDayOfMonth){
        StringBuilder sb = new StringBuilder();
        if(exceptionStatusesIds != null && exceptionStatusesIds.size() > 0){
            sb.append("status was not in ( " );
            for(int i=0; i < exceptionStatusesIds.size(); i++){
                String statusId = exceptionStatusesIds.get(i);
                sb.append(statusId) ;
                if(i+1 < exceptionStatusesIds.size()){
                    sb.append(", ");
                }
            }
            sb.append(")");
            sb.append(" during (\"" + endDayOfMonth + " 23:58\", \"" + endDayOfMonth + " 23:59\")");
        }
        if(statusList != null && statusList.size() > 0)
        {
            sb.append(" and status was in (" );
            for(int i=0; i<statusList.size(); i++){
                String statusId= statusList.get(i);
                sb.append(statusId);
                if(i+1 < statusList.size()){
                    sb.append(", ");
                }
            }
            sb.append(")");
            sb.append(" during (\"" + endDayOfMonth + " 23:58\", \"" + endDayOfMonth + " 23:59\")");
        }
        if(issueTypeList != null && issueTypeList.size() > 0){
            sb.append(" and issueType in ( " );
            for(int i=0; i< issueTypeList.size(); i++){
                String issueTypeId = issueTypeList.get(i);
                sb.append(issueTypeId) ;
                if(i+1 < issueTypeList.size()){
                    sb.append(", ");
                }
            }
            sb.append(")");
        }
        // Without exception statuses the query would start with " and", which is not valid JQL.
        return sb.toString().replaceFirst("^ and ", "");
    }

    /**
     * Writes the full stack trace to the plugin log at error level, not just the message.
     */
    public static void printError(Exception e)
    {
        StringWriter stack = new StringWriter();
        e.printStackTrace(new PrintWriter(stack));
        log.error(stack.toString());
    }

    /**
     * Formatting and re-parsing through "dd/MM/yyyy" drops the time of day, so the result counts
     * calendar-day boundaries in the default zone. A span from 23:00 to 01:00 the next day gives
     * 1. The result is negative when date2 is earlier.
     */
    public static long calculateDaysBetweenTwoDates(Date date1, Date date2) throws ParseException
    {
        SimpleDateFormat simpleDateFormat = new SimpleDateFormat("dd/MM/yyyy");
        Date startDate = simpleDateFormat.parse(simpleDateFormat.format(date1));
        Date endDate = simpleDateFormat.parse(simpleDateFormat.format(date2));
        // Rounded, not truncated, so a day of 23 or 25 hours at a daylight saving change counts as one.
        return Math.round((endDate.getTime() - startDate.getTime()) / 86400000.0);
    }

    /**
     * The "dd/MM/yyyy H" round trip truncates both dates to the whole hour before subtracting. A
     * span from 10:45 to 13:10 compares 10:00 with 13:00 and returns "3h 0m".
     */
    public static String calculateHoursBetweenTwoDates(Date date1, Date date2) throws ParseException
    {
        SimpleDateFormat simpleDateFormat = new SimpleDateFormat("dd/MM/yyyy H");
        Date startDate = simpleDateFormat.parse(simpleDateFormat.format(date1));
        Date endDate = simpleDateFormat.parse(simpleDateFormat.format(date2));
        long diff = TimeUnit.MINUTES.convert(endDate.getTime() - startDate.getTime(),  TimeUnit.MILLISECONDS);
        int hours = (int) (diff/60);
        int minute = (int) diff % 60;
        return hours+"h "+minute+"m";
    }

    /**
     * Whole minutes between the two instants, truncated toward zero and negative when endDate is
     * earlier, returned as a double.
     */
    public static double calculateMinutesBetweenTwoDates(Date startDate, Date endDate) throws ParseException
    {
        return TimeUnit.MINUTES.convert(endDate.getTime() - startDate.getTime(),  TimeUnit.MILLISECONDS);
    }

    /**
     * Loads the board for the user, takes its saved filter's JQL and strips every " AND issuetype
     * in (…)" clause. "project = X AND issuetype in (1, 2) ORDER BY Rank" becomes "project = X
     * ORDER BY Rank". It returns an empty string when there is no filter or query. A non-numeric
     * boardId fails in Long.parseLong.
     */
    public static String getBoardFilterJql(String boardId, RapidViewService rapidViewService, ApplicationUser applicationUser)
    {
        SearchRequestManager searchRequestManager = ComponentAccessor.getComponent(SearchRequestManager.class);
        RapidView rapidView = rapidViewService.getRapidView(applicationUser, Long.parseLong(boardId)).get();
        String jql = "";
        if(rapidView != null)
        {
            SearchRequest searchRequest = searchRequestManager.getSearchRequestById(rapidView.getSavedFilterId());
            if(searchRequest != null)
            {
                Query query = searchRequest.getQuery();
                if(query != null)
                {
                    jql = query.getQueryString();
                }
            }
        }

        // Upper-cases the joining word so the case-sensitive pattern below also matches filters
        // written with " and ". The pattern still only matches the lower-case spelling
        // "issuetype".
        jql = jql.replaceAll(" and ", " AND ");

        // Each match runs from " AND issuetype in (" to its own closing parenthesis, so later
        // parenthesised clauses stay in the filter.
        Pattern JQL_PATTERN = Pattern.compile(" AND issuetype in \\([^)]*\\)");
        Matcher matcher = JQL_PATTERN.matcher(jql);
        while(matcher.find())
        {
            String unwantedJql = matcher.group(0);
            // The matcher keeps scanning the original string while jql is rebuilt. Each matched
            // text is removed by value, and repeated identical clauses go in one replace.
            jql = jql.replace(unwantedJql,"");
        }
        return jql;
    }

    /**
     * Collects the destination issues of the epic's outward links whose link type name equals
     * "Epic-Story Link" exactly, in the order the link manager returns them.
     */
    public static List<Issue> getStoriesInEpic(Issue epicIssue)
    {
        IssueLinkManager issueLinkManager = ComponentAccessor.getIssueLinkManager();
        Collection<IssueLink> issueLinks = issueLinkManager.getOutwardLinks(epicIssue.getId());
        String sLinkTypeName = "Epic-Story Link";
        List<Issue> storiesInEpic = new ArrayList<Issue>();
        for (IssueLink issueLink : issueLinks)
        {
            String name = issueLink.getIssueLinkType().getName();
            if (sLinkTypeName.equals(name))
            {
                Issue destinationObject = issueLink.getDestinationObject();
                storiesInEpic.add(destinationObject);
            }
        }
        return storiesInEpic;
    }

    /**
     * Keeps one sub-task per issue type name, the last one seen, and moves it to the end of the
     * list. [A(Task), B(Bug), C(Task)] gives [B, C]. The seen-name check is case-sensitive, so
     * names differing only in case are both kept.
     */
    public static List<Issue> checkDublicateSubTasks(List<Issue> subTaskList){

        List<Issue> uniqueSubTaskList = new ArrayList<Issue>();
        List<String> tmpTypeList = new ArrayList<String>();
        for(Issue subTask : subTaskList)
        {
            if (tmpTypeList.contains(subTask.getIssueType().getName()))
            {
                for (Issue uniqueIssue : uniqueSubTaskList)
                {
                    if (uniqueIssue.getIssueType().getName().equalsIgnoreCase(subTask.getIssueType().getName()))
                    {
                        // The loop breaks right after changing the list it iterates. Continuing
                        // the for-each after remove would throw ConcurrentModificationException.
                        uniqueSubTaskList.remove(uniqueIssue);
                        uniqueSubTaskList.add(subTask);
                        break;
                    }
                }
            }
            else
            {
                uniqueSubTaskList.add(subTask);
            }
            tmpTypeList.add(subTask.getIssueType().getName());
        }

        return uniqueSubTaskList;
    }

    /**
     * Delegates unchanged to getWorkingMinutes.
     */
    public static int getWorkingMinutesSince(final Timestamp startTime, final Timestamp endDate)
    {
        return getWorkingMinutes(startTime, endDate);
    }

    /**
     * Credits 540 minutes for each weekday from the start date to the end date, both inclusive. It
     * then subtracts the working time before the start on the first day and after the end on the
     * last day. Holidays are not considered, and the Timestamps are read as local date-times. A
     * null argument throws IllegalStateException.
     */
    public static int getWorkingMinutes(final Timestamp startTime, final Timestamp endTime)
    {

        if (null == startTime || null == endTime) throw new IllegalStateException();

        // A reversed range counts as zero rather than a negative amount.
        if (endTime.before(startTime)) return 0;

        final LocalDateTime from = startTime.toLocalDateTime();
        final LocalDateTime to = endTime.toLocalDateTime();
        final LocalDate fromDay = from.toLocalDate();
        final LocalDate toDay = to.toLocalDate();

        //How many days do we hit?
        final int allDaysBetween = (int) (ChronoUnit.DAYS.between(fromDay, toDay) + 1);

        // Day i is from's date plus i days, so weekend days inside the span add nothing.
        final long allWorkingMinutes = IntStream.range(0, allDaysBetween)
                .filter(i -> isWorkingDay(from.plusDays(i)))
                .count() * WORKING_MINUTES_PER_DAY;

        // Working minutes before the start time on the first day
        long tailRedundantMinutes = 0;
        if (isWorkingDay(from)) {
            // A start at 10:30 removes 90 minutes, and a start at 19:00 removes the whole 540
            // because nothing of that day is left. A start before 09:00 removes nothing.
            if (isWorkingHours(from))
                tailRedundantMinutes = Duration.between(
                        fromDay.atTime(WORK_HOUR_START, 0), from).toMinutes();
            else if (from.getHour() > WORK_HOUR_START)
                tailRedundantMinutes = WORKING_MINUTES_PER_DAY;   //full day
        }

        // Working minutes after the end time on the last day
        long headRedundantMinutes = 0;
        if (isWorkingDay(to)) {
            // An end at 11:00 removes 420 minutes up to 18:00, and an end at 07:00 removes the
            // whole day. An end at or after 18:00 removes nothing.
            if (isWorkingHours(to))
                headRedundantMinutes = Duration.between(to, toDay.atTime(WORK_HOUR_END, 0)).toMinutes();
            else if (to.getHour() < WORK_HOUR_START)
                headRedundantMinutes = WORKING_MINUTES_PER_DAY; //full day
        }

        // Monday 10:30 to Tuesday 11:00 gives 1080 - 90 - 420 = 570, that is 450 minutes on Monday
        // plus 120 on Tuesday.
        return (int) (allWorkingMinutes - tailRedundantMinutes - headRedundantMinutes);
    }

    private static boolean isWorkingDay(LocalDateTime time)
    {
        // ISO day values run from 1 for Monday to 7 for Sunday, so values below 6 are Monday to
        // Friday.
        return time.getDayOfWeek().getValue() < DayOfWeek.SATURDAY.getValue();
    }

    private static boolean isWorkingHours(LocalDateTime time)
    {
        final int hour = time.getHour();
        // Only the hour is tested, so 17:59 is inside and 18:00 is not. A start at 18:30 therefore
        // takes the full-day branch.
        return WORK_HOUR_START <= hour && hour < WORK_HOUR_END;
    }

    /**
     * LaxRedirectStrategy also follows redirects for POST, which HttpClient's default strategy
     * does not. It is applied when the checkRevocation system property is unset or "false". An
     * exception is logged and the builder is returned as far as it got.
     */
    private static HttpClientBuilder getHttpClientBuilder()
    {
        HttpClientBuilder httpClientBuilder = null;
        try 
        {
            httpClientBuilder = HttpClientBuilder.create();
            String checkRevocation = System.getProperty("com.sun.net.ssl.checkRevocation");
            if (checkRevocation == null || checkRevocation.contentEquals("false")) 
            {
                httpClientBuilder.setRedirectStrategy(new LaxRedirectStrategy());
            }
        } 
        catch (Exception e) 
        {
            printError(e);
        }

        return httpClientBuilder;
    }

    /**
     * Attaches a preemptive Basic authorization header built from the constant credentials, so no
     * server challenge is needed. It sends the payload as UTF-8 JSON through send.
     */
    public static Response doPost(String confUrl, String payload) throws Exception
    {
        Credentials credentials = new UsernamePasswordCredentials(Constants.TIQ_DEFAULT_USER, Constants.TIQ_DEFAULT_PASS);
        HttpPost httpPost = new HttpPost(confUrl);
        Header header = new BasicScheme(StandardCharsets.UTF_8).authenticate(credentials, httpPost, null);
        httpPost.addHeader(header);
        httpPost.addHeader("Content-Type", "application/json");
        httpPost.setEntity(new StringEntity(payload, StandardCharsets.UTF_8.name()));
        return send(httpPost);
    }

    /**
     * Uses a fresh client per call and closes it, with the response, in finally. The body is read
     * line by line with line breaks dropped, and a top-level JSON array is wrapped under
     * "jsonArray". For status 400 or above, the stored text becomes the first "errors" value, else
     * "errorMessages", else the raw body. An I/O failure yields a Response with a fixed error code
     * and the exception message.
     */
    private static Response send(HttpRequestBase httpRequestBase) 
    {
        CloseableHttpResponse httpResponse = null;
        HttpClientBuilder httpClientBuilder = getHttpClientBuilder();
        CloseableHttpClient httpClient = httpClientBuilder.build();
        Response response = null;
        try 
        {
            response = new Response();
            String responseString = "";
            httpResponse = httpClient.execute(httpRequestBase);
            log.debug("httpResponse : " + httpResponse);
            if (null != httpResponse) {
                int statusCode = httpResponse.getStatusLine().getStatusCode();
                log.debug("statusCode : " + statusCode);
                if (null != httpResponse.getEntity())
                {
                    // No charset is given, so the body is decoded with the platform default.
                    InputStreamReader reader = new InputStreamReader(httpResponse.getEntity().getContent());
                    BufferedReader br = new BufferedReader(reader);
                    StringBuilder sb = new StringBuilder();
                    String output;
                    while ((output = br.readLine()) != null)
                    {
                        sb.append(output);
                    }
                    reader.close();
                    responseString = sb.toString();
                    JsonParser parser = new JsonParser();
                    try
                    {
                        JsonObject responseJSON;
                        if (!responseString.equals(""))
                        {
                            try
                            {
                                // A top-level array fails this cast with ClassCastException and is
                                // parsed again as an array below.
                                responseJSON = (JsonObject) parser.parse(responseString);
                            } catch (ClassCastException e)
                            {
                                JsonArray responseArray = (JsonArray) parser.parse(responseString);
                                responseJSON = new JsonObject();
                                responseJSON.add("jsonArray", responseArray);
                            }
                        }
                        else
                        {
                            responseJSON = new JsonObject();
                            responseJSON.addProperty("200", "succesful but response null");
                        }
                        response.setResponseCode(statusCode);
                        response.setResponse(responseString);
                        if (statusCode >= 400)
                        {
                            JsonObject errors = responseJSON.has("errors") ? responseJSON.getAsJsonObject("errors") : new JsonObject();
                            String message = "";
                            Set<Map.Entry<String, JsonElement>> errorsSet = errors.entrySet();
                            if (errorsSet.size() > 0)
                            {
                                // Only the first entry of the "errors" object is reported:
                                // {"errors":{"title":"x"}} gives "x".
                                message = errorsSet.iterator().next().getValue().getAsString();
                            }
                            else
                            {
                                message = responseJSON.has("errorMessages") ? responseJSON.get("errorMessages").getAsString() : responseString;
                                log.error(message);
                            }
                            log.error(String.valueOf(statusCode));
                            response.setResponseCode(statusCode);
                            log.error(message);
                            response.setResponse(message);
                        }
                    } catch (JsonParseException e)
                    {
                        if (statusCode >= 400)
                        {
                            log.error(String.valueOf(statusCode));
                            response.setResponseCode(statusCode);
                            log.error("Json Parse Exception - it couse could be authentication fail to endpoint" + e.getMessage());
                            response.setResponse("Json Parse Exception - it couse could be authentication fail to endpoint");
                        }
                    }
                }
                else if (statusCode > 300)
                {
                    // With no body and a status above 300, the code is stored with an empty text.
                    log.error(String.valueOf(statusCode));
                    response.setResponseCode(statusCode);
                    log.error(responseString);
                    response.setResponse(responseString);
                }
            }
        } 
        catch (IOException e) 
        {
            printError(e);
            response = new Response();
            response.setResponseCode(4444);
            response.setResponse("Error at reading: " + e.getMessage());
        } 
        finally 
        {
            // Response and client are closed even after a failure; an error while closing is only
            // logged.
            try 
            {
                if (null != httpResponse) {
                    httpResponse.close();
                }
                if (null != httpClient) {
                    httpClient.close();
                }
            } 
            catch (Exception e) 
            {
                printError(e);
            }
        }
        return response;
    }

    /**
     * Splits on commas without trimming, so "a, b" gives ["a", " b"]. Trailing empty pieces are
     * dropped by split, so "a,b," gives ["a", "b"]. An empty string gives an empty list, and null
     * throws NullPointerException.
     */
    public static List<String> convertStringToList(String values)
    {
        List<String> returnList = new ArrayList<>();
        if(!values.equalsIgnoreCase(""))
        {
            String[] vals = values.split(",");
            for(String s : vals)
            {
                returnList.add(s);
            }
        }
        return returnList;
    }

}
