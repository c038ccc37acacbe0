/*
 * Serves a report of tasks resolved in each of the six months before the current month, for one
 * board. Anonymous requests are redirected to login. A logged-in request without
 * process=getReportDetail only renders the page shell with the base URL. With getReportDetail it
 * loads the board's filter JQL and excluded status ids, then for each month builds a JQL
 * resolution query, searches, re-checks each hit against the month bounds, and sums a task count
 * and original estimates in working days. The results reach the detail template as a newest-first
 * list of key strings and an oldest-first list of models.
 */
package com.solvarel.jira.servlet;

import com.solvarel.jira.SprintHealth.aosh.NrabParameters;
import com.solvarel.jira.SprintHealth.aosh.NrabParametersController;
import com.solvarel.jira.model.TaskReportModel;
import com.solvarel.jira.model.TimeModel;
import com.solvarel.jira.util.Constants;
import com.solvarel.jira.util.Utils;
import com.atlassian.greenhopper.service.rapid.view.RapidViewService;
import com.atlassian.jira.bc.issue.worklog.TimeTrackingConfiguration;
import com.atlassian.jira.component.ComponentAccessor;
import com.atlassian.jira.config.ResolutionManager;
import com.atlassian.jira.issue.Issue;
import com.atlassian.jira.issue.resolution.Resolution;
import com.atlassian.jira.security.JiraAuthenticationContext;
import com.atlassian.jira.timezone.TimeZoneManager;
import com.atlassian.jira.user.ApplicationUser;
import com.atlassian.jira.util.velocity.NumberTool;
import com.atlassian.sal.api.auth.LoginUriProvider;
import com.atlassian.templaterenderer.TemplateRenderer;
import com.google.common.collect.Maps;

import java.io.IOException;
import java.net.URI;
import java.text.ParseException;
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

/**
 * Keeps no per-request state in fields: the fields are final and set once in the constructor, and
 * every per-request value is a local in doGet.
 */
public class TaskReportServlet extends HttpServlet {

    private static final Logger log = LoggerFactory.getLogger(TaskReportServlet.class);
    /**
     * Shell page, rendered when process is absent or is anything other than getReportDetail.
     */
    private static final String TASK_REPORT_TEMPLATE = "/templates/topscreens/taskReport.vm";
    /**
     * Rendered for process=getReportDetail, together with the six months of computed data.
     */
    private static final String TASK_DETAIL_REPORT_TEMPLATE = "/templates/topscreens/taskReportDetail.vm";
    private final JiraAuthenticationContext jiraAuthenticationContext;
    private final LoginUriProvider loginUriProvider;
    private final TemplateRenderer templateRenderer;
    private final RapidViewService rapidViewService;
    private final TimeTrackingConfiguration timeTrackingConfiguration;
    private final ResolutionManager resolutionManager;
    private final NrabParametersController nrabParametersController;

    /**
     * Every dependency is supplied by the caller and stored as given; none is checked here.
     */
    protected TaskReportServlet(final JiraAuthenticationContext jiraAuthenticationContext,
                                  final LoginUriProvider loginUriProvider,
                                  final TemplateRenderer templateRenderer,
                                  final RapidViewService rapidViewService,
                                  final TimeTrackingConfiguration timeTrackingConfiguration,
                                  final ResolutionManager resolutionManager,
                                  final NrabParametersController nrabParametersController
    ) {
        this.jiraAuthenticationContext = jiraAuthenticationContext;
        this.loginUriProvider = loginUriProvider;
        this.templateRenderer = templateRenderer;
        this.rapidViewService = rapidViewService;
        this.timeTrackingConfiguration = timeTrackingConfiguration;
        this.resolutionManager = resolutionManager;
        this.nrabParametersController = nrabParametersController;
    }

    @Override
    protected void doGet(final HttpServletRequest req, final HttpServletResponse resp) throws ServletException, IOException {

        final Map<String, Object> context = Maps.newHashMap();

        // An anonymous caller gets only a redirect; nothing is rendered and no search runs.
        if (null == jiraAuthenticationContext.getLoggedInUser()) {
            redirectToLogin(req, resp);
        } else {

            ApplicationUser user = jiraAuthenticationContext.getLoggedInUser();

            // A missing process parameter becomes an empty string, which selects the shell page;
            // the match below ignores case and surrounding spaces.
            String process = (req.getParameter("process") == null) ? "" : req.getParameter("process").trim();
            String jiraBaseUrl = ComponentAccessor.getApplicationProperties().getString("jira.baseurl");

            if (null != user) {


                if (process.equalsIgnoreCase("getReportDetail")) {

                    // A missing boardId becomes an empty string and is still passed to the filter
                    // lookup and the parameter lookup.
                    String boardId = (req.getParameter("boardId") == null) ? "" : req.getParameter("boardId").trim();

                    String boardJql = Utils.getBoardFilterJql(boardId, rapidViewService, user);

                    // The board's own record is used first. When it has none, the record stored
                    // under board id "0" acts as the shared default. When neither exists, no
                    // status is excluded.
                    NrabParameters nrabParameters = nrabParametersController.getRecordFromAOTableByBoardId(boardId);

                    if (nrabParameters == null) {
                        nrabParameters = nrabParametersController.getRecordFromAOTableByBoardId("0");
                    }

                    List<String> exceptionStatusList = new ArrayList<>();

                    if (nrabParameters != null) {
                        exceptionStatusList = convertStringToList(nrabParameters.getExceptionStatusesIds());
                    }

                    List<TaskReportModel> taskReportModelList = new ArrayList<>();
                    List<TaskReportModel> tempList = new ArrayList<>();
                    // The server's default time zone, not the user's, decides which month is
                    // current and where each month starts when the bounds are parsed below.
                    TimeZone defaultTimezone = ComponentAccessor.getComponent(TimeZoneManager.class).getDefaultTimezone();
                    String timeZoneId = defaultTimezone.getID();
                    DateTimeZone zone = DateTimeZone.forID(timeZoneId);
                    DateTime currentDateTime = new DateTime(zone);
                    List<Resolution> resolutionList = resolutionManager.getResolutions();

                    // timeModel is the exclusive upper month of the window, and each pass moves it
                    // back one month.
                    TimeModel timeModel = new TimeModel();
                    timeModel.setMonth(currentDateTime.getMonthOfYear());
                    timeModel.setYear(currentDateTime.getYear());

                    // intValue drops any fraction, so 7.5 hours becomes 7. With 8 hours,
                    // secondsToDay is 28800, and a 57600-second original estimate counts as 2.0
                    // days.
                    int hoursPerDay = timeTrackingConfiguration.getHoursPerDay().intValue();
                    double secondsToDay = hoursPerDay * 3600.0;

                    // SimpleDateFormat is lenient by default and reads single-digit months, so
                    // "01/3/…" parses as the first of month 3.
                    SimpleDateFormat simpleDateFormat = new SimpleDateFormat("dd/MM/yyyy");
                    simpleDateFormat.setTimeZone(defaultTimezone);

                    // One map per reported month, holding its name and its comma-joined issue
                    // keys, added newest month first.
                    List<Map<String, Object>> issueListOfMount = new ArrayList<>();


                    // Collect the tasks resolved in each of the last six months
                    for (int i = 0; i < 6; i++) {

                        Map<String, Object> allIssuesMap = Maps.newHashMap();

                        // previousTimeModel is the month being reported. With current month 5, the
                        // first pass reports month 4 between the first days of months 4 and 5, and
                        // the second pass reports month 3.
                        TimeModel previousTimeModel = Utils.getPreviousMonth(timeModel.getMonth(), timeModel.getYear());

                        String startDateJql = "";
                        String endDateJql = "";

                        try {
                            // The start bound is built with offset -1 and the end bound with
                            // offset 0. On any exception the error is logged and both bounds stay
                            // empty strings.
                            startDateJql = Utils.getJqlDate("01." + previousTimeModel.getMonth() + "." + previousTimeModel.getYear(), -1);
                            endDateJql = Utils.getJqlDate("01." + timeModel.getMonth() + "." + timeModel.getYear(), 0);

                        } catch (Exception e) {
                            e.printStackTrace();
                            log.error("Error: " + e.getMessage());
                        }

                        // With resolution ids 1 and 2 the clause reads resolution changed to (1,
                        // 2) AFTER "start" BEFORE "end", so it matches a change to any defined
                        // resolution inside the window.
                        String query = "resolution changed to (";
                        for (int j = 0; j < resolutionList.size(); j++) {
                            String resolutionId = resolutionList.get(j).getId();
                            query += resolutionId;
                            if (j + 1 < resolutionList.size()) {
                                query += ", ";
                            }
                        }

                        query += ") AFTER \"" + startDateJql + "\" BEFORE \"" + endDateJql + "\"";
                        query += " and issuetype = \"" + Constants.TASK_IT_ID + "\"";

                        // Ids 6 and 7 give " and status not in ( 6, 7)". The ids are inserted as
                        // stored, and an empty list adds no clause.
                        if (exceptionStatusList != null && exceptionStatusList.size() > 0) {
                            query += " and status not in ( ";
                            for (int j = 0; j < exceptionStatusList.size(); j++) {
                                String statusId = exceptionStatusList.get(j);
                                query += statusId;
                                if (j + 1 < exceptionStatusList.size()) {
                                    query += ", ";
                                }
                            }
                            query += ")";
                        }

                        // The board JQL is ANDed onto the month query, so only issues matching
                        // both are returned.
                        List<Issue> issueList = Utils.searchAndReturnList(query + " and " + boardJql, user);
                        double worklog = 0;
                        int issueSize = 0;
                        Date startDate = null;
                        Date endDate = null;

                        try {
                            // These Date bounds re-check each search result in Java. If either
                            // parse fails, the null check below skips every issue and the month
                            // reports zero tasks and zero days.
                            startDate = simpleDateFormat.parse("01" + "/" + previousTimeModel.getMonth() + "/" + previousTimeModel.getYear());
                            endDate = simpleDateFormat.parse("01" + "/" + timeModel.getMonth() + "/" + timeModel.getYear());

                        } catch (ParseException e) {
                            e.printStackTrace();
                        }

                        String complatedTaks = "";

                        if (startDate != null && endDate != null) {
                            for (Issue issue : issueList) {
                                // Only issues that pass the resolution check against the month
                                // bounds are counted. Each adds its key and one task, and adds its
                                // original estimate in days when it has one, so a task without an
                                // estimate still raises the count.
                                if (Utils.checkResolution(startDate, endDate, issue)) {
                                    complatedTaks += issue.getKey() + ",";
                                    issueSize++;
                                    if (issue.getOriginalEstimate() != null) {
                                        worklog += issue.getOriginalEstimate().longValue() / secondsToDay;

                                    }

                                }
                            }
                        }

                        // Drops the trailing comma, so "A-1,A-2," becomes "A-1,A-2". An empty
                        // string is left as it is.
                        if (!complatedTaks.equalsIgnoreCase("")) {
                            complatedTaks = complatedTaks.substring(0, complatedTaks.length() - 1);
                        }

                        // mounthName and closedTasks are the keys the detail template receives, so
                        // renaming them changes what the template sees.
                        allIssuesMap.put("mounthName", Utils.getMonthName(previousTimeModel.getMonth()));
                        allIssuesMap.put("closedTasks", complatedTaks);

                        issueListOfMount.add(allIssuesMap);
                        tempList.add(createTaskReportModel(previousTimeModel.getMonth(), issueSize, worklog));
                        // Moving the upper bound back one month makes the next pass report the
                        // month before.
                        timeModel = Utils.getPreviousMonth(timeModel.getMonth(), timeModel.getYear());
                    }

                    // Oldest month first
                    for (int i = tempList.size() - 1; i > -1; i--) {
                        taskReportModelList.add(tempList.get(i));
                    }

                    // issueListOfMount stays newest-first while taskReportDetail is oldest-first,
                    // so the two lists do not line up by index.
                    context.put("numberTool", new NumberTool());
                    context.put("issueListOfMount", issueListOfMount);
                    context.put("taskReportDetail", taskReportModelList);
                    context.put("jiraBaseUrl", jiraBaseUrl);

                    templateRenderer.render(TASK_DETAIL_REPORT_TEMPLATE, context, resp.getWriter());

                } else {

                    context.put("jiraBaseUrl", jiraBaseUrl);

                    templateRenderer.render(TASK_REPORT_TEMPLATE, context, resp.getWriter());

                }
            }
        }
    }

    /**
     * Packs one month's task count and day total together with the month's display name from
     * Utils.getMonthName.
     */
    private TaskReportModel createTaskReportModel(int month, int numberOfIssue, double worklog) {
        TaskReportModel taskReportModel = new TaskReportModel();
        taskReportModel.setNumberOfTask(numberOfIssue);
        taskReportModel.setWorklog(worklog);
        taskReportModel.setMonth(Utils.getMonthName(month));
        return taskReportModel;
    }

    /**
     * Splits on commas without trimming, so "3,5" gives ["3", "5"] and "3, 5" gives "3" and " 5".
     * An empty string gives an empty list.
     */
    private static List<String> convertStringToList(String values) {
        List<String> returnList = new ArrayList<>();
        if (!values.equalsIgnoreCase("")) {
            String[] vals = values.split(",");
            for (String s : vals) returnList.add(s);
        }

        return returnList;
    }


    /**
     * Redirects to the login URI built from the request URL, which under the servlet API excludes
     * the query string.
     */
    private void redirectToLogin(final HttpServletRequest req, final HttpServletResponse resp) throws IOException {
        resp.sendRedirect(loginUriProvider.getLoginUri(URI.create(req.getRequestURL().toString())).toASCIIString());
    }
}
