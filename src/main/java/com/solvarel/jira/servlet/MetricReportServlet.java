/*
 * Serves a metrics report page to logged-in users. With process=getReportDetail and a board the
 * user can see, it walks each month from January of the current year up to and including the
 * current month. For each month it reads the stored time-to-market, lead-time and cycle-time
 * values from ReportDatasController and counts completed incident and change issues through two
 * JQL searches. These monthly values are formatted into per-month maps, and cumulative averages
 * and percentages are computed over the whole span for the detail template. Any other request
 * renders a shell template with only the base URL.
 */
package com.solvarel.jira.servlet;

import com.solvarel.jira.SprintHealth.aosh.NrabParameters;
import com.solvarel.jira.SprintHealth.aosh.NrabParametersController;
import com.solvarel.jira.SprintHealth.aosh.ReportDatas;
import com.solvarel.jira.SprintHealth.aosh.ReportDatasController;
import com.solvarel.jira.util.Utils;
import com.atlassian.greenhopper.service.rapid.view.RapidViewService;
import com.atlassian.jira.component.ComponentAccessor;
import com.atlassian.jira.config.ResolutionManager;
import com.atlassian.jira.issue.Issue;
import com.atlassian.jira.issue.resolution.Resolution;
import com.atlassian.jira.security.JiraAuthenticationContext;
import com.atlassian.jira.timezone.TimeZoneManager;
import com.atlassian.jira.user.ApplicationUser;
import com.atlassian.sal.api.auth.LoginUriProvider;
import com.atlassian.templaterenderer.TemplateRenderer;
import com.google.common.collect.Maps;

import java.io.IOException;
import java.net.URI;
import java.text.DecimalFormat;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.TimeZone;

import javax.servlet.ServletException;
import javax.servlet.http.HttpServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.joda.time.DateTimeZone;
import org.joda.time.LocalDate;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class MetricReportServlet extends HttpServlet {
    private static final Logger log = LoggerFactory.getLogger(MetricReportServlet.class);
    /**
     * Shell page, rendered for any request whose process parameter is not getReportDetail.
     */
    private static final String METRIC_REPORT_TEMPLATE = "/templates/topscreens/metricReport.vm";
    /**
     * Detail page, filled with metricValuesMap and cumulativeValues.
     */
    private static final String METRIC_DETAIL_REPORT_TEMPLATE = "/templates/topscreens/metricReportDetail.vm";

    private final JiraAuthenticationContext jiraAuthenticationContext;
    private final LoginUriProvider loginUriProvider;
    private final TemplateRenderer templateRenderer;

    /**
     * Source of the stored monthly metric values, looked up by board, group "t2mltct", metric
     * code, month and year.
     */
    private final ReportDatasController reportDatasController;
    /**
     * Supplies per-board lists of issue-type and status ids; board "0" acts as the fallback
     * record.
     */
    private final NrabParametersController nrabParametersController;
    private final RapidViewService rapidViewService;
    /**
     * Provides the full resolution list passed into the completed-issue JQL.
     */
    private final ResolutionManager resolutionManager;

    protected MetricReportServlet(JiraAuthenticationContext jiraAuthenticationContext,
                                  LoginUriProvider loginUriProvider,
                                  TemplateRenderer templateRenderer,
                                  ReportDatasController reportDatasController,
                                  NrabParametersController nrabParametersController,
                                  RapidViewService rapidViewService,
                                  ResolutionManager resolutionManager) {
        this.jiraAuthenticationContext = jiraAuthenticationContext;
        this.loginUriProvider = loginUriProvider;
        this.templateRenderer = templateRenderer;

        this.reportDatasController = reportDatasController;
        this.nrabParametersController = nrabParametersController;
        this.rapidViewService = rapidViewService;
        this.resolutionManager = resolutionManager;
    }

    @Override
    protected void doGet(HttpServletRequest req, HttpServletResponse resp) throws ServletException, IOException {
        Map<String, Object> context = Maps.newHashMap();
        if (null == jiraAuthenticationContext.getLoggedInUser()) {
            redirectToLogin(req, resp);
        } else {

            ApplicationUser user = jiraAuthenticationContext.getLoggedInUser();

            String process = req.getParameter("process") == null ? "" : req.getParameter("process").trim();
            String jiraBaseUrl = ComponentAccessor.getApplicationProperties().getString("jira.baseurl");
            // Formats to at most two decimals with no trailing zeros: 3.456 gives "3.46", 2.5
            // gives "2.5" and 0 gives "0".
            DecimalFormat df = new DecimalFormat("#.##");
            if (null != user) {

                if(process.equalsIgnoreCase("getReportDetail")){
                    String boardId = req.getParameter("boardId") == null ? "" : req.getParameter("boardId").trim();
                    // Only a board that the user may see is shown
                    if (rapidViewService.getRapidView(user, Long.parseLong(boardId)).get() == null) {
                        resp.sendError(HttpServletResponse.SC_FORBIDDEN);
                        return;
                    }
                    // A missing or non-numeric boardId has already made Long.parseLong throw
                    // NumberFormatException above, so from here boardId is numeric. boardJql is
                    // appended after "and" to every completed-issue search.
                    String boardJql = Utils.getBoardFilterJql(boardId, rapidViewService, user);
                    LocalDate currentDate = getCurrentDate();
                    int currentMonthCount = currentDate.getMonthOfYear();

                    // The span always starts in January of the current year. With a current month
                    // of 3, the loop covers months 1, 2 and 3.
                    LocalDate firstDayOfYear = new LocalDate(currentDate.getYear(),1,1);

                    // These lists hold only the months that have a stored record, so the
                    // cumulative means below divide by months with data, not by months elapsed.
                    List<Double> totalT2mValue = new ArrayList<>();
                    List<Double> totalLtValue = new ArrayList<>();
                    List<Double> totalCtValue = new ArrayList<>();

                    // Running sums of raw counts, used for weighted cumulative percentages rather
                    // than an average of monthly percentages.
                    int totalBugIssueCount = 0;
                    int totalChangeIssueCount = 0;

                    // Keyed by the month name from Utils.getMonthName; each value maps metric
                    // label to display string.
                    Map<String, Map<String, String>> metricValuesMap = Maps.newHashMap();


                    LocalDate calculatedDate = firstDayOfYear;
                    //Herbir ay için döndürülen sonuç değerlerimizi aldık
                    for (int mountIndex = 1; mountIndex <= currentMonthCount; mountIndex++) {

                        Map<String, String> tmpMetricValues = Maps.newHashMap();

                        int calculatedMonth = calculatedDate.getMonthOfYear();
                        int calculatedYear = calculatedDate.getYear();

                        // All three metrics use the same month, year and board, differing only in
                        // the metric code "t2m", "lt" or "ct".
                        ReportDatas t2mReportDatas = reportDatasController.getRecordFromAOTable(boardId, "t2mltct", "t2m", Integer.toString(calculatedMonth), Integer.toString(calculatedYear));

                        if (t2mReportDatas != null) {

                            totalT2mValue.add(t2mReportDatas.getMonthlyData());

                            String t2mData = df.format(t2mReportDatas.getMonthlyData());

                            tmpMetricValues.put("Time To Market (Gün)", t2mData);

                        } else {
                            // With no record, a literal "0.00" is shown. A stored zero goes
                            // through df and shows as "0", so the two cases render differently.
                            tmpMetricValues.put("Time To Market (Gün)", "0.00");
                        }

                        ReportDatas ltReportDatas = reportDatasController.getRecordFromAOTable(boardId, "t2mltct", "lt", Integer.toString(calculatedMonth), Integer.toString(calculatedYear));

                        if (ltReportDatas != null) {

                            totalLtValue.add(ltReportDatas.getMonthlyData());

                            String ltData = df.format(ltReportDatas.getMonthlyData());

                            tmpMetricValues.put("Lead Time (Gün)", ltData);

                        } else {
                            tmpMetricValues.put("Lead Time (Gün)", "0.00");
                        }

                        ReportDatas ctReportDatas = reportDatasController.getRecordFromAOTable(boardId, "t2mltct", "ct", Integer.toString(calculatedMonth), Integer.toString(calculatedYear));

                        if (ctReportDatas != null) {
                            totalCtValue.add(ctReportDatas.getMonthlyData());

                            String ctData = df.format(ctReportDatas.getMonthlyData());

                            tmpMetricValues.put("Cycle Time (Gün)", ctData);

                        } else {
                            tmpMetricValues.put("Cycle Time (Gün)", "0.00");
                        }

                        // Runs two issue searches for this month; the day of calculatedDate does
                        // not matter, because the callee spans the whole month.
                        Map<String, Integer> incidentAndChangeCount = calculateIncidentAndChangeCount(boardId, calculatedDate, user, boardJql);

                        int complatedBugIssues = incidentAndChangeCount.get("incident");
                        int complatedNewRequestIssues = incidentAndChangeCount.get("change");
                        int totalIssues = complatedBugIssues + complatedNewRequestIssues;

                        // Percentages are shares of this month's combined total: 3 incidents and 1
                        // change give "75%" and "25%". A month with no issues shows "0.00%" for
                        // both and adds nothing to the running sums.
                        if (totalIssues != 0) {

                            totalBugIssueCount += complatedBugIssues;

                            String incidentPercent = df.format(complatedBugIssues * 100.0 / totalIssues);

                            tmpMetricValues.put("Incident (%)", incidentPercent + "%");

                            totalChangeIssueCount += complatedNewRequestIssues;

                            String changePercent = df.format(complatedNewRequestIssues * 100.0 / totalIssues);

                            tmpMetricValues.put("Change (%)", changePercent + "%");

                        } else {

                            tmpMetricValues.put("Incident (%)", "0.00%");
                            tmpMetricValues.put("Change (%)", "0.00%");
                        }

                        String monthName = Utils.getMonthName(calculatedMonth);
                        metricValuesMap.put(monthName, tmpMetricValues);
                        // Moving forward from January 1 keeps the day at 1, so plusMonths never
                        // has to clamp to a shorter month.
                        calculatedDate = calculatedDate.plusMonths(1);

                    }
                    Map<String, String> cumulativeValues = Maps.newHashMap();

                    double totalT2m = 0;
                    for(double t2mValue : totalT2mValue){
                        totalT2m += t2mValue;
                    }
                    // This is the arithmetic mean of months with data: records 4 and 6 over three
                    // months give 5, not 3.33. With no month of data it is 0.
                    double cumulativeT2m = totalT2mValue.isEmpty() ? 0 : totalT2m / totalT2mValue.size();
                    String formattedCumulativeT2m = df.format(cumulativeT2m);
                    cumulativeValues.put("Time To Market (Gün)", formattedCumulativeT2m);

                    double totalLt = 0;
                    for(double ltValue : totalLtValue){
                        totalLt += ltValue;
                    }
                    double cumulativeLt = totalLtValue.isEmpty() ? 0 : totalLt / totalLtValue.size();
                    String formattedCumulativeLt = df.format(cumulativeLt);
                    cumulativeValues.put("Lead Time (Gün)", formattedCumulativeLt);

                    double totalCt = 0;
                    for(double ctValue : totalCtValue){
                        totalCt += ctValue;
                    }
                    double cumulativeCt = totalCtValue.isEmpty() ? 0 : totalCt / totalCtValue.size();
                    String formattedCumulativeCt = df.format(cumulativeCt);
                    cumulativeValues.put("Cycle Time (Gün)", formattedCumulativeCt);

                    // Weighted by counts across months. One month with 1 incident and 0 changes
                    // and another with 1 incident and 3 changes give 2 of 5, so "40%" incidents,
                    // not the 62.5% mean of 100% and 25%.
                    int totalCumulativeIncidentChangeCount = totalBugIssueCount + totalChangeIssueCount;

                    if(totalCumulativeIncidentChangeCount != 0) {

                        String cumulativeIncidentPercent = df.format(totalBugIssueCount * 100.0 / totalCumulativeIncidentChangeCount);
                        cumulativeValues.put("Incident (%)", cumulativeIncidentPercent + "%");

                        String cumulativeChangePercent = df.format(totalChangeIssueCount * 100.0 / totalCumulativeIncidentChangeCount);
                        cumulativeValues.put("Change (%)", cumulativeChangePercent + "%");

                    }else{
                        cumulativeValues.put("Incident (%)", "0.00%");
                        cumulativeValues.put("Change (%)", "0.00%");
                    }

                    context.put("cumulativeValues", cumulativeValues);
                    context.put("metricValuesMap", metricValuesMap);
                    context.put("jiraBaseUrl", jiraBaseUrl);
                    // Both maps are HashMaps, so any ordering on the page has to come from the
                    // template, not from insertion order.
                    templateRenderer.render( METRIC_DETAIL_REPORT_TEMPLATE, context, resp.getWriter());
                }else{
                    context.put("jiraBaseUrl", jiraBaseUrl);
                    templateRenderer.render( METRIC_REPORT_TEMPLATE, context, resp.getWriter());
                }


            }

        }
    }

    /**
     * Returns today's date in Jira's default time zone, so the current month and year follow
     * Jira's calendar rather than the JVM's.
     */
    private LocalDate getCurrentDate(){
        TimeZone defaultTimezone = ComponentAccessor.getComponent(TimeZoneManager.class).getDefaultTimezone();
        String timeZoneId = defaultTimezone.getID();
        DateTimeZone zone = DateTimeZone.forID(timeZoneId);
        return new LocalDate(zone);
    }

    /**
     * Counts completed incidents and changes for the month containing monthDate, and the
     * day of month passed in is ignored. Both "incident" and "change" keys are always present.
     */
    private Map<String, Integer> calculateIncidentAndChangeCount(String boardId, LocalDate monthDate, ApplicationUser user, String boardJql) {

        // Resolutions and board parameters are fetched again on every call, so each month in the
        // loop repeats these lookups.
        Map<String, Integer> incidentAndChangeCountsMap = Maps.newHashMap();
        List<Resolution> resolutionList = resolutionManager.getResolutions();
        // A board without its own parameter record falls back to the record for board "0"; if that
        // is absent too, all three id lists stay empty.
        NrabParameters nrabParameters = nrabParametersController.getRecordFromAOTableByBoardId(boardId);
        if(nrabParameters == null){
            nrabParameters = nrabParametersController.getRecordFromAOTableByBoardId("0");
        }
        List<String> newRequestIssueTypeList = new ArrayList<>();
        List<String> bugIssueTypeList = new ArrayList<>();
        List<String> exceptionStatusList = new ArrayList<>();

        if(nrabParameters != null ){

            // Stored parameters hold ids as text; Utils.convertStringToList turns them into lists
            // for the JQL builder.
            newRequestIssueTypeList = Utils.convertStringToList(nrabParameters.getNewRequestItId());
            bugIssueTypeList = Utils.convertStringToList(nrabParameters.getBugItId());

            exceptionStatusList = Utils.convertStringToList(nrabParameters.getExceptionStatusesIds());

        }
        // The month's first and last days; for month 2 of a leap year lastDayOfMonth is day 29.
        LocalDate firstDayOfMonth = monthDate.withDayOfMonth(1);
        LocalDate lastDayOfMonth = monthDate.dayOfMonth().withMaximumValue();

        // The bug and new-request searches share the same date range, excluded statuses,
        // resolutions and board filter, differing only in issue types.
        int complatedBugIssues = getCountIssues(user, firstDayOfMonth, lastDayOfMonth, bugIssueTypeList, exceptionStatusList, boardJql, resolutionList);

        incidentAndChangeCountsMap.put("incident", complatedBugIssues);

        int complatedNewRequestIssues = getCountIssues(user, firstDayOfMonth, lastDayOfMonth, newRequestIssueTypeList, exceptionStatusList, boardJql, resolutionList);

        incidentAndChangeCountsMap.put("change", complatedNewRequestIssues);


        return incidentAndChangeCountsMap;

    }


    /**
     * Counts issues of the given types that the JQL search returns and that Utils.checkResolution
     * then accepts for the date range.
     */
    private int getCountIssues(ApplicationUser user, LocalDate startDate, LocalDate endDate, List<String> issueType, List<String> exceptionStatusList, String boardJql, List<Resolution> resolutionList){

        List<Issue> issues = null;
        List<Issue> complatedIssues = new ArrayList<>();

        // LocalDate prints as year-month-day, giving JQL date-time literals that span from the
        // first minute of startDate to 23:59 on endDate.
        String startDateJql = String.valueOf(startDate) + " 00:00";
        String endDateJql = String.valueOf(endDate) + " 23:59";

        try {

            // The board filter is ANDed onto the generated JQL, and the search runs as the given
            // user.
            issues = Utils.searchAndReturnList(
                    Utils.prepareClosedNewRequestAndBugJQL(  issueType, resolutionList, exceptionStatusList, startDateJql, endDateJql)
                            + " and " + boardJql, user);

            for (Issue issue : issues) {
                // The upper bound is midnight after endDate, so the whole last day counts. toDate
                // converts at midnight in the JVM default zone.
                if(Utils.checkResolution(startDate.toDate(), endDate.plusDays(1).toDate(), issue)){
                    complatedIssues.add(issue);
                }
            }
        } catch (Exception e) {
            // On any failure the error is logged and the count collected so far is returned: 0 if
            // the search itself failed.
            log.error("Complated New Request / Bug Issues could not get! ERROR: " + e);
        }

        return complatedIssues.size();
    }

    /**
     * The login URI carries the request URL so that the user can come back after login;
     * getRequestURL drops the query string, so process and boardId are lost.
     */
    private void redirectToLogin(HttpServletRequest req, HttpServletResponse resp) throws IOException {
        resp.sendRedirect(loginUriProvider.getLoginUri(URI.create(req.getRequestURL().toString())).toASCIIString());
    }

}
