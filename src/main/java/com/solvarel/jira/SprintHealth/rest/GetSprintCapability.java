/*
 * Returns the stored capability for one board and sprint through a JSON POST endpoint marked
 * @AnonymousAllowed, so it accepts calls without a logged-in user. It reads boardId and sprintId
 * from the "sprintInfo" entry of the body and asks SprintCapabilityController for the matching
 * records. The capability string goes into the third field of JiraRestResourceModel.
 */
package com.solvarel.jira.SprintHealth.rest;

import com.solvarel.jira.SprintHealth.aosh.SprintCapability;
import com.solvarel.jira.SprintHealth.aosh.SprintCapabilityController;
import com.atlassian.plugins.rest.common.security.AnonymousAllowed;

import java.util.HashMap;

import javax.ws.rs.Consumes;
import javax.ws.rs.POST;
import javax.ws.rs.Path;
import javax.ws.rs.Produces;
import javax.ws.rs.core.MediaType;
import javax.ws.rs.core.Response;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

@Path("/getSprintCapability")
public class GetSprintCapability {

	private static final Logger log = LoggerFactory.getLogger(GetSprintCapability.class);
	
	private final SprintCapabilityController sprintCapabilityController;
	
	public  GetSprintCapability(SprintCapabilityController sprintCapabilityController) {
        this.sprintCapabilityController = sprintCapabilityController;
    }
	
	@POST
    @AnonymousAllowed
    @Consumes({MediaType.APPLICATION_JSON})
	@Produces({MediaType.APPLICATION_JSON})
	public Response getMessage(HashMap<String,HashMap<String,String>> sprintInfo) {
		String error ="";
		String returnMessage = "";
		HashMap<String, String> issueInfos = sprintInfo.get("sprintInfo");
		String  boardId = issueInfos.get("boardId");
		String sprintId = issueInfos.get("sprintId");
		SprintCapability[]  sprintCapabilities = null;
		// If the read fails, error becomes "true" and capasity stays empty. On success, error is
		// left as the empty string, not "false".
		try {
			sprintCapabilities = sprintCapabilityController.getRecordFromAOTableByBoardIdAndSprintId(boardId,sprintId);
		} catch (Exception e) {
			error = "true";
			returnMessage = "Sprint Cabability Could Not be Read! Please contact Jira Admin.";
		}
		String capasity ="";
	      // When several records match, the loop keeps the last one's value. When none match,
	      // capasity is returned as "".
	      if ( sprintCapabilities != null){
	    	for (SprintCapability sprintCapability : sprintCapabilities) {  
	    		capasity = sprintCapability.getSprintCapability();
	    	}
        }
	      
        return Response.ok(new JiraRestResourceModel(error,returnMessage,capasity)).build();
	}
}
