/*
 * The host stand-in's settings: stub.properties from the class path, each key overridable with
 * -Dkey=value. Not part of the plugin.
 */
package stub;

import java.io.IOException;
import java.io.InputStream;
import java.util.Properties;

public final class Settings
{
    private static final Properties PROPERTIES = new Properties();

    static
    {
        try (InputStream in = Settings.class.getResourceAsStream("/stub.properties"))
        {
            PROPERTIES.load(in);
        }
        catch (IOException | NullPointerException e)
        {
            throw new IllegalStateException("stub.properties is missing from the class path", e);
        }
    }

    private Settings()
    {
    }

    public static String get(String key)
    {
        return System.getProperty(key, PROPERTIES.getProperty(key));
    }

    public static Properties all()
    {
        Properties merged = new Properties();
        merged.putAll(PROPERTIES);
        for (String key : PROPERTIES.stringPropertyNames())
        {
            merged.setProperty(key, get(key));
        }
        return merged;
    }
}
