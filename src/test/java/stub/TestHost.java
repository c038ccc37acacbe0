/*
 * Gives tests one lazily started Host shared across the JVM, and sends GET, form POST and JSON
 * POST requests to it through a single HttpClient, adding Basic credentials when a user is given.
 * data() makes sure the host is up before swapping in the parsed data set and refilling the sprint
 * table.
 */
package stub;

import java.net.URI;
import java.net.URLEncoder;
import java.net.http.HttpClient;
import java.net.http.HttpRequest;
import java.net.http.HttpResponse;
import java.nio.charset.StandardCharsets;
import java.util.Base64;
import java.util.Map;
import java.util.stream.Collectors;

import org.json.JSONObject;

/**
 * Test helper: one started stand-in per test JVM (a free port, services not scheduled), requests
 * as a user with HTTP Basic, and data sets given in code.
 */
public final class TestHost
{
    private static Host host;
    /**
     * HttpClient.newHttpClient() does not follow redirects and hands back error statuses as
     * responses, so tests can assert on a 302 or a 401 as sent.
     */
    private static final HttpClient CLIENT = HttpClient.newHttpClient();

    private TestHost()
    {
    }

    /**
     * Synchronized so that two concurrent first calls cannot start two hosts; every later call
     * returns the same instance.
     */
    public static synchronized Host host() throws Exception
    {
        if (host == null)
        {
            // Port 0 lets the host take any free port, and uri() asks the host for the port it
            // got.
            System.setProperty("port", "0");
            host = new Host();
            host.start(false);
        }
        return host;
    }

    /** Replaces Jira's data, and the sprint table with it. */
    public static void data(String json) throws Exception
    {
        // Called for its side effect of starting the host, so data() can be the first call a test
        // makes.
        host();
        JiraData.set(JiraData.parse(new JSONObject(json)));
        Host.fillSprintTable();
    }

    public static HttpResponse<String> get(String user, String pathAndQuery) throws Exception
    {
        return send(user, HttpRequest.newBuilder(uri(pathAndQuery)).GET());
    }

    public static HttpResponse<String> post(String user, String path, Map<String, String> form) throws Exception
    {
        // Keys and values are each URL-encoded as UTF-8 and joined with &, so a key a with value
        // "x y" becomes a=x+y; the map's iteration order sets the field order.
        String body = form.entrySet().stream()
                .map(e -> URLEncoder.encode(e.getKey(), StandardCharsets.UTF_8) + "=" + URLEncoder.encode(e.getValue(), StandardCharsets.UTF_8))
                .collect(Collectors.joining("&"));
        return send(user, HttpRequest.newBuilder(uri(path)).header("Content-Type", "application/x-www-form-urlencoded")
                .POST(HttpRequest.BodyPublishers.ofString(body)));
    }

    public static HttpResponse<String> postJson(String user, String path, String json) throws Exception
    {
        return send(user, HttpRequest.newBuilder(uri(path)).header("Content-Type", "application/json")
                .POST(HttpRequest.BodyPublishers.ofString(json)));
    }

    private static URI uri(String pathAndQuery) throws Exception
    {
        return URI.create("http://localhost:" + host().getPort() + pathAndQuery);
    }

    /** user is "name:password", or null for an anonymous request. */
    private static HttpResponse<String> send(String user, HttpRequest.Builder request) throws Exception
    {
        if (user != null)
        {
            // For "admin:admin" the header is Basic YWRtaW46YWRtaW4=.
            request.header("Authorization", "Basic " + Base64.getEncoder().encodeToString(user.getBytes(StandardCharsets.UTF_8)));
        }
        return CLIENT.send(request.build(), HttpResponse.BodyHandlers.ofString());
    }
}
