/*
 * Serves a demand-cancel report page to logged-in users and sends anonymous requests to the login
 * page. With process=getReportDetail it builds one JQL query per month for six months, counting
 * issues whose status changed to Constants.DEMAND_CANCEL_STATUS_IT within that month and that
 * match the board's filter. The monthly counts go into DemanCancelReportModel entries, and the
 * query texts go into maps, for the detail template. Any other request renders a shell template
 * that receives only the base URL.
 */
package com.solvarel.jira.servlet;

import com.solvarel.jira.model.DemanCancelReportModel;
import com.solvarel.jira.model.TimeModel;
import com.solvarel.jira.util.Constants;
import com.solvarel.jira.util.Utils;
import com.atlassian.greenhopper.service.rapid.view.RapidViewService;
import com.atlassian.jira.component.ComponentAccessor;
import com.atlassian.jira.issue.Issue;
import com.atlassian.jira.security.JiraAuthenticationContext;
import com.atlassian.jira.timezone.TimeZoneManager;
import com.atlassian.jira.user.ApplicationUser;
import com.atlassian.jira.util.velocity.NumberTool;
import com.atlassian.sal.api.auth.LoginUriProvider;
import com.atlassian.templaterenderer.TemplateRenderer;
import com.google.common.collect.Maps;

import java.io.IOException;
import java.net.URI;
import java.time.YearMonth;
import java.util.ArrayList;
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

public class DemandCancelReportServlet extends HttpServlet {
    private static final Logger log = LoggerFactory.getLogger(DemandCancelReportServlet.class);
    /**
     * Shell page rendered whenever the process parameter is anything other than getReportDetail,
     * including when it is absent; it receives only jiraBaseUrl.
     */
    private static final String DEMAND_CANCEL_REPORT_TEMPLATE = "/templates/topscreens/demandCancelReport.vm";
    /**
     * Detail page rendered for process=getReportDetail, matched ignoring case and surrounding
     * spaces; it receives the monthly counts, the monthly queries and a NumberTool.
     */
    private static final String DEMAND_CANCEL_DETAIL_REPORT_TEMPLATE = "/templates/topscreens/demandCancelReportDetail.vm";
    private final JiraAuthenticationContext jiraAuthenticationContext;
    private final LoginUriProvider loginUriProvider;
    private final TemplateRenderer templateRenderer;
    private final RapidViewService rapidViewService;

    protected DemandCancelReportServlet(JiraAuthenticationContext jiraAuthenticationContext,
                              LoginUriProvider loginUriProvider,
                              TemplateRenderer templateRenderer,
                              RapidViewService rapidViewService) {
        this.jiraAuthenticationContext = jiraAuthenticationContext;
        this.loginUriProvider = loginUriProvider;
        this.templateRenderer = templateRenderer;
        this.rapidViewService = rapidViewService;
    }

    @Override
    protected void doGet(HttpServletRequest req, HttpServletResponse resp) throws ServletException, IOException {
        Map<String, Object> context = Maps.newHashMap();
        // An anonymous request renders nothing and goes straight to the login redirect.
        if (null == jiraAuthenticationContext.getLoggedInUser()) {
            redirectToLogin(req, resp);
        } else {

            ApplicationUser user = jiraAuthenticationContext.getLoggedInUser();

            // A missing parameter becomes an empty string, so the equalsIgnoreCase check below
            // never sees null and falls to the shell page.
            String process = req.getParameter("process") == null ? "" : req.getParameter("process").trim();
            String jiraBaseUrl = ComponentAccessor.getApplicationProperties().getString("jira.baseurl");

            if (null != user) {

                if(process.equalsIgnoreCase("getReportDetail")){

                    String boardId = req.getParameter("boardId") == null ? "" : req.getParameter("boardId").trim();
                    // The board's filter JQL is appended verbatim after "and" in every monthly
                    // query, so each count is limited to issues that filter returns.
                    String boardJql = Utils.getBoardFilterJql(boardId, rapidViewService, user);

                    List<DemanCancelReportModel> demandCancelReportModelList = new ArrayList<>();
                    List<DemanCancelReportModel> tempList = new ArrayList<>();

                    // The current month is taken in Jira's default time zone rather than the
                    // server JVM's zone, so near a month boundary the six-month window follows
                    // Jira's calendar.
                    TimeZone defaultTimezone = ComponentAccessor.getComponent(TimeZoneManager.class).getDefaultTimezone();
                    String timeZoneId = defaultTimezone.getID();
                    DateTimeZone zone = DateTimeZone.forID(timeZoneId);
                    DateTime currentDateTime = new DateTime(zone);

                    TimeModel timeModel = new TimeModel();
                    timeModel.setMonth(currentDateTime.getMonthOfYear());
                    timeModel.setYear(currentDateTime.getYear());
                    List<Map<String, Object>> issueListOfMount = new ArrayList<>();

                    // Each pass queries the month that Utils.getPreviousMonth derives from
                    // timeModel, then sets timeModel to that same derived month, so the next pass
                    // starts from it and the current month itself is never queried.
                    for (int i = 0; i < 6; i++){

                        Map<String, Object> allIssuesMap = Maps.newHashMap();
                        TimeModel previousTimeModel = Utils.getPreviousMonth(timeModel.getMonth(), timeModel.getYear());
                        String startDateJql = "";
                        String endDateJql = "";
                        // For month 2 of a leap year, atEndOfMonth gives day 29, so the range
                        // covers the whole month. If the derived month is outside 1–12,
                        // YearMonth.of throws, the error is logged, and the query is still built
                        // with empty date strings.
                        try {
                            startDateJql = YearMonth.of(previousTimeModel.getYear(), previousTimeModel.getMonth()).atDay(1).toString();
                            endDateJql = YearMonth.of(previousTimeModel.getYear(), previousTimeModel.getMonth()).atEndOfMonth().toString();
                        } catch (Exception e) {
                            e.printStackTrace();
                            log.error("Error: " + e.getMessage());
                        }

                        // The range runs from 00:00 on the first day to 23:59 on the last day,
                        // both quoted as JQL date-time literals.
                        String query = "status changed to " + Constants.DEMAND_CANCEL_STATUS_IT +  " during (\"" +
                                startDateJql + " 00:00\", \"" + endDateJql + " 23:59\") and " +
                                boardJql;

                        // The search runs as the logged-in user, and only the size of the result
                        // is kept.
                        List<Issue> issueList = Utils.searchAndReturnList(query, user);

                        int issueSize = issueList.size();

                        allIssuesMap.put("mounthName", Utils.getMonthName(previousTimeModel.getMonth()));
                        // The map stores the JQL text itself, not the matching issues, so the
                        // template can build its own links or searches from it.
                        allIssuesMap.put("demandCancelledTasks", query);
                        issueListOfMount.add(allIssuesMap);

                        tempList.add(createDemandCancelReportModel(previousTimeModel.getMonth(), issueSize));
                        timeModel = Utils.getPreviousMonth(timeModel.getMonth(), timeModel.getYear());

                    }
                    // Copies tempList in reverse, so the model list runs in the opposite order to
                    // issueListOfMount, which keeps loop order.
                    for (int i = tempList.size() - 1; i > -1; i--){
                        demandCancelReportModelList.add(tempList.get(i));
                    }

                    // NumberTool lets the Velocity template format the counts.
                    context.put("numberTool", new NumberTool());
                    context.put("issueListOfMount", issueListOfMount);
                    context.put("demandCancelReportDetail", demandCancelReportModelList);
                    context.put("jiraBaseUrl", jiraBaseUrl);
                    templateRenderer.render( DEMAND_CANCEL_DETAIL_REPORT_TEMPLATE, context, resp.getWriter());
                }else{
                    context.put("jiraBaseUrl", jiraBaseUrl);
                    templateRenderer.render( DEMAND_CANCEL_REPORT_TEMPLATE, context, resp.getWriter());
                }

            }

        }
    }

    /**
     * Pairs the month name from Utils.getMonthName with the issue count for one row of the detail
     * table.
     */
    private DemanCancelReportModel createDemandCancelReportModel(int month,  int numberOfIssue){

        DemanCancelReportModel demanCancelReportModel = new DemanCancelReportModel();

        demanCancelReportModel.setNumberOfTask(numberOfIssue);
        demanCancelReportModel.setMonth(Utils.getMonthName(month));

        return demanCancelReportModel;

    }

    /**
     * The login URI carries the request URL so that the user can be returned here after login.
     * getRequestURL excludes the query string, so the process and boardId parameters are not
     * carried through.
     */
    private void redirectToLogin(HttpServletRequest req, HttpServletResponse resp) throws IOException {
        resp.sendRedirect(loginUriProvider.getLoginUri(URI.create(req.getRequestURL().toString())).toASCIIString());
    }

}
