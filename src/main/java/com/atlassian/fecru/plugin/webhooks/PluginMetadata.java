/*
 * Gives the plug-in's classes one shared logger, and gives templates a single shared instance
 * through instance().
 */
package com.atlassian.fecru.plugin.webhooks;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/** The plug-in's log, and the plug-in as templates see it. */
public class PluginMetadata {
    public static final Logger LOG = LoggerFactory.getLogger(PluginMetadata.class);
    private static final PluginMetadata INSTANCE = new PluginMetadata();

    public static PluginMetadata instance() { return INSTANCE; }
}
