/*
 * Loads plugin configuration from a properties file on the classpath and exposes its values as
 * string constants. Each constant is filled during class initialization: getProperties returns the
 * loaded Properties, reading the file on its first call and reusing it afterwards, and
 * getPropertyValue looks up one key in it. A missing key, or a file that cannot be read, leaves
 * the constant null instead of stopping class loading.
 */
package com.solvarel.jira.util;

import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.PrintWriter;
import java.io.Reader;
import java.io.StringWriter;
import java.util.Calendar;
import java.util.Date;
import java.util.Properties;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class Constants {

    /**
     * Null until the first getProperties call, which forces the first read from the file.
     */
    private static Date lastUpdateDate;
    private static Properties properties;


    private static final String PROPERTIES_FILE_PATH = "/pluginconfigProd.properties";

    /**
     * Declared above the constants so it is already initialized if a lookup made during their
     * initialization fails and needs to log.
     */
    private static final Logger log = LoggerFactory.getLogger(Constants.class);


    /**
     * Static initializers run once, top to bottom, when the class loads; these final values keep
     * what was read then, whatever later reloads bring.
     */
    public static final String SPRINT_CF_ID = getPropertyValue(getProperties(), "sprint.cf.id");
    public static final String STORY_POINT_CF_ID = getPropertyValue(getProperties(), "story.point.cf.id");
    public static final String TALEP_TURU_CF_ID = getPropertyValue(getProperties(), "talep.turu.cf.id");
    public static final String PROJE_SUPPORT_CF_ID = getPropertyValue(getProperties(), "proje.support.cf.id");
    public static final String ILGILI_PROJE_CF_ID = getPropertyValue(getProperties(), "ilgili.proje.cf.id");
    public static final String SERVICE_USER_NAME = getPropertyValue(getProperties(), "service.user.name");
    public static final String TASK_IT_ID = getPropertyValue(getProperties(), "task.issue.type.id");
    public static final String STORY_IT_ID = getPropertyValue(getProperties(), "story.issue.type.id");
    public static final String HATA_IT_ID = getPropertyValue(getProperties(), "hata.issue.type.id");
    public static final String ABAP_GELISTIRME_IT_ID = getPropertyValue(getProperties(), "abap.gelistirme.subtask.id");
    public static final String ANDROID_GELISTIRME_IT_ID = getPropertyValue(getProperties(), "android.gelistirme.subtask.id");
    public static final String BA_ANALIZ_IT_ID = getPropertyValue(getProperties(), "ba.analiz.subtask.id");
    public static final String BA_TEST_IT_ID = getPropertyValue(getProperties(), "ba.test.subtask.id");
    public static final String CODE_INSPECTOR_IT_ID = getPropertyValue(getProperties(), "code.inspector.subtask.id");
    public static final String DOCUMENTATION_IT_ID = getPropertyValue(getProperties(), "documentation.subtask.id");
    public static final String FD_IT_ID = getPropertyValue(getProperties(), "fd.subtask.id");
    public static final String IT_ANALIZ_IT_ID = getPropertyValue(getProperties(), "it.analiz.subtask.id");
    public static final String IT_TEST_IT_ID = getPropertyValue(getProperties(), "it.test.subtask.id");
    public static final String KKT_IT_ID = getPropertyValue(getProperties(), "kkt.subtask.id");
    public static final String DONE_STATUS_ID = getPropertyValue(getProperties(), "done.status.id");
    public static final String CANCELED_STATUS_ID = getPropertyValue(getProperties(), "canceled.status.id");
    public static final String CANCELLED_STATUS_ID = getPropertyValue(getProperties(), "cancelled.status.id");
    public static final String IN_PROGRESS_STATUS_ID = getPropertyValue(getProperties(), "in.progress.status.id");
    public static final String BA_ANALYSIS_STATUS_ID = getPropertyValue(getProperties(), "ba.analysis.status.id");
    public static final String IT_ANALYSIS_STATUS_ID = getPropertyValue(getProperties(), "it.analysis.status.id");
    public static final String DEVELOPMENT_STATUS_IT = getPropertyValue(getProperties(), "development.status.id");
    public static final String IT_TEST_STATUS_IT = getPropertyValue(getProperties(), "it.test.status.id");
    public static final String BA_TEST_STATUS_IT = getPropertyValue(getProperties(), "ba.test.status.id");
    public static final String UAT_STATUS_IT = getPropertyValue(getProperties(), "uat.status.id");
    public static final String DEMAND_CANCEL_STATUS_IT = getPropertyValue(getProperties(), "demand.cancel.status.id");
    public static final String TIQ_DEFAULT_USER = getPropertyValue(getProperties(), "tiq.default.user");
    public static final String TIQ_DEFAULT_PASS = getPropertyValue(getProperties(), "tiq.default.user.password");
    public static final String TIQ_URL = getPropertyValue(getProperties(), "tiq.url");


    /**
     * Worked example: a load at 10:00 is reused at 10:59 and replaced by a call at 11:00:01, since
     * only a gap above 3,600,000 ms triggers a read.
     */
    private static Properties getProperties() {

        Date now = Calendar.getInstance().getTime();

        // reload the properties file when it was last read more than an hour ago
        if(lastUpdateDate == null || now.getTime() - lastUpdateDate.getTime() > 3600000L){
            // The new Properties are stored before the timestamp is updated, so the timestamp
            // marks a completed load.
            setProperties(getPropertiesFromPath());

            lastUpdateDate = now;
        }

        return properties;
    }

    private static void setProperties(Properties properties) {
        Constants.properties = properties;
    }


    /**
     * getProperty returns null for an absent key; any exception is logged with its full stack
     * trace and also yields null, so callers must expect null either way.
     */
    private static String getPropertyValue(Properties properties, String key) {


        String propValue = null;

        try {
            propValue = properties.getProperty(key);
        }catch (Exception e){
            StringWriter stack = new StringWriter();
            e.printStackTrace(new PrintWriter(stack));
            log.error(stack.toString());
        }

        return propValue;
    }


    /**
     * The leading slash resolves the path from the classpath root, not from this class's package;
     * on any error an empty Properties is returned, for example a missing resource makes
     * getResourceAsStream return null, the reader constructor throws, and every constant ends up
     * null.
     */
    private static Properties getPropertiesFromPath() {

        Properties props = new Properties();

        try {
            InputStream inputStream = Constants.class.getResourceAsStream(PROPERTIES_FILE_PATH);
            // Reading through a UTF-8 reader keeps non-ASCII values intact, whereas
            // Properties.load on a raw stream decodes bytes as ISO-8859-1.
            Reader reader = new InputStreamReader(inputStream, "UTF-8");
            props.load(reader);

            inputStream.close();

        } catch (Exception e) {
            StringWriter stack = new StringWriter();
            e.printStackTrace(new PrintWriter(stack));
            log.error(stack.toString());
        }

        return props;
    }

}
