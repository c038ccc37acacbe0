/*
 * Recomputes monthly flow metrics for one Jira board, for the current month and the ten before it,
 * and stores them as report rows. run() drives the work. For each month it loads the board record
 * and its filter JQL, then gets the t2m, lt and ct figures from updateT2mLtCt, open and closed
 * issue aging from the two aging methods, and, for kanban boards, per-status times from
 * getStatusTimesDatas. Every figure reaches the store through saveData, which replaces any row
 * with the same board, report, type, month and year. The helpers derive their day counts by
 * walking each issue's status change history, and all of them rely on the four controllers that
 * setBeanFactory places in shared fields.
 */
package com.solvarel.jira.service;

import com.solvarel.jira.SprintHealth.aosh.AgingParameters;
import com.solvarel.jira.SprintHealth.aosh.AgingParametersController;
import com.solvarel.jira.SprintHealth.aosh.BoardStatus;
import com.solvarel.jira.SprintHealth.aosh.BoardStatusController;
import com.solvarel.jira.SprintHealth.aosh.ReportDatas;
import com.solvarel.jira.SprintHealth.aosh.ReportDatasController;
import com.solvarel.jira.SprintHealth.aosh.ReportDatasObject;
import com.solvarel.jira.SprintHealth.aosh.T2mLtCtParameter;
import com.solvarel.jira.SprintHealth.aosh.T2mLtCtParameterController;
import com.solvarel.jira.model.TimeModel;
import com.solvarel.jira.util.Constants;
import com.solvarel.jira.util.Utils;
import com.atlassian.configurable.ObjectConfiguration;
import com.atlassian.configurable.ObjectConfigurationException;
import com.atlassian.greenhopper.service.rapid.view.RapidViewService;
import com.atlassian.jira.component.ComponentAccessor;
import com.atlassian.jira.issue.CustomFieldManager;
import com.atlassian.jira.issue.Issue;
import com.atlassian.jira.issue.changehistory.ChangeHistory;
import com.atlassian.jira.issue.customfields.option.LazyLoadedOption;
import com.atlassian.jira.issue.fields.CustomField;
import com.atlassian.jira.issue.history.ChangeItemBean;
import com.atlassian.jira.service.AbstractService;
import com.atlassian.jira.timezone.TimeZoneManager;
import com.atlassian.jira.user.ApplicationUser;
import com.google.common.collect.Maps;
import com.opensymphony.module.propertyset.PropertySet;

import java.sql.Timestamp;
import java.text.DecimalFormat;
import java.text.DecimalFormatSymbols;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.time.YearMonth;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.TimeZone;

import org.joda.time.DateTime;
import org.joda.time.DateTimeZone;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.BeansException;
import org.springframework.beans.factory.BeanFactory;
import org.springframework.beans.factory.BeanFactoryAware;

/**
 * Runs as a Jira service through AbstractService. run() is the scheduled entry point, and
 * getObjectConfiguration names the descriptor for its settings. Every other method is a private
 * helper, called from run() or from another helper.
 */
public class ReportDataUpdateServiceTemp extends AbstractService implements BeanFactoryAware{
    private static final Logger log = LoggerFactory.getLogger(ReportDataUpdateServiceTemp.class);
    /**
     * Controllers for the board, t2m/lt/ct parameter, report and aging tables. setBeanFactory
     * fills them in, and run() and the helpers read them directly, so they must be set before
     * run() is called.
     */
    private BoardStatusController boardStatusController;
    private T2mLtCtParameterController t2mLtCtParameterController;
    private ReportDatasController reportDatasController;
    private AgingParametersController agingParametersController;

    /**
     * Looks up each controller by bean name only while its field is still null, so a second call
     * keeps the instances from the first. A failed lookup is logged and leaves that one field
     * null. Each lookup has its own try, so the remaining lookups still run.
     */
    @Override
    public void setBeanFactory(BeanFactory beanFactory) throws BeansException {
        // Get BoardStatusController from BeanFactory
        if(boardStatusController == null)
        {
            try {
                boardStatusController = (BoardStatusController)beanFactory.getBean("BoardStatusControllerImpl");
            }
            catch(Exception e)
            {
                log.error(e.getMessage(),e);
            }
        }

        // Get T2mLtCtParameterController from BeanFactory
        if(t2mLtCtParameterController == null)
        {
            try {
                t2mLtCtParameterController = (T2mLtCtParameterController)beanFactory.getBean("T2mLtCtParameterControllerImpl");
            }
            catch(Exception e)
            {
                log.error(e.getMessage(),e);
            }
        }

        // Get ReportDatasController from BeanFactory
        if(reportDatasController == null)
        {
            try {
                reportDatasController = (ReportDatasController)beanFactory.getBean("ReportDatasControllerImpl");
            }
            catch(Exception e)
            {
                log.error(e.getMessage(),e);
            }
        }

        // Get AgingParametersController from BeanFactory
        if(agingParametersController == null)
        {
            try {
                agingParametersController = (AgingParametersController)beanFactory.getBean("AgingParametersControllerImpl");
            }
            catch(Exception e)
            {
                log.error(e.getMessage(),e);
            }
        }
    }
    /**
     * Only delegates to AbstractService; this class reads no property from the set.
     */
    @Override
    public void init(PropertySet props) throws ObjectConfigurationException {
        super.init(props);
    }

    @Override
    public void run() {

        try
        {
            // Asks the service manager to refresh this service by its own name before any work
            // starts; a failure is only logged and the run goes on.
            ComponentAccessor.getServiceManager().refreshServiceByName(getName());
        }
        catch(Exception ex)
        {
            log.error("Unable to refresh :(");
        }

        // This user is passed to the board filter lookup and to every search the helpers run.
        ApplicationUser user = ComponentAccessor.getUserManager().getUserByName(Constants.SERVICE_USER_NAME);
        TimeZoneManager timeZoneManager = ComponentAccessor.getComponent( TimeZoneManager.class );
        TimeZone defaultTimezone = timeZoneManager.getDefaultTimezone();
        String timeZoneId = defaultTimezone.getID();
        // The month and year below come from the Jira default time zone rather than the JVM's, so
        // near midnight at a month boundary they follow that zone.
        DateTimeZone zone = DateTimeZone.forID(timeZoneId);                                             // Set TimeZone
        DateTime currentDateTime = new DateTime(zone);                                // Get current Date,Time

        // The same instant as a java.util.Date, handed on to the open aging calculation.
        Date currentDate = new Date(currentDateTime.getMillis());

        // getMonthOfYear is 1-based, so March gives "3". The loop below reassigns month and year
        // to walk back in time.
        String year = String.valueOf(currentDateTime.getYear());
        String month = String.valueOf(currentDateTime.getMonthOfYear());
        List<String> mountAndYearList = new ArrayList<>();
        mountAndYearList.add(month+"&"+year);

        // Ten more entries are added, each taken from Utils.getPreviousMonth of the one before.
        // That gives 11 entries, newest first, such as "3&2024", "2&2024", "1&2024".
        for(int i=0;i <=9;i++){ //önceki 10 ayı ekle
            TimeModel timeModel = Utils.getPreviousMonth(Integer.parseInt(month),Integer.parseInt(year));
            String previusMounth = String.valueOf(timeModel.getMonth());
            String previousYear = String.valueOf(timeModel.getYear());
            month = previusMounth;
            year = previousYear;
            mountAndYearList.add(previusMounth+"&"+previousYear);
        }

        log.debug("mountAndYearList: "+mountAndYearList);

        // Entries are handled in list order, so the newest month is computed first. updateT2mLtCt
        // for a month therefore reads the older months' rows as stored before this run rewrites
        // them.
        for(String mount: mountAndYearList) {
            String lastMonth = mount.split("&")[0];
            String currentYear = mount.split("&")[1];

            // YearMonth yields ISO dates, so "2" and "2024" become "2024-02-01" and "2024-02-29".
            // These strings feed both the JQL date ranges and the Timestamp bounds in
            // getStatusTimesDatas.
            String startDayOfMonth = YearMonth.of(Integer.parseInt(currentYear), Integer.parseInt(lastMonth)).atDay(1).toString();
            String endDayOfMonth = YearMonth.of(Integer.parseInt(currentYear), Integer.parseInt(lastMonth)).atEndOfMonth().toString();

            try {
                // Refreshed again for every month, with the same logged-only handling as at the
                // start.
                ComponentAccessor.getServiceManager().refreshServiceByName(getName());
            } catch (Exception ex) {
                log.error("Unable to refresh :(");
            }

            // The same board record, fetched by a fixed id, is used for every month. When it is
            // absent, nothing is computed or saved for that month.
            BoardStatus boardStatus = boardStatusController.getRecordFromAOTableById("1223");

            if (boardStatus != null) {
                log.debug("These board will be calculated: " + boardStatus.getBoardName());

                // The board id string serves as the key for the parameter and report lookups, and
                // saveData parses it as an int.
                String boardId = boardStatus.getBoardId();
                String boardName = boardStatus.getBoardName();
                // When the filter lookup throws, the error is logged and the month is skipped, so
                // no query is built without the filter and its stored rows stay as they were.
                String boardFilter = "";
                try {
                    RapidViewService rapidViewService = ComponentAccessor.getOSGiComponentInstanceOfType(RapidViewService.class);
                    boardFilter = Utils.getBoardFilterJql(boardId, rapidViewService, user);
                } catch (Exception e) {
                    log.error("Board filetresi çekilemedi. HATA: " + e);
                    continue;
                }

                // These defaults are saved when a calculation throws ParseException. A failed
                // month therefore overwrites its stored t2m, lt and ct rows with 0 and near-empty
                // text.
                double t2mValue = 0.0, ltValue = 0.0, ctValue = 0.0;
                double t2mValueMonthly = 0.0, ltValueMonthly = 0.0, ctValueMonthly = 0.0;
                String t2mCalculatedIssues = "", ltCalculatedIssues = "", ctCalculatedIssues = "";
                String t2mReportDataByEachIssue = "", ctReportDataByEachIssue = "", ltReportDataByEachIssue = "";
                // update t2m
                try {
                    Map<String, String> t2mValueMap = updateT2mLtCt(
                            boardId,
                            boardName,
                            boardFilter,
                            startDayOfMonth,
                            endDayOfMonth,
                            user,
                            "t2m",
                            Integer.parseInt(lastMonth),
                            Integer.parseInt(currentYear)
                    );
                    // The map holds strings. data is the average over this month and up to five
                    // stored earlier months, and monthlyData is this month's own average. query is
                    // the JQL used, and reportDataByEachIssue is the per-issue map's text. Each
                    // set is saved below with additionalInfo = query + "&&&" + that text, for
                    // example "<jql>&&&{KEY-1=5.0}".
                    t2mValue = Double.parseDouble(t2mValueMap.get("data"));
                    t2mValueMonthly = Double.parseDouble(t2mValueMap.get("monthlyData"));
                    t2mCalculatedIssues = t2mValueMap.get("query");
                    t2mReportDataByEachIssue = t2mValueMap.get("reportDataByEachIssue");
                } catch (ParseException e) {
                    e.printStackTrace();
                }

                // update lt
                try {
                    // Same call with type "lt". For one board id the issue filter inside
                    // updateT2mLtCt treats this type differently, so lt and t2m can count
                    // different issues.
                    Map<String, String> ltValueMap = updateT2mLtCt(
                            boardId,
                            boardName,
                            boardFilter,
                            startDayOfMonth,
                            endDayOfMonth,
                            user,
                            "lt",
                            Integer.parseInt(lastMonth),
                            Integer.parseInt(currentYear)
                    );
                    ltValue = Double.parseDouble(ltValueMap.get("data"));
                    ltValueMonthly = Double.parseDouble(ltValueMap.get("monthlyData"));
                    ltCalculatedIssues = ltValueMap.get("query");
                    ltReportDataByEachIssue = ltValueMap.get("reportDataByEachIssue");
                } catch (ParseException e) {
                    e.printStackTrace();
                }

                // update ct
                try {
                    // Same call for "ct". Each type has its own parameter row, so its start, end
                    // and exception statuses can differ from those of t2m and lt.
                    Map<String, String> ctValueMap = updateT2mLtCt(
                            boardId,
                            boardName,
                            boardFilter,
                            startDayOfMonth,
                            endDayOfMonth,
                            user,
                            "ct",
                            Integer.parseInt(lastMonth),
                            Integer.parseInt(currentYear)
                    );
                    ctValue = Double.parseDouble(ctValueMap.get("data"));
                    ctValueMonthly = Double.parseDouble(ctValueMap.get("monthlyData"));
                    ctCalculatedIssues = ctValueMap.get("query");
                    ctReportDataByEachIssue=ctValueMap.get("reportDataByEachIssue");
                } catch (ParseException e) {
                    e.printStackTrace();
                }

                // save t2m Data
                saveData(
                        boardId,
                        boardName,
                        "t2mltct",
                        "t2m",
                        Integer.parseInt(lastMonth),
                        Integer.parseInt(currentYear),
                        t2mValue,
                        t2mValueMonthly,
                        t2mCalculatedIssues + "&&&" + t2mReportDataByEachIssue
                );

                // save lt Data
                saveData(
                        boardId,
                        boardName,
                        "t2mltct",
                        "lt",
                        Integer.parseInt(lastMonth),
                        Integer.parseInt(currentYear),
                        ltValue,
                        ltValueMonthly,
                        ltCalculatedIssues + "&&&" + ltReportDataByEachIssue
                );

                // save ct Data
                saveData(
                        boardId,
                        boardName,
                        "t2mltct",
                        "ct",
                        Integer.parseInt(lastMonth),
                        Integer.parseInt(currentYear),
                        ctValue,
                        ctValueMonthly,
                        ctCalculatedIssues + "&&&" + ctReportDataByEachIssue
                );

                // open aging
                Map<String, Object> openIssueAgingDatas = Maps.newHashMap();

                // Open aging uses the month's end day both to select issues and to measure their
                // age.
                try {
                    openIssueAgingDatas = getOpenIssuesAgingDatas(boardId, boardFilter, currentDate, user,endDayOfMonth,startDayOfMonth);
                } catch (ParseException e) {
                    e.printStackTrace();
                }

                // getOpenIssuesAgingDatas fills seven keys on every return, so the map is empty
                // only when ParseException was thrown. In that case no aging rows are written for
                // this month.
                if (!openIssueAgingDatas.isEmpty()) {
                    // The figure goes into data with monthlyData 0, and the key of the oldest open
                    // issue goes into additionalInfo.
                    saveData(
                            boardId,
                            boardName,
                            "OpenIssueAging",
                            "oldest",
                            Integer.parseInt(lastMonth),
                            Integer.parseInt(currentYear),
                            (double) openIssueAgingDatas.get("oldest"),
                            0,
                            (String) openIssueAgingDatas.get("oldestIssueKey")
                    );

                    saveData(
                            boardId,
                            boardName,
                            "OpenIssueAging",
                            "youngest",
                            Integer.parseInt(lastMonth),
                            Integer.parseInt(currentYear),
                            (double) openIssueAgingDatas.get("youngest"),
                            0,
                            (String) openIssueAgingDatas.get("youngestIssueKey")
                    );

                    // The average has no single issue behind it, so "-" is stored as its
                    // additional info.
                    saveData(
                            boardId,
                            boardName,
                            "OpenIssueAging",
                            "avarage",
                            Integer.parseInt(lastMonth),
                            Integer.parseInt(currentYear),
                            (double) openIssueAgingDatas.get("avarage"),
                            0,
                            "-"
                    );

                    // The count arrives from the map as a Double, and the JQL that produced it is
                    // kept as additional info.
                    saveData(
                            boardId,
                            boardName,
                            "OpenIssueAging",
                            "totalIssue",
                            Integer.parseInt(lastMonth),
                            Integer.parseInt(currentYear),
                            (double) openIssueAgingDatas.get("totalIssue"),
                            0,
                            (String) openIssueAgingDatas.get("searchQuery")
                    );
                }

                // Get closed Issue Aging Datas

                Map<String, Object> closedIssueAgingDatas = Maps.newHashMap();

                try {
                    // Closed aging takes no current date, because ages run from opening to closing
                    // in each issue's history.
                    closedIssueAgingDatas = getClosedIssuesAgingDatas(boardId,boardFilter, user,startDayOfMonth, endDayOfMonth);
                } catch (ParseException e) {
                    e.printStackTrace();
                }

                // As with open aging, this map is empty only when ParseException was thrown.
                if (!closedIssueAgingDatas.isEmpty()) {
                    saveData(
                            boardId,
                            boardName,
                            "ClosedIssueAging",
                            "oldest",
                            Integer.parseInt(lastMonth),
                            Integer.parseInt(currentYear),
                            (double) closedIssueAgingDatas.get("oldest"),
                            0,
                            (String) closedIssueAgingDatas.get("oldestIssueKey")
                    );

                    saveData(
                            boardId,
                            boardName,
                            "ClosedIssueAging",
                            "youngest",
                            Integer.parseInt(lastMonth),
                            Integer.parseInt(currentYear),
                            (double) closedIssueAgingDatas.get("youngest"),
                            0,
                            (String) closedIssueAgingDatas.get("youngestIssueKey")
                    );

                    saveData(
                            boardId,
                            boardName,
                            "ClosedIssueAging",
                            "avarage",
                            Integer.parseInt(lastMonth),
                            Integer.parseInt(currentYear),
                            (double) closedIssueAgingDatas.get("avarage"),
                            0,
                            "-"
                    );

                    saveData(
                            boardId,
                            boardName,
                            "ClosedIssueAging",
                            "totalIssue",
                            Integer.parseInt(lastMonth),
                            Integer.parseInt(currentYear),
                            (double) closedIssueAgingDatas.get("totalIssue"),
                            0,
                            (String) closedIssueAgingDatas.get("searchQuery")
                    );
                }

                // Get Status Times

                String boardType = boardStatus.getBoardType();

                // Status times are computed only for boards whose type is "kanban" in any letter
                // case; other boards get no StatusTime rows.
                if (boardType.equalsIgnoreCase("kanban")) {

                    Map<String, Object> statusTimes = Maps.newHashMap();

                    String tmpBaAnalysisTimesIssueList = "", tmpItAnalysisTimesIssueList = "", tmpDevelopmentTimesIssueList = "", tmpItTestTimesIssueList = "", tmpBaTestTimesIssueList = "", tmpUatTimesIssueList = "";
                    String mountName = "";
                    try {
                        // The name is passed on to getStatusTimesDatas as mountName.
                        mountName = Utils.getMonthName(Integer.parseInt(lastMonth));    // Convert month number to name
                        // Selects issues that moved to the done status id during the month, for
                        // example: status changed TO <id> DURING ("2024-02-01 00:00" ,"2024-02-29
                        // 23:59")  and <board filter>.
                        String closedIssuesJqlOnBoard = "status changed TO " + Constants.DONE_STATUS_ID + " DURING (\"" + startDayOfMonth
                                + " 00:00\" ,\"" + endDayOfMonth + " 23:59\")  and "
                                + boardFilter;
                        statusTimes = getStatusTimesDatas(closedIssuesJqlOnBoard, user, startDayOfMonth, endDayOfMonth,
                                mountName);

                        // Each value is a HashMap from issue key to days. String.valueOf turns it
                        // into text like "{KEY-1=2.5, KEY-2=0.0}", in hash order rather than
                        // sorted.
                        tmpBaAnalysisTimesIssueList = String.valueOf(statusTimes.get("tmpBaAnalysisTimesIssueList"));
                        tmpItAnalysisTimesIssueList = String.valueOf(statusTimes.get("tmpItAnalysisTimesIssueList"));
                        tmpDevelopmentTimesIssueList = String.valueOf(statusTimes.get("tmpDevelopmentTimesIssueList"));
                        tmpItTestTimesIssueList = String.valueOf(statusTimes.get("tmpItTestTimesIssueList"));
                        tmpBaTestTimesIssueList = String.valueOf(statusTimes.get("tmpBaTestTimesIssueList"));
                        tmpUatTimesIssueList = String.valueOf(statusTimes.get("tmpUatTimesIssueList"));
                    } catch (ParseException e) {
                        e.printStackTrace();
                    }

                    // save status times

                    if (!statusTimes.isEmpty()) {
                        // The stored values are totals summed over all selected issues, not
                        // averages. Each one carries its per-issue text as additional info.
                        saveData(boardId, boardName, "StatusTime", "baAnalysis", Integer.parseInt(lastMonth),
                                Integer.parseInt(currentYear), (double) statusTimes.get("baAnalysis"), 0,
                                tmpBaAnalysisTimesIssueList);

                        saveData(boardId, boardName, "StatusTime", "itAnalysis", Integer.parseInt(lastMonth),
                                Integer.parseInt(currentYear), (double) statusTimes.get("itAnalysis"), 0,
                                tmpItAnalysisTimesIssueList);

                        saveData(boardId, boardName, "StatusTime", "development", Integer.parseInt(lastMonth),
                                Integer.parseInt(currentYear), (double) statusTimes.get("development"), 0,
                                tmpDevelopmentTimesIssueList);

                        saveData(boardId, boardName, "StatusTime", "itTest", Integer.parseInt(lastMonth),
                                Integer.parseInt(currentYear), (double) statusTimes.get("itTest"), 0,
                                tmpItTestTimesIssueList);

                        saveData(boardId, boardName, "StatusTime", "baTest", Integer.parseInt(lastMonth),
                                Integer.parseInt(currentYear), (double) statusTimes.get("baTest"), 0,
                                tmpBaTestTimesIssueList);

                        saveData(boardId, boardName, "StatusTime", "uat", Integer.parseInt(lastMonth),
                                Integer.parseInt(currentYear), (double) statusTimes.get("uat"), 0, tmpUatTimesIssueList);
                    }

                }

            }
        }
    }

    /**
     * Only delegates to AbstractService; the controller fields are left as they are.
     */
    @Override
    public void destroy() {
        super.destroy();
    }

    /**
     * Returns the configuration read from the named XML resource under the given key; no parameter
     * map is passed.
     */
    @Override
    public ObjectConfiguration getObjectConfiguration() throws ObjectConfigurationException {
        return getObjectConfiguration("reportdataupdateservicetemp", "services/reportdataupdateservicetemp.xml", null);
    }

    // Update Turn Around Time(T2M), Lead Time(LT), Cycle Time(CT) Datas
    private Map<String, String> updateT2mLtCt(String boardId, String boardName, String boardJql, String startDayOfMonth,
                                              String endDayOfMonth, ApplicationUser user, String type, int currentMonth, int currentYear)
            throws ParseException {
        // Returns string values under five keys: monthlyData, data, query, reportDataByEachIssue
        // and calculatedIssues. When neither the board nor "default" has a parameter row, no
        // search runs. Then monthlyData is 0, query is empty, and data comes from the stored
        // months alone.
        String endStatus = null;
        String startStatus = null;
        String isIncludeStory = "";
        List<String> exceptionStatusList = new ArrayList<>();
        List<String> issueTypeList = new ArrayList<>();
        List<String> calculatedIssues = new ArrayList<>();
        List<String> exceptedStories = new ArrayList<>();
        Map<String, String> t2mCtLtDataMap = Maps.newHashMap();
        Map<String,String> reportDataByEachIssue=Maps.newHashMap();
        double reportValue = 0, exceptStoryValue = 0;
        // Looks up the parameters for this board and type, falling back to the row stored under
        // board "default".
        T2mLtCtParameter t2mLtCtParameter = t2mLtCtParameterController
                .getRecordFromAOTableByBoardIdAndType(boardId, type);

        if (t2mLtCtParameter == null) {
            t2mLtCtParameter = t2mLtCtParameterController.getRecordFromAOTableByBoardIdAndType("default", type);
        }

        List<Issue> issueList = null;
        String query="";

        if (t2mLtCtParameter != null) {
            startStatus = t2mLtCtParameter.getStartStatus();
            endStatus = t2mLtCtParameter.getEndStatus();
            exceptionStatusList = convertStringToList(t2mLtCtParameter.getExceptionStatusId());
            issueTypeList = convertStringToList(t2mLtCtParameter.getIssueTypeId());
            isIncludeStory = t2mLtCtParameter.getIsIncludeStory();

            // An empty issue type list, or one holding both 10000 and 10001, sets
            // isIncludeEpicAndStory. A list with 10000 but not 10001 sets isIncludeEpic. Any other
            // list sets neither flag, so epics then go through the other-types branch.
            boolean isIncludeEpicAndStory = false;
            boolean isIncludeEpic = false;

            if (issueTypeList.size() == 0) {    // if all Data
                isIncludeEpicAndStory = true;
            } else if (issueTypeList.contains("10000") && issueTypeList.contains("10001")) {    // Epic && Story
                isIncludeEpicAndStory = true;
            } else if (issueTypeList.contains("10000") && !issueTypeList.contains("10001")) {    // only Epic
                isIncludeEpic = true;
            }
            // The JQL is kept for the query entry and built again for the search, so both use the
            // same text.
            query = Utils.prepareT2mLtCtJQL(endStatus, startDayOfMonth, endDayOfMonth, issueTypeList) + " and "
                    + boardJql;
            issueList = Utils.searchAndReturnList(
                    Utils.prepareT2mLtCtJQL(endStatus, startDayOfMonth, endDayOfMonth, issueTypeList) + " and "
                            + boardJql,
                    user
            );

            // Both flags are reset for each issue, so one issue's inclusion never carries over to
            // the next.
            for (Issue issue : issueList) {
                boolean isLtAndSupport=false;
                boolean isNotLt=false;
                // Check Talep Turu Alanı
                CustomFieldManager customFieldManager = ComponentAccessor.getCustomFieldManager();
                // Both option fields are read for every issue. A failed read is logged at debug
                // level and counts as no value.
                CustomField projeSupportCF = customFieldManager.getCustomFieldObject(Constants.PROJE_SUPPORT_CF_ID);
                LazyLoadedOption projeSupport = null;
                try {
                    projeSupport = (LazyLoadedOption) issue.getCustomFieldValue(projeSupportCF);
                }
                catch (Exception e){
                    projeSupport = null;
                    log.debug("Talep Türü Alanı Çekilemedi. HATA: "+e);
                }

                CustomField talepTuruCF = customFieldManager.getCustomFieldObject(Constants.TALEP_TURU_CF_ID);
                LazyLoadedOption talepTuru = null;
                try {
                    talepTuru = (LazyLoadedOption) issue.getCustomFieldValue(talepTuruCF);
                }
                catch (Exception e){
                    talepTuru = null;
                    log.debug("Talep Türü Alanı Çekilemedi. HATA: "+e);
                }

                // On board "759", every issue counts for t2m and ct. In every other case,
                // including lt on that board, an issue counts only when talepTuru's value is
                // "Support" ignoring case, or, when talepTuru is null, when projeSupport's is. For
                // example, talepTuru "Other" with projeSupport "Support" is skipped, because
                // projeSupport is read only when talepTuru is null.
                if(!type.equalsIgnoreCase("lt") && boardId.equalsIgnoreCase("759")){
                    isNotLt=true;
                }
                else {
                    if(talepTuru!=null){
                        if(talepTuru.getValue().equalsIgnoreCase("Support")){
                            isLtAndSupport=true;
                        }
                    }else {
                        if(projeSupport!=null) {
                            if (projeSupport.getValue().equalsIgnoreCase("Support")) {
                                isLtAndSupport = true;
                            }
                        }
                    }
                }

                if(isNotLt || isLtAndSupport){
                    // Branch order matters. An epic takes this branch when isIncludeEpicAndStory
                    // is set, and the next one when only isIncludeEpic is set. With neither flag,
                    // it falls to the last branch like any other type.
                    if (issue.getIssueType().getName().equalsIgnoreCase("Epic") && isIncludeEpicAndStory) {
                        // The epic's own day count is added to the sum and recorded against its
                        // key.
                        reportValue += getDayBetweenStatutes(issue, startStatus, endStatus, exceptionStatusList);
                        reportDataByEachIssue.put(issue.getKey(),String.valueOf(getDayBetweenStatutes(issue, startStatus, endStatus, exceptionStatusList)));

                        if (!calculatedIssues.contains(issue.getKey())) {
                            calculatedIssues.add(issue.getKey());
                        }

                        // With include-story "no", the epic's stories are dropped from the
                        // divisor. When they were also in the search results, their days go into
                        // exceptStoryValue, which is subtracted before averaging, and their keys
                        // into exceptedStories, which leave the divisor then. Example, the story
                        // listed before or after its epic: epic 20 days, story 5 days gives (20 + 5
                        // − 5) / 1 = 20.
                        if (isIncludeStory.equalsIgnoreCase("no")) {    // if include Story is "no"
                            List<Issue> storiesInEpic = Utils.getStoriesInEpic(issue);

                            for (Issue storyInEpic : storiesInEpic) {
                                if (calculatedIssues.contains(storyInEpic.getKey())) {
                                    calculatedIssues.remove(storyInEpic.getKey());
                                }

                                if (issueList.contains(storyInEpic)) {
                                    exceptStoryValue += getDayBetweenStatutes(storyInEpic, startStatus, endStatus,
                                            exceptionStatusList);
                                    exceptedStories.add(storyInEpic.getKey());
                                    reportDataByEachIssue.put(issue.getKey(),String.valueOf(getDayBetweenStatutes(issue, startStatus, endStatus, exceptionStatusList)));
                                }
                            }
                        }
                    }
                    // only Epic
                    else if (issue.getIssueType().getName().equalsIgnoreCase("Epic") && isIncludeEpic) {
                        reportValue += getDayBetweenStatutes(issue, startStatus, endStatus, exceptionStatusList);
                        reportDataByEachIssue.put(issue.getKey(),String.valueOf(getDayBetweenStatutes(issue, startStatus, endStatus, exceptionStatusList)));

                        if (!calculatedIssues.contains(issue.getKey())) {
                            calculatedIssues.add(issue.getKey());
                        }

                        // With include-story "yes", every story in the epic is added to the sum
                        // and to calculatedIssues, whether or not the search returned it. Example:
                        // an epic of 20 days with stories of 4 and 6 days gives (20 + 4 + 6) / 3 =
                        // 10.
                        if (isIncludeStory.equalsIgnoreCase("yes")) {    // if include Story is "yes"
                            List<Issue> storiesInEpic = Utils.getStoriesInEpic(issue);

                            for (Issue storyInEpic : storiesInEpic) {
                                if (!calculatedIssues.contains(storyInEpic.getKey())) {
                                    calculatedIssues.add(storyInEpic.getKey());
                                }

                                reportValue += getDayBetweenStatutes(storyInEpic, startStatus, endStatus,
                                        exceptionStatusList);

                                reportDataByEachIssue.put(storyInEpic.getKey(),String.valueOf(getDayBetweenStatutes(storyInEpic, startStatus, endStatus, exceptionStatusList)));
                            }
                        }
                    } else    // other issue types
                    {
                        // Any other issue adds its own day count. calculatedIssues keeps each key
                        // only once, so the divisor counts distinct keys, not additions.
                        reportValue += getDayBetweenStatutes(issue, startStatus, endStatus, exceptionStatusList);
                        reportDataByEachIssue.put(issue.getKey(),String.valueOf(getDayBetweenStatutes(issue, startStatus, endStatus, exceptionStatusList)));
                        if (!calculatedIssues.contains(issue.getKey())) {
                            calculatedIssues.add(issue.getKey());
                        }
                    }
                }else{
                    // An excluded issue adds nothing to the sum, the per-issue map or
                    // calculatedIssues.
                    log.debug("LT tipinde ve Support olmadığı için hesaplamaya dahil edilmedi");
                }
            }

            // Averages over the keys in calculatedIssues, less the excepted stories. With none
            // counted, the sum is left undivided.
            calculatedIssues.removeAll(exceptedStories);
            // Example: three counted keys whose days sum to 27, with nothing excepted, give 27 / 3
            // = 9.
            if (calculatedIssues.size() > 0) {
                reportValue = ((reportValue - exceptStoryValue) / calculatedIssues.size());
            }
        }

        // For t2m, lt, ct
        t2mCtLtDataMap.put("monthlyData", String.valueOf(reportValue));
        // String.valueOf on the map gives its toString text, such as "{KEY-1=7.0}", which run()
        // appends to the saved additional info.
        t2mCtLtDataMap.put("reportDataByEachIssue",String.valueOf(reportDataByEachIssue));
        t2mCtLtDataMap.put("query", query);
        TimeModel timeModel = Utils.getPreviousMonth(currentMonth, currentYear); // Get previous 5 month

        // data is a rolling mean: this month's monthlyData plus the stored monthlyData of each of
        // the five previous months that has a row, divided by one plus the number of rows found.
        // Example: 10 now and stored values of 8 and 12 in two of the five months give (10 + 8 +
        // 12) / 3 = 10.
        int numberOfData = 1;
        for (int i = 0; i < 5; i++) {
            ReportDatas t2mReportDatas = reportDatasController.getRecordFromAOTable(boardId, "t2mltct", type,
                    Integer.toString(timeModel.getMonth()), Integer.toString(timeModel.getYear()));
            // A month with no stored row is skipped and does not raise the divisor.
            if (t2mReportDatas != null) {
                reportValue += t2mReportDatas.getMonthlyData();
                numberOfData++;
            }
            timeModel = Utils.getPreviousMonth(timeModel.getMonth(), timeModel.getYear());
        }
        // Joins the counted keys with commas and drops the final comma, so [A-1, A-2] becomes
        // "A-1,A-2". An empty list gives an empty string.
        String strCalculatedIssues = "";
        for (String calculateIssue : calculatedIssues) {
            strCalculatedIssues += calculateIssue + ",";
        }

        if (strCalculatedIssues.length() > 0) {
            strCalculatedIssues = strCalculatedIssues.substring(0, strCalculatedIssues.length() - 1);
        }

        // numberOfData starts at 1 for the current month, so this division always has a divisor of
        // at least 1.
        t2mCtLtDataMap.put("data", String.valueOf(reportValue / numberOfData));
        t2mCtLtDataMap.put("calculatedIssues", strCalculatedIssues);

        return t2mCtLtDataMap;
    }

    /**
     * Finds the month's open issues and returns the youngest, oldest and average age in days, the
     * matching issue keys, the count and the JQL used. Parameters come from the board's aging row,
     * or else from the row under board "0". With neither, all figures are 0 and the keys and query
     * are empty.
     */
    private Map<String, Object> getOpenIssuesAgingDatas(String boardId, String boardJql, Date currentDate,
                                                        ApplicationUser user,String endDayOfMonth,String startDayOfMonth) throws ParseException {
        Map<String, Object> openAgingDataMap = Maps.newHashMap();
        List<String> openStatusesIds = new ArrayList<>();
        List<String> issueTypeIds = new ArrayList<>();
        List<String> exceptionStatusesIds = new ArrayList<>();
        double oldest = -1, youngest = -1, totalIssueAge = 0;
        double issueListSize = 0;
        String youngestIssueKey = "";
        String oldestIssueKey = "";
        String searchQuery = "";

        AgingParameters agingParameters = agingParametersController.getRecordFromAOTableByBoardId(boardId);

        if (agingParameters == null) {
            agingParameters = agingParametersController.getRecordFromAOTableByBoardId("0");
        }
        if (agingParameters != null) {
            // Spaces are stripped before splitting, so " 1, 2" becomes ["1", "2"].
            openStatusesIds = convertStringToList(agingParameters.getOpenStatuses().replaceAll(" ", ""));
            issueTypeIds = convertStringToList(agingParameters.getIssueTypeId().replaceAll(" ", ""));
            exceptionStatusesIds = convertStringToList(agingParameters.getExceptionStatusesIds().replaceAll(" ", ""));

            // Adds to the open-status JQL a check that resolution was empty during the last minute
            // of the month's end day, so only issues still unresolved at month end are kept.
            searchQuery=Utils.prepareIssueAgingJQLForOpen(openStatusesIds, issueTypeIds, exceptionStatusesIds,
                    startDayOfMonth, endDayOfMonth)+" and resolution was EMPTY DURING (\"" + endDayOfMonth
                    + " 23:58\" ,\"" + endDayOfMonth + " 23:59\")  and "
                    + boardJql;

            List<Issue> issueList = Utils.searchAndReturnList(
                    Utils.prepareIssueAgingJQLForOpen(openStatusesIds, issueTypeIds, exceptionStatusesIds,
                            startDayOfMonth, endDayOfMonth)
                            +" and resolution was EMPTY DURING (\"" + endDayOfMonth
                            + " 23:58\" ,\"" + endDayOfMonth + " 23:59\")  and "
                            + boardJql,
                    user
            );

            // Held as a double, so the average below divides in floating point and totalIssue is
            // stored as a Double.
            issueListSize = issueList.size();

            for (Issue issue : issueList) {
                double issueAge = 0;
                // Age is measured from creation to the end of the month, not to currentDate.
                issueAge = calculateOpenIssueAge(issue, currentDate, endDayOfMonth);

                // -1 marks "no value yet", so the first issue sets both youngest and oldest. The
                // comparisons are strict, so on a tie the earlier issue keeps its key.
                if (issueAge < youngest || youngest == -1) {
                    youngest = issueAge;
                    youngestIssueKey = issue.getKey();
                }

                if (issueAge > oldest || oldest == -1) {
                    oldest = issueAge;
                    oldestIssueKey = issue.getKey();
                }

                totalIssueAge += issueAge;
            }
        }

        // With no issues both values are still -1 here, and they are reported as 0.
        if (youngest == -1) {
            youngest = 0;
        }

        if (oldest == -1) {
            oldest = 0;
        }

        double avarage = 0;

        if (issueListSize != 0) {
            avarage = totalIssueAge / issueListSize;
        }

        openAgingDataMap.put("youngest", youngest);
        openAgingDataMap.put("oldest", oldest);
        // DecimalFormat("##.##") keeps at most two decimals with half-even rounding, e.g. 7.126
        // becomes 7.13. The root locale's symbols write '.' as the decimal separator whatever the
        // server's locale, so parsing it back works.
        openAgingDataMap.put("avarage", Double.parseDouble(new DecimalFormat("##.##", DecimalFormatSymbols.getInstance(Locale.ROOT)).format(avarage)));
        openAgingDataMap.put("totalIssue", issueListSize);
        openAgingDataMap.put("youngestIssueKey", youngestIssueKey);
        openAgingDataMap.put("oldestIssueKey", oldestIssueKey);
        openAgingDataMap.put("searchQuery", searchQuery);

        return openAgingDataMap;
    }

    /**
     * Returns the same keys as the open version, for the issues the closed-status JQL returns for
     * the month. Ages come from each issue's history between opening and closing.
     */
    private Map<String, Object> getClosedIssuesAgingDatas(String boardId, String boardJql, ApplicationUser user,
                                                          String startDayOfMonth, String endDayOfMonth) throws ParseException {
        Map<String, Object> closedAgingDataMap = Maps.newHashMap();
        List<String> closedStatusesIds = new ArrayList<>();
        List<String> openStatusesIds = new ArrayList<>();
        List<String> issueTypeIds = new ArrayList<>();
        List<String> exceptionStatusesIds = new ArrayList<>();
        double oldest = -1, youngest = -1, totalIssueAge = 0;
        double issueListSize = 0;
        String youngestIssueKey = "";
        String oldestIssueKey = "";
        String searchQuery = "";

        AgingParameters agingParameters = agingParametersController.getRecordFromAOTableByBoardId(boardId);

        if (agingParameters == null) {
            agingParameters = agingParametersController.getRecordFromAOTableByBoardId("0");
        }

        if (agingParameters != null) {
            closedStatusesIds = convertStringToList(agingParameters.getClosedStatuses().replaceAll(" ", ""));
            // Open statuses are read too, because calculateClosedIssueAge needs them to find when
            // the issue opened.
            openStatusesIds=convertStringToList(agingParameters.getOpenStatuses().replaceAll(" ",""));
            issueTypeIds = convertStringToList(agingParameters.getIssueTypeId().replaceAll(" ", ""));
            exceptionStatusesIds = convertStringToList(agingParameters.getExceptionStatusesIds().replaceAll(" ", ""));

            // The query is built once, and this same string is searched and returned.
            searchQuery=Utils.prepareIssueAgingJQLForClosed(closedStatusesIds, issueTypeIds, exceptionStatusesIds,startDayOfMonth, endDayOfMonth)
                    + " and "
                    + boardJql;

            List<Issue> issueList = Utils.searchAndReturnList(
                    searchQuery,
                    user
            );

            issueListSize = issueList.size();

            for (Issue issue : issueList) {
                double issueAge = 0;
                issueAge = calculateClosedIssueAge(issue, closedStatusesIds, openStatusesIds);

                // Uses the same -1 sentinel and strict comparisons as the open version, so ties
                // keep the first key.
                if (issueAge < youngest || youngest == -1) {
                    youngest = issueAge;
                    youngestIssueKey = issue.getKey();
                }

                if (issueAge > oldest || oldest == -1) {
                    oldest = issueAge;
                    oldestIssueKey = issue.getKey();
                }

                totalIssueAge += issueAge;
            }
        }

        if (youngest == -1) {
            youngest = 0;
        }

        if (oldest == -1) {
            oldest = 0;
        }

        double avarage = 0;

        if (issueListSize != 0) {
            avarage = totalIssueAge / issueListSize;
        }

        closedAgingDataMap.put("youngest", youngest);
        closedAgingDataMap.put("oldest", oldest);
        // Rounded the same way as the open average, so 3.456 becomes 3.46.
        closedAgingDataMap.put("avarage", Double.parseDouble(new DecimalFormat("##.##", DecimalFormatSymbols.getInstance(Locale.ROOT)).format(avarage)));
        closedAgingDataMap.put("totalIssue", issueListSize);
        closedAgingDataMap.put("youngestIssueKey", youngestIssueKey);
        closedAgingDataMap.put("oldestIssueKey", oldestIssueKey);
        closedAgingDataMap.put("searchQuery", searchQuery);

        return closedAgingDataMap;
    }

    /**
     * boardJql here is the full closed-issues JQL built in run(). For each issue, it measures six
     * statuses with getDayBetweenStatutesByDateRange. Per status, it returns the total days under
     * one key and an issue-key-to-days map under a tmp...IssueList key, plus the JQL under
     * "query".
     */
    private Map<String, Object> getStatusTimesDatas(String boardJql, ApplicationUser user, String startDayOfMonth,
                                                    String endDayOfMonth, String mountName) throws ParseException {
        Map<String, Object> statusTimeDataMap = Maps.newHashMap();
        double totalBaAnalysisStatusTime = 0, totalItAnalysisStatusTime = 0, totalDevelopmentStatusTime = 0,
                totalItTestStatusTime = 0, totalBaTestStatusTime = 0, totalUatStatusTime = 0;
        List<Issue> issueList = Utils.searchAndReturnList(
                boardJql,
                user
        );

        Map<String, Object> tmpBaAnalysisTimesIssueList = Maps.newHashMap();
        Map<String, Object> tmpItAnalysisTimesIssueList = Maps.newHashMap();
        Map<String, Object> tmpDevelopmentTimesIssueList = Maps.newHashMap();
        Map<String, Object> tmpItTestTimesIssueList = Maps.newHashMap();
        Map<String, Object> tmpBaTestTimesIssueList = Maps.newHashMap();
        Map<String, Object> tmpUatTimesIssueList = Maps.newHashMap();

        // Each status id is measured with the month's start at 00:00:00 and its end at 23:59:00 as
        // Timestamps. Timestamp.valueOf needs the yyyy-MM-dd form that YearMonth produced.
        for (Issue issue : issueList) {
            // Ba Analysis Status
            double baAnalysisStatusTime = getDayBetweenStatutesByDateRange(issue, Constants.BA_ANALYSIS_STATUS_ID,
                    Timestamp.valueOf(startDayOfMonth + " 00:00:00"), Timestamp.valueOf(endDayOfMonth + " 23:59:00"));
            totalBaAnalysisStatusTime += baAnalysisStatusTime;
            tmpBaAnalysisTimesIssueList.put(issue.getKey(), baAnalysisStatusTime);

            // It Analysis Status
            double itAnalysisStatusTime = getDayBetweenStatutesByDateRange(issue, Constants.IT_ANALYSIS_STATUS_ID,
                    Timestamp.valueOf(startDayOfMonth + " 00:00:00"), Timestamp.valueOf(endDayOfMonth + " 23:59:00"));
            totalItAnalysisStatusTime += itAnalysisStatusTime;
            tmpItAnalysisTimesIssueList.put(issue.getKey(), itAnalysisStatusTime);

            // Development Status
            double developmentStatusTime = getDayBetweenStatutesByDateRange(issue, Constants.DEVELOPMENT_STATUS_IT,
                    Timestamp.valueOf(startDayOfMonth + " 00:00:00"), Timestamp.valueOf(endDayOfMonth + " 23:59:00"));
            totalDevelopmentStatusTime += developmentStatusTime;
            tmpDevelopmentTimesIssueList.put(issue.getKey(), developmentStatusTime);

            // It Test Status
            double itTestStatusTime = getDayBetweenStatutesByDateRange(issue, Constants.IT_TEST_STATUS_IT,
                    Timestamp.valueOf(startDayOfMonth + " 00:00:00"), Timestamp.valueOf(endDayOfMonth + " 23:59:00"));
            totalItTestStatusTime += itTestStatusTime;
            tmpItTestTimesIssueList.put(issue.getKey(), itTestStatusTime);

            // Ba Test Status
            double baTestStatusTime = getDayBetweenStatutesByDateRange(issue, Constants.BA_TEST_STATUS_IT,
                    Timestamp.valueOf(startDayOfMonth + " 00:00:00"), Timestamp.valueOf(endDayOfMonth + " 23:59:00"));
            totalBaTestStatusTime += baTestStatusTime;
            tmpBaTestTimesIssueList.put(issue.getKey(), baTestStatusTime);

            // Uat Status
            double uatStatusTime = getDayBetweenStatutesByDateRange(issue, Constants.UAT_STATUS_IT,
                    Timestamp.valueOf(startDayOfMonth + " 00:00:00"), Timestamp.valueOf(endDayOfMonth + " 23:59:00"));
            totalUatStatusTime += uatStatusTime;
            tmpUatTimesIssueList.put(issue.getKey(), uatStatusTime);
        }

        // The totals are plain sums across issues; an issue that never passed through a status
        // contributes 0.
        statusTimeDataMap.put("baAnalysis", totalBaAnalysisStatusTime);
        statusTimeDataMap.put("itAnalysis", totalItAnalysisStatusTime);
        statusTimeDataMap.put("development", totalDevelopmentStatusTime);
        statusTimeDataMap.put("itTest", totalItTestStatusTime);
        statusTimeDataMap.put("baTest", totalBaTestStatusTime);
        statusTimeDataMap.put("uat", totalUatStatusTime);

        statusTimeDataMap.put("tmpBaAnalysisTimesIssueList", tmpBaAnalysisTimesIssueList);
        statusTimeDataMap.put("tmpItAnalysisTimesIssueList", tmpItAnalysisTimesIssueList);
        statusTimeDataMap.put("tmpDevelopmentTimesIssueList", tmpDevelopmentTimesIssueList);
        statusTimeDataMap.put("tmpItTestTimesIssueList", tmpItTestTimesIssueList);
        statusTimeDataMap.put("tmpBaTestTimesIssueList", tmpBaTestTimesIssueList);
        statusTimeDataMap.put("tmpUatTimesIssueList", tmpUatTimesIssueList);

        statusTimeDataMap.put("query", boardJql);

        return statusTimeDataMap;
    }

    /**
     * Replaces the row for a board, report name, type, month and year. An existing match is
     * deleted first, then a new row is created.
     */
    private void saveData(
            String boardId,
            String boardName,
            String reportName,
            String type,
            int currentMonth,
            int currentYear,
            double reportValue,
            double monthlyData,
            String additionalInfo
    )
    {
        // Delete old record
        ReportDatas reportDatas = reportDatasController.getRecordFromAOTable(
                boardId,
                reportName,
                type,
                String.valueOf(currentMonth),
                String.valueOf(currentYear)
        );

        // Only the single row that the lookup returned is deleted.
        if(reportDatas!=null) reportDatasController.deleteRecordFromAOTable(reportDatas);

        // Save new ones
        ReportDatasObject reportDatasObject=new ReportDatasObject();
        // boardId must be numeric, or Integer.parseInt throws NumberFormatException.
        reportDatasObject.setBoardId(Integer.parseInt(boardId));
        reportDatasObject.setBoardName(boardName);
        reportDatasObject.setReportName(reportName);
        reportDatasObject.setDataType(type);
        reportDatasObject.setMonth(currentMonth);
        reportDatasObject.setYear(currentYear);
        reportDatasObject.setData(reportValue);
        reportDatasObject.setMonthlyData(monthlyData);
        // The listed types keep the caller's text, and any other type stores "-". Every type that
        // run() passes appears in the list.
        if(type.equalsIgnoreCase("oldest")) reportDatasObject.setAdditionalInfo(additionalInfo);
        else if(type.equalsIgnoreCase("youngest")) reportDatasObject.setAdditionalInfo(additionalInfo);
        else if(type.equalsIgnoreCase("avarage")) reportDatasObject.setAdditionalInfo(additionalInfo);
        else if(type.equalsIgnoreCase("totalIssue")) reportDatasObject.setAdditionalInfo(additionalInfo);
        else if(type.equalsIgnoreCase("t2m")) reportDatasObject.setAdditionalInfo(additionalInfo);
        else if(type.equalsIgnoreCase("lt")) reportDatasObject.setAdditionalInfo(additionalInfo);
        else if(type.equalsIgnoreCase("ct")) reportDatasObject.setAdditionalInfo(additionalInfo);
        else if(type.equalsIgnoreCase("baAnalysis")) reportDatasObject.setAdditionalInfo(additionalInfo);
        else if(type.equalsIgnoreCase("itAnalysis")) reportDatasObject.setAdditionalInfo(additionalInfo);
        else if(type.equalsIgnoreCase("development")) reportDatasObject.setAdditionalInfo(additionalInfo);
        else if(type.equalsIgnoreCase("itTest")) reportDatasObject.setAdditionalInfo(additionalInfo);
        else if(type.equalsIgnoreCase("baTest")) reportDatasObject.setAdditionalInfo(additionalInfo);
        else if(type.equalsIgnoreCase("uat")) reportDatasObject.setAdditionalInfo(additionalInfo);
        else reportDatasObject.setAdditionalInfo("-");

        // The new row holds this run's values for the key whose old row was removed above.
        reportDatasController.createRecordInAOTable(reportDatasObject);
    }

    // Calculates date range in Condition Status
    private double getDayBetweenStatutesByDateRange(Issue issue, String status, Timestamp startDate, Timestamp endDate)
            throws ParseException {
        // Returns the days between the first change into status and the end date found below, as
        // minutes divided by 1440. It returns 0 when either date is missing.
        Timestamp endStatusDate = null;
        Timestamp startStatusDate = null;
        boolean isStartStatusDate = false;
        boolean isEndStatusDate = false;
        double diff = 0;

        List<ChangeHistory> changeHistories = ComponentAccessor.getChangeHistoryManager().getChangeHistories(issue);

        // Histories and their items are read in the order the history manager returns them.
        for (ChangeHistory changeHistory : changeHistories) {
            List<ChangeItemBean> changeItemBeans = changeHistory.getChangeItemBeans();

            for (ChangeItemBean changeItemBean : changeItemBeans) {
                if (changeItemBean.getField().equalsIgnoreCase("status")) {

                    // Only the first change into status sets the start, and the continue stops
                    // that same item from also setting the end.
                    if (status.equalsIgnoreCase(changeItemBean.getTo()) && !isStartStatusDate) {
                        startStatusDate = changeItemBean.getCreated();
                        isStartStatusDate = true;
                        continue;
                    }

                    // The end is the first change out of status. A change whose from and to are
                    // equal records its date but keeps the search open, so a later change out of
                    // status replaces it.
                    if (status.equalsIgnoreCase(changeItemBean.getFrom()) && !isEndStatusDate) {
                        endStatusDate = changeItemBean.getCreated();

                        if (!changeItemBean.getFrom().equals(changeItemBean.getTo())) {
                            isEndStatusDate = true;
                        }
                    }
                }
            }
        }

        // Example: 2880 minutes between start and end gives 2880 / 1440 = 2.0 days.
        if (startStatusDate != null && endStatusDate != null) {
            // minutes converted to days
            diff = Utils.calculateMinutesBetweenTwoDates(new Date(startStatusDate.getTime()),
                    new Date(endStatusDate.getTime()));
            diff = diff / 1440;
        }

        return diff;
    }

    /**
     * Returns whole days from the start status to the latest move into the end status, less the
     * days spent in exception statuses in between, as a double. It returns 0 when the end status
     * is never reached or no start can be placed.
     */
    private double getDayBetweenStatutes(Issue issue, String startStatus, String endStatus,
                                         List<String> exceptionStatusList) throws ParseException {
        boolean checkStart = false;
        long exceptionDays = 0;

        Date exceptionDayDate = null;
        Date endStatusDate = null;
        Date startStatusDate = null;
        // Holds the from value of each status item visited. After the backward walk it holds the
        // from of the first status item in the list, or "0" when there is none.
        String firstStatusId = "0";
        List<ChangeHistory> changeHistories = ComponentAccessor.getChangeHistoryManager().getChangeHistories(issue);
        int changeHistoryLength = changeHistories.size();

        // Walks histories and their items from the last to the first, so the first end-status
        // match is the latest one.
        for (int i = changeHistoryLength - 1; i > -1; i--) {
            ChangeHistory changeHistory = changeHistories.get(i);
            List<ChangeItemBean> changeItemBeans = changeHistory.getChangeItemBeans();
            int changeItemBeanLength = changeItemBeans.size();

            for (int j = changeItemBeanLength - 1; j > -1; j--) {
                ChangeItemBean changeItemBean = changeItemBeans.get(j);

                if (changeItemBean.getField().equalsIgnoreCase("status")) {
                    firstStatusId = changeItemBean.getFrom();

                    // Until the end is found, only moves into the end status matter.
                    if (!checkStart) { // End Status
                        if (changeItemBean.getTo().equalsIgnoreCase(endStatus)) {
                            endStatusDate = new Date(changeItemBean.getCreated().getTime());
                            checkStart = true;
                        }
                    } else // Start Status
                    {
                        // Once the end is found, the first earlier move into the start status
                        // closes the span, and the method returns at once.
                        if (changeItemBean.getTo().equalsIgnoreCase(startStatus)) {
                            startStatusDate = new Date(changeItemBean.getCreated().getTime());
                            long diff = Utils.calculateDaysBetweenTwoDates(startStatusDate, endStatusDate);
                            return diff - exceptionDays;
                        }
                    }

                    // Inside the span, an item that moves into an exception status adds the days
                    // from its date to exceptionDayDate. That is the date of the status item
                    // visited just before, which is the next change in time.
                    if (checkStart) // Exception Status
                    {
                        if (exceptionStatusList.contains(changeItemBean.getTo())) {
                            exceptionDays += Utils.calculateDaysBetweenTwoDates(
                                    new Date(changeItemBean.getCreated().getTime()), exceptionDayDate);
                        }
                    }
                    // Updated after every status item, so the next, earlier item can measure
                    // against it.
                    exceptionDayDate = new Date(changeItemBean.getCreated().getTime());
                }
            }
        }

        // If no move into the start status was found but the earliest recorded change left the
        // start status, the span starts at creation. Example: created in the start status, 3 days
        // in an exception status, and the end reached 10 days after creation gives 10 − 3 = 7.
        if (checkStart && firstStatusId.equalsIgnoreCase(startStatus)) // calculate as issue created date
        {
            startStatusDate = new Date(issue.getCreated().getTime());

            long diff = Utils.calculateDaysBetweenTwoDates(startStatusDate, endStatusDate);
            return diff - exceptionDays;
        }

        // Reached when the end status was never entered, or when no start could be placed.
        return 0;
    }

    /**
     * Age in days from the issue's creation to 23:59:00 on the month's last day.
     */
    private double calculateOpenIssueAge(Issue issue, Date currentDate, String endDayOfMount) throws ParseException {
        Date issueCreatedDate = issue.getCreated();

        // The end day string is parsed in the JVM's default time zone.
        Date dtEndDate = new SimpleDateFormat("yyyy-MM-dd hh:mm:ss").parse(endDayOfMount + " 23:59:00");

        return Utils.calculateDaysBetweenTwoDates(issueCreatedDate, dtEndDate);
    }

    /**
     * Returns the days from opening to closing, or 0 when either date cannot be found in the
     * history.
     */
    private double calculateClosedIssueAge(Issue issue, List<String> closedStatuses, List<String> openStatuses)
            throws ParseException {
        double issueAge = 0;
        Date issueOpenDate = null;
        boolean isFetchOpenDate = false;
        Date issueClosedDate = null;
        boolean isFetchClosedDate = false;

        List<ChangeHistory> changeHistories = ComponentAccessor.getChangeHistoryManager().getChangeHistories(issue);
        int changeHistoryLength = changeHistories.size();

        // Walks changes in list order, and each date is taken only once, from its first match.
        for (int i = 0; i < changeHistoryLength; i++) {
            ChangeHistory changeHistory = changeHistories.get(i);
            List<ChangeItemBean> changeItemBeans = changeHistory.getChangeItemBeans();
            int changeItemBeanLength = changeItemBeans.size();

            for (int j = 0; j < changeItemBeanLength; j++) {
                ChangeItemBean changeItemBean = changeItemBeans.get(j);

                if (changeItemBean.getField().equalsIgnoreCase("status")) {
                    // A first change out of an open status means the issue opened at creation. If
                    // that same change goes into a closed status, it also sets the close date.
                    if (openStatuses.contains(changeItemBean.getFrom()) && !isFetchOpenDate) {
                        issueOpenDate = issue.getCreated();
                        isFetchOpenDate = true;

                        if (closedStatuses.contains(changeItemBean.getTo()) && !isFetchClosedDate) {
                            issueClosedDate = new Date(changeItemBean.getCreated().getTime());
                            isFetchClosedDate = true;
                        }
                    } else if (openStatuses.contains(changeItemBean.getTo()) && !isFetchOpenDate) {
                        issueOpenDate = new Date(changeItemBean.getCreated().getTime());
                        isFetchOpenDate = true;
                    } else if (closedStatuses.contains(changeItemBean.getTo()) && !isFetchClosedDate) {
                        issueClosedDate = new Date(changeItemBean.getCreated().getTime());
                        isFetchClosedDate = true;
                    }
                }
            }
        }

        if (issueOpenDate != null && issueClosedDate != null) {
            issueAge = Utils.calculateDaysBetweenTwoDates(issueOpenDate, issueClosedDate);
        }

        return issueAge;
    }

    /**
     * Splits on commas without trimming. An empty string gives an empty list. String.split drops
     * trailing empty parts, so "a,b," gives [a, b], while "a,,b" keeps an empty middle entry.
     */
    private static List<String> convertStringToList(String values) {
        List<String> returnList = new ArrayList<>();
        if (!values.equalsIgnoreCase("")) {
            String[] vals = values.split(",");

            for (String s : vals) {
                returnList.add(s);
            }
        }

        return returnList;
    }
}
