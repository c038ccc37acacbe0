/*
 * Computes monthly sprint-health figures as a scheduled Jira service for every board in the
 * BoardStatus table and stores them through ReportDatasController. setBeanFactory must resolve the
 * four controllers before run uses them. For each board, run fetches the board's filter JQL and
 * calls updateT2mLtCt for t2m, lt and ct, then the open and closed aging methods, and for kanban
 * boards getStatusTimesDatas. Each figure is written by saveData, which replaces the row for the
 * same board, report, type, month and year, so a rerun overwrites that month. The day-counting
 * helpers walk each issue's change history to date its status transitions.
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
import java.text.DateFormat;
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
 * A Jira AbstractService whose only state is the four data-access controllers injected by
 * setBeanFactory; run reads them on every execution.
 */
public class ReportDataUpdateService extends AbstractService implements BeanFactoryAware {
    private static final Logger log = LoggerFactory.getLogger(ReportDataUpdateService.class);

    /**
     * Source of the boards to process; run calls getAllEntriesFromAOTable on it, so it must be set
     * before the first run.
     */
    private BoardStatusController boardStatusController;
    /**
     * Reads per-board t2m, lt and ct parameters; a record under board id "default" is used when a
     * board has none.
     */
    private T2mLtCtParameterController t2mLtCtParameterController;
    /**
     * Reads and writes the stored report rows; updateT2mLtCt also reads earlier months from it to
     * build the running average.
     */
    private ReportDatasController reportDatasController;
    /**
     * Reads aging parameters per board, falling back to the record under board id "0".
     */
    private AgingParametersController agingParametersController;

    /**
     * No-argument constructor; the controllers are not passed here but fetched later in
     * setBeanFactory.
     */
    public ReportDataUpdateService() {
    }


    /**
     * Looks up each controller bean by name, only while its field is still null, so a repeated
     * call keeps controllers already resolved. A failed lookup is logged and leaves that field
     * null; run and the helpers dereference these fields directly, so each lookup has to succeed
     * for a run to complete.
     */
    @Override
    public void setBeanFactory(BeanFactory beanFactory) throws BeansException {

        if (this.boardStatusController == null) {
            try {
                this.boardStatusController = ((BoardStatusController) beanFactory.getBean("BoardStatusControllerImpl"));
            } catch (Exception e) {
                log.error(e.getMessage(), e);
            }
        }

        if (this.t2mLtCtParameterController == null) {
            try {
                this.t2mLtCtParameterController = ((T2mLtCtParameterController) beanFactory
                        .getBean("T2mLtCtParameterControllerImpl"));
            } catch (Exception e) {
                log.error(e.getMessage(), e);
            }
        }

        if (this.reportDatasController == null) {
            try {
                this.reportDatasController = (ReportDatasController) beanFactory.getBean("ReportDatasControllerImpl");
            } catch (Exception e) {
                log.error(e.getMessage(), e);
            }
        }

        if (this.agingParametersController == null) {
            try {
                this.agingParametersController = ((AgingParametersController) beanFactory
                        .getBean("AgingParametersControllerImpl"));
            } catch (Exception e) {
                log.error(e.getMessage(), e);
            }
        }
    }

    /**
     * Passes the property set to AbstractService unchanged; no properties of this service's own
     * are read.
     */
    @Override
    public void init(PropertySet props) throws ObjectConfigurationException {
        super.init(props);
    }

    /**
     * Computes and stores this month's figures for every board. The month comes from the current
     * moment in Jira's default time zone, so near a month boundary the month chosen follows that
     * zone, not the JVM's. Boards are handled one by one: a failed filter lookup skips only that
     * board, and a ParseException in one metric leaves that metric at zero while the others are
     * still computed and saved.
     */
    @Override
    public void run() {

        try {
            // Asks the service manager to reload this service by name before work starts; a
            // failure is only logged and the run continues.
            ComponentAccessor.getServiceManager().refreshServiceByName(getName());
        } catch (Exception ex) {
            log.error("Unable to refresh :(");
        }

        // The user passed to every search and to the board filter lookup in this run.
        ApplicationUser user = ComponentAccessor.getUserManager().getUserByName(Constants.SERVICE_USER_NAME);

        TimeZoneManager tzm = ComponentAccessor.getComponent(TimeZoneManager.class);
        TimeZone defaultTimezone = tzm.getDefaultTimezone();
        String timeZoneId = defaultTimezone.getID();

        // Joda DateTimeZone built from the Jira default zone's id, so the year and month below are
        // those of the current moment in that zone.
        DateTimeZone zone = DateTimeZone.forID(timeZoneId);
        DateTime currentDateTime = new DateTime(zone);
        // The same instant as a java.util.Date, handed on to getOpenIssuesAgingDatas.
        Date currentDate = new Date(currentDateTime.getMillis());

        String year = String.valueOf(currentDateTime.getYear());
        String month = String.valueOf(currentDateTime.getMonthOfYear());
        List<String> mountAndYearList = new ArrayList<>();

        // The list holds a single "month&year" entry for the current month; for month 7 of year Y
        // it is "7&Y". The loop below splits each entry back at "&", so any further entries must
        // keep that form.
        mountAndYearList.add(month + "&" + year);
        log.debug("mountAndYearList: " + mountAndYearList);


        // The BoardStatus table is read once per run and every row in it is processed for each
        // month entry.
        BoardStatus[] allEnableBoard = boardStatusController.getAllEntriesFromAOTable();

        for (String mount : mountAndYearList) {

            // lastMonth takes the month part of the entry, which here is the current month, and
            // currentYear the year part.
            String lastMonth = mount.split("&")[0];
            String currentYear = mount.split("&")[1];

            // ISO text of the first and last day of that month; for month 2 of a leap year the
            // last day is the 29th. These strings feed the JQL ranges and Timestamp.valueOf calls
            // below, which rely on the yyyy-MM-dd form LocalDate.toString gives.
            String startDayOfMonth = YearMonth.of(Integer.parseInt(currentYear), Integer.parseInt(lastMonth)).atDay(1)
                    .toString();
            String endDayOfMonth = YearMonth.of(Integer.parseInt(currentYear), Integer.parseInt(lastMonth))
                    .atEndOfMonth().toString();

            try {
                // The refresh is repeated once per month entry before its boards are processed;
                // failure again only logs.
                ComponentAccessor.getServiceManager().refreshServiceByName(getName());
            } catch (Exception ex) {
                log.error("Unable to refresh :(");
            }

            for (BoardStatus enableBoard : allEnableBoard) {

                log.debug("These board will be calculated: " + enableBoard.getBoardName());

                // boardId must be numeric text, since saveData parses it with Integer.parseInt
                // when storing each figure.
                String boardId = enableBoard.getBoardId();
                String boardName = enableBoard.getBoardName();

                // Without the board's filter JQL no query can be limited to the board, so any
                // failure here skips the whole board and nothing is saved for it this run.
                String boardFilter = "";
                try {
                    RapidViewService rapidViewService = ComponentAccessor
                            .getOSGiComponentInstanceOfType(RapidViewService.class);
                    boardFilter = Utils.getBoardFilterJql(boardId, rapidViewService, user);
                } catch (Exception e) {
                    log.error("Board filetresi çekilemedi. HATA: " + e);
                    continue;
                }

                // Defaults used when the matching updateT2mLtCt call throws ParseException: the
                // metric is then saved as 0 and 0, with an additional info of just "&&&".
                double t2mValue = 0;
                double ltValue = 0;
                double ctValue = 0;

                double t2mValueMonthly = 0;
                double ltValueMonthly = 0;
                double ctValueMonthly = 0;

                String t2mCalculatedIssues = "";
                String ltCalculatedIssues = "";
                String ctCalculatedIssues = "";

                String t2mReportDataByEachIssue = "";
                String ctReportDataByEachIssue = "";
                String ltReportDataByEachIssue = "";

                try {
                    // In the returned map, "data" is the average over this month and up to five
                    // earlier stored months, "monthlyData" is this month's figure alone, "query"
                    // is the JQL used and "reportDataByEachIssue" is the text of a map from issue
                    // key to days.
                    Map<String, String> t2mValueMap = updateT2mLtCt(boardId, boardName, boardFilter, startDayOfMonth,
                            endDayOfMonth, user, "t2m", Integer.parseInt(lastMonth), Integer.parseInt(currentYear));
                    t2mValue = Double.parseDouble(t2mValueMap.get("data"));
                    t2mValueMonthly = Double.parseDouble(t2mValueMap.get("monthlyData"));
                    t2mCalculatedIssues = t2mValueMap.get("query");
                    t2mReportDataByEachIssue = t2mValueMap.get("reportDataByEachIssue");
                } catch (ParseException e) {
                    e.printStackTrace();
                }

                try {
                    Map<String, String> ltValueMap = updateT2mLtCt(boardId, boardName, boardFilter, startDayOfMonth,
                            endDayOfMonth, user, "lt", Integer.parseInt(lastMonth), Integer.parseInt(currentYear));
                    ltValue = Double.parseDouble(ltValueMap.get("data"));
                    ltValueMonthly = Double.parseDouble(ltValueMap.get("monthlyData"));
                    ltCalculatedIssues = ltValueMap.get("query");
                    ltReportDataByEachIssue = ltValueMap.get("reportDataByEachIssue");
                } catch (ParseException e) {
                    e.printStackTrace();
                }

                try {
                    Map<String, String> ctValueMap = updateT2mLtCt(boardId, boardName, boardFilter, startDayOfMonth,
                            endDayOfMonth, user, "ct", Integer.parseInt(lastMonth), Integer.parseInt(currentYear));
                    ctValue = Double.parseDouble(ctValueMap.get("data"));
                    ctValueMonthly = Double.parseDouble(ctValueMap.get("monthlyData"));
                    ctCalculatedIssues = ctValueMap.get("query");
                    ctReportDataByEachIssue = ctValueMap.get("reportDataByEachIssue");
                } catch (ParseException e) {
                    e.printStackTrace();
                }

                // The additional info joins the JQL and the per-issue map text with "&&&"; a query
                // q and a map {A-1=3.0} give "q&&&{A-1=3.0}".
                saveData(boardId, boardName, "t2mltct", "t2m", Integer.parseInt(lastMonth),
                        Integer.parseInt(currentYear), t2mValue, t2mValueMonthly, t2mCalculatedIssues + "&&&"+t2mReportDataByEachIssue);
                saveData(boardId, boardName, "t2mltct", "lt", Integer.parseInt(lastMonth),
                        Integer.parseInt(currentYear), ltValue, ltValueMonthly, ltCalculatedIssues + "&&&"+ltReportDataByEachIssue);
                saveData(boardId, boardName, "t2mltct", "ct", Integer.parseInt(lastMonth),
                        Integer.parseInt(currentYear), ctValue, ctValueMonthly, ctCalculatedIssues + "&&&"+ctReportDataByEachIssue);

                // The empty map is the fallback when the aging method throws ParseException, and
                // the isEmpty check then skips saving. A normal return always holds all seven
                // keys, even with zero issues, so in that case zeros are saved.
                Map<String, Object> openIssueAgingDatas = Maps.newHashMap();
                try {
                    openIssueAgingDatas = getOpenIssuesAgingDatas(boardId, boardFilter, currentDate, user, endDayOfMonth, startDayOfMonth);
                } catch (ParseException e) {
                    e.printStackTrace();
                }
                if (!openIssueAgingDatas.isEmpty()) {
                    // The oldest and youngest rows carry the key of the issue that set them, the
                    // average row carries "-", and the total row carries the JQL used; monthlyData
                    // is 0 for all four. The (Double) casts hold because the aging map stores
                    // boxed doubles for these keys, totalIssue included.
                    saveData(boardId, boardName, "OpenIssueAging", "oldest", Integer.parseInt(lastMonth),
                            Integer.parseInt(currentYear), (Double) openIssueAgingDatas.get("oldest"), 0,
                            (String) openIssueAgingDatas.get("oldestIssueKey"));
                    saveData(boardId, boardName, "OpenIssueAging", "youngest", Integer.parseInt(lastMonth),
                            Integer.parseInt(currentYear), (Double) openIssueAgingDatas.get("youngest"), 0,
                            (String) openIssueAgingDatas.get("youngestIssueKey"));
                    saveData(boardId, boardName, "OpenIssueAging", "avarage", Integer.parseInt(lastMonth),
                            Integer.parseInt(currentYear), (Double) openIssueAgingDatas.get("avarage"), 0, "-");
                    saveData(boardId, boardName, "OpenIssueAging", "totalIssue", Integer.parseInt(lastMonth),
                            Integer.parseInt(currentYear), (Double) openIssueAgingDatas.get("totalIssue"), 0,
                            (String) openIssueAgingDatas.get("searchQuery"));
                }

                // Same fallback and saving pattern as the open aging block, over issues the
                // closed-aging query finds for the month.
                Map<String, Object> closedIssueAgingDatas = Maps.newHashMap();
                try {
                    closedIssueAgingDatas = getClosedIssuesAgingDatas(boardId, boardFilter, user, startDayOfMonth, endDayOfMonth);
                } catch (ParseException e) {
                    e.printStackTrace();
                }
                if (!closedIssueAgingDatas.isEmpty()) {
                    saveData(boardId, boardName, "ClosedIssueAging", "oldest", Integer.parseInt(lastMonth),
                            Integer.parseInt(currentYear), (Double) closedIssueAgingDatas.get("oldest"), 0,
                            (String) closedIssueAgingDatas.get("oldestIssueKey"));
                    saveData(boardId, boardName, "ClosedIssueAging", "youngest", Integer.parseInt(lastMonth),
                            Integer.parseInt(currentYear), (Double) closedIssueAgingDatas.get("youngest"), 0,
                            (String) closedIssueAgingDatas.get("youngestIssueKey"));
                    saveData(boardId, boardName, "ClosedIssueAging", "avarage", Integer.parseInt(lastMonth),
                            Integer.parseInt(currentYear), (Double) closedIssueAgingDatas.get("avarage"), 0, "-");
                    saveData(boardId, boardName, "ClosedIssueAging", "totalIssue", Integer.parseInt(lastMonth),
                            Integer.parseInt(currentYear), (Double) closedIssueAgingDatas.get("totalIssue"), 0,
                            (String) closedIssueAgingDatas.get("searchQuery"));
                }

                // Status times are computed only for boards whose type equals "kanban", ignoring
                // case; other boards get no StatusTime rows.
                String boardType = enableBoard.getBoardType();

                if (boardType.equalsIgnoreCase("kanban")) {
                    Map<String, Object> statusTimes = Maps.newHashMap();
                    String tmpBaAnalysisTimesIssueList = "";
                    String tmpItAnalysisTimesIssueList = "";
                    String tmpDevelopmentTimesIssueList = "";
                    String tmpItTestTimesIssueList = "";
                    String tmpBaTestTimesIssueList = "";
                    String tmpUatTimesIssueList = "";
                    // mountName is what Utils.getMonthName gives for the month number; it is
                    // passed through to getStatusTimesDatas.
                    String mountName = "";
                    try {
                        mountName = Utils.getMonthName(Integer.parseInt(lastMonth));
                        // Selects issues whose status changed to the done status id between 00:00
                        // on the first day and 23:59 on the last day of the month, limited to the
                        // board by its filter JQL.
                        String closedIssuesJqlOnBoard = "status changed TO " + Constants.DONE_STATUS_ID + " DURING (\""
                                + startDayOfMonth + " 00:00\" ,\"" + endDayOfMonth + " 23:59\")  and " + boardFilter;
                        statusTimes = getStatusTimesDatas(closedIssuesJqlOnBoard, user, startDayOfMonth, endDayOfMonth,mountName);
                        // String.valueOf turns each per-issue map into its text form, such as
                        // {A-1=2.5}, which becomes the additional info of the matching StatusTime
                        // row. If getStatusTimesDatas throws, these stay empty and statusTimes
                        // stays empty, so nothing is saved.
                        tmpBaAnalysisTimesIssueList = String.valueOf(statusTimes.get("tmpBaAnalysisTimesIssueList"));
                        tmpItAnalysisTimesIssueList = String.valueOf(statusTimes.get("tmpItAnalysisTimesIssueList"));
                        tmpDevelopmentTimesIssueList = String.valueOf(statusTimes.get("tmpDevelopmentTimesIssueList"));
                        tmpItTestTimesIssueList = String.valueOf(statusTimes.get("tmpItTestTimesIssueList"));
                        tmpBaTestTimesIssueList = String.valueOf(statusTimes.get("tmpBaTestTimesIssueList"));
                        tmpUatTimesIssueList = String.valueOf(statusTimes.get("tmpUatTimesIssueList"));
                    } catch (ParseException e) {
                        e.printStackTrace();
                    }

                    if (!statusTimes.isEmpty()) {
                        // Each StatusTime row stores the sum of days across all selected issues
                        // for one status, not an average, with monthlyData 0.
                        saveData(boardId, boardName, "StatusTime", "baAnalysis", Integer.parseInt(lastMonth),
                                Integer.parseInt(currentYear), (Double) statusTimes.get("baAnalysis"), 0,
                                tmpBaAnalysisTimesIssueList);
                        saveData(boardId, boardName, "StatusTime", "itAnalysis", Integer.parseInt(lastMonth),
                                Integer.parseInt(currentYear), (Double) statusTimes.get("itAnalysis"), 0,
                                tmpItAnalysisTimesIssueList);
                        saveData(boardId, boardName, "StatusTime", "development", Integer.parseInt(lastMonth),
                                Integer.parseInt(currentYear), (Double) statusTimes.get("development"), 0,
                                tmpDevelopmentTimesIssueList);
                        saveData(boardId, boardName, "StatusTime", "itTest", Integer.parseInt(lastMonth),
                                Integer.parseInt(currentYear), (Double) statusTimes.get("itTest"), 0,
                                tmpItTestTimesIssueList);
                        saveData(boardId, boardName, "StatusTime", "baTest", Integer.parseInt(lastMonth),
                                Integer.parseInt(currentYear), (Double) statusTimes.get("baTest"), 0,
                                tmpBaTestTimesIssueList);
                        saveData(boardId, boardName, "StatusTime", "uat", Integer.parseInt(lastMonth),
                                Integer.parseInt(currentYear), (Double) statusTimes.get("uat"), 0,
                                tmpUatTimesIssueList);
                    }
                }
            }
        }

    }

    /**
     * Nothing of its own to release; the controllers are left in place.
     */
    @Override
    public void destroy() {
        super.destroy();
    }

    /**
     * Builds the service configuration from the services/reportdataupdateservice.xml resource
     * under the key reportdataupdateservice.
     */
    @Override
    public ObjectConfiguration getObjectConfiguration() throws ObjectConfigurationException {
        return this.getObjectConfiguration("reportdataupdateservice", "services/reportdataupdateservice.xml", null);
    }

    /**
     * Computes one of the t2m, lt or ct figures for a board and month. The board's parameter
     * record, or the "default" one, gives start and end statuses, exception statuses, issue types
     * and the story rule. Each counted issue from the search contributes its getDayBetweenStatutes
     * days; the sum is divided by the number of counted issues, then averaged with the stored
     * monthlyData of up to five earlier months. With no parameter record, the month figure is 0
     * and the query empty.
     */
    private Map<String, String> updateT2mLtCt(String boardId, String boardName, String boardJql, String startDayOfMonth,
                                              String endDayOfMonth, ApplicationUser user, String type, int currentMonth, int currentYear) throws ParseException {
        String endStatus = null, startStatus = null;
        String isIncludeStory = "";
        List<String> exceptionStatusList = new ArrayList<>();
        List<String> issueTypeList = new ArrayList<>();
        List<String> calculatedIssues = new ArrayList<>();
        List<String> exceptedStories = new ArrayList<>();
        Map<String, String> t2mCtLtDataMap = Maps.newHashMap();
        Map<String, String> reportDataByEachIssue = Maps.newHashMap();
        double reportValue = 0;
        double exceptStoryValue = 0;

        // A board-specific record wins; only when none exists is the record stored under board id
        // "default" used for the same type.
        T2mLtCtParameter t2mLtCtParameter = t2mLtCtParameterController.getRecordFromAOTableByBoardIdAndType(boardId,
                type);
        if (t2mLtCtParameter == null) {
            t2mLtCtParameter = t2mLtCtParameterController.getRecordFromAOTableByBoardIdAndType("default", type);
        }
        List<Issue> issueList = null;
        String query = "";

        if (t2mLtCtParameter != null) {
            startStatus = t2mLtCtParameter.getStartStatus();
            endStatus = t2mLtCtParameter.getEndStatus();
            exceptionStatusList = convertStringToList(t2mLtCtParameter.getExceptionStatusId());
            issueTypeList = convertStringToList(t2mLtCtParameter.getIssueTypeId());
            isIncludeStory = t2mLtCtParameter.getIsIncludeStory();
            // The issue-type list decides how epics count: an empty list, or one holding both ids
            // 10000 and 10001, sets isIncludeEpicAndStory; 10000 without 10001 sets isIncludeEpic;
            // any other list sets neither, and epics are then counted like ordinary issues.
            boolean isIncludeEpicAndStory = false, isIncludeEpic = false;

            if (issueTypeList.size() == 0) {
                isIncludeEpicAndStory = true;
            } else if (issueTypeList.contains("10000") && issueTypeList.contains("10001")) {
                isIncludeEpicAndStory = true;
            } else if (issueTypeList.contains("10000") && !issueTypeList.contains("10001")) {
                isIncludeEpic = true;
            }

            // query keeps the text of the search for the caller; the search below builds the same
            // JQL again.
            query = Utils.prepareT2mLtCtJQL(endStatus, startDayOfMonth, endDayOfMonth, issueTypeList) + " and "
                    + boardJql;
            issueList = Utils.searchAndReturnList(
                    Utils.prepareT2mLtCtJQL(endStatus, startDayOfMonth, endDayOfMonth, issueTypeList) + " and "
                            + boardJql,
                    user);

            // Each issue first passes the Support filter, then adds its days to reportValue and
            // its key to calculatedIssues, whose size is the divisor at the end.
            for (Issue issue : issueList) {
                boolean isLtAndSupport = false, isNotLt = false;


                // Both option fields are read per issue; a read that throws, or a value that is
                // not a LazyLoadedOption, leaves that field null.
                CustomFieldManager customFieldManager = ComponentAccessor.getCustomFieldManager();
                CustomField projeSupportCF = customFieldManager.getCustomFieldObject(Constants.PROJE_SUPPORT_CF_ID);
                LazyLoadedOption projeSupport = null;

                try {
                    projeSupport = (LazyLoadedOption) issue.getCustomFieldValue(projeSupportCF);
                } catch (Exception e) {
                    projeSupport = null;
                    log.debug("Talep Türü Alanı Çekilemedi. HATA: " + e);
                }

                CustomField talepTuruCF = customFieldManager.getCustomFieldObject(Constants.TALEP_TURU_CF_ID);
                LazyLoadedOption talepTuru = null;

                try {
                    talepTuru = (LazyLoadedOption) issue.getCustomFieldValue(talepTuruCF);
                } catch (Exception e) {
                    talepTuru = null;
                    log.debug("Talep Türü Alanı Çekilemedi. HATA: " + e);
                }


                // For any type but lt on board id 759, every returned issue counts. Otherwise an
                // issue counts only when talepTuru is "Support", ignoring case; projeSupport is
                // consulted only when talepTuru has no value, so a talepTuru of any other value
                // excludes the issue even if projeSupport is "Support".
                if (!type.equalsIgnoreCase("lt") && boardId.equalsIgnoreCase("759")) {
                    isNotLt = true;
                } else {
                    if (talepTuru != null) {
                        if (talepTuru.getValue().equalsIgnoreCase("Support")) {
                            isLtAndSupport = true;
                        }
                    } else if (projeSupport != null) {
                        if (projeSupport.getValue().equalsIgnoreCase("Support")) {
                            isLtAndSupport = true;
                        }
                    }
                }

                if (isNotLt || isLtAndSupport) {
                    // Epics under isIncludeEpicAndStory add their own days and key. With a story
                    // rule other than "no", their stories count only if the search returned them,
                    // as ordinary issues.
                    if (issue.getIssueType().getName().equalsIgnoreCase("Epic") && isIncludeEpicAndStory) {
                        reportValue += getDayBetweenStatutes(issue, startStatus, endStatus, exceptionStatusList);
                        reportDataByEachIssue.put(issue.getKey(), String.valueOf(getDayBetweenStatutes(issue, startStatus, endStatus, exceptionStatusList)));
                        if (!calculatedIssues.contains(issue.getKey())) {
                            calculatedIssues.add(issue.getKey());
                        }
                        // With "no", stories of the epic are removed from the count. Those that
                        // also came back from the search have their days collected in
                        // exceptStoryValue, which is subtracted from the total at the end, and
                        // their keys in exceptedStories, which leave the count then, whether
                        // they came before or after the epic.
                        if (isIncludeStory.equalsIgnoreCase("no")) {
                            List<Issue> storiesInEpic = Utils.getStoriesInEpic(issue);
                            for (Issue storyInEpic : storiesInEpic) {
                                if (calculatedIssues.contains(storyInEpic.getKey())) {
                                    calculatedIssues.remove(storyInEpic.getKey());
                                }
                                if (issueList.contains(storyInEpic)) {
                                    exceptStoryValue += getDayBetweenStatutes(storyInEpic, startStatus, endStatus,
                                            exceptionStatusList);
                                    exceptedStories.add(storyInEpic.getKey());
                                    // This put writes the epic's own value again; the excepted
                                    // stories keep the entries they got as ordinary issues in
                                    // reportDataByEachIssue.
                                    reportDataByEachIssue.put(issue.getKey(), String.valueOf(getDayBetweenStatutes(issue, startStatus, endStatus, exceptionStatusList)));
                                }
                            }
                        }
                    } else if (issue.getIssueType().getName().equalsIgnoreCase("Epic") && isIncludeEpic) {
                        reportValue += getDayBetweenStatutes(issue, startStatus, endStatus, exceptionStatusList);
                        reportDataByEachIssue.put(issue.getKey(), String.valueOf(getDayBetweenStatutes(issue, startStatus, endStatus, exceptionStatusList)));
                        if (!calculatedIssues.contains(issue.getKey())) {
                            calculatedIssues.add(issue.getKey());
                        }
                        // Under isIncludeEpic with story rule "yes", every story
                        // Utils.getStoriesInEpic returns adds its days and key, whether or not the
                        // search returned it; a key already present is not added again.
                        if (isIncludeStory.equalsIgnoreCase("yes")) {
                            List<Issue> storiesInEpic = Utils.getStoriesInEpic(issue);
                            for (Issue storyInEpic : storiesInEpic) {
                                if (!calculatedIssues.contains(storyInEpic.getKey())) {
                                    calculatedIssues.add(storyInEpic.getKey());
                                }
                                reportValue += getDayBetweenStatutes(storyInEpic, startStatus, endStatus,
                                        exceptionStatusList);
                                reportDataByEachIssue.put(storyInEpic.getKey(), String.valueOf(getDayBetweenStatutes(storyInEpic, startStatus, endStatus, exceptionStatusList)));
                            }
                        }

                    } else {
                        reportValue += getDayBetweenStatutes(issue, startStatus, endStatus, exceptionStatusList);
                        reportDataByEachIssue.put(issue.getKey(), String.valueOf(getDayBetweenStatutes(issue, startStatus, endStatus, exceptionStatusList)));
                        if (!calculatedIssues.contains(issue.getKey())) {
                            calculatedIssues.add(issue.getKey());
                        }
                    }
                } else {
                    log.debug("LT tipinde ve Support olmadığı için hesaplamaya dahil edilmedi");
                }
            }

            // Excepted stories leave the divisor here and their days leave the sum below. Example
            // with rule "no": stories of 4 and 6 days and their 10-day epic, all returned by the
            // search, give a sum of 20, exceptStoryValue 10 and one counted key, so the month
            // figure is (20 - 10) / 1 = 10.
            calculatedIssues.removeAll(exceptedStories);
            // With no counted issue the sum is kept undivided, so there is no division by zero.
            if (calculatedIssues.size() > 0) {
                reportValue = (reportValue - exceptStoryValue) / calculatedIssues.size();
            }
        }
        // monthlyData is this month's figure alone; later runs read it back as one of their five
        // earlier months.
        t2mCtLtDataMap.put("monthlyData", String.valueOf(reportValue));
        t2mCtLtDataMap.put("reportDataByEachIssue", String.valueOf(reportDataByEachIssue));
        t2mCtLtDataMap.put("query", query);

        // Starting from what Utils.getPreviousMonth gives for the current month, five earlier
        // months are looked up. Each stored t2mltct row of this board and type adds its
        // monthlyData to reportValue and one to numberOfData, which starts at 1 for the current
        // month; months without a row are skipped, so the average covers 1 to 6 months. Example:
        // current 6 and stored 4, 5 and 9 give (6 + 4 + 5 + 9) / 4 = 6.
        TimeModel timeModel = Utils.getPreviousMonth(currentMonth, currentYear);
        int numberOfData = 1;

        for (int i = 0; i < 5; i++) {
            ReportDatas t2mReportDatas = reportDatasController.getRecordFromAOTable(boardId, "t2mltct", type,
                    Integer.toString(timeModel.getMonth()), Integer.toString(timeModel.getYear()));
            if (t2mReportDatas != null) {
                reportValue += t2mReportDatas.getMonthlyData();
                numberOfData++;
            }
            timeModel = Utils.getPreviousMonth(timeModel.getMonth(), timeModel.getYear());
        }

        // calculatedIssues is joined with commas and the last comma trimmed: [A-1, A-2] gives
        // "A-1,A-2", and an empty list gives an empty string.
        String strCalculatedIssues = "";

        for (String calculateIssue : calculatedIssues) {
            strCalculatedIssues += calculateIssue + ",";
        }

        if (strCalculatedIssues.length() > 0) {
            strCalculatedIssues = strCalculatedIssues.substring(0, strCalculatedIssues.length() - 1);
        }

        // data is the running average; the keys returned are data, monthlyData, query,
        // reportDataByEachIssue and calculatedIssues.
        t2mCtLtDataMap.put("data", String.valueOf(reportValue / numberOfData));
        t2mCtLtDataMap.put("calculatedIssues", strCalculatedIssues);
        return t2mCtLtDataMap;
    }

    /**
     * Gives the count, oldest and youngest ages with their keys, and the average rounded to two
     * decimals, for issues the open-aging search finds whose resolution was still empty at the end
     * of the month. Parameters come from the board's aging record or the one under board id "0";
     * with neither, all figures are 0 and the keys and query empty.
     */
    private Map<String, Object> getOpenIssuesAgingDatas(String boardId, String boardJql, Date currentDate,
                                                        ApplicationUser user, String endDayOfMonth, String startDayOfMonth) throws ParseException {
        Map<String, Object> openAgingDataMap = Maps.newHashMap();
        List<String> openStatusesIds = new ArrayList<>();
        List<String> issueTypeIds = new ArrayList<>();
        List<String> exceptionStatusesIds = new ArrayList<>();
        List<Issue> issueList;
        double oldest = -1;
        double youngest = -1;
        double totalIssueAge = 0;
        double issueListSize = 0;
        String youngestIssueKey = "", oldestIssueKey = "", searchQuery = "";

        AgingParameters agingParameters = agingParametersController.getRecordFromAOTableByBoardId(boardId);

        if (agingParameters == null) {
            agingParameters = agingParametersController.getRecordFromAOTableByBoardId("0");
        }

        if (agingParameters != null) {
            // Spaces are stripped before splitting, so a stored "1, 2" becomes [1, 2]; an empty
            // value gives an empty list.
            openStatusesIds = convertStringToList(agingParameters.getOpenStatuses().replaceAll(" ", ""));
            issueTypeIds = convertStringToList(agingParameters.getIssueTypeId().replaceAll(" ", ""));
            exceptionStatusesIds = convertStringToList(agingParameters.getExceptionStatusesIds().replaceAll(" ", ""));
            // The extra clause keeps issues whose resolution was empty between 23:58 and 23:59 on
            // the month's last day, that is, still unresolved as the month closed.
            searchQuery = Utils.prepareIssueAgingJQLForOpen(openStatusesIds, issueTypeIds, exceptionStatusesIds,
                    startDayOfMonth, endDayOfMonth) + " and resolution was EMPTY DURING (\"" + endDayOfMonth
                    + " 23:58\" ,\"" + endDayOfMonth + " 23:59\")  and " + boardJql;
            issueList = Utils.searchAndReturnList(
                    Utils.prepareIssueAgingJQLForOpen(openStatusesIds, issueTypeIds, exceptionStatusesIds, startDayOfMonth,
                            endDayOfMonth) + " and resolution was EMPTY DURING (\"" + endDayOfMonth
                            + " 23:58\" ,\"" + endDayOfMonth + " 23:59\")  and " + boardJql,
                    user);
            // The count is a double, so the average below uses floating-point division and the
            // value boxes as Double for run's casts.
            issueListSize = issueList.size();
            // -1 marks youngest and oldest as not yet set; the strict comparisons keep the first
            // issue found when several share the same age.
            for (Issue issue : issueList) {
                double issueAge = 0;
                issueAge = calculateOpenIssueAge(issue, currentDate, endDayOfMonth);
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

        // With no issues both extremes fall back from -1 to 0, so run stores 0 rather than the
        // marker.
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
        // "##.##" keeps at most two decimals and Locale.ROOT makes the separator a dot, so
        // Double.parseDouble can read it back: 10 / 3 gives "3.33" and then 3.33. DecimalFormat
        // rounds half-even by default.
        openAgingDataMap.put("avarage", Double.parseDouble(new DecimalFormat("##.##", DecimalFormatSymbols.getInstance(Locale.ROOT)).format(avarage)));
        openAgingDataMap.put("totalIssue", issueListSize);
        openAgingDataMap.put("youngestIssueKey", youngestIssueKey);
        openAgingDataMap.put("oldestIssueKey", oldestIssueKey);
        openAgingDataMap.put("searchQuery", searchQuery);

        return openAgingDataMap;
    }

    /**
     * Same shape as the open aging method, over issues the closed-aging JQL and board filter find
     * for the month; each age runs from the opening to the closing transition found by
     * calculateClosedIssueAge, which needs both the closed and open status lists.
     */
    private Map<String, Object> getClosedIssuesAgingDatas(String boardId, String boardJql, ApplicationUser user, String startDayOfMonth, String endDayOfMonth) throws ParseException {
        Map<String, Object> closedAgingDataMap = Maps.newHashMap();
        List<String> closedStatusesIds = new ArrayList<>();
        List<String> openStatusesIds = new ArrayList<>();
        List<String> issueTypeIds = new ArrayList<>();
        List<String> exceptionStatusesIds = new ArrayList<>();
        List<Issue> issueList;
        double oldest = -1;
        double youngest = -1;
        double totalIssueAge = 0;
        double issueListSize = 0;
        String youngestIssueKey = "", oldestIssueKey = "", searchQuery = "";

        AgingParameters agingParameters = agingParametersController.getRecordFromAOTableByBoardId(boardId);

        if (agingParameters == null) {
            agingParameters = agingParametersController.getRecordFromAOTableByBoardId("0");
        }

        if (agingParameters != null) {
            closedStatusesIds = convertStringToList(agingParameters.getClosedStatuses().replaceAll(" ", ""));
            openStatusesIds = convertStringToList(agingParameters.getOpenStatuses().replaceAll(" ", ""));
            issueTypeIds = convertStringToList(agingParameters.getIssueTypeId().replaceAll(" ", ""));
            exceptionStatusesIds = convertStringToList(agingParameters.getExceptionStatusesIds().replaceAll(" ", ""));
            // The query is built once and the same string is both searched and returned.
            searchQuery = Utils.prepareIssueAgingJQLForClosed(closedStatusesIds, issueTypeIds, exceptionStatusesIds, startDayOfMonth,
                    endDayOfMonth) + " and " + boardJql;
            issueList = Utils.searchAndReturnList(
                    searchQuery
                    , user);
            issueListSize = issueList.size();
            for (Issue issue : issueList) {
                double issueAge = 0;
                issueAge = calculateClosedIssueAge(issue, closedStatusesIds, openStatusesIds);
                // Same -1 marker and first-wins tie rule as for open issues.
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
        closedAgingDataMap.put("avarage", Double.parseDouble(new DecimalFormat("##.##", DecimalFormatSymbols.getInstance(Locale.ROOT)).format(avarage)));
        closedAgingDataMap.put("totalIssue", issueListSize);
        closedAgingDataMap.put("youngestIssueKey", youngestIssueKey);
        closedAgingDataMap.put("oldestIssueKey", oldestIssueKey);
        closedAgingDataMap.put("searchQuery", searchQuery);

        return closedAgingDataMap;
    }

    /**
     * Sums, for each of six statuses, the days every issue spent there as measured by
     * getDayBetweenStatutesByDateRange, and keeps a per-issue map for each status keyed by issue
     * key. boardJql here is the full query from run, already limited to issues done within the
     * month.
     */
    private Map<String, Object> getStatusTimesDatas(String boardJql, ApplicationUser user, String startDayOfMonth, String endDayOfMonth,String mountName)
            throws ParseException {
        Map<String, Object> statusTimeDataMap = Maps.newHashMap();
        double totalBaAnalysisStatusTime = 0;
        double totalItAnalysisStatusTime = 0;
        double totalDevelopmentStatusTime = 0;
        double totalItTestStatusTime = 0;
        double totalBaTestStatusTime = 0;
        double totalUatStatusTime = 0;

        // One search, after which each issue's change history is read once per status, six times
        // in all.
        List<Issue> issueList = Utils.searchAndReturnList(boardJql, user);
        Map<String,Object> tmpBaAnalysisTimesIssueList = Maps.newHashMap();
        Map<String,Object> tmpItAnalysisTimesIssueList = Maps.newHashMap();
        Map<String,Object> tmpDevelopmentTimesIssueList = Maps.newHashMap();
        Map<String,Object> tmpItTestTimesIssueList = Maps.newHashMap();
        Map<String,Object> tmpBaTestTimesIssueList = Maps.newHashMap();
        Map<String,Object> tmpUatTimesIssueList = Maps.newHashMap();

        for (Issue issue : issueList) {
            // Timestamp.valueOf needs yyyy-[m]m-[d]d hh:mm:ss text; the ISO day strings from run
            // plus a time fit that form. Any other form throws IllegalArgumentException, which is
            // not a ParseException, so run's catch blocks do not handle it.
            double baAnalysisStatusTime = getDayBetweenStatutesByDateRange(issue, Constants.BA_ANALYSIS_STATUS_ID,
                    Timestamp.valueOf(startDayOfMonth + " 00:00:00"), Timestamp.valueOf(endDayOfMonth + " 23:59:00"));
            totalBaAnalysisStatusTime += baAnalysisStatusTime;
            tmpBaAnalysisTimesIssueList.put(issue.getKey(), baAnalysisStatusTime);
            double itAnalysisStatusTime = getDayBetweenStatutesByDateRange(issue, Constants.IT_ANALYSIS_STATUS_ID,
                    Timestamp.valueOf(startDayOfMonth + " 00:00:00"), Timestamp.valueOf(endDayOfMonth + " 23:59:00"));
            totalItAnalysisStatusTime += itAnalysisStatusTime;
            tmpItAnalysisTimesIssueList.put(issue.getKey(), itAnalysisStatusTime);
            double developmentStatusTime = getDayBetweenStatutesByDateRange(issue, Constants.DEVELOPMENT_STATUS_IT,
                    Timestamp.valueOf(startDayOfMonth + " 00:00:00"), Timestamp.valueOf(endDayOfMonth + " 23:59:00"));
            totalDevelopmentStatusTime += developmentStatusTime;
            tmpDevelopmentTimesIssueList.put(issue.getKey(), developmentStatusTime);
            double itTestStatusTime = getDayBetweenStatutesByDateRange(issue, Constants.IT_TEST_STATUS_IT,
                    Timestamp.valueOf(startDayOfMonth + " 00:00:00"), Timestamp.valueOf(endDayOfMonth + " 23:59:00"));
            totalItTestStatusTime += itTestStatusTime;
            tmpItTestTimesIssueList.put(issue.getKey(), itTestStatusTime);
            double baTestStatusTime = getDayBetweenStatutesByDateRange(issue, Constants.BA_TEST_STATUS_IT,
                    Timestamp.valueOf(startDayOfMonth + " 00:00:00"), Timestamp.valueOf(endDayOfMonth + " 23:59:00"));
            totalBaTestStatusTime += baTestStatusTime;
            tmpBaTestTimesIssueList.put(issue.getKey(), baTestStatusTime);
            double uatStatusTime = getDayBetweenStatutesByDateRange(issue, Constants.UAT_STATUS_IT,
                    Timestamp.valueOf(startDayOfMonth + " 00:00:00"), Timestamp.valueOf(endDayOfMonth + " 23:59:00"));
            totalUatStatusTime += uatStatusTime;
            tmpUatTimesIssueList.put(issue.getKey(), uatStatusTime);
        }
        // Totals are sums over all issues, not averages; the per-issue maps go back as objects for
        // run to turn into text.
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
     * Writes one report row for a board, report, type, month and year. The row the lookup returns
     * for the same five values is deleted first, so a rerun replaces that figure instead of adding
     * another.
     */
    private void saveData(String boardId, String boardName, String reportName, String type, int currentMonth,
                          int currentYear, double reportValue, double monthlyData, String additionalInfo) {

        ReportDatas reportDatas = reportDatasController.getRecordFromAOTable(boardId, reportName, type,
                String.valueOf(currentMonth), String.valueOf(currentYear));
        if (reportDatas != null) {
            reportDatasController.deleteRecordFromAOTable(reportDatas);
        }
        ReportDatasObject reportDatasObject = new ReportDatasObject();
        // Integer.parseInt throws NumberFormatException for a non-numeric board id, and nothing
        // here catches it.
        reportDatasObject.setBoardId(Integer.parseInt(boardId));
        reportDatasObject.setBoardName(boardName);
        reportDatasObject.setReportName(reportName);
        reportDatasObject.setDataType(type);
        reportDatasObject.setMonth(currentMonth);
        reportDatasObject.setYear(currentYear);
        reportDatasObject.setData(reportValue);
        reportDatasObject.setMonthlyData(monthlyData);

        // Each of the thirteen types tested keeps the given additional info and any other type
        // gets "-"; every type run passes is among them, so run's texts are stored as given.
        if (type.equalsIgnoreCase("oldest")) {
            reportDatasObject.setAdditionalInfo(additionalInfo);
        } else if (type.equalsIgnoreCase("youngest")) {
            reportDatasObject.setAdditionalInfo(additionalInfo);
        } else if (type.equalsIgnoreCase("avarage")) {
            reportDatasObject.setAdditionalInfo(additionalInfo);
        } else if (type.equalsIgnoreCase("totalIssue")) {
            reportDatasObject.setAdditionalInfo(additionalInfo);
        } else if (type.equalsIgnoreCase("t2m")) {
            reportDatasObject.setAdditionalInfo(additionalInfo);
        } else if (type.equalsIgnoreCase("lt")) {
            reportDatasObject.setAdditionalInfo(additionalInfo);
        } else if (type.equalsIgnoreCase("ct")) {
            reportDatasObject.setAdditionalInfo(additionalInfo);
        } else if (type.equalsIgnoreCase("baAnalysis")) {
            reportDatasObject.setAdditionalInfo(additionalInfo);
        } else if (type.equalsIgnoreCase("itAnalysis")) {
            reportDatasObject.setAdditionalInfo(additionalInfo);
        } else if (type.equalsIgnoreCase("development")) {
            reportDatasObject.setAdditionalInfo(additionalInfo);
        } else if (type.equalsIgnoreCase("itTest")) {
            reportDatasObject.setAdditionalInfo(additionalInfo);
        } else if (type.equalsIgnoreCase("baTest")) {
            reportDatasObject.setAdditionalInfo(additionalInfo);
        } else if (type.equalsIgnoreCase("uat")) {
            reportDatasObject.setAdditionalInfo(additionalInfo);
        } else {
            reportDatasObject.setAdditionalInfo("-");
        }
        reportDatasController.createRecordInAOTable(reportDatasObject);
    }

    /**
     * Measures the days an issue spent in one status, from the first change into it to the first
     * change out of it that moves to a different status, scanning the history in the order
     * getChangeHistories returns it. If either change is missing the result is 0, so an issue
     * created in the status that never re-entered it counts 0. Later visits to the status are not
     * added.
     */
    private double getDayBetweenStatutesByDateRange(Issue issue, String status, Timestamp startDate, Timestamp endDate)
            throws ParseException {
        Timestamp endStatusDate = null, startStatusDate = null;
        boolean isStartStatusDate = false, isEndStatusDate = false;
        double diff = 0;

        List<ChangeHistory> changeHistories = ComponentAccessor.getChangeHistoryManager().getChangeHistories(issue);

        for (ChangeHistory changeHistory : changeHistories) {
            List<ChangeItemBean> changeItemBeans = changeHistory.getChangeItemBeans();

            for (ChangeItemBean changeItemBean : changeItemBeans) {
                if (changeItemBean.getField().equalsIgnoreCase("status")) {
                    // Entry and exit are tested with else-if, so a single change item can set only
                    // one of them.
                    if (status.equalsIgnoreCase(changeItemBean.getTo()) && !isStartStatusDate) {
                        startStatusDate = changeItemBean.getCreated();
                        isStartStatusDate = true;
                    } else if (status.equalsIgnoreCase(changeItemBean.getFrom()) && !isEndStatusDate) {
                        endStatusDate = changeItemBean.getCreated();
                        // A change item whose from and to are equal records its time but does not
                        // end the search, so a later real exit still replaces it.
                        if (!changeItemBean.getFrom().equals(changeItemBean.getTo())) {
                            isEndStatusDate = true;
                        }
                    }
                }
            }
        }

        if (startStatusDate != null && endStatusDate != null) {
            diff = Utils.calculateMinutesBetweenTwoDates(new Date(startStatusDate.getTime()),
                    new Date(endStatusDate.getTime()));
            // Minutes to days: 2160 minutes give 2160 / 1440 = 1.5 days.
            diff = diff / (1440);
        }

        return diff;
    }

    /**
     * Counts the days from the latest move into startStatus that precedes the latest move into
     * endStatus, minus time spent in exception statuses between them. If no such move into
     * startStatus is found but the issue's earliest status was startStatus, the creation date
     * serves as the start; otherwise, or when endStatus was never reached, the result is 0.
     */
    private double getDayBetweenStatutes(Issue issue, String startStatus, String endStatus,
                                         List<String> exceptionStatusList) throws ParseException {

        boolean checkStart = false;
        long exceptionDays = 0;

        Date exceptionDayDate = null;
        Date endStatusDate = null;
        Date startStatusDate = null;
        // firstStatusId ends as the from value of the last status change visited by the backward
        // walk, the status before the issue's first transition; "0" remains when there is none.
        String firstStatusId = "0";

        List<ChangeHistory> changeHistories = ComponentAccessor.getChangeHistoryManager().getChangeHistories(issue);

        int changeHistoryLength = changeHistories.size();

        // Both loops index from the last element to the first, reversing the order the lists come
        // in; the first phase looks for endStatus, the second for startStatus.
        for (int i = (changeHistoryLength) - 1; i > -1; i--) {
            ChangeHistory changeHistory = changeHistories.get(i);
            List<ChangeItemBean> changeItemBeans = changeHistory.getChangeItemBeans();
            int changeItemBeanLength = changeItemBeans.size();

            for (int j = changeItemBeanLength - 1; j > -1; j--) {
                ChangeItemBean changeItemBean = changeItemBeans.get(j);

                if (changeItemBean.getField().equalsIgnoreCase("status")) {
                    firstStatusId = changeItemBean.getFrom();
                    if (!checkStart) {
                        if (changeItemBean.getTo().equalsIgnoreCase(endStatus)) {
                            endStatusDate = new Date(changeItemBean.getCreated().getTime());
                            checkStart = true;
                        }
                    } else {
                        if (changeItemBean.getTo().equalsIgnoreCase(startStatus)) {
                            startStatusDate = new Date(changeItemBean.getCreated().getTime());
                            long diff = Utils.calculateDaysBetweenTwoDates(startStatusDate, endStatusDate);
                            return diff - exceptionDays;
                        }
                    }

                    // Once the end is found, a change into an exception status adds the days from
                    // it to exceptionDayDate, the time of the status change visited just before in
                    // this backward walk, when the issue left that status. This must run before
                    // exceptionDayDate is overwritten below; the start change itself returns
                    // earlier and is never counted as exception time.
                    if (checkStart && exceptionStatusList.contains(changeItemBean.getTo())) {
                        exceptionDays += Utils.calculateDaysBetweenTwoDates(new Date(changeItemBean.getCreated().getTime()), exceptionDayDate);
                    }


                    exceptionDayDate = new Date(changeItemBean.getCreated().getTime());

                }
            }
        }

        // Example: created in startStatus, moved to an exception status at day 3, out of it at day
        // 5 and into endStatus at day 10, with no other move into startStatus. The walk finds the
        // end, counts 2 exception days from the day-3 to the day-5 change, and falls back to the
        // creation date, giving 10 - 2 = 8 when Utils.calculateDaysBetweenTwoDates returns those
        // day counts.
        if (checkStart) {
            if (firstStatusId.equalsIgnoreCase(startStatus)) {
                startStatusDate = new Date(issue.getCreated().getTime());
                long diff = Utils.calculateDaysBetweenTwoDates(startStatusDate, endStatusDate);
                return diff - exceptionDays;
            }
        }
        return 0;
    }

    /**
     * Age of an open issue in days from creation to 23:59 on the month's last day, so the figure
     * describes the issue at month end rather than at the time of the run.
     */
    private double calculateOpenIssueAge(Issue issue, Date currentDate, String endDayOfMount) throws ParseException {
        Date issueCreatedDate = issue.getCreated();

        // The formatter sets no time zone, so the parsed end time is read in the JVM default zone.
        DateFormat f = new SimpleDateFormat("yyyy-MM-dd hh:mm:ss");
        Date dtEndDate = f.parse(endDayOfMount + " 23:59:00");
        return Utils.calculateDaysBetweenTwoDates(issueCreatedDate, dtEndDate);
    }

    /**
     * Days from when an issue opened to when it first reached a closed status, scanning the
     * history in the order getChangeHistories returns it. The open date is the creation date if
     * the first open-related change leaves an open status, or else the time of the first change
     * into an open status. The closed date is the first change into a closed status, and if either
     * date is missing the age is 0.
     */
    private double calculateClosedIssueAge(Issue issue, List<String> closedStatuses, List<String> openStatuses) throws ParseException {
        double issueAge = 0;

        Date issueOpenDate = null, issueClosedDate = null;
        boolean isFetchOpenDate = false;
        boolean isFetchClosedDate = false;

        List<ChangeHistory> changeHistories = ComponentAccessor.getChangeHistoryManager().getChangeHistories(issue);

        int changeHistoryLength = changeHistories.size();

        for (int i = 0; i < changeHistoryLength; i++) {
            ChangeHistory changeHistory = changeHistories.get(i);

            List<ChangeItemBean> changeItemBeans = changeHistory.getChangeItemBeans();

            int changeItemBeanLength = changeItemBeans.size();

            for (int j = 0; j < changeItemBeanLength; j++) {
                ChangeItemBean changeItemBean = changeItemBeans.get(j);

                if (changeItemBean.getField().equalsIgnoreCase("status")) {

                    // Leaving an open status means the issue was open before this change, so the
                    // creation date is taken as the opening; a change straight from an open to a
                    // closed status also sets the closed date in the same step.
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
     * Splits a comma-separated id string into a list. An empty string gives an empty list, empty
     * middle parts stay as "" entries and trailing empty parts are dropped by String.split, so
     * "1,,2," gives ["1", "", "2"]. A null argument throws NullPointerException.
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
