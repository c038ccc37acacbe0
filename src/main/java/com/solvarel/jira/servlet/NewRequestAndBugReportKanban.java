/*
 * Renders a report page from the kanbanscreens template folder: a summary view by default, or,
 * when process is getReportDetail, counts of completed bug and new-request issues per month for
 * one board over the six whole months before the current one. doGet redirects anonymous users to
 * login. It reads the board's issue-type and excluded-status ids, using the record under board id
 * "0" when the board has none. It then steps back month by month, calling getCountIssues for each
 * issue group. Count models and comma-joined issue keys are placed in a context map and rendered
 * through the injected TemplateRenderer.
 */
package com.solvarel.jira.servlet;

import com.solvarel.jira.SprintHealth.aosh.NrabParameters;
import com.solvarel.jira.SprintHealth.aosh.NrabParametersController;
import com.solvarel.jira.model.NewRequestAndBugModel;
import com.solvarel.jira.model.TimeModel;
import com.solvarel.jira.util.Utils;
import com.atlassian.greenhopper.service.rapid.view.RapidViewService;
import com.atlassian.jira.component.ComponentAccessor;
import com.atlassian.jira.config.ResolutionManager;
import com.atlassian.jira.issue.CustomFieldManager;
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

public class NewRequestAndBugReportKanban extends HttpServlet {
    /**
     * Errors are logged under the SprintAnalyzeReportServlet category, not under this class's
     * name.
     */
    private static final Logger log = LoggerFactory.getLogger (SprintAnalyzeReportServlet.class);
    /**
     * Summary template under kanbanscreens, used whenever process is not getReportDetail.
     */
    private static final String NEW_REQUEST_AND_BUG_REPORT_TEMPLATE = "/templates/topscreens/kanbanscreens/newRequestAndBug.vm";
    /**
     * Detail template under kanbanscreens, given the count models, issueList and jiraBaseUrl.
     */
    private static final String NEW_REQUEST_AND_BUG_DETAIL_REPORT_TEMPLATE = "/templates/topscreens/kanbanscreens/newRequestAndBugDetail.vm";

    private final JiraAuthenticationContext jiraAuthenticationContext;
    private final LoginUriProvider loginUriProvider;
    private final TemplateRenderer templateRenderer;
    private final CustomFieldManager customFieldManager;
    private final ResolutionManager resolutionManager;
    private final RapidViewService rapidViewService;

    /**
     * Source of per-board settings; a board id string selects the record, with "0" used as the
     * fallback.
     */
    private final NrabParametersController nrabParametersController;

    /**
     * Each collaborator arrives through injection and is kept in a final field; nothing is looked
     * up here.
     */
    protected NewRequestAndBugReportKanban(JiraAuthenticationContext jiraAuthenticationContext, LoginUriProvider loginUriProvider, TemplateRenderer templateRenderer, CustomFieldManager customFieldManager, ResolutionManager resolutionManager, RapidViewService rapidViewService, NrabParametersController nrabParametersController) {
        this.jiraAuthenticationContext = jiraAuthenticationContext;
        this.loginUriProvider = loginUriProvider;
        this.templateRenderer = templateRenderer;
        this.customFieldManager = customFieldManager;
        this.resolutionManager = resolutionManager;
        this.rapidViewService = rapidViewService;
        this.nrabParametersController = nrabParametersController;
    }

    /**
     * After login there are two paths: the detail branch does all the searching, and the other
     * branch only renders the summary template.
     */
    @Override
    protected void doGet(HttpServletRequest req, HttpServletResponse resp) throws ServletException, IOException {
        Map<String, Object> context = Maps.newHashMap();
        // Without a logged-in user, the servlet only sends a redirect and renders nothing.
        if (null == jiraAuthenticationContext.getLoggedInUser()) {
            redirectToLogin(req, resp);
        } else {
            ApplicationUser user = jiraAuthenticationContext.getLoggedInUser();
            // A null process parameter is treated as "", which leads to the summary branch.
            String process = req.getParameter("process") == null ? "" : req.getParameter("process").trim();
            String jiraBaseUrl = ComponentAccessor.getApplicationProperties().getString("jira.baseurl");
            if (null != user) {
                if (process.equalsIgnoreCase("getReportDetail")) {
                    // An absent boardId turns into "" and is used as-is for both the board filter
                    // and the settings lookup.
                    String boardId = req.getParameter("boardId") == null ? "" : req.getParameter("boardId").trim();
                    String boardJql = Utils.getBoardFilterJql(boardId, rapidViewService, user);
                    NrabParameters nrabParameters = nrabParametersController.getRecordFromAOTableByBoardId(boardId);
                    // The record stored under "0" acts as the default when this board has none of
                    // its own.
                    if (nrabParameters == null) {
                        nrabParameters = nrabParametersController.getRecordFromAOTableByBoardId("0");
                    }
                    List<String> newRequestIssueTypeList = new ArrayList<String>();
                    List<String> bugIssueTypeList = new ArrayList<String>();
                    List<String> exceptionStatusList = new ArrayList<String>();
                    // With no record at all, the three id lists remain empty when passed to the
                    // searches.
                    if (nrabParameters != null) {
                        newRequestIssueTypeList = convertStringToList(nrabParameters.getNewRequestItId());
                        bugIssueTypeList = convertStringToList(nrabParameters.getBugItId());
                        exceptionStatusList = convertStringToList(nrabParameters.getExceptionStatusesIds());
                    }
                    List<NewRequestAndBugModel> newRequestAndBugModelList = new ArrayList<NewRequestAndBugModel>();
                    List<NewRequestAndBugModel> tempList = new ArrayList<NewRequestAndBugModel>();
                    // Jira's default time zone, not the JVM's, decides which month counts as
                    // current.
                    TimeZoneManager timeZoneManager = ComponentAccessor.getComponent(TimeZoneManager.class);
                    TimeZone defaultTimezone = timeZoneManager.getDefaultTimezone();
                    String timeZoneId = defaultTimezone.getID();
                    DateTimeZone zone = DateTimeZone.forID(timeZoneId);
                    DateTime currentDateTime = new DateTime(zone);
                    TimeModel timeModel = new TimeModel();
                    timeModel.setMonth(currentDateTime.getMonthOfYear());
                    timeModel.setYear(currentDateTime.getYear());
                    List<Resolution> resolutionList = resolutionManager.getResolutions();
                    // Single-digit months parse correctly with this pattern, for example "01/3/"
                    // plus the year; the parsed Date uses the JVM default zone.
                    SimpleDateFormat simpleDateFormat = new SimpleDateFormat("dd/MM/yyyy");
                    List<Map<String, Object>> issueList = new ArrayList<Map<String, Object>>();
                    // Each of the six passes covers one month: with current month 3, the first
                    // pass uses the first of month 2 as start and the first of month 3 as end.
                    for (int i = 0; i < 6; i++) {
                        Map<String, Object> allIssuesMap = Maps.newHashMap();
                        TimeModel previousTimeModel = Utils.getPreviousMonth(timeModel.getMonth(), timeModel.getYear());
                        Date startDate = null;
                        Date endDate = null;
                        try {
                            startDate = simpleDateFormat.parse("01/" + previousTimeModel.getMonth() + "/" + previousTimeModel.getYear());
                            endDate = simpleDateFormat.parse("01/" + timeModel.getMonth() + "/" + timeModel.getYear());
                        } catch (ParseException e) {
                            e.printStackTrace();
                        }
                        int newRequestCount = 0;
                        int bugCount = 0;
                        List<Issue> complatedNewRequestIssues = new ArrayList<Issue>();
                        List<Issue> complatedBugIssues = new ArrayList<Issue>();
                        // Both issue groups share the window, excluded statuses and board clause;
                        // only the issue-type list changes between the two calls.
                        if (startDate != null && endDate != null) {
                            complatedBugIssues = getCountIssues(user, startDate, endDate, bugIssueTypeList, exceptionStatusList, boardJql, resolutionList);
                            complatedNewRequestIssues = getCountIssues(user, startDate, endDate, newRequestIssueTypeList, exceptionStatusList, boardJql, resolutionList);
                            String complatedBugIssueList = "";
                            // Keys are collected with a trailing comma that is removed below, so
                            // keys K-1 and K-2 become "K-1,K-2", and an empty result stays "".
                            for (Issue complateBugIssue : complatedBugIssues) {
                                complatedBugIssueList += complateBugIssue.getKey() + ",";
                            }
                            String complatedNewRequestIssueList = "";
                            for (Issue complateNewRequestIssue : complatedNewRequestIssues) {
                                complatedNewRequestIssueList += complateNewRequestIssue.getKey() + ",";
                            }
                            if (!complatedBugIssueList.equalsIgnoreCase("")) {
                                complatedBugIssueList = complatedBugIssueList.substring(0, complatedBugIssueList.length() - 1);
                            }
                            if (!complatedNewRequestIssueList.equalsIgnoreCase("")) {
                                complatedNewRequestIssueList = complatedNewRequestIssueList.substring(0, complatedNewRequestIssueList.length() - 1);
                            }
                            // issueList carries these three entries per month into the template.
                            allIssuesMap.put("mounthName", Utils.getMonthName(previousTimeModel.getMonth()));
                            allIssuesMap.put("complatedNewRequestIssueList", complatedNewRequestIssueList);
                            allIssuesMap.put("complatedBugIssueList", complatedBugIssueList);
                            newRequestCount = complatedNewRequestIssues.size();
                            bugCount = complatedBugIssues.size();

                        }
                        // Every pass adds one model even when the dates are null, so tempList
                        // always holds six.
                        tempList.add(createNewRequestAndBugModel(bugCount, newRequestCount, Utils.getMonthName(previousTimeModel.getMonth())));
                        issueList.add(allIssuesMap);
                        // The next pass ends where this one starts, so the windows cover six
                        // adjacent months.
                        timeModel = Utils.getPreviousMonth(timeModel.getMonth(), timeModel.getYear());
                    }
                    // Reverses newest-first tempList so the count models run oldest first;
                    // issueList is left newest first.
                    for (int i = tempList.size() - 1; i > -1; i--) {
                        newRequestAndBugModelList.add(tempList.get(i));
                    }
                    context.put("newRequestAndBugModelList", newRequestAndBugModelList);
                    context.put("issueList", issueList);
                    context.put("jiraBaseUrl", jiraBaseUrl);
                    templateRenderer.render(NEW_REQUEST_AND_BUG_DETAIL_REPORT_TEMPLATE, context, resp.getWriter());
                } else {
                    // The summary render receives only jiraBaseUrl.
                    context.put("jiraBaseUrl", jiraBaseUrl);
                    templateRenderer.render(NEW_REQUEST_AND_BUG_REPORT_TEMPLATE, context, resp.getWriter());
                }
            }

        }
    }

    /**
     * Returns the issues of the given types completed within one month on the board. Both dates
     * are formatted dd.MM.yyyy and passed to Utils.getJqlDate with offsets -1 and 0. The
     * settings-based JQL is joined to the board JQL with " and " and run as the user. Results are
     * then kept only where Utils.checkResolution accepts them for the original Dates. A list is
     * always returned, possibly empty.
     */
    private List<Issue> getCountIssues(ApplicationUser user, Date startDate, Date endDate, List<String> issueType, List<String> exceptionStatusList, String boardJql, List<Resolution> resolutionList) {
        SimpleDateFormat simpleDateFormat = new SimpleDateFormat("dd.MM.yyyy");
        String startDateJql = "";
        String endDateJql = "";
        try {
            startDateJql = Utils.getJqlDate(simpleDateFormat.format(startDate), -1);
            endDateJql = Utils.getJqlDate(simpleDateFormat.format(endDate), 0);
        } catch (Exception e) {
            e.printStackTrace();
        }
        List<Issue> issues = null;
        List<Issue> complatedIssues = new ArrayList<Issue>();
        try {
            issues = Utils.searchAndReturnList(Utils.prepareClosedNewRequestAndBugJQL(issueType, resolutionList, exceptionStatusList, startDateJql, endDateJql) + " and " + boardJql, user);
            for (Issue issue : issues) {
                if (Utils.checkResolution(startDate, endDate, issue)) {
                    complatedIssues.add(issue);
                }
            }
        } catch (Exception e) {
            log.error("Complated New Request / Bug Issues could not get! ERROR: " + e);
        }

        return complatedIssues;
    }

    /**
     * Parameter order is bug count, then new-request count, as at the call site.
     */
    private NewRequestAndBugModel createNewRequestAndBugModel(int bugCount, int newRequestCount, String monthName) {
        NewRequestAndBugModel newRequestAndBugModel = new NewRequestAndBugModel();
        newRequestAndBugModel.setBugCount(bugCount);
        newRequestAndBugModel.setNewRequestCount(newRequestCount);
        newRequestAndBugModel.setMonthName(monthName);
        return newRequestAndBugModel;
    }



    /**
     * Splits without trimming, so "4, 5" yields "4" and " 5"; "" gives an empty list, a trailing
     * comma adds no element, and null throws NullPointerException.
     */
    private static List<String> convertStringToList(String values) {
        List<String> returnList = new ArrayList<String>();
        if (!values.equalsIgnoreCase("")) {
            String[] vals = values.split(",");
            for (String s : vals) {
                returnList.add(s);
            }
        }
        return returnList;
    }

    /**
     * Only the request URL without its query string is passed as the return target, so the user
     * comes back to the summary view after login.
     */
    private void redirectToLogin(HttpServletRequest req, HttpServletResponse resp) throws IOException {
        resp.sendRedirect(loginUriProvider.getLoginUri(URI.create(req.getRequestURL().toString())).toASCIIString());
    }
}
