/*
 * Starts the shared host through TestHost, loads two users and one board, and then checks over
 * real HTTP that the board-status servlet answers, how requests with missing or wrong credentials
 * are turned away, and that a link on the root page depends on the user's group.
 */
package stub;

import java.net.http.HttpResponse;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

/* The start wires the plugin's descriptor: servlets, log-in, and the web-items with their condition. */
class HostTest
{
    @BeforeAll
    static void data() throws Exception
    {
        // Only admin is in TIQ Users and jdoe is in no group, which is what separates the two
        // pages compared in the second test.
        TestHost.data("""
            {"users": [{"name": "admin", "password": "admin", "groups": ["TIQ Users"]}, {"name": "jdoe", "password": "jdoe"}],
             "boards": [{"id": 1, "name": "B", "jql": "project = A"}]}
            """);
    }

    @Test
    void servletAnswersOnItsUrlAndAnAnonymousRequestIsSentToLogIn() throws Exception
    {
        HttpResponse<String> page = TestHost.get("admin:admin", "/plugins/servlet/boardstatus");
        assertEquals(200, page.statusCode());
        assertTrue(page.body().contains("boardId"));

        HttpResponse<String> anonymous = TestHost.get(null, "/plugins/servlet/boardstatus");
        // Without credentials the answer is a redirect to the log-in page that carries the
        // requested page as os_destination, while wrong credentials get 401 instead of a redirect.
        assertEquals(302, anonymous.statusCode());
        assertTrue(anonymous.headers().firstValue("Location").orElse("").contains("/login.jsp?os_destination="));
        assertEquals(401, TestHost.get("admin:wrong", "/plugins/servlet/boardstatus").statusCode());
    }

    @Test
    void tiqItemShowsOnlyToMembersOfTiqUsers() throws Exception
    {
        String member = TestHost.get("admin:admin", "/").body();
        String other = TestHost.get("jdoe:jdoe", "/").body();
        assertTrue(member.contains("/plugins/servlet/tiqentegration"));
        assertFalse(other.contains("/plugins/servlet/tiqentegration"));
        assertTrue(other.contains("/plugins/servlet/boardstatus"));
    }
}
