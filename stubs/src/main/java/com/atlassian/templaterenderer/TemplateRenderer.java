/*
 * Stand-in for the host's API type of this name, written for the Sprint Health stand-in from the
 * plugin's own calls. It is not the host's code; it holds only the members the plugin uses.
 */
package com.atlassian.templaterenderer;

import java.io.IOException;
import java.io.Writer;
import java.util.Map;
import java.util.Properties;

import org.apache.velocity.VelocityContext;
import org.apache.velocity.app.VelocityEngine;

public class TemplateRenderer
{
    private final VelocityEngine engine;

    public TemplateRenderer()
    {
        Properties properties = new Properties();
        properties.setProperty("resource.loader", "class");
        properties.setProperty("class.resource.loader.class", "org.apache.velocity.runtime.resource.loader.ClasspathResourceLoader");
        properties.setProperty("input.encoding", "UTF-8");
        properties.setProperty("output.encoding", "UTF-8");
        properties.setProperty("runtime.log.logsystem.class", "org.apache.velocity.runtime.log.NullLogChute");
        engine = new VelocityEngine(properties);
        engine.init();
    }

    /** Renders a template from the class path, such as /templates/topscreens/x.vm. */
    public void render(String templateName, Map<String, Object> context, Writer writer) throws IOException
    {
        String name = templateName.startsWith("/") ? templateName.substring(1) : templateName;
        engine.mergeTemplate(name, "UTF-8", new VelocityContext(context), writer);
        writer.flush();
    }
}
