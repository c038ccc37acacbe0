/*
 * The start of the host stand-in (not the host's code): loads the data, reads the plugin's
 * atlassian-plugin.xml, creates its components, mounts its servlets under /plugins/servlet and its
 * REST packages under /rest, lists its web-items on "/", serves the log-in form and the few host
 * REST calls the pages make, and runs the Jira services that the settings name.
 */
package stub;

import com.atlassian.activeobjects.external.ActiveObjects;
import com.atlassian.greenhopper.service.rapid.view.RapidViewService;
import com.atlassian.greenhopper.service.sprint.Sprint;
import com.atlassian.jira.bc.issue.search.SearchService;
import com.atlassian.jira.bc.issue.worklog.TimeTrackingConfiguration;
import com.atlassian.jira.component.ComponentAccessor;
import com.atlassian.jira.config.IssueTypeManager;
import com.atlassian.jira.config.ResolutionManager;
import com.atlassian.jira.config.StatusManager;
import com.atlassian.jira.config.properties.ApplicationProperties;
import com.atlassian.jira.issue.CustomFieldManager;
import com.atlassian.jira.issue.changehistory.ChangeHistoryManager;
import com.atlassian.jira.issue.link.IssueLinkManager;
import com.atlassian.jira.issue.search.SearchRequestManager;
import com.atlassian.jira.issue.worklog.WorklogManager;
import com.atlassian.jira.ofbiz.DefaultOfBizConnectionFactory;
import com.atlassian.jira.plugin.webfragment.conditions.AbstractWebCondition;
import com.atlassian.jira.plugin.webfragment.model.JiraHelper;
import com.atlassian.jira.project.ProjectManager;
import com.atlassian.jira.security.JiraAuthenticationContext;
import com.atlassian.jira.security.groups.GroupManager;
import com.atlassian.jira.service.AbstractService;
import com.atlassian.jira.service.ServiceManager;
import com.atlassian.jira.timezone.TimeZoneManager;
import com.atlassian.jira.user.ApplicationUser;
import com.atlassian.jira.user.util.UserManager;
import com.atlassian.plugins.rest.common.security.AnonymousAllowed;
import com.atlassian.sal.api.auth.LoginUriProvider;
import com.atlassian.templaterenderer.TemplateRenderer;
import com.opensymphony.module.propertyset.PropertySet;
import com.sun.jersey.api.core.DefaultResourceConfig;
import com.sun.jersey.api.json.JSONConfiguration;
import com.sun.jersey.spi.container.ContainerRequestFilter;
import com.sun.jersey.spi.container.ContainerResponseFilter;
import com.sun.jersey.spi.container.ResourceFilter;
import com.sun.jersey.spi.container.ResourceFilterFactory;
import com.sun.jersey.spi.container.servlet.ServletContainer;

import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.lang.reflect.Constructor;
import java.math.BigDecimal;
import java.net.URLDecoder;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.SQLException;
import java.sql.Statement;
import java.util.ArrayList;
import java.util.Base64;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.TimeZone;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.TimeUnit;

import javax.servlet.DispatcherType;
import javax.servlet.Filter;
import javax.servlet.FilterChain;
import javax.servlet.FilterConfig;
import javax.servlet.ServletException;
import javax.servlet.ServletRequest;
import javax.servlet.ServletResponse;
import javax.servlet.http.HttpServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;
import javax.ws.rs.WebApplicationException;
import javax.xml.parsers.DocumentBuilderFactory;

import net.java.ao.RawEntity;

import org.codehaus.jackson.jaxrs.JacksonJaxbJsonProvider;
import org.eclipse.jetty.server.Server;
import org.eclipse.jetty.server.ServerConnector;
import org.eclipse.jetty.servlet.FilterHolder;
import org.eclipse.jetty.servlet.ServletContextHandler;
import org.eclipse.jetty.servlet.ServletHolder;
import org.springframework.beans.factory.support.StaticListableBeanFactory;
import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.NodeList;

public class Host
{
    private final Map<Class<?>, Object> instances = new LinkedHashMap<>();
    private final StaticListableBeanFactory beanFactory = new StaticListableBeanFactory();
    private final List<WebItem> webItems = new ArrayList<>();
    private final JiraAuthenticationContext authenticationContext = new JiraAuthenticationContext();
    private final List<AbstractService> services = new ArrayList<>();
    private ScheduledExecutorService scheduler;
    private Server server;
    private Server tiqServer;

    public static void main(String[] args) throws Exception
    {
        Host host = new Host();
        host.start(true);
        System.out.println("Sprint Health stand-in started on " + Settings.get("jira.baseurl"));
        host.server.join();
    }

    /** Wires the host and the plugin, starts Jetty, and runs the services when runServices is set. */
    public void start(boolean runServices) throws Exception
    {
        TimeZone.setDefault(TimeZone.getTimeZone(Settings.get("jira.default.timezone")));
        JiraData.set(loadData(Settings.get("data.file")));
        fillSprintTable();
        Document descriptor = DocumentBuilderFactory.newInstance().newDocumentBuilder()
                .parse(Host.class.getResourceAsStream("/atlassian-plugin.xml"));
        registerHostComponents(descriptor);

        for (Element component : elements(descriptor, "component"))
        {
            Object instance = build(Class.forName(component.getAttribute("class")));
            beanFactory.addBean(component.getAttribute("key"), instance);
            for (Element type : elements(component, "interface"))
            {
                instances.put(Class.forName(type.getTextContent().trim()), instance);
            }
        }

        server = new Server();
        ServerConnector connector = new ServerConnector(server);
        connector.setHost("localhost");
        connector.setPort(Integer.parseInt(Settings.get("port")));
        server.addConnector(connector);
        ServletContextHandler context = new ServletContextHandler(ServletContextHandler.SESSIONS);
        context.addFilter(new FilterHolder(new LoginFilter()), "/*", java.util.EnumSet.of(DispatcherType.REQUEST));
        for (Element servlet : elements(descriptor, "servlet"))
        {
            HttpServlet instance = (HttpServlet) build(Class.forName(servlet.getAttribute("class")));
            for (Element pattern : elements(servlet, "url-pattern"))
            {
                context.addServlet(new ServletHolder(instance), "/plugins/servlet" + pattern.getTextContent().trim());
            }
        }
        for (Element rest : elements(descriptor, "rest"))
        {
            DefaultResourceConfig config = new DefaultResourceConfig();
            config.getFeatures().put(JSONConfiguration.FEATURE_POJO_MAPPING, Boolean.TRUE);
            config.getFeatures().put(com.sun.jersey.api.core.ResourceConfig.FEATURE_DISABLE_WADL, Boolean.TRUE);
            config.getSingletons().add(new JacksonJaxbJsonProvider());
            // As the host's REST module does: a method without @AnonymousAllowed answers 401 to a request with no user.
            config.getResourceFilterFactories().add((ResourceFilterFactory) method -> method.isAnnotationPresent(AnonymousAllowed.class)
                    || method.getResource().getResourceClass().isAnnotationPresent(AnonymousAllowed.class) ? null : List.of(new LoginRequired()));
            for (Element restPackage : elements(rest, "package"))
            {
                for (Class<?> resource : classesOf(restPackage.getTextContent().trim()))
                {
                    if (resource.isAnnotationPresent(javax.ws.rs.Path.class))
                    {
                        config.getSingletons().add(build(resource));
                    }
                }
            }
            context.addServlet(new ServletHolder(new ServletContainer(config)), "/rest" + rest.getAttribute("path") + "/" + rest.getAttribute("version") + "/*");
        }
        for (Element item : elements(descriptor, "web-item"))
        {
            Element link = elements(item, "link").get(0);
            List<Element> condition = elements(item, "condition");
            List<Element> label = elements(item, "label");
            webItems.add(new WebItem(label.isEmpty() ? item.getAttribute("name") : label.get(0).getTextContent().trim(), link.getTextContent().trim(),
                    condition.isEmpty() ? null : (AbstractWebCondition) build(Class.forName(condition.get(0).getAttribute("class")))));
        }
        context.addServlet(new ServletHolder(new JiraRestServlet()), "/rest/agile/1.0/*");
        context.addServlet(new ServletHolder(new JiraRestServlet()), "/rest/greenhopper/1.0/*");
        context.addServlet(new ServletHolder(new LoginServlet()), "/login.jsp");
        context.addServlet(new ServletHolder(new HomeServlet()), "/");
        server.setHandler(context);
        server.start();
        tiqServer = TiqServer.start(Integer.parseInt(Settings.get("tiq.port")));

        if (runServices)
        {
            startServices();
        }
    }

    public int getPort()
    {
        return ((ServerConnector) server.getConnectors()[0]).getLocalPort();
    }

    public void stop() throws Exception
    {
        if (scheduler != null)
        {
            scheduler.shutdownNow();
        }
        server.stop();
        tiqServer.stop();
    }

    /** The plugin's components by key, as the services look them up. */
    public StaticListableBeanFactory getBeanFactory()
    {
        return beanFactory;
    }

    /** Creates a Jira service as the host does: setBeanFactory, then init. */
    public AbstractService createService(String className) throws Exception
    {
        AbstractService service = (AbstractService) build(Class.forName(className));
        // The service's name is always the simple class name here, whereas Jira uses the name
        // entered when the service is configured, so two services of the same class cannot be told
        // apart by name.
        service.setName(className.substring(className.lastIndexOf('.') + 1));
        service.getClass().getMethod("setBeanFactory", org.springframework.beans.factory.BeanFactory.class).invoke(service, beanFactory);
        // Every service gets an empty property set in this stub, while Jira passes the parameters
        // stored with the configured service, so a service that reads its own parameters in init
        // sees none of them here.
        service.init(new PropertySet(new HashMap<>()));
        service.getObjectConfiguration();
        return service;
    }

    private void startServices() throws Exception
    {
        long period = Long.parseLong(Settings.get("service.period.minutes"));
        scheduler = Executors.newSingleThreadScheduledExecutor();
        for (String className : Settings.get("services").split(","))
        {
            if (className.isBlank())
            {
                continue;
            }
            AbstractService service = createService(className.trim());
            services.add(service);
            scheduler.scheduleAtFixedRate(() -> {
                try
                {
                    service.run();
                }
                catch (RuntimeException e)
                {
                    e.printStackTrace();
                }
            }, 0, period, TimeUnit.MINUTES);
        }
    }

    private static JiraData loadData(String location) throws IOException
    {
        try (InputStream in = location.startsWith("classpath:")
                ? Host.class.getResourceAsStream("/" + location.substring("classpath:".length()))
                : new FileInputStream(location))
        {
            if (in == null)
            {
                throw new IOException("No data file " + location);
            }
            return JiraData.load(in);
        }
    }

    /** Jira Software's sprint table, which Utils.getCompletedSprintsFromDatabase reads. */
    public static void fillSprintTable() throws SQLException
    {
        try (Connection connection = new DefaultOfBizConnectionFactory().getConnection();
             Statement statement = connection.createStatement())
        {
            statement.execute("CREATE TABLE IF NOT EXISTS \"AO_60DB71_SPRINT\" (\"ID\" BIGINT PRIMARY KEY, \"NAME\" VARCHAR(255), "
                    + "\"RAPID_VIEW_ID\" BIGINT, \"CLOSED\" BOOLEAN, \"STARTED\" BOOLEAN, \"START_DATE\" BIGINT, \"END_DATE\" BIGINT, "
                    + "\"ACTIVATED_DATE\" BIGINT, \"COMPLETE_DATE\" BIGINT)");
            statement.execute("DELETE FROM \"AO_60DB71_SPRINT\"");
            try (PreparedStatement insert = connection.prepareStatement("INSERT INTO \"AO_60DB71_SPRINT\" VALUES (?, ?, ?, ?, ?, ?, ?, ?, ?)"))
            {
                for (Sprint sprint : JiraData.get().sprints.values())
                {
                    insert.setLong(1, sprint.getId());
                    insert.setString(2, sprint.getName());
                    insert.setLong(3, sprint.getRapidViewId());
                    insert.setBoolean(4, sprint.isClosed());
                    insert.setBoolean(5, !sprint.isFuture());
                    insert.setObject(6, sprint.getStartDate() == null ? null : sprint.getStartDate().getTime());
                    insert.setObject(7, sprint.getEndDate() == null ? null : sprint.getEndDate().getTime());
                    insert.setObject(8, sprint.getActivatedDate() == null ? null : sprint.getActivatedDate().getTime());
                    insert.setObject(9, sprint.getCompleteDate() == null ? null : sprint.getCompleteDate().getTime());
                    insert.executeUpdate();
                }
            }
        }
    }

    @SuppressWarnings("unchecked")
    private void registerHostComponents(Document descriptor) throws ClassNotFoundException
    {
        List<Class<? extends RawEntity<?>>> entities = new ArrayList<>();
        for (Element ao : elements(descriptor, "ao"))
        {
            for (Element entity : elements(ao, "entity"))
            {
                entities.add((Class<? extends RawEntity<?>>) Class.forName(entity.getTextContent().trim()));
            }
        }
        Object[] components = {authenticationContext, new LoginUriProvider(), new TemplateRenderer(), new StatusManager(),
                new IssueTypeManager(), new ResolutionManager(), new CustomFieldManager(), new ProjectManager(), new WorklogManager(),
                new RapidViewService(), new SearchService(), new SearchRequestManager(), new ChangeHistoryManager(), new IssueLinkManager(),
                new GroupManager(), new UserManager(), new ServiceManager(),
                new TimeZoneManager(TimeZone.getTimeZone(Settings.get("jira.default.timezone"))),
                new TimeTrackingConfiguration(new BigDecimal(Settings.get("jira.hours.per.day"))),
                new ApplicationProperties(Settings.all())};
        for (Object component : components)
        {
            register(component.getClass(), component);
        }
        register(ActiveObjects.class, new ActiveObjectsImpl(entities));
    }

    @SuppressWarnings("unchecked")
    private <T> void register(Class<T> type, Object component)
    {
        instances.put(type, component);
        ComponentAccessor.register(type, (T) component);
    }

    /** Builds a class through its widest constructor, with arguments found by type, as the plugin system does. */
    public Object build(Class<?> type) throws Exception
    {
        Constructor<?> widest = null;
        for (Constructor<?> constructor : type.getDeclaredConstructors())
        {
            if (widest == null || constructor.getParameterCount() > widest.getParameterCount())
            {
                widest = constructor;
            }
        }
        Class<?>[] parameterTypes = widest.getParameterTypes();
        Object[] arguments = new Object[parameterTypes.length];
        for (int i = 0; i < parameterTypes.length; i++)
        {
            arguments[i] = lookup(parameterTypes[i]);
            if (arguments[i] == null)
            {
                throw new IllegalStateException("No component of type " + parameterTypes[i].getName() + " for " + type.getName());
            }
        }
        widest.setAccessible(true);
        return widest.newInstance(arguments);
    }

    private Object lookup(Class<?> type)
    {
        Object exact = instances.get(type);
        if (exact != null)
        {
            return exact;
        }
        for (Object instance : instances.values())
        {
            if (type.isInstance(instance))
            {
                return instance;
            }
        }
        return null;
    }

    /** The classes of a package on the class path (Jersey 1's own scanner cannot read Java 17 classes). */
    private static List<Class<?>> classesOf(String packageName) throws Exception
    {
        List<Class<?>> classes = new ArrayList<>();
        String path = packageName.replace('.', '/');
        java.util.Enumeration<java.net.URL> roots = Host.class.getClassLoader().getResources(path);
        while (roots.hasMoreElements())
        {
            java.net.URL root = roots.nextElement();
            List<String> names = new ArrayList<>();
            if (root.getProtocol().equals("jar"))
            {
                try (java.util.jar.JarFile jar = ((java.net.JarURLConnection) root.openConnection()).getJarFile())
                {
                    jar.stream().map(java.util.jar.JarEntry::getName).filter(n -> n.startsWith(path + "/") && n.indexOf('/', path.length() + 1) < 0).forEach(names::add);
                }
            }
            else
            {
                for (String file : new java.io.File(root.toURI()).list())
                {
                    names.add(path + "/" + file);
                }
            }
            for (String name : names)
            {
                if (name.endsWith(".class") && !name.contains("$"))
                {
                    classes.add(Class.forName(name.substring(0, name.length() - 6).replace('/', '.')));
                }
            }
        }
        return classes;
    }

    private static List<Element> elements(Object parent, String tag)
    {
        NodeList nodes = parent instanceof Document ? ((Document) parent).getElementsByTagName(tag) : ((Element) parent).getElementsByTagName(tag);
        List<Element> list = new ArrayList<>();
        for (int i = 0; i < nodes.getLength(); i++)
        {
            list.add((Element) nodes.item(i));
        }
        return list;
    }

    private static String escape(String text)
    {
        return text.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;").replace("\"", "&quot;");
    }

    /** A descriptor's web-item, with its condition built once, as the plugin system does. */
    private record WebItem(String label, String link, AbstractWebCondition condition)
    {
    }

    /** Rejects a REST request that has no logged-in user with 401. */
    private class LoginRequired implements ResourceFilter
    {
        @Override
        public ContainerRequestFilter getRequestFilter()
        {
            return request -> {
                if (authenticationContext.getLoggedInUser() == null)
                {
                    throw new WebApplicationException(HttpServletResponse.SC_UNAUTHORIZED);
                }
                return request;
            };
        }

        @Override
        public ContainerResponseFilter getResponseFilter()
        {
            return null;
        }
    }

    /** Sets the request's user from the session or from HTTP Basic credentials. */
    private class LoginFilter implements Filter
    {
        @Override
        public void init(FilterConfig filterConfig)
        {
        }

        @Override
        public void doFilter(ServletRequest request, ServletResponse response, FilterChain chain) throws IOException, ServletException
        {
            HttpServletRequest httpRequest = (HttpServletRequest) request;
            ApplicationUser user = null;
            String authorization = httpRequest.getHeader("Authorization");
            if (authorization != null && authorization.startsWith("Basic "))
            {
                String[] credentials = new String(Base64.getDecoder().decode(authorization.substring(6)), StandardCharsets.UTF_8).split(":", 2);
                user = checkedUser(credentials[0], credentials.length > 1 ? credentials[1] : "");
                if (user == null)
                {
                    ((HttpServletResponse) response).sendError(HttpServletResponse.SC_UNAUTHORIZED);
                    return;
                }
            }
            else if (httpRequest.getSession(false) != null)
            {
                user = JiraData.get().users.get((String) httpRequest.getSession(false).getAttribute("user"));
            }
            authenticationContext.setLoggedInUser(user);
            // The host answers in UTF-8 unless a page sets another type.
            response.setContentType("text/html;charset=UTF-8");
            try
            {
                chain.doFilter(request, response);
            }
            finally
            {
                authenticationContext.setLoggedInUser(null);
            }
        }

        @Override
        public void destroy()
        {
        }
    }

    private static ApplicationUser checkedUser(String name, String password)
    {
        ApplicationUser user = JiraData.get().users.get(name);
        return user != null && user.checkPassword(password) ? user : null;
    }

    /** The log-in form; a right user name and password start a session and return to os_destination. */
    private static class LoginServlet extends HttpServlet
    {
        @Override
        protected void doGet(HttpServletRequest req, HttpServletResponse resp) throws IOException
        {
            form(req, resp, "");
        }

        @Override
        protected void doPost(HttpServletRequest req, HttpServletResponse resp) throws IOException
        {
            ApplicationUser user = checkedUser(String.valueOf(req.getParameter("os_username")), String.valueOf(req.getParameter("os_password")));
            if (user == null)
            {
                form(req, resp, "<p>Wrong user name or password.</p>");
                return;
            }
            req.getSession(true).setAttribute("user", user.getUsername());
            String destination = req.getParameter("os_destination");
            resp.sendRedirect(destination == null || destination.isEmpty() ? "/" : URLDecoder.decode(destination, StandardCharsets.UTF_8));
        }

        private void form(HttpServletRequest req, HttpServletResponse resp, String message) throws IOException
        {
            String destination = req.getParameter("os_destination") == null ? "" : req.getParameter("os_destination");
            resp.setContentType("text/html;charset=UTF-8");
            resp.getWriter().write("<html><body><h1>Log in</h1>" + message + "<form method=\"post\" action=\"/login.jsp?os_destination="
                    + escape(URLEncoder.encode(destination, StandardCharsets.UTF_8)) + "\">"
                    + "<label>User <input name=\"os_username\"></label> <label>Password <input type=\"password\" name=\"os_password\"></label>"
                    + " <button type=\"submit\">Log in</button></form></body></html>");
        }
    }

    /** "/": the plugin's web-items whose conditions pass for the logged-in user. */
    private class HomeServlet extends HttpServlet
    {
        @Override
        protected void doGet(HttpServletRequest req, HttpServletResponse resp) throws IOException
        {
            ApplicationUser user = authenticationContext.getLoggedInUser();
            if (user == null)
            {
                resp.sendRedirect(new LoginUriProvider().getLoginUri(java.net.URI.create(req.getRequestURL().toString())).toASCIIString());
                return;
            }
            if (!"/".equals(req.getRequestURI()))
            {
                resp.sendError(HttpServletResponse.SC_NOT_FOUND);
                return;
            }
            StringBuilder page = new StringBuilder("<html><body><h1>Sprint Health</h1><p>Logged in as " + escape(user.getDisplayName()) + "</p><ul>");
            for (WebItem item : webItems)
            {
                if (item.condition == null || item.condition.shouldDisplay(user, new JiraHelper(req)))
                {
                    page.append("<li><a href=\"").append(escape(item.link)).append("\">").append(escape(item.label)).append("</a></li>");
                }
            }
            resp.setContentType("text/html;charset=UTF-8");
            resp.getWriter().write(page.append("</ul></body></html>").toString());
        }
    }
}
