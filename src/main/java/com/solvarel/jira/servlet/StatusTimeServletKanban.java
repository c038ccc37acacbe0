/*
 * Serves a Kanban status-time report. Without process=getReportDetail it renders the outer page.
 * With it, and once the user is confirmed able to see the requested board, it builds one row per
 * fixed workflow stage from stored monthly StatusTime records for the current month and the two
 * months before it. Each row carries three monthly values and three issue-to-value maps parsed
 * from each record's additional-info text. Column header month names come from the same Utils
 * month helpers in JIRA's default time zone, so headers follow the same month sequence as the
 * data.
 */
package com.solvarel.jira.servlet;

import com.solvarel.jira.SprintHealth.aosh.NrabParametersController;
import com.solvarel.jira.SprintHealth.aosh.ReportDatas;
import com.solvarel.jira.SprintHealth.aosh.ReportDatasController;
import com.solvarel.jira.model.StatusTimeModel;
import com.solvarel.jira.model.TimeModel;
import com.solvarel.jira.util.Utils;
import com.atlassian.greenhopper.service.rapid.view.RapidViewService;
import com.atlassian.jira.bc.issue.worklog.TimeTrackingConfiguration;
import com.atlassian.jira.component.ComponentAccessor;
import com.atlassian.jira.config.ResolutionManager;
import com.atlassian.jira.security.JiraAuthenticationContext;
import com.atlassian.jira.timezone.TimeZoneManager;
import com.atlassian.jira.user.ApplicationUser;
import com.atlassian.jira.util.velocity.NumberTool;
import com.atlassian.sal.api.auth.LoginUriProvider;
import com.atlassian.templaterenderer.TemplateRenderer;
import com.google.common.collect.Maps;

import java.io.IOException;
import java.net.URI;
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

/**
 * Collaborators are constructor-injected into final fields and shared by all requests; per-request
 * data lives only in local variables and the context map.
 */
public class StatusTimeServletKanban extends HttpServlet {
    private static final Logger log = LoggerFactory.getLogger(StatusTimeServletKanban.class);
    private static final String STATUS_TIME_TEMPLATE = "/templates/topscreens/kanbanscreens/statusTime.vm";
    private static final String STATUS_TIME_DETAIL_TEMPLATE = "/templates/topscreens/kanbanscreens/statusTimeDetail.vm";
    private final JiraAuthenticationContext jiraAuthenticationContext;
    private final LoginUriProvider loginUriProvider;
    private final TemplateRenderer templateRenderer;
    private final RapidViewService rapidViewService;
    private final TimeTrackingConfiguration timeTrackingConfiguration;
    private final ResolutionManager resolutionManager;
    private final NrabParametersController nrabParametersController;
    private final ReportDatasController reportDatasController;

    protected StatusTimeServletKanban(JiraAuthenticationContext jiraAuthenticationContext,
                                      LoginUriProvider loginUriProvider,
                                      TemplateRenderer templateRenderer,
                                      RapidViewService rapidViewService,
                                      TimeTrackingConfiguration timeTrackingConfiguration,
                                      ResolutionManager resolutionManager,
                                      NrabParametersController nrabParametersController,
                                      ReportDatasController reportDatasController) {
        this.jiraAuthenticationContext = jiraAuthenticationContext;
        this.loginUriProvider = loginUriProvider;
        this.templateRenderer = templateRenderer;
        this.rapidViewService = rapidViewService;
        this.timeTrackingConfiguration = timeTrackingConfiguration;
        this.resolutionManager = resolutionManager;
        this.nrabParametersController = nrabParametersController;
        this.reportDatasController = reportDatasController;
    }

    /**
     * Dispatches on the trimmed process parameter, compared without case: "getReportDetail" builds
     * the stage rows, and anything else, including a missing parameter, renders the outer page
     * with the base URL.
     */
    protected void doGet(HttpServletRequest req, HttpServletResponse resp) throws ServletException, IOException {
        Map<String, Object> context = Maps.newHashMap();
        if (null == jiraAuthenticationContext.getLoggedInUser()) {
            redirectToLogin(req, resp);
        } else {
            ApplicationUser user = jiraAuthenticationContext.getLoggedInUser();
            /* get the request parameters */
            String process = req.getParameter("process") == null ?
                    "" : req.getParameter("process").trim();
            String jiraBaseUrl = ComponentAccessor.getApplicationProperties().getString("jira.baseurl");
            if (null != user) {
                if(process.equalsIgnoreCase("getReportDetail")){
                    String boardId = req.getParameter("boardId") == null ?
                            "" : req.getParameter("boardId").trim();
                    // Only a board that the user may see is shown
                    if (rapidViewService.getRapidView(user, Long.parseLong(boardId)).get() == null) {
                        // Answers 403 and returns before any stored record is read when the board
                        // service yields no board for this user.
                        resp.sendError(HttpServletResponse.SC_FORBIDDEN);
                        return;
                    }
                    // Rows are added in a fixed stage order. Each dataType string is the key used
                    // to look up stored records, while the second string is only the display
                    // label, so changing a dataType changes which records that stage reads.
                    List<StatusTimeModel> statusTimeModelList = new ArrayList<>();
                    //BA Analysis
                    StatusTimeModel baAnalysisStatusTimeModel = prepareStatusTimeModel(boardId, "baAnalysis", "BA Analysis");
                    statusTimeModelList.add(baAnalysisStatusTimeModel);
                    //IT Analysis
                    StatusTimeModel itAnalysisStatusTimeModel = prepareStatusTimeModel(boardId, "itAnalysis", "IT Analysis");
                    statusTimeModelList.add(itAnalysisStatusTimeModel);
                    //Development
                    StatusTimeModel developmentStatusTimeModel = prepareStatusTimeModel(boardId, "development", "Development");
                    statusTimeModelList.add(developmentStatusTimeModel);
                    //IT Test
                    StatusTimeModel itTestStatusTimeModel = prepareStatusTimeModel(boardId, "itTest", "IT Test");
                    statusTimeModelList.add(itTestStatusTimeModel);
                    //BA Test
                    StatusTimeModel baTestStatusTimeModel = prepareStatusTimeModel(boardId, "baTest", "BA Test");
                    statusTimeModelList.add(baTestStatusTimeModel);
                    //UAT
                    StatusTimeModel uatStatusTimeModel = prepareStatusTimeModel(boardId, "uat", "UAT");
                    statusTimeModelList.add(uatStatusTimeModel);

                    // The clock is read in JIRA's default time zone, the same zone
                    // prepareStatusTimeModel uses, though each reads the clock separately.
                    TimeZoneManager timeZoneManager = ComponentAccessor.getComponent(TimeZoneManager.class);
                    TimeZone defaultTimezone = timeZoneManager.getDefaultTimezone();
                    String timeZoneId = defaultTimezone.getID();
                    DateTimeZone zone = DateTimeZone.forID(timeZoneId);
                    DateTime currentDate = new DateTime(zone);
                    String firstMountName = Utils.getMonthName(currentDate.getMonthOfYear());
                    // getPreviousMonth returns a month/year pair that is fed back in to reach the
                    // month before it. This gives the current, previous and two-back months for
                    // the first, second and third columns.
                    TimeModel previousTimeModel = Utils.getPreviousMonth(currentDate.getMonthOfYear(), currentDate.getYear());
                    String secondMountName = Utils.getMonthName(previousTimeModel.getMonth());
                    TimeModel twoPreviousTimeModel = Utils.getPreviousMonth(previousTimeModel.getMonth(), previousTimeModel.getYear());
                    String thirdMountName = Utils.getMonthName(twoPreviousTimeModel.getMonth());
                    // NumberTool is handed to the template for formatting the numeric monthly
                    // values.
                    context.put("numberTool", new NumberTool());
                    context.put("statusTimeModelList", statusTimeModelList);
                    context.put("firstMountName", firstMountName);
                    context.put("secondMountName", secondMountName);
                    context.put("thirdMountName", thirdMountName);
                    context.put("jiraBaseUrl", jiraBaseUrl);
                    templateRenderer.render(STATUS_TIME_DETAIL_TEMPLATE, context, resp.getWriter());
                } else{
                    context.put("jiraBaseUrl", jiraBaseUrl);
                    templateRenderer.render(STATUS_TIME_TEMPLATE, context, resp.getWriter());
                }
            }
        }
    }

    /**
     * Builds one stage row for the board by fetching the StatusTime record for this dataType in
     * each of three months. A month with no record contributes 0 and an empty issue map, so a
     * stage with no data still yields a row.
     */
    private StatusTimeModel prepareStatusTimeModel(String boardId, String dataType, String statusName){
        TimeZoneManager timeZoneManager = ComponentAccessor.getComponent(TimeZoneManager.class);
        TimeZone defaultTimezone = timeZoneManager.getDefaultTimezone();
        String timeZoneId = defaultTimezone.getID();
        DateTimeZone zone = DateTimeZone.forID(timeZoneId);
        DateTime currentDate = new DateTime(zone);
        Map<String, String> firstMountIssues = Maps.newHashMap();
        Map<String, String> secondMountIssues = Maps.newHashMap();
        Map<String, String> thirdMountIssues = Maps.newHashMap();
        double firstMountData = 0;
        double secondMountData = 0;
        double thirdMountData = 0;
        // Records are looked up by board, the report kind "StatusTime", dataType, and the month
        // and year as plain decimal strings; for example month 3 is passed as "3", with no zero
        // padding.
        ReportDatas firstMountDatas = reportDatasController.getRecordFromAOTable(boardId, "StatusTime", dataType, Integer.toString(currentDate.getMonthOfYear()), Integer.toString(currentDate.getYear()));
        if(firstMountDatas != null){
            firstMountData = firstMountDatas.getData();
            String firstMountAdditionalInfo = firstMountDatas.getAdditionalInfo();
            // Additional info is a brace-wrapped list of key=value pairs, and "{}" means no
            // issues. Otherwise the first and last characters are dropped and the text is split on
            // commas and then on "=". For example "{A-1=4,B-2=7}" gives A-1→"4" and B-2→"7";
            // values stay strings, and a repeated key keeps its last value.
            if(!firstMountAdditionalInfo.equalsIgnoreCase("{}")){
                String[] eachIssues = firstMountAdditionalInfo.substring(1, firstMountAdditionalInfo.length() -1).split(",");
                for(String eachIssue : eachIssues){
                    String[] keyValue = eachIssue.split("=");
                    firstMountIssues.put(keyValue[0], keyValue[1]);
                }
            }
        }

        // The previous month's year comes from getPreviousMonth rather than the current date, so
        // the year used for the lookup is the one paired with that month.
        TimeModel previousTimeModel = Utils.getPreviousMonth(currentDate.getMonthOfYear(), currentDate.getYear());
        ReportDatas secondMountDatas =  reportDatasController.getRecordFromAOTable(boardId, "StatusTime", dataType, Integer.toString(previousTimeModel.getMonth()), Integer.toString(previousTimeModel.getYear()));
        if(secondMountDatas != null){
            secondMountData = secondMountDatas.getData();
            String secondMountAdditionalInfo = secondMountDatas.getAdditionalInfo();
            if(!secondMountAdditionalInfo.equalsIgnoreCase("{}")){
                String[] eachIssues = secondMountAdditionalInfo.substring(1, secondMountAdditionalInfo.length() -1).split(",");
                for(String eachIssue : eachIssues){
                    String[] keyValue = eachIssue.split("=");
                    secondMountIssues.put(keyValue[0], keyValue[1]);
                }
            }
        }

        // The two-back month is derived from the previous month's pair, the same chaining doGet
        // uses for the third header.
        TimeModel twoPreviousTimeModel = Utils.getPreviousMonth(previousTimeModel.getMonth(), previousTimeModel.getYear());
        ReportDatas thirdMountDatas = reportDatasController.getRecordFromAOTable(boardId, "StatusTime", dataType, Integer.toString(twoPreviousTimeModel.getMonth()), Integer.toString(twoPreviousTimeModel.getYear()));
        if(thirdMountDatas != null){
            thirdMountData = thirdMountDatas.getData();
            String thirdMountAdditionalInfo = thirdMountDatas.getAdditionalInfo();
            if(!thirdMountAdditionalInfo.equalsIgnoreCase("{}")){
                String[] eachIssues = thirdMountAdditionalInfo.substring(1, thirdMountAdditionalInfo.length() -1).split(",");
                for(String eachIssue : eachIssues){
                    String[] keyValue = eachIssue.split("=");
                    thirdMountIssues.put(keyValue[0], keyValue[1]);
                }
            }
        }

        // first, second and third hold the current, previous and two-back months, matching
        // firstMountName, secondMountName and thirdMountName in doGet.
        StatusTimeModel statusTimeModel = new StatusTimeModel();
        statusTimeModel.setStatus(statusName);
        statusTimeModel.setDataType(dataType);
        statusTimeModel.setFirstMount(firstMountData);
        statusTimeModel.setSecondMount(secondMountData);
        statusTimeModel.setThirdMount(thirdMountData);
        statusTimeModel.setFirstMountIssues(firstMountIssues);
        statusTimeModel.setSecondMountltIssues(secondMountIssues);
        statusTimeModel.setThirdMountctIssues(thirdMountIssues);

        return statusTimeModel;
    }

    private static List<String> convertStringToList(String values){
        List<String> returnList = new ArrayList<>();
        if(!values.equalsIgnoreCase("")){
            String[] vals = values.split(",");
            for(String s : vals){
                returnList.add(s);
            }
        }
        return returnList;
    }

    /**
     * getRequestURL excludes the query string, so process and boardId are not part of the return
     * URL handed to the login provider.
     */
    private void redirectToLogin(HttpServletRequest req, HttpServletResponse resp) throws IOException {
        resp.sendRedirect(loginUriProvider.getLoginUri(URI.create(req.getRequestURL().toString())).toASCIIString());
    }
}
