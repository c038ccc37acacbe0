/*
 * Serves a sprint analysis report page to logged-in users. Without a process parameter it renders
 * the outer page template with the base URL; with process=getReportDetail it builds one
 * planned/completed/capacity row per completed sprint of a board and renders the detail template.
 * Planned and in-sprint completed points come from the client in the estimatedValues JSON, keyed
 * by sprint id. Points for work completed outside the sprint are added from one issue search per
 * sprint, and capacity is read from a stored record per sprint. Anonymous requests are redirected
 * to login.
 */
package com.solvarel.jira.servlet;

import com.solvarel.jira.SprintHealth.aosh.SprintCapability;
import com.solvarel.jira.SprintHealth.aosh.SprintCapabilityController;
import com.solvarel.jira.model.SprintAnalyzeModel;
import com.solvarel.jira.model.SprintModel;
import com.solvarel.jira.util.Constants;
import com.solvarel.jira.util.Utils;
import com.atlassian.jira.component.ComponentAccessor;
import com.atlassian.jira.issue.CustomFieldManager;
import com.atlassian.jira.issue.Issue;
import com.atlassian.jira.issue.fields.CustomField;
import com.atlassian.jira.security.JiraAuthenticationContext;
import com.atlassian.jira.user.ApplicationUser;
import com.atlassian.sal.api.auth.LoginUriProvider;
import com.atlassian.templaterenderer.TemplateRenderer;
import com.google.common.collect.Maps;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import java.io.IOException;
import java.net.URI;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import javax.servlet.ServletException;
import javax.servlet.http.HttpServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Collaborators are constructor-injected into final fields and shared by all requests, while each
 * request builds its own context map, so no per-request state lives on the servlet instance.
 */
public class SprintAnalyzeReportServlet extends HttpServlet{
    private static final Logger log = LoggerFactory.getLogger(SprintAnalyzeReportServlet.class);
    private static final String SPRINT_ANALYZE_REPORT_TEMPLATE = "/templates/topscreens/sprintAnalyze.vm";
    private static final String SPRINT_ANALYZE_DETAIL_REPORT_TEMPLATE = "/templates/topscreens/sprintAnalyzeDetail.vm";
    private final JiraAuthenticationContext jiraAuthenticationContext;
    private final LoginUriProvider loginUriProvider;
    private final TemplateRenderer templateRenderer;
    private final CustomFieldManager customFieldManager;
    private final SprintCapabilityController sprintCapabilityController;

    protected SprintAnalyzeReportServlet(JiraAuthenticationContext jiraAuthenticationContext, LoginUriProvider loginUriProvider, TemplateRenderer templateRenderer, CustomFieldManager customFieldManager, SprintCapabilityController sprintCapabilityController) {
        this.jiraAuthenticationContext = jiraAuthenticationContext;
        this.loginUriProvider = loginUriProvider;
        this.templateRenderer = templateRenderer;
        this.customFieldManager = customFieldManager;
        this.sprintCapabilityController = sprintCapabilityController;
    }

    /**
     * Dispatches on the trimmed process parameter, compared without case: "getReportDetail"
     * renders the detail rows, and any other value, including a missing one, renders the outer
     * page.
     */
    protected void doGet(final HttpServletRequest req, final HttpServletResponse resp) throws ServletException, IOException {
        Map<String, Object> context = Maps.newHashMap();
        if (null == jiraAuthenticationContext.getLoggedInUser()) {
            redirectToLogin(req, resp);
        } else {
            ApplicationUser user = jiraAuthenticationContext.getLoggedInUser();
            /* get the request parameters */
            String process = req.getParameter("process") == null ?
                    "" : req.getParameter("process").trim();
            // The base URL is put into the context only for the outer page template; the detail
            // branch renders without it.
            String jiraBaseUrl = ComponentAccessor.getApplicationProperties().getString("jira.baseurl");
            if (null != user) {
                if(process.equalsIgnoreCase("getReportDetail")){
                    String boardId = req.getParameter("boardId") == null ?
                            "" : req.getParameter("boardId").trim();
                    String estimateValues = req.getParameter("estimatedValues") == null ?
                            "" : req.getParameter("estimatedValues").trim();
                    JsonParser parser = new JsonParser();
                    // estimatedValues is expected to be a JSON object keyed by sprint id, each
                    // entry holding estimated.text and completed.text numbers, for example
                    // {"12":{"estimated":{"text":20},"completed":{"text":15}}}.
                    JsonObject jsonEstimateValues = (JsonObject) parser.parse(estimateValues);
                    List<SprintAnalyzeModel> sprintAnalyzeModelList = new ArrayList<>();
                    // A null field is passed through as is, and
                    // getSprintOutsideCompletedStoryPoints then returns 0.0 for every sprint
                    // without searching.
                    CustomField storyPointsCf = customFieldManager.getCustomFieldObject(Constants.STORY_POINT_CF_ID);
                    try {
                        List<SprintModel> sprintModelList = Utils.getCompletedSprintsFromDatabase(boardId);
                        // The loop starts at index 5, or at the last index when fewer than six
                        // sprints come back, and walks down to 0. At most six sprints are used,
                        // and rows are added in reverse list order: with 3 sprints the indexes are
                        // 2, 1, 0, and with none the start is -1 and the loop does not run.
                        int i=5;
                        if(sprintModelList.size()<6){
                            i=sprintModelList.size()-1;
                        }
                        for(; i>=0; i--){
                            SprintModel sprintModel = sprintModelList.get(i);
                            // If the JSON has no entry for this sprint id, getAsJsonObject returns
                            // null and the chained call throws, which ends the loop through the
                            // catch below.
                            double plannedStoryPoints = jsonEstimateValues.getAsJsonObject(sprintModel.getId()).getAsJsonObject("estimated").get("text").getAsDouble();
                            double sprintOutsideCompletedStoryPoints = getSprintOutsideCompletedStoryPoints(boardId, sprintModel.getId(), user, storyPointsCf);
                            double completedStoryPoints = jsonEstimateValues.getAsJsonObject(sprintModel.getId()).getAsJsonObject("completed").get("text").getAsDouble();
                            // The completed value shown is the client's completed figure plus
                            // points completed outside the sprint, for example 15 + 3 = 18, while
                            // planned is the client's estimated figure unchanged.
                            SprintAnalyzeModel sprintAnalyzeModel = createSprintAnalyzeModel(sprintModel.getId(), sprintModel.getName(), plannedStoryPoints, completedStoryPoints + sprintOutsideCompletedStoryPoints);
                                sprintAnalyzeModelList.add(sprintAnalyzeModel);
                        }
                    }catch (Exception throwables) {
                        throwables.printStackTrace();
                        context.put("errorMessage", "The report could not be completed.");
                    }
                    // The list is always put into the context, whether it is full, partial or
                    // empty.
                    context.put("sprintReportDetail", sprintAnalyzeModelList);
                    templateRenderer.render(SPRINT_ANALYZE_DETAIL_REPORT_TEMPLATE, context, resp.getWriter());
                } else{
                    context.put("jiraBaseUrl", jiraBaseUrl);
                    templateRenderer.render(SPRINT_ANALYZE_REPORT_TEMPLATE, context, resp.getWriter());
                }
            }
        }
    }

    private double getPlannedStoryPoints(String boardId, String sprintId, ApplicationUser user, CustomField storyPointsCf) throws Exception{
        double plannedStoryPoints = 0.0;
        if(storyPointsCf != null){
            List<Issue> issuesInSprint = Utils.searchAndReturnList(Utils.prepareIssuesInSprintJQL(sprintId), user);
            List<Issue> issuesAddedAfterSprintStarts = Utils.searchAndReturnList(Utils.prepareAddedAfterSprintStartJQL(boardId, sprintId), user);
            List<Issue> issuesRemovedAfterSprintStarts = Utils.searchAndReturnList(Utils.prepareRemovedAfterSprintStartJQL(boardId, sprintId), user);
            for(Issue issue : issuesInSprint){
                if ((!issuesAddedAfterSprintStarts.contains(issue)) &&
                        ((issue.getCustomFieldValue(storyPointsCf) != null))) {
                    double issueStoryPointsValue = (double) issue.getCustomFieldValue(storyPointsCf);
                    plannedStoryPoints += issueStoryPointsValue;
                }
            }
            for(Issue issue : issuesRemovedAfterSprintStarts){
                if ((!issuesAddedAfterSprintStarts.contains(issue)) &&
                        ((issue.getCustomFieldValue(storyPointsCf) != null))) {
                    double issueStoryPointsValue = (double) issue.getCustomFieldValue(storyPointsCf);
                    plannedStoryPoints += issueStoryPointsValue;
                }
            }
        }
        return plannedStoryPoints;
    }

    private double getCompletedStoryPoints(String boardId, String sprintId, ApplicationUser user, CustomField storyPointsCf) throws Exception{
        double completedStoryPoints = 0.0;
        if(storyPointsCf != null) {
            List<Issue> issuesCompletedInSprint = Utils.searchAndReturnList(Utils.prepareCompleteInSprintJQL(boardId, sprintId), user);
            for (Issue issue : issuesCompletedInSprint){
                if (issue.getCustomFieldValue(storyPointsCf) != null){
                    double issueStoryPointsValue = (double) issue.getCustomFieldValue(storyPointsCf);
                    completedStoryPoints += issueStoryPointsValue;
                }
            }
        }
        return completedStoryPoints;
    }

    /**
     * Sums story points over the issues returned by the board/sprint search for work completed
     * outside the sprint, running the search as the given user. Search exceptions propagate to
     * doGet's catch.
     */
    private double getSprintOutsideCompletedStoryPoints(String boardId, String sprintId, ApplicationUser user, CustomField storyPointsCf) throws  Exception{
        double sprintOutsidecompletedStoryPoints = 0.0;
        if(storyPointsCf != null) {
            List<Issue> SprintOutsideCompletedIssues = Utils.searchAndReturnList(Utils.prepareSprintOutsideCompletedIssuesJQL(boardId, sprintId), user);
            for (Issue issue : SprintOutsideCompletedIssues){
                if (issue.getCustomFieldValue(storyPointsCf) != null){
                    // The Object value is cast through Double and unboxed, so the field must hold
                    // a Double; issues with no value are skipped and add nothing.
                    double issueStoryPointsValue = (double) issue.getCustomFieldValue(storyPointsCf);
                    sprintOutsidecompletedStoryPoints += issueStoryPointsValue;
                }
            }
        }
        return sprintOutsidecompletedStoryPoints;
    }

    /**
     * Builds one report row. Capacity falls back to 0.0 when no stored record exists for the
     * sprint, or when the lookup or parsing throws: a stored "24.5" yields 24.5, while "abc"
     * throws NumberFormatException and yields 0.0.
     */
    private SprintAnalyzeModel createSprintAnalyzeModel(String sprintId, String sprintName, double planned, double completed){
        SprintAnalyzeModel sprintAnalyzeModel = new SprintAnalyzeModel();
        sprintAnalyzeModel.setSprintId(sprintId);
        sprintAnalyzeModel.setSprintName(sprintName);
        sprintAnalyzeModel.setPlanned(planned);
        sprintAnalyzeModel.setCompleted(completed);
        try{
            SprintCapability sprintCapability = sprintCapabilityController.getRecordFromAOTableBySprintId(sprintId);
            if(sprintCapability != null){
                sprintAnalyzeModel.setCapacity(Double.parseDouble(sprintCapability.getSprintCapability()));
            } else {
                sprintAnalyzeModel.setCapacity(0.0);
            }
        }catch (Exception e) {
            sprintAnalyzeModel.setCapacity(0.0);
        }
        return  sprintAnalyzeModel;
    }

    /**
     * getRequestURL excludes the query string, so parameters such as process and boardId are not
     * carried into the return URL handed to the login provider.
     */
    private void redirectToLogin(final HttpServletRequest req, final HttpServletResponse resp) throws IOException {
        resp.sendRedirect(loginUriProvider.getLoginUri(URI.create(req.getRequestURL().toString())).toASCIIString());
    }
}
