/*
 * Serves a page, open only to logged-in users, that lists, adds, deletes and replaces three kinds
 * of per-board parameter records (aging, T2mLtCt and Nrab), each stored through its own
 * controller. GET renders either a shell template or, when process is "initial", a detail
 * template. POST picks one create, delete or default-replace action from the process parameter and
 * then re-renders the detail template. Each detail render builds its model through
 * getContextProvider, which reloads all three record sets plus Jira's issue types and statuses, so
 * the page reflects the state after the action. Form fields are trimmed, and absent ones become
 * empty strings before they reach the controllers.
 */
package com.solvarel.jira.servlet;

import com.solvarel.jira.SprintHealth.aosh.AgingParameters;
import com.solvarel.jira.SprintHealth.aosh.AgingParametersController;
import com.solvarel.jira.SprintHealth.aosh.AgingParametersObject;
import com.solvarel.jira.SprintHealth.aosh.NrabParameters;
import com.solvarel.jira.SprintHealth.aosh.NrabParametersController;
import com.solvarel.jira.SprintHealth.aosh.NrabParametersObject;
import com.solvarel.jira.SprintHealth.aosh.T2mLtCtParameter;
import com.solvarel.jira.SprintHealth.aosh.T2mLtCtParameterController;
import com.solvarel.jira.SprintHealth.aosh.T2mLtCtParameterObject;
import com.solvarel.jira.model.T2mLtCtParameterModel;
import com.atlassian.jira.component.ComponentAccessor;
import com.atlassian.jira.config.IssueTypeManager;
import com.atlassian.jira.config.StatusManager;
import com.atlassian.jira.issue.status.Status;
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

/**
 * One instance handles all requests; its fields are final injected collaborators, and all
 * per-request data stays in local variables.
 */
public class ParametersServlet extends HttpServlet
{
    private static final Logger log = LoggerFactory.getLogger(ParametersServlet.class);
    /**
     * Rendered by GET for any process value other than "initial", with an empty context map.
     */
    private static final String PARAMETERS_TEMPLATE = "/templates/topscreens/parameters.vm";
    /**
     * Rendered after each completed action and for GET with process=initial; its model always
     * comes from getContextProvider.
     */
    private static final String PARAMETERS_DETAIL_TEMPLATE = "/templates/topscreens/parametersDetail.vm";
    
    private final JiraAuthenticationContext jiraAuthenticationContext;
    private final LoginUriProvider loginUriProvider;
    private final TemplateRenderer templateRenderer;
    private final StatusManager statusManager;
    private final IssueTypeManager issueTypeManager;

    /**
     * Each controller owns storage for one record kind; this servlet only builds value objects,
     * passes them in and reads records back.
     */
    private final AgingParametersController agingParametersController;
    private final T2mLtCtParameterController t2mLtCtParameterController;
    private final NrabParametersController nrabParametersController;

    
    /**
     * All eight collaborators are stored as given, with no null checks; a null one only fails when
     * a request path that uses it runs.
     */
    protected ParametersServlet(JiraAuthenticationContext jiraAuthenticationContext,
                                LoginUriProvider loginUriProvider, TemplateRenderer templateRenderer, 
                            	StatusManager statusManager, IssueTypeManager issueTypeManager, 
                            	AgingParametersController agingParametersController, T2mLtCtParameterController t2mLtCtParameterController, 
                            	NrabParametersController nrabParametersController)
    {
        this.jiraAuthenticationContext = jiraAuthenticationContext;
        this.loginUriProvider = loginUriProvider;
        this.templateRenderer = templateRenderer;
        this.statusManager = statusManager;
        this.issueTypeManager = issueTypeManager;
        
        this.agingParametersController = agingParametersController;
        this.t2mLtCtParameterController = t2mLtCtParameterController;
        this.nrabParametersController = nrabParametersController;
    }

    /**
     * Unauthenticated requests are redirected to login. For a logged-in user, process=initial
     * (trimmed, any case) renders the detail template with the full context. Any other value,
     * including a missing one, renders the shell template with the empty map created below.
     */
    @Override
    protected void doGet(final HttpServletRequest req, final HttpServletResponse resp) throws ServletException, IOException
    {
        Map<String, Object> context = Maps.newHashMap();

        if(null == jiraAuthenticationContext.getLoggedInUser())
        {
        	redirectToLogin(req, resp);
        }
        else
        {
        	ApplicationUser user = jiraAuthenticationContext.getLoggedInUser();
        	
        	// A missing parameter becomes "", so the equalsIgnoreCase call below never runs on
        	// null.
        	String process = req.getParameter("process") == null ? "" : req.getParameter("process").trim();
        	String jiraBaseUrl = ComponentAccessor.getApplicationProperties().getString("jira.baseurl");

        	if (null != user) 
            {
        		if (process.equalsIgnoreCase("initial"))
        		{
        			context = getContextProvider();
        			templateRenderer.render(PARAMETERS_DETAIL_TEMPLATE, context, resp.getWriter());
        		}
        		else
        			templateRenderer.render(PARAMETERS_TEMPLATE, context, resp.getWriter());
            }
        }
    }

    /**
     * Chooses a branch by matching the trimmed process parameter case-insensitively. An unknown or
     * missing value matches no branch, so nothing is rendered and the response has no body. Each
     * branch reads only the form fields it needs.
     */
    protected void doPost(final HttpServletRequest req, final HttpServletResponse resp) throws ServletException, IOException
    {
    	if(null == jiraAuthenticationContext.getLoggedInUser())
    	{
    		redirectToLogin(req, resp);
    		// Returning here stops the handler from writing a page after the redirect has been
    		// sent.
    		return;
    	}
    	Map<String, Object> context = Maps.newHashMap();
    	String jiraBaseUrl = ComponentAccessor.getApplicationProperties().getString("jira.baseurl");
    	String process = req.getParameter("process") == null ? "" : req.getParameter("process").trim();
    	
    	// Builds an aging record from the form and stores it. A save failure is only logged, and
    	// the detail page is rendered either way, so the reloaded list simply lacks the new row.
    	if(process.equalsIgnoreCase("add_aging_parameter"))
    	{
	    	String boardId = req.getParameter("boardId") == null ? "" : req.getParameter("boardId").trim();
	    	String boardName = req.getParameter("boardName") == null ? "" : req.getParameter("boardName").trim();
	    	String closedStatuses = req.getParameter("closedStatuses") == null ? "" : req.getParameter("closedStatuses").trim();
	    	String selectedClosedStatusesName = req.getParameter("selectedClosedStatusesName") == null ? "" : req.getParameter("selectedClosedStatusesName").trim();
	    	String openStatuses = req.getParameter("openStatuses") == null ? "" : req.getParameter("openStatuses").trim();
	    	String selectedOpenStatusesName = req.getParameter("selectedOpenStatusesName") == null ? "" : req.getParameter("selectedOpenStatusesName").trim();
	    	String issueTypeId = req.getParameter("issueTypeId") == null ? "" : req.getParameter("issueTypeId").trim();
	    	String issueTypeName = req.getParameter("issueTypeName") == null ? "" : req.getParameter("issueTypeName").trim();
	    	String exceptionStatusId = req.getParameter("exceptionStatusId") == null ? "" : req.getParameter("exceptionStatusId").trim();
	    	String exceptionStatusName = req.getParameter("exceptionStatusName") == null ? "" : req.getParameter("exceptionStatusName").trim();

	    	
	    	AgingParametersObject agingParametersObject = new AgingParametersObject();
	    	
	    	agingParametersObject.setBoardId(boardId);
	    	agingParametersObject.setBoardName(boardName);
	    	agingParametersObject.setClosedStatuses(closedStatuses);
	    	agingParametersObject.setClosedStatusesNames(selectedClosedStatusesName);
	    	agingParametersObject.setOpenStatuses(openStatuses);
	    	agingParametersObject.setOpenStatusesNames(selectedOpenStatusesName);
	    	agingParametersObject.setIssueTypeId(issueTypeId);
	    	agingParametersObject.setIssueTypeName(issueTypeName);
	    	agingParametersObject.setExceptionStatusesIds(exceptionStatusId);
	    	agingParametersObject.setExceptionStatusesNames(exceptionStatusName);
	    	
	    	try 
	    	{
	    		// The returned record is not used; only the creation matters here.
	    		AgingParameters agingParameters = agingParametersController.createRecordInAOTable(agingParametersObject);
	    	}
	    	catch (Exception e){log.error("Aging Parameter Could Not Save! ERROR: " + e);}
	    	
			context = getContextProvider();
			templateRenderer.render(PARAMETERS_DETAIL_TEMPLATE, context, resp.getWriter());
		}
    	else if(process.equalsIgnoreCase("delete_aging_parameter"))
    	{
    		// The id lookup runs outside the try, so an exception it throws leaves doPost without
    		// rendering. Only failures of the delete itself are caught and logged.
    		String parameterId = req.getParameter("parameterId") == null ? "" : req.getParameter("parameterId").trim();
    		AgingParameters agingParametersForDelete = agingParametersController.getRecordFromAOTableById(parameterId);
    		
    		try 
    		{
    			agingParametersController.deleteRecordFromAOTable(agingParametersForDelete);
    		} 
    		catch (Exception e) 
    		{
    			log.error("Aging Parameter Coult Nor Delete! ERROR: " + e);
    		}
    		
    		agingParametersController.getAllEntriesFromAOTable();
    		
    		context = getContextProvider();
    		templateRenderer.render(PARAMETERS_DETAIL_TEMPLATE, context, resp.getWriter());
    	}
    	else if(process.equalsIgnoreCase("add_t2mltct_parameter"))
    	{
    		// No exception is caught in this branch. A null result from the controller is the only
    		// failure signal, and it is answered with status 4444 and no page.
    		String boardId = req.getParameter("boardId") == null ? "" : req.getParameter("boardId").trim();
	    	String boardName = req.getParameter("boardName") == null ? "" : req.getParameter("boardName").trim();
	    	String type = req.getParameter("type") == null ? "" : req.getParameter("type").trim();
	    	String startStatus = req.getParameter("startStatus") == null ? "" : req.getParameter("startStatus").trim();
	    	String endStatus = req.getParameter("endStatus") == null ? "" : req.getParameter("endStatus").trim();
	    	String issueTypeId = req.getParameter("issueTypeId") == null ? "" : req.getParameter("issueTypeId").trim();
	    	String issueTypeName = req.getParameter("issueTypeName") == null ? "" : req.getParameter("issueTypeName").trim();
	    	String exceptionStatusId = req.getParameter("exceptionStatusId") == null ? "" : req.getParameter("exceptionStatusId").trim();
	    	String exceptionStatusName = req.getParameter("exceptionStatusName") == null ? "" : req.getParameter("exceptionStatusName").trim();
	    	String isIncludeStory = req.getParameter("isIncludeStory") == null ? "" : req.getParameter("isIncludeStory").trim();
	    	
	    	// The helper strips the first "," from the id values and the first ", " from the name
	    	// values before storing them.
	    	T2mLtCtParameterObject t2mLtCtParameterObject = createT2mLtCtParameterObject(boardId, boardName, type, startStatus, endStatus, issueTypeId, issueTypeName, exceptionStatusId, exceptionStatusName, isIncludeStory);
	    	
	    	// An exception thrown here propagates out of doPost, unlike the aging and Nrab saves.
	    	T2mLtCtParameter t2mLtCtParameter = t2mLtCtParameterController.createRecordInAOTable(t2mLtCtParameterObject);
	    	
	    	if(t2mLtCtParameter == null)
	    	{
	    		resp.setStatus(4444);
	    	}
	    	else
	    	{
	    		context = getContextProvider();
	    		templateRenderer.render(PARAMETERS_DETAIL_TEMPLATE, context, resp.getWriter());
	    	}
	    }
    	else if(process.equalsIgnoreCase("delete_t2mltct_parameter"))
    	{
    		// An id with no matching record gets status 4444; otherwise the record is deleted and
    		// the refreshed page is rendered.
    		String parameterId = req.getParameter("parameterId") == null ? "" : req.getParameter("parameterId").trim();
	    	
	    	T2mLtCtParameter t2mLtCtParameter = t2mLtCtParameterController.getRecordFromAOTableById(parameterId);
	    	
	    	if(t2mLtCtParameter == null)
	    	{
	    		resp.setStatus(4444);
	    	}
	    	else
	    	{
	    		t2mLtCtParameterController.deleteRecordFromAOTable(t2mLtCtParameter);
                
                context = getContextProvider();
    			templateRenderer.render(PARAMETERS_DETAIL_TEMPLATE, context, resp.getWriter());
	    	}
    	}
    	else if(process.equalsIgnoreCase("update_aging_defaults"))
    	{
    		// Replaces the board's existing aging record, if one exists, with one built from the
    		// form; without one, it only creates. getContextProvider treats the record under board
    		// id "0" as the default, so a post with boardId=0 changes the defaults the page shows.
    		String boardId = req.getParameter("boardId") == null ? "" : req.getParameter("boardId").trim();
	    	String boardName = req.getParameter("boardName") == null ? "" : req.getParameter("boardName").trim();
	    	String closedStatuses = req.getParameter("closedStatuses") == null ? "" : req.getParameter("closedStatuses").trim();
	    	String selectedClosedStatusesName = req.getParameter("selectedClosedStatusesName") == null ? "" : req.getParameter("selectedClosedStatusesName").trim();
	    	String openStatuses = req.getParameter("openStatuses") == null ? "" : req.getParameter("openStatuses").trim();
	    	String selectedOpenStatusesName = req.getParameter("selectedOpenStatusesName") == null ? "" : req.getParameter("selectedOpenStatusesName").trim();
	    	String issueTypeId = req.getParameter("issueTypeId") == null ? "" : req.getParameter("issueTypeId").trim();
	    	String issueTypeName = req.getParameter("issueTypeName") == null ? "" : req.getParameter("issueTypeName").trim();
	    	String exceptionStatusId = req.getParameter("exceptionStatusId") == null ? "" : req.getParameter("exceptionStatusId").trim();
	    	String exceptionStatusName = req.getParameter("exceptionStatusName") == null ? "" : req.getParameter("exceptionStatusName").trim();
	    	
	    	// Only one existing record is fetched, so this branch replaces at most one record per
	    	// post.
	    	AgingParameters agingParametersForDefault = agingParametersController.getRecordFromAOTableByBoardId(boardId);
	    	
	    	if(agingParametersForDefault != null)
	    	{
	    		AgingParametersObject agingParametersObject = new AgingParametersObject();
		    	
	    		agingParametersObject.setBoardId(boardId);
		    	agingParametersObject.setBoardName(boardName);
		    	agingParametersObject.setClosedStatuses(closedStatuses);
		    	agingParametersObject.setClosedStatusesNames(selectedClosedStatusesName);
		    	agingParametersObject.setOpenStatuses(openStatuses);
		    	agingParametersObject.setOpenStatusesNames(selectedOpenStatusesName);
		    	agingParametersObject.setIssueTypeId(issueTypeId);
		    	agingParametersObject.setIssueTypeName(issueTypeName);
		    	agingParametersObject.setExceptionStatusesIds(exceptionStatusId);
		    	agingParametersObject.setExceptionStatusesNames(exceptionStatusName);
		    	  
		    	try 
		    	{
		    		AgingParameters agingParameters = agingParametersController.createRecordInAOTable(agingParametersObject);
		    		// the old default is deleted only once the new one is saved
		    		try 
		    		{
		    			agingParametersController.deleteRecordFromAOTable(agingParametersForDefault);
		    			// If this delete fails, the old and the new record both stay for the
		    			// board, and only a warning is logged.
		    			log.warn("Default parametre silindi");
		    		} 
		    		catch (Exception e) 
		    		{
		    			log.warn("Default parametre silinemedi");
		    		}
		    	}
		    	catch (Exception e){log.error("Default parametre kaydedilemedi! HATA: " + e);}
              }
              else
	    	{
	    		// No record exists yet for this board id, so the new values are simply created.
	    		AgingParametersObject agingParametersObject = new AgingParametersObject();
		    	
	    		agingParametersObject.setBoardId(boardId);
		    	agingParametersObject.setBoardName(boardName);
		    	agingParametersObject.setClosedStatuses(closedStatuses);
		    	agingParametersObject.setClosedStatusesNames(selectedClosedStatusesName);
		    	agingParametersObject.setOpenStatuses(openStatuses);
		    	agingParametersObject.setOpenStatusesNames(selectedOpenStatusesName);
		    	agingParametersObject.setIssueTypeId(issueTypeId);
		    	agingParametersObject.setIssueTypeName(issueTypeName);
		    	agingParametersObject.setExceptionStatusesIds(exceptionStatusId);
		    	agingParametersObject.setExceptionStatusesNames(exceptionStatusName);
		    	  
		    	try 
		    	{
		    		AgingParameters agingParameters = agingParametersController.createRecordInAOTable(agingParametersObject);	
		    	}
		    	catch (Exception e){log.error("Default parametre kaydedilemedi! HATA: " + e);}
	    	}
	    	
			context = getContextProvider();
			templateRenderer.render(PARAMETERS_DETAIL_TEMPLATE, context, resp.getWriter());
		}
    	else if (process.equalsIgnoreCase("add_nrab_parameter"))
    	{
    		// Builds an Nrab record from the form and stores it. As in the aging branch, a save
    		// failure is logged and the page still renders.
    		String boardId = req.getParameter("boardId") == null ? "" : req.getParameter("boardId").trim();
	    	String boardName = req.getParameter("boardName") == null ? "" : req.getParameter("boardName").trim();
	    	String newRequestIssueTypeIds = req.getParameter("newRequestIssueTypeIds") == null ? "" : req.getParameter("newRequestIssueTypeIds").trim();
	    	String newRequestIssueTypeNames = req.getParameter("newRequestIssueTypeNames") == null ? "" : req.getParameter("newRequestIssueTypeNames").trim();
	    	String bugIssueTypeIds = req.getParameter("bugIssueTypeIds") == null ? "" : req.getParameter("bugIssueTypeIds").trim();
	    	String bugIssueTypeNames = req.getParameter("bugIssueTypeNames") == null ? "" : req.getParameter("bugIssueTypeNames").trim();
	    	String exceptionStatusId = req.getParameter("exceptionStatusId") == null ? "" : req.getParameter("exceptionStatusId").trim();
	    	String exceptionStatusName = req.getParameter("exceptionStatusName") == null ? "" : req.getParameter("exceptionStatusName").trim();
	    
	    	NrabParametersObject nrabParametersObject = new NrabParametersObject();
	    	
	    	nrabParametersObject.setBoardId(boardId);
	    	nrabParametersObject.setBoardName(boardName);
	    	nrabParametersObject.setNewRequestItId(newRequestIssueTypeIds);
	    	nrabParametersObject.setNewRequestItNames(newRequestIssueTypeNames);
	    	nrabParametersObject.setBugItId(bugIssueTypeIds);
	    	nrabParametersObject.setBugItNames(bugIssueTypeNames);
	    	nrabParametersObject.setExceptionStatusesIds(exceptionStatusId);
	    	nrabParametersObject.setExceptionStatusesNames(exceptionStatusName);
	    	
	    	try 
	    	{
	    		NrabParameters nrabParameters = nrabParametersController.createRecordInAOTable(nrabParametersObject);
	    	}
	    	catch (Exception e){log.error("Nrab Parameter Couldn't Save! ERROR: " + e);}
	    	
			context = getContextProvider();
			templateRenderer.render(PARAMETERS_DETAIL_TEMPLATE, context, resp.getWriter());
    	}
    	else if (process.equalsIgnoreCase("delete_nrab_parameter"))
    	{
    		// The lookup is outside the try, so only failures of the delete itself are caught and
    		// logged.
    		String parameterId = req.getParameter("parameterId") == null ? "" : req.getParameter("parameterId").trim();
    		NrabParameters nrabParametersForDelete = nrabParametersController.getRecordFromAOTableById(parameterId);
    		
    		try 
    		{
    			nrabParametersController.deleteRecordFromAOTable(nrabParametersForDelete);
    		} 
    		catch (Exception e) 
    		{
    			log.error("Nrab Parameter Couldn't Delete! ERROR: " + e);
    		}
    		
    		context = getContextProvider();
    		templateRenderer.render(PARAMETERS_DETAIL_TEMPLATE, context, resp.getWriter());
    	}
    	else if (process.equalsIgnoreCase("update_nrab_defaults"))
    	{
    		// Follows the same replace-or-create flow as update_aging_defaults, using the Nrab
    		// controller and fields.
    		String boardId = req.getParameter("boardId") == null ? "" : req.getParameter("boardId").trim();
	    	String boardName = req.getParameter("boardName") == null ? "" : req.getParameter("boardName").trim();
	    	String newRequestIssueTypeIds = req.getParameter("newRequestIssueTypeIds") == null ? "" : req.getParameter("newRequestIssueTypeIds").trim();
	    	String newRequestIssueTypeNames = req.getParameter("newRequestIssueTypeNames") == null ? "" : req.getParameter("newRequestIssueTypeNames").trim();
	    	String bugIssueTypeIds = req.getParameter("bugIssueTypeIds") == null ? "" : req.getParameter("bugIssueTypeIds").trim();
	    	String bugIssueTypeNames = req.getParameter("bugIssueTypeNames") == null ? "" : req.getParameter("bugIssueTypeNames").trim();
	    	String exceptionStatusId = req.getParameter("exceptionStatusId") == null ? "" : req.getParameter("exceptionStatusId").trim();
	    	String exceptionStatusName = req.getParameter("exceptionStatusName") == null ? "" : req.getParameter("exceptionStatusName").trim();
	    	
	    	// As with aging, the record under board id "0" is the one getContextProvider shows as
	    	// the Nrab default.
	    	NrabParameters nrabParametersForDefault = nrabParametersController.getRecordFromAOTableByBoardId(boardId);
	    	
	    	if(nrabParametersForDefault != null)
	    	{
	    		NrabParametersObject nrabParametersObject = new NrabParametersObject();
		    	
		    	nrabParametersObject.setBoardId(boardId);
		    	nrabParametersObject.setBoardName(boardName);
		    	nrabParametersObject.setNewRequestItId(newRequestIssueTypeIds);
		    	nrabParametersObject.setNewRequestItNames(newRequestIssueTypeNames);
		    	nrabParametersObject.setBugItId(bugIssueTypeIds);
		    	nrabParametersObject.setBugItNames(bugIssueTypeNames);
		    	nrabParametersObject.setExceptionStatusesIds(exceptionStatusId);
		    	nrabParametersObject.setExceptionStatusesNames(exceptionStatusName);
		    	
		    	try 
		    	{
		    		NrabParameters nrabParameters = nrabParametersController.createRecordInAOTable(nrabParametersObject);
		    		// the old default is deleted only once the new one is saved
		    		try 
		    		{
		    			nrabParametersController.deleteRecordFromAOTable(nrabParametersForDefault);
		    			log.warn("Default parametre silindi");
		    		} 
		    		catch (Exception e) 
		    		{
		    			// A failed delete leaves both the old and the new record for this board
		    			// and logs only a warning.
		    			log.warn("Default parametre silinemedi");
		    		}
		    	}
		    	catch (Exception e){log.error("Default parametre kaydedilemedi! HATA: " + e);}
	    	}
	    	else
	    	{
	    		NrabParametersObject nrabParametersObject = new NrabParametersObject();
		    	
	    		nrabParametersObject.setBoardId(boardId);
		    	nrabParametersObject.setBoardName(boardName);
		    	nrabParametersObject.setNewRequestItId(newRequestIssueTypeIds);
		    	nrabParametersObject.setNewRequestItNames(newRequestIssueTypeNames);
		    	nrabParametersObject.setBugItId(bugIssueTypeIds);
		    	nrabParametersObject.setBugItNames(bugIssueTypeNames);
		    	nrabParametersObject.setExceptionStatusesIds(exceptionStatusId);
		    	nrabParametersObject.setExceptionStatusesNames(exceptionStatusName);
		    	
		    	try 
		    	{
		    		NrabParameters nrabParameters = nrabParametersController.createRecordInAOTable(nrabParametersObject);
		    	}
		    	catch (Exception e){log.error("Default parametre kaydedilemedi! HATA: " + e);}
	    	}
	    	
			context = getContextProvider();
			templateRenderer.render(PARAMETERS_DETAIL_TEMPLATE, context, resp.getWriter());
    	}
    }
    
    /**
     * Builds a fresh model map on each call: the base URL, all Jira issue types and statuses, the
     * T2mLtCt records split into board-specific and default lists, and all aging and Nrab records
     * with their board "0" defaults. Keys for defaults are added only when that default exists and
     * its values can be read.
     */
    private Map<String, Object> getContextProvider()
    {
    	Map<String, Object> context = Maps.newHashMap();
    	String jiraBaseUrl = ComponentAccessor.getApplicationProperties().getString("jira.baseurl");
    	
    	context.put("jiraBaseUrl", jiraBaseUrl); 		
		context.put("issueTypeList", issueTypeManager.getIssueTypes());
		context.put("statusList", statusManager.getStatuses());
		
		List<T2mLtCtParameterModel> parameterList = new ArrayList<T2mLtCtParameterModel>();
		List<T2mLtCtParameterModel> defaultParameterList = new ArrayList<T2mLtCtParameterModel>();

		// A null or empty array leaves both lists empty. They are still put in the context, so
		// those keys are always present.
		T2mLtCtParameter[] t2mLtCtParameters = t2mLtCtParameterController.getAllEntriesFromAOTable();
		
		if(t2mLtCtParameters != null && t2mLtCtParameters.length > 0)
		{
			for (T2mLtCtParameter t2mLtCtParameter : t2mLtCtParameters)
			{
				T2mLtCtParameterModel t2mLtCtParameterModel = new T2mLtCtParameterModel();
				// The numeric ID is stored as a string, matching the string id that
				// delete_t2mltct_parameter looks records up by.
				t2mLtCtParameterModel.setParameterId(Integer.toString(t2mLtCtParameter.getID()));
				t2mLtCtParameterModel.setBoardName(t2mLtCtParameter.getBoardName());
				t2mLtCtParameterModel.setType(t2mLtCtParameter.getType());
				t2mLtCtParameterModel.setIssueTypeName(t2mLtCtParameter.getIssueTypeName());
				t2mLtCtParameterModel.setExceptionStatusName(t2mLtCtParameter.getExceptionStatusName());
				
				// Stored status ids are resolved to names through StatusManager. An id with no
				// matching status gives null and shows as an empty name instead of failing.
				Status startStatus = statusManager.getStatus(t2mLtCtParameter.getStartStatus());
				
				if(startStatus != null)
				{
					t2mLtCtParameterModel.setStartStatusName(startStatus.getNameTranslation());
				}
				else
				{
					t2mLtCtParameterModel.setStartStatusName("");
				}
				
				Status endStatus = statusManager.getStatus(t2mLtCtParameter.getEndStatus());
				
				if(endStatus != null)
				{
					t2mLtCtParameterModel.setEndStatusName(endStatus.getNameTranslation());
				}
				else
				{
					t2mLtCtParameterModel.setEndStatusName("");
				}
				
				// A board id equal to "default", in any case, puts the record in the default list;
				// every other record goes to the board list.
				if(t2mLtCtParameter.getBoardId().equalsIgnoreCase("default"))
				{
					defaultParameterList.add(t2mLtCtParameterModel);	
				}
				else
				{
					parameterList.add(t2mLtCtParameterModel);	
				}
			}
		}
		
		context.put("parameterList", parameterList);		
		context.put("defaultParameterList", defaultParameterList);
		
		// Aging and Nrab defaults are the records under board id "0", while T2mLtCt defaults are
		// marked by the board id "default".
		AgingParameters[] allAgingParameters = agingParametersController.getAllEntriesFromAOTable();
		AgingParameters agingParametersForDefault = agingParametersController.getRecordFromAOTableByBoardId("0");
		
		if(agingParametersForDefault != null)
		{
			// Spaces are removed before splitting, so a stored "1, 3,5" becomes "1,3,5" and then
			// the list ["1", "3", "5"].
			context.put("defalutOpenStatusesList", convertStringToList(agingParametersForDefault.getOpenStatuses().replaceAll(" ", "")));
			context.put("defalutCloseStatusesList", convertStringToList(agingParametersForDefault.getClosedStatuses().replaceAll(" ", "")));
			context.put("defalutIssueTypeList", convertStringToList(agingParametersForDefault.getIssueTypeId().replaceAll(" ", "")));
	    	
	    	// A null exception id value makes replaceAll throw. The exception is caught and logged
	    	// at debug level, so this key is just left out of the context.
	    	try
	    	{
	    		context.put("defalutExceptionStatusesListForAging", convertStringToList(agingParametersForDefault.getExceptionStatusesIds().replaceAll(" ", "")));
	    	}
	    	catch (Exception e){log.debug("Değer boş");}
		}
		
		// The default may be null and is put in the map as null, which HashMap allows; the
		// template then gets a null value rather than a missing key.
		context.put("allAgingParameters", allAgingParameters);
		context.put("defaultAgingParameters", agingParametersForDefault);
		
		NrabParameters[] allNrabParameters = nrabParametersController.getAllEntriesFromAOTable();
		NrabParameters nrabParametersForDefault = nrabParametersController.getRecordFromAOTableByBoardId("0");
		
		if(nrabParametersForDefault != null)
		{
			// These Nrab id values are split as stored, with no space removal, so "1, 3" yields
			// ["1", " 3"].
			context.put("defalutNewRequestIssueTypeList", convertStringToList(nrabParametersForDefault.getNewRequestItId()));
			context.put("defalutBugIssueTypeList", convertStringToList(nrabParametersForDefault.getBugItId()));
			
			// Writes the same key as the aging block above. If the aging default or its exception
			// ids are null, the call throws, the exception is caught, and the key keeps any value
			// set earlier.
			try
	    	{
	    		context.put("defalutExceptionStatusesListForAging", convertStringToList(agingParametersForDefault.getExceptionStatusesIds().replaceAll(" ", "")));
	    	}
	    	catch (Exception e){log.debug("Değer boş 2");}
			
			try
	    	{
	    		// Null exception ids throw inside convertStringToList; the exception is caught,
	    		// and this key is left out.
	    		context.put("defalutExceptionStatusesList", convertStringToList(nrabParametersForDefault.getExceptionStatusesIds()));
	    	}
	    	catch (Exception e){log.debug("Değer boş 2");}
		}
		
		context.put("allNrabParameters", allNrabParameters);
		context.put("defaultNrabParameters", nrabParametersForDefault);
		
		return context;
    }
    
    /**
     * Copies the form values into a T2mLtCt value object. The id and name values lose only their
     * first separator, wherever it occurs: ",10001,10002" becomes "10001,10002" and ", Bug, Task"
     * becomes "Bug, Task", while "1,2" becomes "12". None of the four stripped arguments may be
     * null; the callers pass "" for absent fields.
     */
    private T2mLtCtParameterObject createT2mLtCtParameterObject (String boardId, String boardName, String type, 
    														     String startStatusId, String endStatusId, String issueTypeId, 
    														     String issueTypeName, String exceptionStatusId, String exceptionStatusName, 
    														     String isIncludeStory)
    {
        T2mLtCtParameterObject t2mLtCtParameterObject = new T2mLtCtParameterObject();
        t2mLtCtParameterObject.setBoardId(boardId);
        t2mLtCtParameterObject.setBoardName(boardName);
        t2mLtCtParameterObject.setType(type);
        t2mLtCtParameterObject.setStartStatus(startStatusId);
        t2mLtCtParameterObject.setEndStatus(endStatusId);
        // replaceFirst takes a regex, but "," and ", " contain no special characters, so they
        // match literally.
        t2mLtCtParameterObject.setExceptionStatusId(exceptionStatusId.replaceFirst(",", ""));
        t2mLtCtParameterObject.setExceptionStatusName(exceptionStatusName.replaceFirst(", ", ""));
        t2mLtCtParameterObject.setIssueTypeName(issueTypeName.replaceFirst(", ", ""));
        t2mLtCtParameterObject.setIssueTypeId(issueTypeId.replaceFirst(",", ""));
        t2mLtCtParameterObject.setIsIncludeStory(isIncludeStory);
        
        return t2mLtCtParameterObject;
    }

    /**
     * Splits a comma-separated string into its parts with no trimming. The input must not be null.
     */
    private static List<String> convertStringToList(String values)
    { 
    	List<String> returnList = new ArrayList<String>();
    	 
        // Splitting "" would give [""], so the empty case returns an empty list instead.
        if(!values.equalsIgnoreCase(""))
        {
        	 // String.split drops trailing empty parts but keeps leading ones: "1,2," gives ["1",
        	 // "2"] while ",1" gives ["", "1"].
        	 String[] vals = values.split(",");

             for (String s : vals) 
             {
                 returnList.add(s);
             }
        }

        return returnList; 
    } 
    
    private void redirectToLogin(HttpServletRequest req, HttpServletResponse resp) throws IOException
    {
        // Sends the user to Jira's login page with this request's URL as the return target.
        // getRequestURL excludes the query string, so parameters such as process are not carried
        // back after login.
        resp.sendRedirect(loginUriProvider.getLoginUri(URI.create(req.getRequestURL().toString())).toASCIIString());
    }
}
