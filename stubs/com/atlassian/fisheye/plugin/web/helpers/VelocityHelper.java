package com.atlassian.fisheye.plugin.web.helpers;

import java.io.*;
import java.util.Map;

import org.apache.velocity.VelocityContext;
import org.apache.velocity.app.VelocityEngine;

/** Stand-in for the host's template renderer, on Apache Velocity with templates from the classpath. */
public class VelocityHelper {
    private final VelocityEngine engine = new VelocityEngine();

    public VelocityHelper() {
        engine.setProperty("resource.loaders", "classpath");
        engine.setProperty("resource.loader.classpath.class", "org.apache.velocity.runtime.resource.loader.ClasspathResourceLoader");
    }

    public void renderVelocityTemplate(String templatePath, Map<String, Object> context, Writer writer) throws IOException {
        engine.getTemplate(templatePath).merge(new VelocityContext(context), writer);
    }

    public void renderVelocityTemplate(InputStream template, Map<String, Object> context, Writer writer) throws IOException {
        engine.evaluate(new VelocityContext(context), writer, "template", new InputStreamReader(template, "UTF-8"));
    }
}
