/*
 * Drives the sprint capability REST endpoints as an HTTP client. It empties the capability table
 * through the controller bean, stores capacities for two sprints of board 1 and overwrites one of
 * them. It then reads each value back over HTTP and checks the stored rows directly. It ends by
 * showing that an unauthenticated post is refused and leaves the stored value untouched.
 */
package com.solvarel.jira.SprintHealth.rest;

import com.solvarel.jira.SprintHealth.aosh.SprintCapability;
import com.solvarel.jira.SprintHealth.aosh.SprintCapabilityController;

import java.net.http.HttpResponse;
import java.util.Arrays;
import java.util.Set;

import org.json.JSONObject;
import org.junit.jupiter.api.Test;

import stub.TestHost;

import static org.junit.jupiter.api.Assertions.assertEquals;

/* AddNewSprintCapability and GetSprintCapability over HTTP: a capacity stored, replaced and read back. */
class SprintCapabilityResourceTest
{
    private static final String REST = "/rest/sprinthealth/1.0/";

    /**
     * Wraps the fields in a sprintInfo object and posts it as admin. On any status but 200 it
     * fails with the response body as the message, so callers only ever get a parsed successful
     * reply.
     */
    private static JSONObject call(String resource, String boardId, String sprintId, String capability) throws Exception
    {
        JSONObject sprintInfo = new JSONObject().put("boardId", boardId).put("sprintId", sprintId);
        // Reads pass null, so their request carries no capability key at all.
        if (capability != null)
        {
            sprintInfo.put("capability", capability);
        }
        HttpResponse<String> response = TestHost.postJson("admin:admin", REST + resource, new JSONObject().put("sprintInfo", sprintInfo).toString());
        assertEquals(200, response.statusCode(), response.body());
        return new JSONObject(response.body());
    }

    @Test
    void capacityStoredReplacedAndReadBack() throws Exception
    {
        TestHost.data("{\"users\": [{\"name\": \"admin\", \"password\": \"admin\"}]}");
        SprintCapabilityController controller = (SprintCapabilityController) TestHost.host().getBeanFactory().getBean("SprintCapabilityControllerImpl");
        // Empties the table first so the row counts asserted below depend only on this test.
        Arrays.stream(controller.getAllEntriesFromAOTable()).forEach(controller::deleteRecordFromAOTable);

        JSONObject added = call("addNewSprintCapability", "1", "3", "20");
        assertEquals(Set.of("Error", "returnMessage", "capasity"), added.keySet(), added.toString());
        assertEquals("false", added.getString("Error"));
        assertEquals("Sprint Capability Updated Successfully.", added.getString("returnMessage"));
        call("addNewSprintCapability", "1", "4", "7");
        // Board 1, sprint 3 is posted again, and the 25 replaces the 20 instead of adding a row.
        // That is why one row is found for that pair and two rows in all.
        call("addNewSprintCapability", "1", "3", "25");

        assertEquals("25", call("getSprintCapability", "1", "3", null).getString("capasity"));
        assertEquals("7", call("getSprintCapability", "1", "4", null).getString("capasity"));
        // Board 2 has no stored capacity, and the reply still holds the key, with an empty string
        // as its value.
        assertEquals("", call("getSprintCapability", "2", "3", null).getString("capasity"));
        SprintCapability[] rows = controller.getRecordFromAOTableByBoardIdAndSprintId("1", "3");
        assertEquals(1, rows.length);
        assertEquals(2, controller.getAllEntriesFromAOTable().length);

        // a client that is not logged in can change nothing
        String anonymous = new JSONObject().put("sprintInfo", new JSONObject().put("boardId", "1").put("sprintId", "3").put("capability", "1")).toString();
        assertEquals(401, TestHost.postJson(null, REST + "addNewSprintCapability", anonymous).statusCode());
        assertEquals("25", call("getSprintCapability", "1", "3", null).getString("capasity"));
    }
}
