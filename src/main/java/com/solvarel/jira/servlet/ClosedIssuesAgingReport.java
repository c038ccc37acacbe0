/*
 * Serves a closed-issue aging report for one board. GET renders either the outer page or, with
 * process=initial, the detail view carrying only the Jira base URL. POST with
 * process=get_closed_issues_aging_data checks that the logged-in user can see the board. It then
 * reads four stored figures per month (oldest, youngest, issue count, average) for the six months
 * before the current one. These become four chart series, a month label list and per-month table
 * rows, all passed to the detail template. POST with any other process value writes nothing.
 */
package com.solvarel.jira.servlet;

import com.solvarel.jira.SprintHealth.aosh.AgingParametersController;
import com.solvarel.jira.SprintHealth.aosh.ReportDatas;
import com.solvarel.jira.SprintHealth.aosh.ReportDatasController;
import com.solvarel.jira.util.Utils;
import com.atlassian.greenhopper.service.rapid.view.RapidViewService;
import com.atlassian.jira.component.ComponentAccessor;
import com.atlassian.jira.config.StatusManager;
import com.atlassian.jira.security.JiraAuthenticationContext;
import com.atlassian.jira.timezone.TimeZoneManager;
import com.atlassian.jira.user.ApplicationUser;
import com.atlassian.jira.util.json.JSONArray;
import com.atlassian.sal.api.auth.LoginUriProvider;
import com.atlassian.templaterenderer.TemplateRenderer;
import com.google.common.collect.Lists;
import com.google.common.collect.Maps;

import java.io.IOException;
import java.net.URI;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Map;
import java.util.TimeZone;

import javax.servlet.ServletException;
import javax.servlet.http.HttpServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.joda.time.DateTime;
import org.joda.time.DateTimeZone;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class ClosedIssuesAgingReport extends HttpServlet {
    private static final Logger log = LoggerFactory.getLogger(ClosedIssuesAgingReport.class);
    private static final String CLOSED_ISSEUS_AGING_TEMPLATE = "/templates/topscreens/closedIssuesAging.vm";
    private static final String CLOSED_ISSEUS_AGING_DETAIL_TEMPLATE = "/templates/topscreens/closedIssuesAgingDetail.vm";

    private final JiraAuthenticationContext jiraAuthenticationContext;
    private final LoginUriProvider loginUriProvider;
    private final TemplateRenderer templateRenderer;
    private final StatusManager statusManager;
    private final AgingParametersController agingParametersController;
    /**
     * Source of the monthly figures, queried by board id, report name, metric key, month number
     * and year, all as strings.
     */
    private final ReportDatasController reportDatasController;
    /**
     * Used here only to test whether the board is visible to the logged-in user.
     */
    private final RapidViewService rapidViewService;

    protected ClosedIssuesAgingReport(final JiraAuthenticationContext jiraAuthenticationContext, final LoginUriProvider loginUriProvider,
                                      final TemplateRenderer templateRenderer, final StatusManager statusManager, AgingParametersController agingParametersController,
                                      ReportDatasController reportDatasController, RapidViewService rapidViewService) {
        this.jiraAuthenticationContext = jiraAuthenticationContext;
        this.loginUriProvider = loginUriProvider;
        this.templateRenderer = templateRenderer;
        this.statusManager = statusManager;
        this.agingParametersController = agingParametersController;
        this.reportDatasController = reportDatasController;
        this.rapidViewService = rapidViewService;
    }

    @Override
    protected void doGet(final HttpServletRequest req, final HttpServletResponse resp) throws ServletException, IOException {
        Map<String, Object> context = Maps.newHashMap();

        // Anonymous users are redirected to login with this URL as the return target.
        if (null == jiraAuthenticationContext.getLoggedInUser()) {
            redirectToLogin(req, resp);
        } else {
            final ApplicationUser user = jiraAuthenticationContext.getLoggedInUser();
            String process = req.getParameter("process") == null ? "" : req.getParameter("process").trim();
            String jiraBaseUrl = ComponentAccessor.getApplicationProperties().getString("jira.baseurl");
            if (null != user) {
                // This first detail render carries only the base URL; the chart data comes from
                // the POST path.
                if (process.equalsIgnoreCase("initial")) {
                    context.put("jiraBaseUrl", jiraBaseUrl);
                    templateRenderer.render(CLOSED_ISSEUS_AGING_DETAIL_TEMPLATE, context, resp.getWriter());
                } else {
                    templateRenderer.render(CLOSED_ISSEUS_AGING_TEMPLATE, context, resp.getWriter());
                }
            }
        }
    }

    @Override
    protected void doPost(final HttpServletRequest req, final HttpServletResponse resp) throws ServletException, IOException {
        // Returning here keeps an anonymous request from reaching any report lookup.
        if (null == jiraAuthenticationContext.getLoggedInUser()) {
            redirectToLogin(req, resp);
            return;
        }
        Map<String, Object> context = Maps.newHashMap();

        // Each series holds maps with "x" as the month label and "y" as the figure; months are
        // processed newest first but inserted at index 0, so the lists end up oldest first.
        List<Map<String, Object>> oldestClosedData = new ArrayList<>();
        List<Map<String, Object>> youngestClosedData = new ArrayList<>();
        List<Map<String, Object>> countClosedData = new ArrayList<>();
        List<Map<String, Object>> avarageClosedData = new ArrayList<>();
        Map<String, Map<String, Object>> additionalData = Maps.newHashMap();

        String jiraBaseUrl = ComponentAccessor.getApplicationProperties().getString("jira.baseurl");

        String process = req.getParameter("process") == null ? "" : req.getParameter("process").trim();
        // Month and year are taken in Jira's default time zone rather than the user's, so the
        // six-month window moves on at midnight in that zone.
        TimeZone defaultTimezone = ComponentAccessor.getComponent(TimeZoneManager.class).getDefaultTimezone();
        String timeZoneId = defaultTimezone.getID();

        DateTimeZone zone = DateTimeZone.forID(timeZoneId);
        DateTime currentDateTime = new DateTime(zone);
        Date currentDate = new Date(currentDateTime.getMillis());
        SimpleDateFormat myFormat = new SimpleDateFormat("dd-MM-yyyy");
        // Month is the plain number 1 to 12 without padding, and the same form is used as the
        // month key in every lookup below.
        String year = String.valueOf(currentDateTime.getYear());
        String month = String.valueOf(currentDateTime.getMonthOfYear());

        if (process.equalsIgnoreCase("get_closed_issues_aging_data")) {
            // A missing or non-numeric boardId makes Long.parseLong throw NumberFormatException
            // before the visibility check can answer.
            String boardId = req.getParameter("boardId") == null ? "" : req.getParameter("boardId").trim();
            // Only a board that the user may see is shown
            if (rapidViewService.getRapidView(jiraAuthenticationContext.getLoggedInUser(), Long.parseLong(boardId)).get() == null) {
                resp.sendError(HttpServletResponse.SC_FORBIDDEN);
                return;
            }
            String previousMonth = "";
            // The window starts one month back: month 7 starts at 6, while month 1 wraps to 12 and
            // moves the year back by one.
            if (month.equalsIgnoreCase("1")) {
                previousMonth = "12";
                year = String.valueOf(currentDateTime.getYear() - 1);
            } else {
                previousMonth = String.valueOf(Integer.parseInt(month) - 1);
            }
            List<String> mountList = new ArrayList<>();
            List<Map<String, Object>> agingDatasForTable = new ArrayList<>();
            // walk back over the six months preceding the current one
            for (int i = 0; i < 6; i++) {
                Map<String, Object> tempAdditionalData = Maps.newHashMap();
                Map<String, Object> agingDatasMap = Maps.newHashMap();
                // tmpMonth holds the month being read on this pass, while previousMonth is moved
                // one month further back at the end of the pass.
                String tmpMonth = previousMonth;

                mountList.add(Utils.getMonthName(Integer.parseInt(tmpMonth)) + " " + year);
                // The report name and the four metric keys must match the stored strings exactly,
                // or the lookup returns null and the month shows as empty.
                ReportDatas getClosedAgingOldestValueForPreviousMonth = reportDatasController.getRecordFromAOTable(boardId, "ClosedIssueAging", "oldest", tmpMonth, year);
                ReportDatas getClosedAgingYoungestValueForPreviousMonth = reportDatasController.getRecordFromAOTable(boardId, "ClosedIssueAging", "youngest", tmpMonth, year);
                ReportDatas getClosedAgingIssueLenValueForPreviousMonth = reportDatasController.getRecordFromAOTable(boardId, "ClosedIssueAging", "totalIssue", tmpMonth, year);
                ReportDatas getClosedAgingAvarageValueForPreviousMonth = reportDatasController.getRecordFromAOTable(boardId, "ClosedIssueAging", "avarage", tmpMonth, year);


                Map<String, Object> oldestTempData = Maps.newHashMap();
                oldestTempData.put("x", Utils.getMonthName(Integer.parseInt(tmpMonth)) + " " + year);

                // A missing record charts as 0.0 and shows "-" in the table, so months without
                // data still keep their place in every series.
                if (getClosedAgingOldestValueForPreviousMonth == null) {
                    oldestTempData.put("y", 0.0);
                    agingDatasMap.put("oldestIssue", "-");
                    agingDatasMap.put("oldestData", "-");
                } else {
                    oldestTempData.put("y", getClosedAgingOldestValueForPreviousMonth.getData());
                    agingDatasMap.put("oldestIssue", getClosedAgingOldestValueForPreviousMonth.getAdditionalInfo());
                    agingDatasMap.put("oldestData", getClosedAgingOldestValueForPreviousMonth.getData());
                }
                // Inserting at the front reverses the newest-first walk into chronological order
                // for the chart.
                oldestClosedData.add(0, oldestTempData);


                Map<String, Object> youngestTempData = Maps.newHashMap();
                youngestTempData.put("x", Utils.getMonthName(Integer.parseInt(tmpMonth)) + " " + year);

                if (getClosedAgingYoungestValueForPreviousMonth == null) {
                    youngestTempData.put("y", 0.0);
                    agingDatasMap.put("youngestIssue", "-");
                    agingDatasMap.put("youngestData", "-");
                } else {
                    youngestTempData.put("y", getClosedAgingYoungestValueForPreviousMonth.getData());
                    agingDatasMap.put("youngestIssue", getClosedAgingYoungestValueForPreviousMonth.getAdditionalInfo());
                    agingDatasMap.put("youngestData", getClosedAgingYoungestValueForPreviousMonth.getData());
                }
                youngestClosedData.add(0, youngestTempData);


                Map<String, Object> issueCountTempData = Maps.newHashMap();
                issueCountTempData.put("x", Utils.getMonthName(Integer.parseInt(tmpMonth)) + " " + year);

                if (getClosedAgingIssueLenValueForPreviousMonth == null) {
                    issueCountTempData.put("y", 0.0);
                    // For the issue count record, the additional info is exposed to the table as
                    // "jql" next to the count itself.
                    agingDatasMap.put("jql", "-");
                    agingDatasMap.put("issueCount", "-");
                } else {
                    issueCountTempData.put("y", getClosedAgingIssueLenValueForPreviousMonth.getData());
                    agingDatasMap.put("jql", getClosedAgingIssueLenValueForPreviousMonth.getAdditionalInfo());
                    agingDatasMap.put("issueCount", getClosedAgingIssueLenValueForPreviousMonth.getData());
                }
                countClosedData.add(0, issueCountTempData);


                Map<String, Object> avarageTempData = Maps.newHashMap();
                avarageTempData.put("x", Utils.getMonthName(Integer.parseInt(tmpMonth)) + " " + year);

                if (getClosedAgingAvarageValueForPreviousMonth == null) {
                    avarageTempData.put("y", 0.0);
                    agingDatasMap.put("avarage", "-");
                } else {
                    avarageTempData.put("y", getClosedAgingAvarageValueForPreviousMonth.getData());
                    agingDatasMap.put("avarage", getClosedAgingAvarageValueForPreviousMonth.getData());
                }
                agingDatasMap.put("mount", Utils.getMonthName(Integer.parseInt(tmpMonth)));
                avarageClosedData.add(0, avarageTempData);


                // Steps back one month with year wrap. Starting at current month 2 in year Y, the
                // passes read month 1 of Y, then 12, 11, 10, 9 and 8 of Y-1, six months in all.
                if (tmpMonth.equalsIgnoreCase("1")) {
                    previousMonth = "12";
                    year = String.valueOf(Integer.parseInt(year) - 1);
                } else {
                    previousMonth = String.valueOf(Integer.parseInt(tmpMonth) - 1);
                }

                // Keyed by month name alone; six consecutive months never repeat a name, so no
                // entry is overwritten.
                additionalData.put(Utils.getMonthName(Integer.parseInt(tmpMonth)), tempAdditionalData);
                // Table rows keep the newest-first order of the walk, unlike the chart series.
                agingDatasForTable.add(agingDatasMap);
            }
            // The series are wrapped in Jira's JSONArray before they go into the template context.
            JSONArray oldestDataJSON = new JSONArray(oldestClosedData);
            JSONArray youngestDataJSON = new JSONArray(youngestClosedData);
            JSONArray issueCountDataJSON = new JSONArray(countClosedData);
            JSONArray avarageDataJSON = new JSONArray(avarageClosedData);
            context.put("oldestDataJSON", oldestDataJSON);
            context.put("youngestDataJSON", youngestDataJSON);
            context.put("issueCountDataJSON", issueCountDataJSON);
            context.put("avarageDataJSON", avarageDataJSON);
            // Labels were collected newest first, so reversing them lines them up with the
            // oldest-first chart series.
            context.put("mountList", Lists.reverse(mountList));
            context.put("additionalData", additionalData);
            context.put("jiraBaseUrl", jiraBaseUrl);
            context.put("agingDatasForTable", agingDatasForTable);

            // The detail template is rendered only on this branch, which is why other POST process
            // values produce an empty response.
            templateRenderer.render(CLOSED_ISSEUS_AGING_DETAIL_TEMPLATE, context, resp.getWriter());
        }
    }

    /**
     * Rebuilds the full request URL so that the login page can return the user here after sign-in.
     */
    private void redirectToLogin(final HttpServletRequest req, final HttpServletResponse resp) throws IOException {
        resp.sendRedirect(loginUriProvider.getLoginUri(URI.create(req.getRequestURL().toString())).toASCIIString());
    }
}
