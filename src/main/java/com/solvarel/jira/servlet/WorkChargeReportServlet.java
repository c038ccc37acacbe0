/*
 * Serves a Jira work-charge report: a plain GET renders the report page with the Jira base URL,
 * while process=getReportDetail builds one row per completed sprint of a board and renders the
 * detail template. Callers without a logged-in user are redirected to the login page, with the
 * current request URL as the return target. For each sprint the planned and completed figures come
 * from a client-supplied JSON parameter, and the servlet adds story points found by Jira searches
 * run as the logged-in user. The collaborators arrive through the constructor and are only read
 * afterwards.
 */
package com.solvarel.jira.servlet;

import com.solvarel.jira.model.SprintModel;
import com.solvarel.jira.model.WorkChargeModel;
import com.solvarel.jira.util.Constants;
import com.solvarel.jira.util.Utils;
import com.atlassian.jira.component.ComponentAccessor;
import com.atlassian.jira.issue.CustomFieldManager;
import com.atlassian.jira.issue.Issue;
import com.atlassian.jira.issue.fields.CustomField;
import com.atlassian.jira.security.JiraAuthenticationContext;
import com.atlassian.jira.user.ApplicationUser;
import com.atlassian.jira.util.velocity.NumberTool;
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
 * Each request builds its own context map, so the four final fields, never written after
 * construction, are the only state that concurrent requests share.
 */
public class WorkChargeReportServlet extends HttpServlet{


        private static final Logger log = LoggerFactory.getLogger(WorkChargeReportServlet.class);
        /**
         * Rendered for the page request with only jiraBaseUrl; the detail template below receives
         * the per-sprint rows instead.
         */
        private static final String WORK_CHARGE_REPORT_TEMPLATE = "/templates/topscreens/workCharge.vm";
        private static final String WORK_CHARGE_DETAIL_REPORT_TEMPLATE = "/templates/topscreens/workChargeDetail.vm";

        private final JiraAuthenticationContext jiraAuthenticationContext;
        private final LoginUriProvider loginUriProvider;
        private final TemplateRenderer templateRenderer;
        private final CustomFieldManager customFieldManager;

        /**
         * All four collaborators are stored as given, with no null checks, so a null one only
         * shows up when doGet first uses it.
         */
        protected WorkChargeReportServlet(JiraAuthenticationContext jiraAuthenticationContext, LoginUriProvider loginUriProvider, TemplateRenderer templateRenderer, CustomFieldManager customFieldManager) {
            this.jiraAuthenticationContext = jiraAuthenticationContext;
            this.loginUriProvider = loginUriProvider;
            this.templateRenderer = templateRenderer;
            this.customFieldManager = customFieldManager;
        }
        @Override
        protected void doGet(HttpServletRequest req, HttpServletResponse resp) throws ServletException, IOException {
            // Collects what the chosen template may read: errorMessage, numberTool and
            // sprintReportDetail on the detail path, jiraBaseUrl on the page path.
            Map<String, Object> context = Maps.newHashMap();

            if (null == jiraAuthenticationContext.getLoggedInUser()) {
                redirectToLogin(req, resp);
            } else {
                ApplicationUser user = jiraAuthenticationContext.getLoggedInUser();
                // A missing parameter becomes an empty string so the comparison below falls
                // through to the page branch; trimming plus case-insensitive matching means "
                // GETREPORTDETAIL " also selects the detail.
                String process = req.getParameter("process") == null ? "" : req.getParameter("process").trim();

                String jiraBaseUrl = ComponentAccessor.getApplicationProperties().getString("jira.baseurl");

                if (null != user) {

                    if (process.equalsIgnoreCase("getReportDetail")) {

                        String boardId = req.getParameter("boardId") == null ? "" : req.getParameter("boardId").trim();
                        // Expected to be a JSON object keyed by sprint id, for example
                        // {"42":{"estimated":{"text":13},"completed":{"text":8}}}; it is parsed
                        // outside the try below, so a value that is not a JSON object escapes
                        // doGet rather than setting errorMessage.
                        String estimateValues = req.getParameter("estimatedValues") == null ? "" : req.getParameter("estimatedValues").trim();

                        JsonParser parser = new JsonParser();
                        JsonObject jsonEstimateValues = (JsonObject) parser.parse(estimateValues);

                        //Data set
                        List<WorkChargeModel> workChargeModelList = new ArrayList<>();

                        // Looked up once per request and handed to every helper; if the configured
                        // id matches no field the helpers return 0 without searching.
                        CustomField storyPointsCf = customFieldManager.getCustomFieldObject(Constants.STORY_POINT_CF_ID);

                        // A failure on any sprint ends the loop but keeps the rows already added:
                        // with six sprints and a failure on the third pass, two rows and the error
                        // message reach the template.
                        try {
                            List<SprintModel> sprintModelList = Utils.getCompletedSprintsFromDatabase(boardId);

                            // at most the first six completed sprints, oldest first
                            int i = 5;

                            // With fewer than six sprints, start at the last index: four sprints
                            // give i = 3 and visit 3, 2, 1, 0; an empty list gives i = -1, the
                            // loop is skipped and an empty table renders.
                            if (sprintModelList.size() < 6) {
                                i= sprintModelList.size() - 1;
                            }

                            for (; i >= 0; i--) {

                                SprintModel sprintModel = sprintModelList.get(i);
                                // Taken as sent by the client for this sprint id; getAsJsonObject
                                // yields null for an absent id, so a sprint missing from the JSON
                                // throws here and the catch below ends the loop.
                                double plannedStoryPoints = jsonEstimateValues
                                        .getAsJsonObject(sprintModel.getId())
                                        .getAsJsonObject("estimated").get("text").getAsDouble();

                                // Searched per sprint with the user's permissions, so issues the
                                // user cannot see add nothing.
                                double sprintOutsideCompletedStoryPoints = getSprintOutsideCompletedStoryPoints(boardId,sprintModel.getId(),user,storyPointsCf);

                                double completedStoryPoints = jsonEstimateValues
                                        .getAsJsonObject(sprintModel.getId())
                                        .getAsJsonObject("completed").get("text").getAsDouble();
                                double ultimateStoryPoints = getUltimateStoryPoints(boardId,sprintModel.getId(),user,storyPointsCf);

                                // Completed merges the client figure with points found outside the
                                // sprint: a client value of 20 plus 3 from the search is stored as
                                // 23, while planned and ultimate pass through unchanged.
                                WorkChargeModel workChargeModel = createWorkChargeModel(sprintModel.getId(),sprintModel.getName(),
                                        plannedStoryPoints,completedStoryPoints+sprintOutsideCompletedStoryPoints,ultimateStoryPoints);
                                workChargeModelList.add(workChargeModel);
                            }
                        } catch (Exception throwables) {
                            throwables.printStackTrace();
                            context.put("errorMessage", "The report could not be completed.");
                        }

                        // Handed to the template so it can format the double values of each row.
                        context.put("numberTool", new NumberTool());
                        context.put("sprintReportDetail", workChargeModelList);

                        // Rendered even after a failure, so the page shows whatever rows were
                        // built alongside errorMessage.
                        templateRenderer.render(WORK_CHARGE_DETAIL_REPORT_TEMPLATE, context, resp.getWriter());
                    } else {

                        context.put("jiraBaseUrl", jiraBaseUrl);

                        templateRenderer.render(WORK_CHARGE_REPORT_TEMPLATE, context, resp.getWriter());
                    }
                }
            }
        }

        private double getPlannedStoryPoints(String boardId, String sprintId, ApplicationUser user, CustomField storyPointsCf) throws Exception {
            double plannedStoryPoints = 0;

            if (storyPointsCf != null) {
                List<Issue> issuesInSprint = Utils.searchAndReturnList(Utils.prepareIssuesInSprintJQL(sprintId), user);
                List<Issue> issuesAddedAfterSprintStarts = Utils.searchAndReturnList(Utils.prepareAddedAfterSprintStartJQL(boardId,sprintId), user);
                List<Issue> issuesRemovedAfterSprintStarts = Utils.searchAndReturnList(Utils.prepareRemovedAfterSprintStartJQL(boardId,sprintId), user);

                for (Issue issue : issuesInSprint) {
                    if(!issuesAddedAfterSprintStarts.contains(issue) && issue.getCustomFieldValue(storyPointsCf) != null) {
                        double issueStoryPointsValue = (Double) issue.getCustomFieldValue(storyPointsCf);
                        plannedStoryPoints += issueStoryPointsValue;
                    }
                }

                for (Issue issue : issuesRemovedAfterSprintStarts) {
                    if(!issuesAddedAfterSprintStarts.contains(issue) && issue.getCustomFieldValue(storyPointsCf) != null) {
                        double issueStoryPointsValue = (Double) issue.getCustomFieldValue(storyPointsCf);
                        plannedStoryPoints += issueStoryPointsValue;
                    }
                }
            }

            return plannedStoryPoints;
        }

        private double getCompletedStoryPoints(String boardId, String sprintId, ApplicationUser user, CustomField storyPointsCf) throws Exception {
            double completedStoryPoints = 0;

            if (storyPointsCf != null) {
                List<Issue> issuesCompletedInSprint = Utils.searchAndReturnList(Utils.prepareCompleteInSprintJQL(boardId,sprintId), user);

                for (Issue issue : issuesCompletedInSprint) {
                    if(issue.getCustomFieldValue(storyPointsCf) != null) {
                        double issueStoryPointsValue = (Double) issue.getCustomFieldValue(storyPointsCf);
                        completedStoryPoints += issueStoryPointsValue;
                    }
                }
            }

            return completedStoryPoints;
        }

        /**
         * Sums the story points of the issues returned by the outside-completed query for this
         * board and sprint, skipping issues with no value; each value is cast to Double, so the
         * field must hold numbers, and the result is 0 when the field is absent or nothing
         * matches.
         */
        private double getSprintOutsideCompletedStoryPoints(String boardId, String sprintId, ApplicationUser user, CustomField storyPointsCf) throws Exception {
            double sprintOutsidecompletedStoryPoints = 0;

            if (storyPointsCf != null) {
                List<Issue> SprintOutsideCompletedIssues = Utils.searchAndReturnList(Utils.prepareSprintOutsideCompletedIssuesJQL(boardId,sprintId), user);

                for (Issue issue : SprintOutsideCompletedIssues) {
                    if(issue.getCustomFieldValue(storyPointsCf) != null) {
                        double issueStoryPointsValue = (Double) issue.getCustomFieldValue(storyPointsCf);
                        sprintOutsidecompletedStoryPoints += issueStoryPointsValue;
                    }
                }
            }

            return sprintOutsidecompletedStoryPoints;
        }

        /**
         * Totals the story points of every issue the in-sprint query returns, skipping empty
         * values, so the result reflects the sprint's issues at request time rather than the
         * client's estimate.
         */
        private double getUltimateStoryPoints(String boardId, String sprintId, ApplicationUser user, CustomField storyPointsCf) throws Exception {
            double ultimateStoryPoints = 0;

            if (storyPointsCf != null) {
                List<Issue> issuesInSprint = Utils.searchAndReturnList(Utils.prepareIssuesInSprintJQL(sprintId), user);

                for (Issue issue : issuesInSprint) {
                    if(issue.getCustomFieldValue(storyPointsCf) != null) {
                        double issueStoryPointsValue = (Double) issue.getCustomFieldValue(storyPointsCf);
                        ultimateStoryPoints += issueStoryPointsValue;
                    }
                }
            }
            return ultimateStoryPoints;
        }

        /**
         * Copies the arguments one to one onto a new row; planned precedes completed here,
         * matching the order doGet passes them.
         */
        private WorkChargeModel createWorkChargeModel(String sprintId, String sprintName, double planned, double completed, double ultimate) {
            WorkChargeModel workChargeModel = new WorkChargeModel();

            workChargeModel.setSprintId(sprintId);
            workChargeModel.setSprintName(sprintName);
            workChargeModel.setCompleted(completed);
            workChargeModel.setPlanned(planned);
            workChargeModel.setUltimate(ultimate);

            return workChargeModel;
        }

        /**
         * getRequestURL omits the query string, so after logging in the user returns to the
         * servlet path without the original parameters.
         */
        private void redirectToLogin(HttpServletRequest req, HttpServletResponse resp) throws IOException {
            resp.sendRedirect(loginUriProvider.getLoginUri(URI.create(req.getRequestURL().toString())).toASCIIString());
        }

}
