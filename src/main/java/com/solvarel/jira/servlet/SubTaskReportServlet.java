/*
 * Serves a sprint subtask timing report over HTTP GET to logged-in users and sends anonymous
 * requests to the login page. With process=getReportDetail, doGet searches the sprint's
 * STORY_IT_ID and HATA_IT_ID issues, then for each one searches its done subtasks of ten types in
 * resolution order, passes them through Utils.checkDublicateSubTasks and builds one row per
 * subtask. The first subtask is timed from its own status history and each later one from the
 * previous subtask's resolution date, and each row's working days are added to a per-type total
 * and count. Rows are grouped under an HTML summary of their parent, per-type averages form a
 * summary map, and both go to the detail template; any other process value renders the plain
 * template. All report data lives in locals of one call, and the fields hold only injected
 * services.
 */
package com.solvarel.jira.servlet;

import com.solvarel.jira.SprintHealth.aosh.SprintCapabilityController;
import com.solvarel.jira.util.Utils;
import com.atlassian.greenhopper.service.sprint.Sprint;
import com.atlassian.jira.bc.project.component.ProjectComponent;
import com.atlassian.jira.component.ComponentAccessor;
import com.atlassian.jira.issue.CustomFieldManager;
import com.atlassian.jira.issue.Issue;
import com.atlassian.jira.issue.customfields.option.LazyLoadedOption;
import com.atlassian.jira.issue.fields.CustomField;
import com.atlassian.jira.security.JiraAuthenticationContext;
import com.atlassian.jira.user.ApplicationUser;
import com.atlassian.sal.api.auth.LoginUriProvider;
import com.atlassian.templaterenderer.TemplateRenderer;
import com.google.common.collect.Maps;

import java.io.IOException;
import java.net.URI;
import java.text.DecimalFormat;
import java.text.DecimalFormatSymbols;
import java.text.ParseException;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Iterator;
import java.util.List;
import java.util.Locale;
import java.util.Map;

import javax.servlet.ServletException;
import javax.servlet.http.HttpServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import static com.solvarel.jira.util.Constants.*;

/**
 * Subtaskların istatistiksel verilere göre raporlamasını üreten uygulama
 */
public class SubTaskReportServlet extends HttpServlet {
    /**
     * Search and field-read failures are logged here, and the report goes on with default values
     * rather than failing the request.
     */
    private static final Logger log = LoggerFactory.getLogger(SubTaskReportServlet.class);
    /**
     * Velocity template paths: the plain report page and the detail view built for
     * process=getReportDetail.
     */
    private static final String SUBTASK_REPORT_TEMPLATE = "/templates/topscreens/subTaskReport.vm";
    private static final String SUBTASK_DETAIL_REPORT_TEMPLATE = "/templates/topscreens/subTaskReportDetail.vm";

    /**
     * Supplies the logged-in user; a null user sends the request to the login page instead of any
     * template.
     */
    private final JiraAuthenticationContext jiraAuthenticationContext;
    private final LoginUriProvider loginUriProvider;
    private final TemplateRenderer templateRenderer;
    /**
     * Used for each subtask and each parent to find the Sprint, Talep Turu and Story Point custom
     * fields.
     */
    private final CustomFieldManager customFieldManager;
    private final SprintCapabilityController sprintCapabilityController;


    /**
     * Services arrive through the constructor and are kept in final fields; every request builds
     * its own maps and totals inside doGet, so no report state is shared between requests.
     */
    protected SubTaskReportServlet(JiraAuthenticationContext jiraAuthenticationContext, LoginUriProvider loginUriProvider, TemplateRenderer templateRenderer, CustomFieldManager customFieldManager, SprintCapabilityController sprintCapabilityController) {
        this.jiraAuthenticationContext = jiraAuthenticationContext;
        this.loginUriProvider = loginUriProvider;
        this.templateRenderer = templateRenderer;
        this.customFieldManager = customFieldManager;
        this.sprintCapabilityController = sprintCapabilityController;
    }

    @Override
    protected void doGet(HttpServletRequest req, HttpServletResponse resp) throws ServletException, IOException {
        // Created before the login check but filled and rendered only on the logged-in paths.
        Map<String, Object> context = Maps.newHashMap();
        if (null == jiraAuthenticationContext.getLoggedInUser()) {
            redirectToLogin(req, resp);
        } else {
            ApplicationUser user = jiraAuthenticationContext.getLoggedInUser();
            // A missing process parameter becomes an empty string, so equalsIgnoreCase below never
            // sees null and such a request falls through to the plain report page.
            String process = req.getParameter("process") == null ? "" : req.getParameter("process").trim();
            // Read from the application properties and used both in the parent issue links and as
            // a template value.
            String jiraBaseUrl = ComponentAccessor.getApplicationProperties().getString("jira.baseurl");

            if (null != user) {
                if (process.equalsIgnoreCase("getReportDetail")) {
                    // boardId only goes into the template context; the searches below filter by
                    // sprint alone.
                    String boardId = req.getParameter("boardId") == null ? "" : req.getParameter("boardId").trim();
                    String sprintId = req.getParameter("sprintId") == null ? "" : req.getParameter("sprintId").trim();


                    //Sprint de bulunan story ve hatalar tek tek donulerek burdaki subtasklar getiriliyor
                    List<Issue> issuesInSprint = null;
                    try {
                        // A missing sprintId becomes "" above, and Long.parseLong throws
                        // NumberFormatException on it or on any non-numeric value; the catch then
                        // leaves issuesInSprint null and the detail page renders with empty maps.
                        // Otherwise the query keeps issues in that sprint, outside
                        // CANCELLED_STATUS_ID, of the two listed issue types.
                        issuesInSprint = Utils.searchAndReturnList("cf[" + SPRINT_CF_ID + "] = " + Long.parseLong(sprintId) + " and " +
                                "status not in(" + CANCELLED_STATUS_ID + ") and issuetype in(" + STORY_IT_ID + "," + HATA_IT_ID + ")", user);
                    } catch (Exception e) {
                        log.warn("Failed to get Issues in Sprint");
                    }

                    //Subtasklarin bilgilerini tutan Map
                    Map<String, Object> issueSubTaksMap = Maps.newHashMap();
                    //Sub Task Summary Information
                    Map<String, Object> issueSubTaksSummaryMap = Maps.newHashMap();
                    //Time Variables
                    double abapGelistirmeTotal = 0, androidGelistirmeTotal = 0, baAnalizTotal = 0, baTestTotal = 0, codeInspectorTotal = 0,
                            documentationTotal = 0, fdTotal = 0, itAnalizTotal = 0, itTestTotal = 0, kktTotal = 0;

                    //Count Variables
                    double abapGelistirmeCount = 0, androidGelistirmeCount = 0, baAnalizCount = 0, baTestCount = 0, codeInspectorCount = 0,
                            documentationCount = 0, fdCount = 0, itAnalizCount = 0, itTestCount = 0, kktCount = 0;

                    // The ten totals sum working days per subtask type and the ten counts record
                    // how many subtasks of each type were added. They span every parent in the
                    // sprint, so the averages below cover the whole sprint. When the search found
                    // nothing or failed, this block is skipped and both result maps stay empty.
                    if (issuesInSprint != null && issuesInSprint.size() > 0) {

                        //Story ve subtasklar
                        for (Issue issue : issuesInSprint) {
                            // Stays null if the search below throws.
                            List<Issue> subTasksIssuesFromJQL = null;
                            // The query returns only subtasks of this parent that are in
                            // DONE_STATUS_ID and of the ten listed types, oldest resolution first;
                            // that order lets each subtask after the first be timed from the
                            // resolution of the one before it.
                            try {
                                //Subtasklarin hepsini alıyoruz.
                                subTasksIssuesFromJQL = Utils.searchAndReturnList("issueFunction in subtasksOf(\"issuekey = " +
                                        issue.getKey() + "\") and status = " + DONE_STATUS_ID +
                                        " and status not in(" + CANCELED_STATUS_ID + ") and issuetype in (" + ABAP_GELISTIRME_IT_ID + ", " + ANDROID_GELISTIRME_IT_ID +
                                        ", " + BA_ANALIZ_IT_ID + ", " + BA_TEST_IT_ID + ", " + CODE_INSPECTOR_IT_ID + ", " + DOCUMENTATION_IT_ID + ", " + FD_IT_ID +
                                        ", " + IT_ANALIZ_IT_ID + ", " + IT_TEST_IT_ID + ", " + KKT_IT_ID + ")ORDER BY resolutiondate ASC", user);
                            } catch (Exception e) {
                                log.warn("Couldn't get subTasks for " + issue.getKey() + " ERROR: " + e);
                            }

                            // One list per parent, holding one map per subtask in list order; it
                            // becomes this parent's value in issueSubTaksMap.
                            List<Map<String, Object>> allIssuesInfo = new ArrayList<>();
                            //Dublicate subtasks are deleted.
                            List<Issue> subTasksIssues = Utils.checkDublicateSubTasks(subTasksIssuesFromJQL);
                            //Subtask Iteration
                            for (int i = 0; i < subTasksIssues.size(); i++) {

                                // Holds everything the template shows for one subtask row.
                                Map<String, Object> subTaskInfos = Maps.newHashMap();
                                // Starts empty, so when no Sprint field is found or the read
                                // fails, the three sprint strings below stay empty.
                                ArrayList<Sprint> sprintList = new ArrayList<>();

                                try {
                                    //Alt görevin ait oldugu sprintleri aliyoruz
                                    Collection<CustomField> sprintNameCln = customFieldManager.getCustomFieldObjectsByName("Sprint");
                                    // The field is found by name; when several fields carry the
                                    // name "Sprint", only the first one the iterator returns is
                                    // read.
                                    if (sprintNameCln.isEmpty()) {
                                        log.debug("Sprint bilgisi boş");
                                    } else {
                                        Iterator<CustomField> result = sprintNameCln.iterator();
                                        CustomField sprintCF = null;
                                        if (result.hasNext()) {
                                            sprintCF = result.next();
                                        }
                                        sprintList = (ArrayList<Sprint>) subTasksIssues.get(i).getCustomFieldValue(sprintCF);
                                    }
                                } catch (Exception e) {
                                    log.warn("Sprint çekilemedi. HATA: " + e);
                                }

                                String activeSprints = "";
                                String closedSprints = "";
                                String futureSprints = "";

                                // Closed is tested first, so each sprint goes into one list at
                                // most, and a sprint that is none of closed, active or future is
                                // left out. Names are joined with ", ": "S1, S2, " becomes "S1,
                                // S2" once the trailing two characters are cut below.
                                if (sprintList != null && sprintList.size() > 0) {
                                    for (Sprint subTaskSprint : sprintList) {
                                        if (subTaskSprint.isClosed())
                                            closedSprints += subTaskSprint.getName() + ", ";
                                        else if (subTaskSprint.isActive()) {
                                            activeSprints += subTaskSprint.getName() + ", ";
                                        } else if (subTaskSprint.isFuture()) {
                                            futureSprints += subTaskSprint.getName() + ", ";
                                        }
                                    }
                                }
                                //Removing last chars
                                if (!activeSprints.equalsIgnoreCase(""))
                                    activeSprints = activeSprints.substring(0, activeSprints.length() - 2);
                                // Each cut runs only on a non-empty string, which ends in the
                                // two-character separator, so substring always gets a valid end.
                                if (!closedSprints.equalsIgnoreCase(""))
                                    closedSprints = closedSprints.substring(0, closedSprints.length() - 2);
                                if (!futureSprints.equalsIgnoreCase(""))
                                    futureSprints = futureSprints.substring(0, futureSprints.length() - 2);

                                //Time And Date Map
                                Map<String, Object> timeAndDate = Maps.newHashMap();
                                // time stays "" and days stays 0 if the timing below throws before
                                // assigning them.
                                String time = "", startDate = "";
                                double days = 0;
                                //Converting double to 2 valued decimal
                                DecimalFormat df = new DecimalFormat("###.##", DecimalFormatSymbols.getInstance(Locale.ROOT));

                                int workingMinutes = 0;

                                //Setting time, startDate and endDate
                                if (i == 0) {
                                    // The first subtask has nothing before it, so its time comes
                                    // from its own status history between IN_PROGRESS_STATUS_ID
                                    // and DONE_STATUS_ID.
                                    try {
                                        //calculate time between in progress and done status of first subtask
                                        timeAndDate = Utils.calculateHoursBetweenTwoStatus(IN_PROGRESS_STATUS_ID, DONE_STATUS_ID, subTasksIssues.get(i));
                                    } catch (ParseException e) {
                                        log.debug("Couldn't calculate time. ERROR: " + e);
                                    }
                                    // The helper's map gives "time" in minutes, "date" as the
                                    // start date and "days" as working days; a null result shows
                                    // "-" for time and start date and uses zero days.
                                    if (timeAndDate != null) {
                                        workingMinutes = (int) timeAndDate.get("time");
                                        int calculateHours = workingMinutes / 60;
                                        int calculateMinutes = workingMinutes % 60;
                                        time = String.valueOf(workingMinutes);
                                        startDate = String.valueOf(timeAndDate.get("date"));
                                        days = (double) timeAndDate.get("days");
                                    } else {
                                        time = "-";
                                        startDate = "-";
                                        days = 0;
                                    }
                                    //Putting in Map
                                    subTaskInfos.put("startDate", startDate);
                                    // The first row ends at the subtask's own resolution date,
                                    // while its start comes from the status history.
                                    subTaskInfos.put("endDate", subTasksIssues.get(i).getResolutionDate());
                                    subTaskInfos.put("previousSubTask", "-");
                                    subTaskInfos.put("previousSubTaskType", "-");
                                } else {
                                    //calculate time
                                    try {
                                        //Alt görevin içinde bulunduğu adım ve bir önceki alt görevin bir sonraki adıma geçmesi arasındaki süre alınıyor
                                        workingMinutes = Utils.getWorkingMinutesSince(subTasksIssues.get(i - 1).getResolutionDate(), subTasksIssues.get(i).getResolutionDate());
                                        int calculateHours = workingMinutes / 60;
                                        int calculateMinutes = workingMinutes % 60;
                                        time = String.valueOf(workingMinutes);
                                        //Minutes to working days (9 hours a day)
                                        days = (double) workingMinutes / 60 / 9;
                                        // Days assume a nine-hour working day and are rounded to
                                        // two decimals: 1000 minutes gives 1000 / 60 / 9 =
                                        // 1.8518…, formatted as "1.85" and stored as 1.85.
                                        days = Double.valueOf(df.format(days));
                                    } catch (Exception e) {
                                        // If getWorkingMinutesSince throws, days stays 0, and the
                                        // subtask still counts once toward its type below, which
                                        // lowers that type's average.
                                        log.debug("Couldn't calculate time. ERROR: " + e);
                                    }
                                    //Putting in Map
                                    subTaskInfos.put("previousSubTask", subTasksIssues.get(i - 1).getKey());
                                    subTaskInfos.put("previousSubTaskType", subTasksIssues.get(i - 1).getIssueType().getName());
                                    subTaskInfos.put("startDate", subTasksIssues.get(i - 1).getResolutionDate());
                                    subTaskInfos.put("endDate", subTasksIssues.get(i).getResolutionDate());
                                }


                                //Calculate total and count and then avarage will be calculated

                                //abap gelistirme
                                if (subTasksIssues.get(i).getIssueType().getId().equalsIgnoreCase(ABAP_GELISTIRME_IT_ID.split("_")[0])) {
                                    // Only the part of each type constant before its first
                                    // underscore is compared, case-insensitively, with the
                                    // subtask's issue type id. The chain stops at the first match,
                                    // so a subtask adds its days to one total and one count at
                                    // most; one that matches none of the ten is still listed but
                                    // adds to no total.
                                    abapGelistirmeTotal += days;
                                    abapGelistirmeCount++;
                                }
                                //android gelistirme
                                else if (subTasksIssues.get(i).getIssueType().getId().equalsIgnoreCase(ANDROID_GELISTIRME_IT_ID.split("_")[0])) {
                                    androidGelistirmeTotal += days;
                                    androidGelistirmeCount++;
                                }
                                //ba test
                                else if (subTasksIssues.get(i).getIssueType().getId().equalsIgnoreCase(BA_TEST_IT_ID.split("_")[0])) {
                                    baTestTotal += days;
                                    baTestCount++;
                                }
                                //ba analiz
                                else if (subTasksIssues.get(i).getIssueType().getId().equalsIgnoreCase(BA_ANALIZ_IT_ID.split("_")[0])) {
                                    baAnalizTotal += days;
                                    baAnalizCount++;
                                }
                                //code inspector
                                else if (subTasksIssues.get(i).getIssueType().getId().equalsIgnoreCase(CODE_INSPECTOR_IT_ID.split("_")[0])) {
                                    codeInspectorTotal += days;
                                    codeInspectorCount++;
                                }
                                //documentation
                                else if (subTasksIssues.get(i).getIssueType().getId().equalsIgnoreCase(DOCUMENTATION_IT_ID.split("_")[0])) {
                                    documentationTotal += days;
                                    documentationCount++;
                                }
                                //fd
                                else if (subTasksIssues.get(i).getIssueType().getId().equalsIgnoreCase(FD_IT_ID.split("_")[0])) {
                                    fdTotal += days;
                                    fdCount++;
                                }
                                //it test
                                else if (subTasksIssues.get(i).getIssueType().getId().equalsIgnoreCase(IT_TEST_IT_ID.split("_")[0])) {
                                    itTestTotal += days;
                                    itTestCount++;
                                }
                                //it analiz
                                else if (subTasksIssues.get(i).getIssueType().getId().equalsIgnoreCase(IT_ANALIZ_IT_ID.split("_")[0])) {
                                    itAnalizTotal += days;
                                    itAnalizCount++;
                                }
                                //kkt
                                else if (subTasksIssues.get(i).getIssueType().getId().equalsIgnoreCase(KKT_IT_ID.split("_")[0])) {
                                    kktTotal += days;
                                    kktCount++;
                                }

                                //Assignee Name
                                String assignee = "Unassigned";
                                // When the display name cannot be read, as when the subtask has no
                                // assignee, the exception is caught and "Unassigned" stays.
                                try {
                                    assignee = subTasksIssues.get(i).getAssignee().getDisplayName();
                                } catch (Exception e) {
                                    log.warn("Sub Task unassigned!");
                                }
                                //Talep Turu
                                CustomField talepTuruCF = customFieldManager.getCustomFieldObject(TALEP_TURU_CF_ID);
                                // The option object itself, not its text, goes into the row; when
                                // the value is null or the read or cast fails, "-" is shown.
                                LazyLoadedOption talepTuru = null;
                                try {
                                    talepTuru = (LazyLoadedOption) subTasksIssues.get(i).getCustomFieldValue(talepTuruCF);
                                } catch (Exception e) {
                                    talepTuru = null;
                                    log.debug("Talep Türü Alanı Çekilemedi. HATA: " + e);
                                }

                                //Story Point
                                String storypoint = "-";
                                // The value is shown as text through String.valueOf; a null value
                                // or any failure in the lookup gives "-".
                                try {
                                    CustomField storypointCF = customFieldManager.getCustomFieldObject(STORY_POINT_CF_ID);
                                    Object storyPointVal = subTasksIssues.get(i).getCustomFieldValue(storypointCF);

                                    if (storyPointVal == null) storypoint = "-";
                                    else
                                        storypoint = String.valueOf(subTasksIssues.get(i).getCustomFieldValue(storypointCF));
                                } catch (Exception e) {
                                    storypoint = "-";
                                }
                                //Components
                                String components = "";
                                // Names are joined with commas and the last comma is cut, so
                                // components A and B give "A,B"; a null or empty collection gives
                                // "-".
                                Collection<ProjectComponent> subTaskComponent = subTasksIssues.get(i).getComponents();

                                if (subTaskComponent != null) {
                                    for (ProjectComponent projectComponent : subTaskComponent) {
                                        components += projectComponent.getName() + ",";
                                    }
                                } else components = "";

                                //Removing last chars
                                if (!components.equalsIgnoreCase("")) components = components.substring(0, components.length() - 1);
                                else components = "-";

                                //Putting everthing in Map to send VM file
                                if (talepTuru == null) {
                                    subTaskInfos.put("talepTuru", "-");
                                } else subTaskInfos.put("talepTuru", talepTuru);
                                subTaskInfos.put("storypoint", storypoint);
                                subTaskInfos.put("components", components);
                                subTaskInfos.put("subTaskKey", subTasksIssues.get(i).getKey());
                                subTaskInfos.put("assignee", assignee);
                                // The search returns only subtasks in DONE_STATUS_ID, so this is
                                // that status's name on every row.
                                subTaskInfos.put("status", subTasksIssues.get(i).getStatus().getName());
                                //To color the status according to status category
                                subTaskInfos.put("statusColor", subTasksIssues.get(i).getStatus().getStatusCategory().getColorName());
                                subTaskInfos.put("suTaskType", subTasksIssues.get(i).getIssueType().getName());
                                subTaskInfos.put("subTaskIssueType", subTasksIssues.get(i).getIssueType().getName());
                                subTaskInfos.put("activeSprints", activeSprints);
                                subTaskInfos.put("closedSprints", closedSprints);
                                subTaskInfos.put("futureSprints", futureSprints);
                                subTaskInfos.put("time", time);
                                subTaskInfos.put("days", days);
                                //subTaskComponent bilgisi VM dosyasinda icindeki degerleri listelemek icin ekleniyor.
                                subTaskInfos.put("subTaskComponent", subTaskComponent);
                                //Adding list with sub task infos
                                allIssuesInfo.add(subTaskInfos);
                            }


                            //Talep Turu
                            CustomField parentTalepTuruCF = customFieldManager.getCustomFieldObject(TALEP_TURU_CF_ID);
                            // The parent's fields are read the same way as the subtask's, but the
                            // option is turned into text here because it is joined into the HTML
                            // key.
                            LazyLoadedOption parentTalepTuru = null;
                            try {
                                parentTalepTuru = (LazyLoadedOption) issue.getCustomFieldValue(parentTalepTuruCF);
                            } catch (Exception e) {
                                parentTalepTuru = null;
                                log.debug("Talep Türü Alanı Çekilemedi. HATA: " + e);
                            }
                            //Story Point
                            String parentStorypoint = "-";
                            try {
                                CustomField parentStorypointCF = customFieldManager.getCustomFieldObject(STORY_POINT_CF_ID);
                                Object parentStoryPointVal = issue.getCustomFieldValue(parentStorypointCF);
                                if (parentStoryPointVal == null) parentStorypoint = "-";
                                else parentStorypoint = String.valueOf(issue.getCustomFieldValue(parentStorypointCF));
                            } catch (Exception e) {
                                parentStorypoint = "-";
                            }
                            //Components
                            String parentComponents = "";
                            Collection<ProjectComponent> parentComponent = issue.getComponents();

                            if (parentComponent != null) {
                                for (ProjectComponent projectComponent : parentComponent) {
                                    parentComponents += projectComponent.getName() + ",";
                                }
                            } else parentComponents = "";
                            //Removing last chars
                            if (!parentComponents.equalsIgnoreCase(""))
                                parentComponents = parentComponents.substring(0, parentComponents.length() - 1);
                            else parentComponents = "-";

                            String talepTuruStr = "-";
                            if (parentTalepTuru == null) talepTuruStr = "-";
                            else talepTuruStr = String.valueOf(parentTalepTuru);

                            //Parent issue info as map key
                            String parentInfos = "<a target=\"_blank\" href=\"" + jiraBaseUrl + "/browse/" + issue.getKey() + "\">" + issue.getKey() + "</a>" +
                                    "<p>Talep Türü: " + talepTuruStr + "</p>" +
                                    "<p>Components: " + parentComponents + "</p>" +
                                    "<p>Story Point: " + parentStorypoint + "</p>";
                            // The parent's HTML summary, a link built from jiraBaseUrl and the
                            // issue key plus its Talep Türü, components and story point, is the
                            // map key. Since it contains the issue key, each parent gets its own
                            // entry, and a parent returned twice would have its list replaced. A
                            // parent with no done subtasks still gets an entry with an empty list.
                            issueSubTaksMap.put(parentInfos, allIssuesInfo);
                        }
                    }
                    //calculate average
                    DecimalFormat df = new DecimalFormat("###.##", DecimalFormatSymbols.getInstance(Locale.ROOT));
                    // A type is left out when its total is zero, which covers types with no
                    // subtasks and types whose subtasks all took zero days. A nonzero total means
                    // at least one subtask was added, so the count divided by is never zero.
                    if (abapGelistirmeTotal != 0)
                        issueSubTaksSummaryMap.put("Abap Geliştirme", Double.valueOf(df.format(abapGelistirmeTotal / abapGelistirmeCount)));
                    if (androidGelistirmeTotal != 0)
                        issueSubTaksSummaryMap.put("Android Geliştirme", Double.valueOf(df.format(androidGelistirmeTotal / androidGelistirmeCount)));
                    if (baAnalizTotal != 0)
                        issueSubTaksSummaryMap.put("Ba Analiz", Double.valueOf(df.format(baAnalizTotal / baAnalizCount)));
                    if (baTestTotal != 0) issueSubTaksSummaryMap.put("Ba Test", Double.valueOf(df.format(baTestTotal / baTestCount)));
                    if (codeInspectorTotal != 0)
                        issueSubTaksSummaryMap.put("Code Inspector", Double.valueOf(df.format(codeInspectorTotal / codeInspectorCount)));
                    if (documentationTotal != 0)
                        issueSubTaksSummaryMap.put("Documentation", Double.valueOf(df.format(documentationTotal / documentationCount)));
                    if (fdTotal != 0) issueSubTaksSummaryMap.put("FD", Double.valueOf(df.format(fdTotal / fdCount)));
                    if (itAnalizTotal != 0) issueSubTaksSummaryMap.put("It Analiz", Double.valueOf(df.format(itAnalizTotal / itAnalizCount)));
                    if (itTestTotal != 0) issueSubTaksSummaryMap.put("It Test", Double.valueOf(df.format(itTestTotal / itTestCount)));
                    if (kktTotal != 0) issueSubTaksSummaryMap.put("KKT", Double.valueOf(df.format(kktTotal / kktCount)));

                    log.debug("issueSubTaksSummaryMap: " + issueSubTaksSummaryMap);
                    context.put("issueSubTaksMap", issueSubTaksMap);
                    context.put("issueSubTaksSummaryMap", issueSubTaksSummaryMap);
                    context.put("boardId", boardId);
                    context.put("jiraBaseUrl", jiraBaseUrl);
                    // The detail template writes straight to the response writer with the four
                    // context values set above.
                    templateRenderer.render(SUBTASK_DETAIL_REPORT_TEMPLATE, context, resp.getWriter());
                } else {
                    context.put("jiraBaseUrl", jiraBaseUrl);
                    // Any process value other than getReportDetail, including none, renders the
                    // plain report page with only the base URL in its context.
                    templateRenderer.render(SUBTASK_REPORT_TEMPLATE, context, resp.getWriter());
                }
            }
        }
    }

    /**
     * Called only when no user is logged in; doGet then writes nothing else to the response.
     */
    private void redirectToLogin(HttpServletRequest req, HttpServletResponse resp) throws IOException {
        // The full request URL, with its query, is passed as the return target, so after login the
        // user comes back to the same report.
        String query = req.getQueryString() == null ? "" : "?" + req.getQueryString();
        resp.sendRedirect(loginUriProvider.getLoginUri(URI.create(req.getRequestURL().toString() + query)).toASCIIString());
    }
}
