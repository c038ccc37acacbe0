/*
 * Lets users enter and delete stored monthly report figures and lists all of them. A GET with
 * process=initial renders the detail template holding every stored record grouped by report. Any
 * other GET renders the outer page template. A POST first runs an add or delete through
 * postContextProvider, then passes that context through getContextProvider. Every POST response
 * therefore shows the full list as it stands after the change. An add is skipped when a record
 * already exists for the same board, report, data type, month and year.
 */
package com.solvarel.jira.servlet;

import com.solvarel.jira.SprintHealth.aosh.ReportDatas;
import com.solvarel.jira.SprintHealth.aosh.ReportDatasController;
import com.solvarel.jira.SprintHealth.aosh.ReportDatasObject;
import com.solvarel.jira.util.Utils;
import com.atlassian.jira.component.ComponentAccessor;
import com.atlassian.jira.security.JiraAuthenticationContext;
import com.atlassian.jira.user.ApplicationUser;
import com.atlassian.sal.api.auth.LoginUriProvider;
import com.atlassian.templaterenderer.TemplateRenderer;
import com.google.common.collect.Maps;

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

public class DataInputServlet extends HttpServlet {
	/**
	 * Create a Logger instance to log messages for this class
	 */
	private static final Logger log = LoggerFactory.getLogger(DataInputServlet.class);
	private static final String DATA_INPUT_TEMPLATE = "/templates/topscreens/dataInput.vm";
	private static final String DATA_INPUT_DETAIL_TEMPLATE = "/templates/topscreens/dataInputDetail.vm";

	private final JiraAuthenticationContext jiraAuthenticationContext;
	private final LoginUriProvider loginUriProvider;
	private final TemplateRenderer templateRenderer;
	private final ReportDatasController reportDatasController;

	protected DataInputServlet(JiraAuthenticationContext jiraAuthenticationContext, LoginUriProvider loginUriProvider,
			TemplateRenderer templateRenderer, ReportDatasController reportDatasController) {
		this.jiraAuthenticationContext = jiraAuthenticationContext;
		this.loginUriProvider = loginUriProvider;
		this.templateRenderer = templateRenderer;
		this.reportDatasController = reportDatasController;
	}
	
	@Override
	protected void doGet(HttpServletRequest req, HttpServletResponse resp) throws ServletException, IOException {
		Map<String, Object> context = Maps.newHashMap();
		if (null == jiraAuthenticationContext.getLoggedInUser()) {
			redirectToLogin(req, resp);
		} else {
			ApplicationUser user = jiraAuthenticationContext.getLoggedInUser();
			String process = req.getParameter("process") == null ? "" : req.getParameter("process").trim();
			if (null != user) {
				if(process.equalsIgnoreCase("initial")){
					context = getContextProvider(context);
					templateRenderer.render(DATA_INPUT_DETAIL_TEMPLATE, context, resp.getWriter());
				}else{
					templateRenderer.render(DATA_INPUT_TEMPLATE, context, resp.getWriter());
				}
			}
		}
	}
	
	@Override
	protected void doPost(HttpServletRequest req, HttpServletResponse resp) throws ServletException, IOException {
		if (null == jiraAuthenticationContext.getLoggedInUser()) {
			redirectToLogin(req, resp);
			return;
		}
		Map<String, Object> contextRender = Maps.newHashMap();
		String jiraBaseUrl = ComponentAccessor.getApplicationProperties().getString("jira.baseurl");
		String process = req.getParameter("process") == null ? "" : req.getParameter("process").trim();
		Map<String, Object> contextPost = Maps.newHashMap();
		// The map from postContextProvider holds only jiraBaseUrl; getContextProvider adds the
		// three lists to that same map and returns it.
		contextPost = postContextProvider(process, req);
		contextRender = getContextProvider(contextPost);
		templateRenderer.render(DATA_INPUT_DETAIL_TEMPLATE, contextRender, resp.getWriter());
		
	}
	
	/**
	 * Acts on process add_new_data or delete_data; any other value changes nothing and returns
	 * only the base URL.
	 */
	private Map<String, Object> postContextProvider(String process, HttpServletRequest req) {
		Map<String, Object> context = Maps.newHashMap();
		String jiraBaseUrl = ComponentAccessor.getApplicationProperties().getString("jira.baseurl");
		if(process.equalsIgnoreCase("add_new_data")){
			String boardId = req.getParameter("boardId") == null ? "" : req.getParameter("boardId").trim();
			String boardName = req.getParameter("boardName") == null ? "" : req.getParameter("boardName").trim();
			String dataType = req.getParameter("dataType") == null ? "" : req.getParameter("dataType").trim();
			String year = req.getParameter("year") == null ? "" : req.getParameter("year").trim();
			String month = req.getParameter("month") == null ? "" : req.getParameter("month").trim();
			String data = req.getParameter("data") == null ? "" : req.getParameter("data").trim();
			String reportName = req.getParameter("reportName") == null ? "" : req.getParameter("reportName").trim();
			// The duplicate check uses the raw string parameters. A duplicate is only logged at
			// debug level, and the caller still gets the normal list page.
			boolean isDataAddBefore = isDataAddBefore(boardId,reportName,dataType,month,year);
			if(isDataAddBefore){
				log.debug("Veri daha önce eklenmiş");
			}else{
				ReportDatasObject reportDatasObject = new ReportDatasObject();
				// Parsing happens outside the try block, so a non-numeric boardId, year, month or
				// data throws NumberFormatException out of doPost before anything is rendered.
				reportDatasObject.setBoardId(Integer.parseInt(boardId));
				reportDatasObject.setBoardName(boardName);
				reportDatasObject.setDataType(dataType);
				reportDatasObject.setYear(Integer.parseInt(year));
				reportDatasObject.setMonth(Integer.parseInt(month));
				reportDatasObject.setData(Double.parseDouble(data));
				reportDatasObject.setReportName(reportName);
				// A failed create is logged and swallowed, and the list is still rendered without
				// the new row.
				try {
					reportDatasController.createRecordInAOTable(reportDatasObject);
				} catch (Exception e) {
					log.error("Veri eklenemedi! HATA: " + e);
				}
			}
		}else if(process.equalsIgnoreCase("delete_data")){
			String dataId = req.getParameter("dataId") == null ? "" : req.getParameter("dataId").trim();
			// The record is looked up by its id string; an error from the delete call is logged
			// and the page renders as usual.
			ReportDatas reportDatasForDelete = reportDatasController.getRecordFromAOTableById(dataId);
			try {
				reportDatasController.deleteRecordFromAOTable(reportDatasForDelete);
			} catch (Exception e) {
				log.error("Veri silinemedi. HATA: " + e);
			}
		}
		context.put("jiraBaseUrl", jiraBaseUrl);
		return context;
	}
	
	/**
	 * Loads every stored record and sorts it into three lists by report name, ignoring case. Each
	 * row holds id, board name, a display label for the report, data type, year, month name and
	 * value. Records with any other report name are left out.
	 */
	private Map<String, Object> getContextProvider(Map<String, Object> context) {
		ReportDatas[] allReportDatas = reportDatasController.getAllEntriesFromAOTable();
		List<Map<String, Object>> t2mCtLtList = new ArrayList<Map<String,Object>>();
		List<Map<String, Object>> closedAgingList = new ArrayList<Map<String,Object>>();
		List<Map<String, Object>> openAgingList = new ArrayList<Map<String,Object>>();
		for(ReportDatas eachReportData : allReportDatas){
			String reportName = eachReportData.getReportName();
			if(reportName.equalsIgnoreCase("t2mltct")){
				Map<String,Object> tmpT2mCtLtMap = Maps.newHashMap();
				tmpT2mCtLtMap.put("id", eachReportData.getID());
				tmpT2mCtLtMap.put("boardName", eachReportData.getBoardName());
				tmpT2mCtLtMap.put("reportName", "T2M / LT / CT");
				// T2M/LT/CT rows keep their data type as stored; only the two aging reports map
				// data types to display labels.
				tmpT2mCtLtMap.put("dataType", eachReportData.getDataType());
				tmpT2mCtLtMap.put("year", eachReportData.getYear());
				tmpT2mCtLtMap.put("month", Utils.getMonthName(eachReportData.getMonth()));
				tmpT2mCtLtMap.put("data", eachReportData.getData());
				t2mCtLtList.add(tmpT2mCtLtMap);
			}else if(reportName.equalsIgnoreCase("ClosedIssueAging")){
				Map<String,Object> tmpClosedAgingMap = Maps.newHashMap();
				tmpClosedAgingMap.put("id", eachReportData.getID());
				tmpClosedAgingMap.put("boardName", eachReportData.getBoardName());
				tmpClosedAgingMap.put("reportName", "Kapalı Kayıtların Yaşlandırılması");
				// Only youngest, oldest, avarage and totalIssue get a label; any other data type
				// leaves the row without a dataType key.
				if(eachReportData.getDataType().equalsIgnoreCase("youngest")){
					tmpClosedAgingMap.put("dataType", "En Genç");
				}else if(eachReportData.getDataType().equalsIgnoreCase("oldest")){
					tmpClosedAgingMap.put("dataType", "En Yaşlı");
				}else if(eachReportData.getDataType().equalsIgnoreCase("avarage")){
					tmpClosedAgingMap.put("dataType", "Ortalama");
				}else if(eachReportData.getDataType().equalsIgnoreCase("totalIssue")){
					tmpClosedAgingMap.put("dataType", "Adet");
				}
				tmpClosedAgingMap.put("year", eachReportData.getYear());
				tmpClosedAgingMap.put("month", Utils.getMonthName(eachReportData.getMonth()));
				tmpClosedAgingMap.put("data", eachReportData.getData());
				closedAgingList.add(tmpClosedAgingMap);
			}else if(reportName.equalsIgnoreCase("OpenIssueAging")){
				Map<String,Object> tmpOpenAgingMap = Maps.newHashMap();
				tmpOpenAgingMap.put("id", eachReportData.getID());
				tmpOpenAgingMap.put("boardName", eachReportData.getBoardName());
				tmpOpenAgingMap.put("reportName", "Açık Kayıtların Yaşlandırılması");
				if(eachReportData.getDataType().equalsIgnoreCase("youngest")){
					tmpOpenAgingMap.put("dataType", "En Genç");
				}else if(eachReportData.getDataType().equalsIgnoreCase("oldest")){
					tmpOpenAgingMap.put("dataType", "En Yaşlı");
				}else if(eachReportData.getDataType().equalsIgnoreCase("avarage")){
					tmpOpenAgingMap.put("dataType", "Ortalama");
				}else if(eachReportData.getDataType().equalsIgnoreCase("totalIssue")){
					tmpOpenAgingMap.put("dataType", "Adet");
				}
				tmpOpenAgingMap.put("year", eachReportData.getYear());
				tmpOpenAgingMap.put("month", Utils.getMonthName(eachReportData.getMonth()));
				tmpOpenAgingMap.put("data", eachReportData.getData());
				openAgingList.add(tmpOpenAgingMap);
			}
		}
		// The lists are put into the caller's map, which is changed in place and also returned.
		context.put("t2mCtLtList", t2mCtLtList);
		context.put("closedAgingList", closedAgingList);
		context.put("openAgingList", openAgingList);
		return context;
	}
	
	/**
	 * Returns true exactly when a record already exists for the given board, report, data type,
	 * month and year.
	 */
	private boolean isDataAddBefore(String boardId,String reportName, String dataType, String month, String year){
		boolean isAdd = false;
		ReportDatas reportDatas = reportDatasController.getRecordFromAOTable(boardId,reportName, dataType, month, year);
		if(reportDatas != null){
			isAdd = true;
		}
		return isAdd;
	}
	
	/**
	 * Sends the browser to the login URI, passing the current request URL as the place to return
	 * to.
	 */
	private void redirectToLogin(HttpServletRequest req, HttpServletResponse resp) throws IOException {
		resp.sendRedirect(loginUriProvider.getLoginUri(URI.create(req.getRequestURL().toString())).toASCIIString());

	}
}
