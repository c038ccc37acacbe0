/*
 * Stand-in for the ERP ("TIQ") activity endpoint (not the ERP's code): checks HTTP Basic against
 * the settings tiq.user and tiq.password, reads the IT_IMPORT items and answers one ET_RETURN item
 * each, TYPE "S" for a valid item, or "E" with a MESSAGE naming what is wrong.
 */
package stub;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Arrays;
import java.util.Base64;
import java.util.List;

import javax.servlet.http.HttpServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.eclipse.jetty.server.Server;
import org.eclipse.jetty.server.ServerConnector;
import org.eclipse.jetty.servlet.ServletContextHandler;
import org.eclipse.jetty.servlet.ServletHolder;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class TiqServer extends HttpServlet
{
    public static final String PATH = "/dpp/EBS_REST/jira/zact_jira/CreateActivity";

    public static Server start(int port) throws Exception
    {
        Server server = new Server();
        ServerConnector connector = new ServerConnector(server);
        connector.setHost("localhost");
        connector.setPort(port);
        server.addConnector(connector);
        ServletContextHandler context = new ServletContextHandler();
        context.addServlet(new ServletHolder(new TiqServer()), PATH);
        server.setHandler(context);
        server.start();
        return server;
    }

    @Override
    protected void doPost(HttpServletRequest req, HttpServletResponse resp) throws IOException
    {
        String expected = "Basic " + Base64.getEncoder().encodeToString((Settings.get("tiq.user") + ":" + Settings.get("tiq.password")).getBytes(StandardCharsets.UTF_8));
        if (!expected.equals(req.getHeader("Authorization")))
        {
            resp.setStatus(HttpServletResponse.SC_UNAUTHORIZED);
            resp.getWriter().write("Unauthorized");
            return;
        }
        JSONArray items;
        try
        {
            items = new JSONObject(new String(req.getInputStream().readAllBytes(), StandardCharsets.UTF_8))
                    .getJSONObject("IT_IMPORT").getJSONArray("item");
        }
        catch (JSONException e)
        {
            resp.setStatus(HttpServletResponse.SC_BAD_REQUEST);
            resp.setContentType("application/json");
            resp.getWriter().write(new JSONObject().put("errors", new JSONObject().put("IT_IMPORT", "No IT_IMPORT items: " + e.getMessage())).toString());
            return;
        }
        JSONArray answers = new JSONArray();
        for (int i = 0; i < items.length(); i++)
        {
            String problem = problem(items.getJSONObject(i));
            answers.put(problem == null ? new JSONObject().put("TYPE", "S").put("MESSAGE", "Activity created")
                    : new JSONObject().put("TYPE", "E").put("MESSAGE", problem));
        }
        resp.setContentType("application/json;charset=UTF-8");
        resp.getWriter().write(new JSONObject().put("ET_RETURN", new JSONArray().put(new JSONObject().put("item", answers))).toString());
    }

    /** What is wrong with one item, or null. The setting tiq.projects lists the projects the ERP knows (empty: any). */
    private static String problem(JSONObject item)
    {
        if (item.optString("TICKET_NUM").isBlank())
        {
            return "Ticket number is missing";
        }
        String project = item.optString("PROJECT");
        List<String> known = Arrays.asList(Settings.get("tiq.projects").split("\\s*,\\s*"));
        if (project.isBlank())
        {
            return "Project is missing";
        }
        if (!Settings.get("tiq.projects").isBlank() && !known.contains(project))
        {
            return "Project " + project + " is not known";
        }
        if (item.optDouble("WORKHOUR", 0) <= 0)
        {
            return "Work hours must be more than zero";
        }
        try
        {
            SimpleDateFormat format = new SimpleDateFormat("yyyyMMdd");
            format.setLenient(false);
            format.parse(item.optString("DATE_BEGIN"));
        }
        catch (ParseException e)
        {
            return "Date " + item.optString("DATE_BEGIN") + " is not valid";
        }
        return null;
    }
}
