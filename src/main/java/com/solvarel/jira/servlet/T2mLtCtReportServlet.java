/*
 * Serves the t2m, lt and ct report pages over HTTP GET to logged-in users, and sends anyone else
 * to the login page. With process=getReportDetail it checks that the user can get the given board,
 * then calls Utils.getPreviousMonth six times in a chain starting from the current month in the
 * instance time zone. For each month it builds a T2mLtCtModel from three stored ReportDatas
 * records fetched through ReportDatasController. The six models, a NumberTool and the base URL go
 * to the detail template; any other request renders the summary template with only the base URL.
 * Each request works on local variables only, so the injected collaborators are the only state
 * shared between requests.
 */
package com.solvarel.jira.servlet;

import com.solvarel.jira.SprintHealth.aosh.ReportDatas;
import com.solvarel.jira.SprintHealth.aosh.ReportDatasController;
import com.solvarel.jira.SprintHealth.aosh.T2mLtCtParameterController;
import com.solvarel.jira.model.T2mLtCtModel;
import com.solvarel.jira.model.TimeModel;
import com.solvarel.jira.util.Utils;
import com.atlassian.greenhopper.service.rapid.view.RapidViewService;
import com.atlassian.jira.component.ComponentAccessor;
import com.atlassian.jira.config.StatusManager;
import com.atlassian.jira.issue.changehistory.ChangeHistoryManager;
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
 * Collaborators arrive through the protected constructor and are held in final fields; nothing
 * else is stored on the instance.
 */
@SuppressWarnings("serial")
public class T2mLtCtReportServlet extends HttpServlet {

	/**
	 * The detail template receives the t2mLtCtReportDetail list and numberTool; the summary
	 * template receives only jiraBaseUrl.
	 */
	private static final String T2M_LT_CT_REPORT_TEMPLATE = "/templates/topscreens/t2mLtCt.vm";
	private static final String T2M_LT_CT_DETAIL_REPORT_TEMPLATE = "/templates/topscreens/t2mLtCtDetail.vm";
	private static final Logger log = LoggerFactory.getLogger(T2mLtCtReportServlet.class);

	private final JiraAuthenticationContext jiraAuthenticationContext;
	private final LoginUriProvider loginUriProvider;
	private final TemplateRenderer templateRenderer;

	private final StatusManager statusManager;
	private final ChangeHistoryManager changeHistoryManager;
	private final T2mLtCtParameterController t2mLtCtParameterController;
	private final ReportDatasController reportDatasController;
	private final RapidViewService rapidViewService;

	protected T2mLtCtReportServlet(JiraAuthenticationContext jiraAuthenticationContext,
			LoginUriProvider loginUriProvider, TemplateRenderer templateRenderer, StatusManager statusManager,
			ChangeHistoryManager changeHistoryManager, T2mLtCtParameterController t2mLtCtParameterController,
			ReportDatasController reportDatasController, RapidViewService rapidViewService) {
		this.jiraAuthenticationContext = jiraAuthenticationContext;
		this.loginUriProvider = loginUriProvider;
		this.templateRenderer = templateRenderer;
		this.statusManager = statusManager;
		this.changeHistoryManager = changeHistoryManager;
		this.t2mLtCtParameterController = t2mLtCtParameterController;
		this.reportDatasController = reportDatasController;
		this.rapidViewService = rapidViewService;
	}

	@Override
	protected void doGet(HttpServletRequest req, HttpServletResponse resp) throws ServletException, IOException {
		// Context entries become the template's variables, and a new map for each request keeps
		// requests from sharing them.
		Map<String, Object> context = Maps.newHashMap();

		// With no logged-in user the request is redirected and nothing is rendered; the else
		// branch reads the user again.
		if (null == jiraAuthenticationContext.getLoggedInUser()) {
			redirectToLogin(req, resp);
		} else {
			ApplicationUser user = jiraAuthenticationContext.getLoggedInUser();
			// A missing process parameter becomes an empty string, so the check below falls
			// through to the summary page instead of throwing; the match ignores case and
			// surrounding spaces.
			String process = (req.getParameter("process") == null) ? "" : req.getParameter("process").trim();
			String jiraBaseUrl = ComponentAccessor.getApplicationProperties().getString("jira.baseurl");

			if (null != user) {

				if (process.equalsIgnoreCase("getReportDetail")) {

					// A missing boardId becomes an empty string, which the board check below cannot
					// parse.
					String boardId = (req.getParameter("boardId") == null) ? "" : req.getParameter("boardId").trim();
					// Only a board that the user may see is shown
					if (rapidViewService.getRapidView(user, Long.parseLong(boardId)).get() == null) {
						// A board the user cannot get ends the request with 403 before any report
						// data is read.
						resp.sendError(HttpServletResponse.SC_FORBIDDEN);
						return;
					}
					// The current date comes from the instance default time zone, not the user's,
					// so every viewer gets the same month range.
					TimeZone defaultTimezone = ComponentAccessor.getComponent(TimeZoneManager.class).getDefaultTimezone();
					String timeZoneId = defaultTimezone.getID();
					DateTimeZone dtzone = DateTimeZone.forID(timeZoneId); // Use default TimeZone
					DateTime dtCurrent = new DateTime(dtzone);

					List<T2mLtCtModel> t2mLtCtModelList = new ArrayList<>();

					// The six months before the current one, listed oldest first
					TimeModel timeModel6 = Utils.getPreviousMonth(dtCurrent.getMonthOfYear(), dtCurrent.getYear());
					// Each step passes the month and year computed just before it to
					// Utils.getPreviousMonth and loads that month's model at once, so one request
					// makes six month lookups of three records each.
					T2mLtCtModel t2mLtCtModel6 = prepareT2mLtCtModel(boardId, timeModel6.getMonth(),
							timeModel6.getYear());
					TimeModel timeModel5 = Utils.getPreviousMonth(timeModel6.getMonth(), timeModel6.getYear());
					T2mLtCtModel t2mLtCtModel5 = prepareT2mLtCtModel(boardId, timeModel5.getMonth(),
							timeModel5.getYear());
					TimeModel timeModel4 = Utils.getPreviousMonth(timeModel5.getMonth(), timeModel5.getYear());
					T2mLtCtModel t2mLtCtModel4 = prepareT2mLtCtModel(boardId, timeModel4.getMonth(),
							timeModel4.getYear());
					TimeModel timeModel3 = Utils.getPreviousMonth(timeModel4.getMonth(), timeModel4.getYear());
					T2mLtCtModel t2mLtCtModel3 = prepareT2mLtCtModel(boardId, timeModel3.getMonth(),
							timeModel3.getYear());
					TimeModel timeModel2 = Utils.getPreviousMonth(timeModel3.getMonth(), timeModel3.getYear());
					T2mLtCtModel t2mLtCtModel2 = prepareT2mLtCtModel(boardId, timeModel2.getMonth(),
							timeModel2.getYear());
					TimeModel timeModel1 = Utils.getPreviousMonth(timeModel2.getMonth(), timeModel2.getYear());
					T2mLtCtModel t2mLtCtModel1 = prepareT2mLtCtModel(boardId, timeModel1.getMonth(),
							timeModel1.getYear());
					// Models are added in the reverse of the order they were built, so timeModel1,
					// the last one computed, comes first in the list.
					t2mLtCtModelList.add(t2mLtCtModel1);
					t2mLtCtModelList.add(t2mLtCtModel2);
					t2mLtCtModelList.add(t2mLtCtModel3);
					t2mLtCtModelList.add(t2mLtCtModel4);
					t2mLtCtModelList.add(t2mLtCtModel5);
					t2mLtCtModelList.add(t2mLtCtModel6);

					// NumberTool lets the detail template format the numeric values.
					context.put("numberTool", new NumberTool());
					context.put("t2mLtCtReportDetail", t2mLtCtModelList);
					context.put("jiraBaseUrl", jiraBaseUrl);
					templateRenderer.render(T2M_LT_CT_DETAIL_REPORT_TEMPLATE, context, resp.getWriter());

				} else {
					// Any other process value, the empty default included, renders the summary
					// page.
					context.put("jiraBaseUrl", jiraBaseUrl);
					templateRenderer.render(T2M_LT_CT_REPORT_TEMPLATE, context, resp.getWriter());
				}

			}
		}
	}

	/**
	 * Builds one month's model from three records, each looked up by board id, report type
	 * t2mltct, a metric key of t2m, lt or ct, month and year. A metric without a record keeps 0
	 * for both values, an empty JQL and an empty issue map, so a month with no stored data still
	 * yields a complete model.
	 */
	private T2mLtCtModel prepareT2mLtCtModel(String boardId, int month, int year) {
		double t2m = 0, lt = 0, ct = 0, mountlyT2m = 0, mountlyLt = 0, mountlyCt = 0;
		String t2mJql = "", ltJql = "", ctJql = "";
		Map<String, String> t2mIssues = Maps.newHashMap(), ltIssues = Maps.newHashMap(), ctIssues = Maps.newHashMap();
		TimeModel timeModel = new TimeModel();
		timeModel.setYear(year);
		timeModel.setMonth(month);

		// Month and year are passed as plain decimal strings, so month 3 becomes "3", not "03".
		ReportDatas t2mReportDatas = reportDatasController.getRecordFromAOTable(boardId, "t2mltct", "t2m",
				Integer.toString(timeModel.getMonth()), Integer.toString(timeModel.getYear()));

		if (t2mReportDatas != null) {
			t2m = t2mReportDatas.getData();
			// getData and getMonthlyData are kept apart and end up as the model's t2m and
			// mountlyT2m values.
			mountlyT2m = t2mReportDatas.getMonthlyData();
			// Additional info is "<jql>&&&{key=value,...}"
			String t2mAdditionalInfo = t2mReportDatas.getAdditionalInfo();
			// Everything before the first &&& is the JQL; the issue part is the second piece of
			// the split.
			t2mJql = t2mAdditionalInfo.split("&&&")[0];

			// An issue part equal to {} is skipped and leaves the map empty.
			if (!(t2mAdditionalInfo.split("&&&")[1]).equalsIgnoreCase("{}")) {
				String strIssuesList = (t2mAdditionalInfo.split("&&&")[1]);
				// The outer braces are cut off, then entries are split on commas and each entry on
				// =, so {x=1,y=2} gives x→1 and y→2; a repeated key keeps its last value.
				for (String eachIssue : strIssuesList.substring(1, strIssuesList.length() - 1).split(",")) {
					String[] keyValue = eachIssue.split("=");
					t2mIssues.put(keyValue[0], keyValue[1]);
				}
			}

		}

		// Same lookup and parsing as above, with metric key lt.
		ReportDatas ltReportDatas = reportDatasController.getRecordFromAOTable(boardId, "t2mltct", "lt",
				Integer.toString(timeModel.getMonth()), Integer.toString(timeModel.getYear()));

		if (ltReportDatas != null) {
			lt = ltReportDatas.getData();
			mountlyLt = ltReportDatas.getMonthlyData();
			String ltAdditionalInfo = ltReportDatas.getAdditionalInfo();
			ltJql = ltAdditionalInfo.split("&&&")[0];

			if (!(ltAdditionalInfo.split("&&&")[1]).equalsIgnoreCase("{}")) {
				String strIssuesList = (ltAdditionalInfo.split("&&&")[1]);
				for (String eachIssue : strIssuesList.substring(1, strIssuesList.length() - 1).split(",")) {
					String[] keyValue = eachIssue.split("=");
					ltIssues.put(keyValue[0], keyValue[1]);
				}
			}

		}

		// Third lookup, metric key ct, parsed the same way.
		ReportDatas ctReportDatas = reportDatasController.getRecordFromAOTable(boardId, "t2mltct", "ct",
				Integer.toString(timeModel.getMonth()), Integer.toString(timeModel.getYear()));

		if (ctReportDatas != null) {
			ct = ctReportDatas.getData();
			mountlyCt = ctReportDatas.getMonthlyData();
			String ctAdditionalInfo = ctReportDatas.getAdditionalInfo();
			ctJql = ctAdditionalInfo.split("&&&")[0];
			if (!(ctAdditionalInfo.split("&&&")[1]).equalsIgnoreCase("{}")) {
				String strIssuesList = (ctAdditionalInfo.split("&&&")[1]);
				for (String eachIssue : strIssuesList.substring(1, strIssuesList.length() - 1).split(",")) {
					String[] keyValue = eachIssue.split("=");
					ctIssues.put(keyValue[0], keyValue[1]);
				}
			}

		}

		// Values, JQL strings and issue maps for all three metrics are copied into one model for
		// the template.
		T2mLtCtModel t2mLtCtModel = new T2mLtCtModel();
		t2mLtCtModel.setT2m(t2m);
		t2mLtCtModel.setLt(lt);
		t2mLtCtModel.setCt(ct);

		t2mLtCtModel.setCtJql(ctJql);
		t2mLtCtModel.setLtJql(ltJql);
		t2mLtCtModel.setT2mJql(t2mJql);

		t2mLtCtModel.setMountlyT2m(mountlyT2m);
		t2mLtCtModel.setMountlyLt(mountlyLt);
		t2mLtCtModel.setMountlyCt(mountlyCt);

		t2mLtCtModel.setCtIssues(ctIssues);
		t2mLtCtModel.setLtIssues(ltIssues);
		t2mLtCtModel.setT2mIssues(t2mIssues);

		// The month label is the name that Utils.getMonthName gives for the month argument.
		t2mLtCtModel.setMonth(Utils.getMonthName(month));

		return t2mLtCtModel;

	}

	private void redirectToLogin(HttpServletRequest req, HttpServletResponse resp) throws IOException {
		// The current request URL is the return target; getRequestURL leaves out the query string,
		// so process and boardId are not part of it.
		resp.sendRedirect(loginUriProvider.getLoginUri(URI.create(req.getRequestURL().toString())).toASCIIString());
	}

}
