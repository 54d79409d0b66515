/*
 * Renders FreeMarker templates, loaded from the classpath as UTF-8, into a string, using one
 * configuration shared by all calls.
 */
package com.dortenia.mediacenter.core.config;

import freemarker.template.Configuration;
import freemarker.template.Template;

import java.io.StringWriter;
import java.util.HashMap;
import java.util.Map;

/**
 * Renders a FreeMarker template from the classpath.
 */
public class TemplateApplicator {
    /**
     * Prefix for template paths, which are resolved from the classpath root set below.
     */
    public static final String CONFIG_PATH = "com/dortenia/mediacenter/core/config/";

    private static final Configuration configuration = new Configuration(Configuration.VERSION_2_3_33);

    static {
        configuration.setClassForTemplateLoading(TemplateApplicator.class, "/");
        configuration.setDefaultEncoding("UTF-8");
    }

    public static String applyTemplate(String path, Map<String, ?> model) {
        try {
            Template template = configuration.getTemplate(path);
            StringWriter writer = new StringWriter();
            // A null model renders against an empty map rather than failing.
            template.process(model == null ? new HashMap<String, Object>() : model, writer);
            return writer.toString();
        } catch (Exception e) {
            // Any failure, such as a missing template or an error inside it, comes out as an
            // unchecked exception that names the path.
            throw new IllegalStateException("Template " + path + " failed", e);
        }
    }
}
