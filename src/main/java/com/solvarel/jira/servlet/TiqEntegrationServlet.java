/*
 * Serves a page where the logged-in user lists their own Jira worklogs, filters them and pushes
 * selected ones to an external endpoint. GET renders the project picker template. POST first sends
 * the worklogs named in selectedWorklogList when process is sendToTiq, then always rebuilds the
 * filtered worklog list with hour totals and renders the detail template. Each send outcome is
 * stored as a record keyed by worklog id through sendedWorklogsController, and prepareWorklogMap
 * reads that record back to mark rows as sent. An issue's related project is resolved the same way
 * in three methods: the ILGILI_PROJE custom field on the issue, then on its parent for subtasks,
 * then the issue's own project.
 */
package com.solvarel.jira.servlet;

import com.solvarel.jira.SprintHealth.aosh.SendedWorklogs;
import com.solvarel.jira.SprintHealth.aosh.SendedWorklogsController;
import com.solvarel.jira.SprintHealth.aosh.SendedWorklogsObject;
import com.solvarel.jira.util.Constants;
import com.solvarel.jira.util.Response;
import com.solvarel.jira.util.Utils;
import com.atlassian.jira.component.ComponentAccessor;
import com.atlassian.jira.issue.CustomFieldManager;
import com.atlassian.jira.issue.Issue;
import com.atlassian.jira.issue.fields.CustomField;
import com.atlassian.jira.issue.worklog.Worklog;
import com.atlassian.jira.issue.worklog.WorklogManager;
import com.atlassian.jira.project.Project;
import com.atlassian.jira.project.ProjectManager;
import com.atlassian.jira.security.JiraAuthenticationContext;
import com.atlassian.jira.user.ApplicationUser;
import com.atlassian.jira.util.json.JSONArray;
import com.atlassian.jira.util.json.JSONObject;
import com.atlassian.sal.api.auth.LoginUriProvider;
import com.atlassian.templaterenderer.TemplateRenderer;
import com.google.common.collect.Maps;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import java.io.IOException;
import java.net.URI;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Map;
import java.util.Objects;

import javax.servlet.ServletException;
import javax.servlet.http.HttpServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class TiqEntegrationServlet extends HttpServlet
{
    private static final Logger log = LoggerFactory.getLogger( TiqEntegrationServlet.class );
    /**
     * Velocity templates: the first holds only the project picker, the second the worklog table,
     * totals and any send error.
     */
    private static final String TIQ_ENTEGRATION_TEMPLATE = "/templates/topscreens/tiqEntegration.vm";
    private static final String TIQ_ENTEGRATION_DETAIL_TEMPLATE = "/templates/topscreens/tiqEntegrationDetail.vm";

    private final JiraAuthenticationContext jiraAuthenticationContext;
    private final LoginUriProvider loginUriProvider;
    private final TemplateRenderer templateRenderer;
    private final ProjectManager projectManager;
    private final WorklogManager worklogManager;
    private final SendedWorklogsController sendedWorklogsController;
    private final CustomFieldManager customFieldManager;

    protected TiqEntegrationServlet (JiraAuthenticationContext jiraAuthenticationContext,
    		LoginUriProvider loginUriProvider, TemplateRenderer templateRenderer,
            ProjectManager projectManager, WorklogManager worklogManager, SendedWorklogsController sendedWorklogsController,
            CustomFieldManager customFieldManager) {

    	this.jiraAuthenticationContext = jiraAuthenticationContext;
    	this.loginUriProvider = loginUriProvider;
        this.templateRenderer = templateRenderer;
        this.projectManager = projectManager;
        this.worklogManager = worklogManager;
        this.sendedWorklogsController = sendedWorklogsController;
        this.customFieldManager = customFieldManager;
    }

    @Override
    protected void doGet(HttpServletRequest req, HttpServletResponse resp) throws ServletException, IOException {
    	// On GET the context carries only allProject, so the first template receives no worklogs
    	// or totals.
    	Map<String, Object> context = Maps.newHashMap();
    	
    	// Check if user not logged in ?
    	if(null==jiraAuthenticationContext.getLoggedInUser()) {
    		redirectToLogin(req, resp);
    	} else {    		
    	    ApplicationUser user = jiraAuthenticationContext.getLoggedInUser();
    	    
    	    String process = req.getParameter("process")== null ? "" : req.getParameter("process").trim();
    	    String jiraBaseUrl = ComponentAccessor.getApplicationProperties().getString("jira.baseurl");
    	    
    	    if(null != user) {
    	    	// Every project from projectManager is offered in the picker, whether or not the
    	    	// user has logged work in it.
    	    	List<Project> allProject = projectManager.getProjects();
    	    	
    	    	context.put("allProject", allProject);
    	    	templateRenderer.render(TIQ_ENTEGRATION_TEMPLATE, context, resp.getWriter());
    	    }
    	}
    }
    
    @Override
    protected void doPost(HttpServletRequest req, HttpServletResponse resp) throws ServletException, IOException {
    	// Unauthenticated requests are redirected before any parameter is read, so nothing is sent
    	// and nothing is listed for them.
    	if(null==jiraAuthenticationContext.getLoggedInUser()) {
    		redirectToLogin(req, resp);
    		return;
    	}
    	Map<String, Object> context = Maps.newHashMap();

    	String jiraBaseUrl = ComponentAccessor.getApplicationProperties().getString("jira.baseurl");
	    ApplicationUser user = jiraAuthenticationContext.getLoggedInUser();
	    String process = req.getParameter("process")== null ? "" : req.getParameter("process").trim();
	    // error is a string flag for the template, and responseMessage is overwritten per worklog,
	    // so after several sends only the last outcome (or the one that stopped the loop) reaches
	    // the page.
	    String error = "false";
	    String responseMessage = "";
	    
	    // Matched case-insensitively; a missing or different process value skips sending and goes
	    // straight to listing.
	    if(process.equalsIgnoreCase("sendToTiq")) {
	    	log.debug("sendToTiq started");
	    	// Ids arrive comma-separated, for example "101,102" becomes ["101","102"]; an empty
	    	// parameter gives an empty list and the loop does nothing.
	    	String selectedWorklogs = req.getParameter("selectedWorklogList")== null ? "" : req.getParameter("selectedWorklogList").trim();
	    	List<String> selectedWorklogList = convertStringToList(selectedWorklogs);
	    	
	    	for(String worklogId : selectedWorklogList) {
	    		// A non-numeric id makes Long.valueOf throw here, outside the try below, so the
	    		// exception leaves doPost.
	    		Worklog worklog = worklogManager.getById(Long.valueOf(worklogId));
	    		// Only the user's own worklogs are sent
	    		if(null == worklog || !Objects.equals(worklog.getAuthorObject(), user)) {
	    			continue;
	    		}
	    		// The payload wraps this single worklog, so each selected worklog is posted in its
	    		// own request.
	    		JSONObject addWorklogPayload = getAddWorklogPayload(worklog);
				
	    		
    			try {	
	    			// Utils.doPost sends the JSON text to Constants.TIQ_URL and returns the status
	    			// code and body in a Response.
	    			Response response = Utils.doPost(Constants.TIQ_URL, addWorklogPayload.toString());
	    			
	    			// Only a 200 reply is parsed and recorded; any other code stores the body as
	    			// the message and breaks out, so later selected worklogs are not sent and no
	    			// record is written for this one.
	    			if(response.getResponseCode()==200) {
	    				try {
	    					JsonParser jsonParser = new JsonParser();
		    				String returnedResponse = response.getResponse();
		    				// The reply is expected to hold an ET_RETURN array whose first element
		    				// has an item array whose first element carries TYPE and MESSAGE; any
		    				// missing or differently shaped part throws and is caught below.
		    				JsonObject returnedJsonObject = (JsonObject)jsonParser.parse(returnedResponse);
		    				JsonObject ET_RETURN = (JsonObject)returnedJsonObject.getAsJsonArray("ET_RETURN").get(0);
		    				JsonObject item = (JsonObject)ET_RETURN.getAsJsonArray("item").get(0);
		    				String checkIsSended = item.getAsJsonPrimitive("TYPE").getAsString();
		    				// TYPE "S" (any case) stores the fixed text "Sended", which
		    				// prepareWorklogMap later compares to mark a row as sent; any other
		    				// TYPE stores the returned MESSAGE.
		    				if(checkIsSended.equalsIgnoreCase("S")) {
		    					responseMessage = "Sended";
		    				} else {
		    					error = "true";
		    					responseMessage = item.getAsJsonPrimitive("MESSAGE").getAsString();
		    				}
	    				} catch(Exception e) {
	    					// A reply that cannot be parsed still falls through to the record
	    					// write, so a record with this error text replaces any earlier
	    					// outcome.
	    					error = "true";
	    					responseMessage = "Unexpected Error. ERROR: "+ e;
	    				}
	    				// The earlier record for this worklog is removed first so that a later
	    				// lookup by id finds this newest outcome.
	    				deleteOldResultForWorklogSend(worklogId);
	    				Date currentDate = new Date();
	    				SendedWorklogsObject sendedWorklogsObject = new SendedWorklogsObject();
	    				sendedWorklogsObject.setResponseMessage(responseMessage);
	    				sendedWorklogsObject.setWorklogId(worklogId);
	    				sendedWorklogsObject.setSendedDate(currentDate);
	    				// The record keeps the outcome text, the worklog id and the moment of
	    				// sending, which the table shows as sendedMessage and sendedDate.
	    				sendedWorklogsController.createRecordInAOTable(sendedWorklogsObject);
	    			} else {
	    				error = "true";
	    				responseMessage = response.getResponse();
	    				break;
	    			}
    			} catch(Exception e) {
    				// Exceptions from the request or the record write flag the error but, unlike a
    				// non-200 reply, let the loop go on to the next worklog.
    				error = "true";
    				responseMessage = "Unexpected Error. ERROR: "+ e;
    			}
	    	}
	    }
    	List<Map<String, Object>> returnWorklogList = new ArrayList<Map<String, Object>>();

	    // Every filter is optional; a missing parameter becomes an empty string, which below means
	    // "no filter".
	    String projectId = req.getParameter("projectId")== null ? "" : req.getParameter("projectId").trim();
	    String startDateVal = req.getParameter("startDateVal")== null ? "" : req.getParameter("startDateVal").trim();
	    String endDateVal = req.getParameter("endDateVal")== null ? "" : req.getParameter("endDateVal").trim();
	    String isSend = req.getParameter("slcIsSend")== null ? "" : req.getParameter("slcIsSend").trim();

	    Date dtStartDate = null;
	    Date dtEndDate = null;

	    try {
	    	// Both dates are parsed in one try: if the start fails, both stay null; if only the
	    	// end fails, the start is set but the end stays null, and in both cases the date
	    	// window is skipped.
	    	dtStartDate = new SimpleDateFormat("yyyy-MM-dd").parse(startDateVal);
	    	// The fixed " 23:59:00" suffix stretches the end date to the end of that day, so
	    	// worklogs started late on the last day still fall inside.
	    	dtEndDate = new SimpleDateFormat("yyyy-MM-dd hh:mm:ss").parse(endDateVal+" 23:59:00");
        } catch (ParseException e) {
            e.printStackTrace();
        }

	    // The username is quoted in JQL with backslashes doubled and double quotes escaped, so a
	    // name such as a"b becomes a\"b and cannot end the string early.
	    String jql = "worklogAuthor = \"" + user.getUsername().replace("\\", "\\\\").replace("\"", "\\\"") + "\"";
	    // The result is every issue the search finds with work logged by this user; worklogs by
	    // other authors on those issues are dropped further down.
	    List<Issue> allIssuesCurrentUserAssignee = Utils.searchAndReturnList(jql, user);
	    
	    // totalWorklog and totalSendedWorklog sum rounded hours; totalSendedWorklogCount counts
	    // the rows marked "Yes".
	    int totalWorklog = 0;
	    int totalSendedWorklog = 0;
	    int totalSendedWorklogCount = 0;

	    // Parsed by the Utils helper; an empty list means every issue passes the project filter.
	    List<String> projectIdList = Utils.convertStringToList(projectId);
	    for(Issue issue : allIssuesCurrentUserAssignee) {
	    	boolean isAdded = false;

	    	// If the custom field does not exist, the lookup gives null and every issue falls back
	    	// to its own project.
	    	CustomField ilgiliProjeCfObj = customFieldManager.getCustomFieldObject(Constants.ILGILI_PROJE_CF_ID);
	    	Project ilgiliProje = ilgiliProjeCfObj == null ? null : (Project)issue.getCustomFieldValue(ilgiliProjeCfObj);
	    	// If ilgiliProje not found but it is a subtask then parent object must be checked
	    	if(null == ilgiliProje && issue.isSubTask()) {
	    		Issue parentIssue = issue.getParentObject();
	    		ilgiliProje = ilgiliProjeCfObj == null ? null : (Project)parentIssue.getCustomFieldValue(ilgiliProjeCfObj);
	    	}
	    	// For example, an issue in project 10000 whose field points to project 10200 is
	    	// filtered as "10200".
	    	Long relatedProjectId = ilgiliProje == null ? issue.getProjectObject().getId() : ilgiliProje.getId();
	    	String strRelatedProject = String.valueOf(relatedProjectId);

	    	// Project ids are compared as strings, so the request must send the numeric id as
	    	// text.
	    	if(projectIdList.contains(strRelatedProject) || projectIdList.isEmpty()) {
	    		isAdded = true;
	    	}

	    	if(isAdded ) {
        		// getByIssue returns all worklogs on the issue, which is why the author is checked
        		// again just below.
        		List<Worklog> allWorklogInIssue = worklogManager.getByIssue(issue);
        		
        		for(Worklog worklog : allWorklogInIssue) {
        			ApplicationUser authorUserObject = worklog.getAuthorObject();
        			// Check Author is current user, then check dates if not null
        			if(Objects.equals(authorUserObject, user)) {
        				Map<String, Object> tmpWorklogInfo = Maps.newHashMap();

        				// The window is inclusive at both ends: after/before cover the inside, and
        				// the two equals checks admit a worklog starting exactly at either bound.
        				if(null != dtStartDate && null != dtEndDate) {
        					Date workDate = worklog.getStartDate();
                            if(null != workDate && ((workDate.after(dtStartDate) && workDate.before(dtEndDate))
                            		|| workDate.equals(dtStartDate) || workDate.equals(dtEndDate) ) ) {

                            	tmpWorklogInfo = prepareWorklogMap(worklog);
                                // If worklog satisfies the isSend filter then add the result
                                if(isSend.equalsIgnoreCase(tmpWorklogInfo.get("isSend").toString()) || isSend.equalsIgnoreCase("")) {
                                    returnWorklogList.add(tmpWorklogInfo);

                                    // Hours are rounded the same way as in prepareWorklogMap:
                                    // under one hour counts as 1, otherwise Math.round applies, so
                                    // 1800 s gives 1, 5400 s (1.5 h) gives 2 and 0 s still gives
                                    // 1.
                                    Long timeSpentSecond = worklog.getTimeSpent();
                                    double timeSpendHour = Double.valueOf(timeSpentSecond) / 3600;
                                    int roundedTimeSpentHour;

				    				if(timeSpendHour<1) {
				    					roundedTimeSpentHour = 1;
				    				} else {
				    					roundedTimeSpentHour = (int) Math.round(timeSpendHour);
				    				}
                                    // "Yes" is set only by prepareWorklogMap when the stored
                                    // outcome text is "Sended".
                                    if(tmpWorklogInfo.get("isSend").toString().equalsIgnoreCase("Yes")) {
                                    	totalSendedWorklog +=roundedTimeSpentHour ;
                                    	totalSendedWorklogCount +=1;
                                    }

                                    totalWorklog +=roundedTimeSpentHour;
                                }
                            }

        				} else {
        					// Without a usable date window every own worklog on a matching issue
        					// goes straight to the isSend filter, with the same rounding and
        					// totals.
        					tmpWorklogInfo = prepareWorklogMap(worklog);
                            if(isSend.equalsIgnoreCase(tmpWorklogInfo.get("isSend").toString()) || isSend.equalsIgnoreCase("")) {
                            	returnWorklogList.add(tmpWorklogInfo);

                            	Long timeSpentSecond = worklog.getTimeSpent();
                                double timeSpendHour = Double.valueOf(timeSpentSecond) / 3600;
                                int roundedTimeSpentHour;
			    				if(timeSpendHour<1) {
			    					roundedTimeSpentHour = 1;
			    				} else {
			    					roundedTimeSpentHour = (int) Math.round(timeSpendHour);
			    				}
                                if(tmpWorklogInfo.get("isSend").toString().equalsIgnoreCase("Yes")) {
                                        totalSendedWorklog +=roundedTimeSpentHour;
                                        totalSendedWorklogCount+=1;
                                }
                                totalWorklog +=roundedTimeSpentHour;
                            }
        				}
        			}
        		}
	    	}
	    }
	    // The detail page gets the full project list again so the picker can be shown with the
	    // results.
	    List<Project> allProject = projectManager.getProjects();

	    context.put("returnWorklogList", returnWorklogList);
	    context.put("totalSendedWorklog", totalSendedWorklog);
	    context.put("totalSendedWorklogCount", totalSendedWorklogCount);
	    context.put("allProject", allProject);
	    context.put("jiraBaseUrl", jiraBaseUrl);
	    context.put("totalWorklog", totalWorklog);
	    context.put("error", error);
	    // The template reads error as the string "true" or "false", with errorMessage as the text
	    // to show.
	    context.put("errorMessage", responseMessage);

	    templateRenderer.render(TIQ_ENTEGRATION_DETAIL_TEMPLATE, context, resp.getWriter());
    }
    
    /**
     * Looks up the stored outcome for this worklog id and deletes it; any failure is ignored, so
     * the new record is still written afterwards.
     */
    private void deleteOldResultForWorklogSend(String worklogId) {
    	try {
			SendedWorklogs sendedWorklogs = sendedWorklogsController.getRecordFromAOTableByWorklogId(worklogId);
	    	if(null!= sendedWorklogs) {
	    		sendedWorklogsController.deleteRecordFromAOTable(sendedWorklogs);
	    	}
		} catch (Exception e) {
		}
    }
    
    /**
     * Builds one table row of display values for a worklog, including its sent state from the
     * stored outcome record.
     */
    private Map<String, Object> prepareWorklogMap(Worklog worklog) {
    	Map<String, Object> tmpWorklogInfo = Maps.newHashMap();
    	tmpWorklogInfo.put("author", worklog.getAuthorObject().getDisplayName());
		Long timeSpentSecond = worklog.getTimeSpent();
		double timeSpendHour = Double.valueOf(timeSpentSecond) / 3600;
		int roundedTimeSpentHour;
		if(timeSpendHour<1) {
			roundedTimeSpentHour = 1;
		} else {
			roundedTimeSpentHour = (int) Math.round(timeSpendHour);
		}
		// Stored as text, with the same minimum of one hour used for the totals and the payload.
		tmpWorklogInfo.put("timeSpent", String.valueOf(roundedTimeSpentHour));
		SimpleDateFormat sdfForWorklogDates = new SimpleDateFormat("yyyy/MM/dd HH:mm");
		tmpWorklogInfo.put("startDate", sdfForWorklogDates.format(worklog.getStartDate()));
		// Date.toString is kept beside the formatted value as a separate field for sorting.
		tmpWorklogInfo.put("startDateForSort", worklog.getStartDate().toString());
		tmpWorklogInfo.put("worklogCreated", sdfForWorklogDates.format(worklog.getCreated()));
		tmpWorklogInfo.put("worklogUpdated", sdfForWorklogDates.format(worklog.getUpdated()));
		Issue issue = worklog.getIssue();
		// "-" marks an issue without a parent.
		String parentIssueKey = issue.getParentObject() == null ? "-" : issue.getParentObject().getKey();
		tmpWorklogInfo.put("statusColor", issue.getStatus().getStatusCategory().getColorName());
		tmpWorklogInfo.put("statusName", issue.getStatus().getName());
		tmpWorklogInfo.put("parentIssueKey", parentIssueKey);
		// A null comment becomes a single space, so the detail reads " - summary" rather than
		// "null - summary".
		String comment = worklog.getComment() == null ? " " : worklog.getComment();
		String issueSummary="";
		// Subtasks show their parent's summary instead of their own, in both this row and the send
		// payload.
		if(issue.isSubTask()) {
			issueSummary = issue.getParentObject().getSummary();
		} else {
			issueSummary = issue.getSummary();
		}
		String worklogDetail = comment + " - " + issueSummary;
		tmpWorklogInfo.put("comment", worklogDetail);
		tmpWorklogInfo.put("issueKey", worklog.getIssue().getKey());
		tmpWorklogInfo.put("worklogId", worklog.getId().toString());
		CustomField ilgiliProjeCfObj = customFieldManager.getCustomFieldObject(Constants.ILGILI_PROJE_CF_ID);
		Project ilgiliProje = ilgiliProjeCfObj == null ? null : (Project)issue.getCustomFieldValue(ilgiliProjeCfObj);
		// If ilgiliProje not found but it is a subtask then parent object must be checked
		if(null == ilgiliProje && issue.isSubTask()) {
			Issue parentIssue = issue.getParentObject();
			ilgiliProje = ilgiliProjeCfObj == null ? null : (Project)parentIssue.getCustomFieldValue(ilgiliProjeCfObj);
		}
		String projectName = ilgiliProje == null ? issue.getProjectObject().getName() : ilgiliProje.getName();
		tmpWorklogInfo.put("projectName", projectName);
		
		// Check isSend from AO Object
		String isSend = "No";
		// Defaults describe a worklog with no stored outcome: not sent, no styling and "-" for
		// message and date.
		String trStyle = "";
		String sendedDate = "-";
		String sendedMessage = "-";
		String sendedDateForSort = "";
		// Errors while reading the record are ignored and leave the row with its defaults.
		try {
			SendedWorklogs sendedWorklogs = sendedWorklogsController.getRecordFromAOTableByWorklogId(worklog.getId().toString());
			if(null != sendedWorklogs) {
				// Only the outcome text "Sended" (any case) marks the row as sent; a stored error
				// still shows its message and date while isSend stays "No".
				if(sendedWorklogs.getResponseMessage().equalsIgnoreCase("Sended")) {
					isSend = "Yes";
					// Striped background used to set sent rows apart in the table.
					trStyle = "background: repeating-linear-gradient(60deg, transparent, transparent 10px, rgb(220, 220, 220) 15px, rgb(240, 240, 240) 10px);";		
				}
				sendedMessage=sendedWorklogs.getResponseMessage();
				sendedDate =  sdfForWorklogDates.format(sendedWorklogs.getSendedDate());
				sendedDateForSort =  sendedWorklogs.getSendedDate().toString();
			}
		} catch(Exception e) {
		}
		tmpWorklogInfo.put("isSend", isSend);
		tmpWorklogInfo.put("trStyle", trStyle);
		tmpWorklogInfo.put("sendedMessage", sendedMessage);
		tmpWorklogInfo.put("sendedDate", sendedDate);
		tmpWorklogInfo.put("sendedDateForSort", sendedDateForSort);
		return tmpWorklogInfo;
    }
    
    /**
     * Builds the request body {"IT_IMPORT":{"item":[{...}]}} for a single worklog with its id,
     * upper-cased author name, start day, rounded hours, issue key, related project key and detail
     * text.
     */
    private JSONObject getAddWorklogPayload(Worklog worklog) {
		JSONObject worklogPayload = new JSONObject();
		try {
			Issue worklogIssue = worklog.getIssue();

			JSONObject worklogObject = new JSONObject();
			String worklogId = String.valueOf(worklog.getId());
			worklogObject.put("WORKLOG_ID", worklogId);
			// The author's username is sent in upper case.
			String userName = worklog.getAuthorObject().getUsername().toUpperCase();
			worklogObject.put("JIRA_USER", userName);
			Date started =worklog.getStartDate();
			SimpleDateFormat sdf = new SimpleDateFormat("yyyy/MM/dd");
			// Formatting with slashes and then removing them leaves an eight-digit yyyyMMdd value.
			String formattedDate = sdf.format(started.getTime()).replace("/", "");
			worklogObject.put("DATE_BEGIN", formattedDate);
			Long timeSpentSeconds = worklog.getTimeSpent();
			double timeSpendHour = Double.valueOf(timeSpentSeconds) / 3600;
			Long roundedTimeSpentHour;
			if(timeSpendHour<1) {
				roundedTimeSpentHour = 1L;
			} else {
				roundedTimeSpentHour = Math.round(timeSpendHour);
			}
			// WORKHOUR uses the same rule as the table: under one hour becomes 1, otherwise round
			// to the nearest hour.
			worklogObject.put("WORKHOUR", roundedTimeSpentHour);
			String ticketNumber = worklogIssue.getKey();
			worklogObject.put("TICKET_NUM", ticketNumber);

			CustomField ilgiliProjeCfObj = customFieldManager.getCustomFieldObject(Constants.ILGILI_PROJE_CF_ID);
			Project ilgiliProje = ilgiliProjeCfObj == null ? null : (Project)worklogIssue.getCustomFieldValue(ilgiliProjeCfObj);
			// If ilgiliProje not found but it is a subtask then parent object must be checked
			if(null == ilgiliProje && worklogIssue.isSubTask()) {
				Issue parentIssue = worklogIssue.getParentObject();
				ilgiliProje = ilgiliProjeCfObj == null ? null : (Project)parentIssue.getCustomFieldValue(ilgiliProjeCfObj);
			}
			// PROJECT carries the related project's key, resolved custom field first, then the
			// parent's field, then the issue's own project.
			String projectKey = ilgiliProje == null ? worklogIssue.getProjectObject().getKey() : ilgiliProje.getKey();
			worklogObject.put("PROJECT", projectKey);
			String comment = worklog.getComment() == null ? " " : worklog.getComment();
			String issueSummary="";
			if(worklogIssue.isSubTask()) {
				issueSummary = worklogIssue.getParentObject().getSummary();
			} else {
				issueSummary = worklogIssue.getSummary();
			}
			String worklogDetail = comment + " - " + issueSummary;
			// DETAIL is cut to its first 255 characters.
			if(worklogDetail.length()>255) {
				worklogDetail = worklogDetail.substring(0, 255);
			}
			worklogObject.put("DETAIL", worklogDetail);

			JSONArray worklogArray = new JSONArray();
			worklogArray.put(worklogObject);

			JSONObject itemObject = new JSONObject();
			itemObject.put("item", worklogArray);

			worklogPayload.put("IT_IMPORT", itemObject);
		} catch(Exception e) {
			log.warn(e.toString());
			worklogPayload = null;
		}
		return worklogPayload;
	}
    
    /**
     * Splits on commas without trimming, so "1, 2" gives ["1", " 2"]; an empty string gives an
     * empty list.
     */
    private static List<String> convertStringToList(String values) {
        List<String> returnList = new ArrayList<String>();
        if(!values.equalsIgnoreCase("")) {
	        String[] vals = values.split(",");
	        for(String s : vals) {
	            returnList.add(s);
	        }
        }

        return returnList;
    }
    
    /**
     * Sends the browser to the login page with the current request URL as the place to return to
     * after login.
     */
    private void redirectToLogin(HttpServletRequest req, HttpServletResponse resp) throws IOException {
			resp.sendRedirect(loginUriProvider.getLoginUri(URI.create(req.getRequestURL().toString())).toASCIIString());
	}
}
