/*
 * Replaces the stored capability value for one board and sprint through a JSON POST endpoint. The
 * body is a map whose "sprintInfo" entry carries the boardId, sprintId and capability strings. The
 * method reads every stored record for that pair through SprintCapabilityController, deletes them,
 * and then creates one new record. Whatever happens, the reply is HTTP 200 with a
 * JiraRestResourceModel: its error field is "true" or "false" and its third field is empty.
 */
package com.solvarel.jira.SprintHealth.rest;

import com.solvarel.jira.SprintHealth.aosh.SprintCapability;
import com.solvarel.jira.SprintHealth.aosh.SprintCapabilityController;
import com.solvarel.jira.SprintHealth.aosh.SprintCapabilityObject;

import java.util.HashMap;

import javax.ws.rs.Consumes;
import javax.ws.rs.POST;
import javax.ws.rs.Path;
import javax.ws.rs.Produces;
import javax.ws.rs.core.MediaType;
import javax.ws.rs.core.Response;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

@Path("/addNewSprintCapability")
public class AddNewSprintCapability {

	private static final Logger log = LoggerFactory.getLogger(AddNewSprintCapability.class);
	
	private final SprintCapabilityController sprintCapabilityController;
	
	/**
	 * The same controller instance serves the read, delete and create steps of each request.
	 */
	public  AddNewSprintCapability(SprintCapabilityController sprintCapabilityController) {
        this.sprintCapabilityController = sprintCapabilityController;
    }
	
	@POST
    @Consumes({MediaType.APPLICATION_JSON})
	@Produces({MediaType.APPLICATION_JSON})
	public Response getMessage(HashMap<String,HashMap<String,String>> sprintInfo) {
		String error ="";
		String returnMessage = "";
		// Keys are looked up exactly as written, and a missing key yields null, which is passed to
		// the controller unchanged.
		HashMap<String, String> issueInfos = sprintInfo.get("sprintInfo");
		String  boardId = issueInfos.get("boardId");
		String sprintId = issueInfos.get("sprintId");
		String capability = issueInfos.get("capability");	
		SprintCapability[]  sprintCapabilities = null;
		// If the read fails, the method returns at once with error "true", so nothing is deleted
		// or created.
		try {
			sprintCapabilities = sprintCapabilityController.getRecordFromAOTableByBoardIdAndSprintId(boardId,sprintId);
		} catch (Exception e) {
			log.error("Sprint capability could not be read! ERROR: " + e);
			return Response.ok(new JiraRestResourceModel("true", "Sprint Cabability Could Not be Updated! Please contact Jira Admin.", "")).build();
		}
	      // Every match is deleted before the create, so a successful call leaves exactly one
	      // record for the board and sprint, even if earlier calls stored several.
	      if ( sprintCapabilities != null){
	    	for (SprintCapability sprintCapability : sprintCapabilities) {  
	    	   sprintCapabilityController.deleteRecordFromAOTable(sprintCapability);
	    	}
        }
		SprintCapabilityObject sprintCapabilityObject = new SprintCapabilityObject();
		sprintCapabilityObject.setBoardId(boardId);
        sprintCapabilityObject.setSprintId(sprintId);
        sprintCapabilityObject.setSprintCapability(capability);       
        // A failed create is reported in the body with error "true", not as an HTTP error status.
        try {
        	sprintCapabilityController.createRecordInAOTable(sprintCapabilityObject);
        	error = "false";
        	returnMessage = "Sprint Capability Updated Successfully.";
        } catch (Exception e) {
        	error = "true";
        	returnMessage = "Sprint Cabability Could Not be Updated! Please contact Jira Admin.";
        }
        return Response.ok(new JiraRestResourceModel(error,returnMessage,"")).build();
	}
}
