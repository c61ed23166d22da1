package com.galdafen.cltk.ui;

import com.galdafen.cltk.core.LogUtils;

import org.eclipse.ui.plugin.AbstractUIPlugin;
import org.osgi.framework.BundleContext;

/**
 * Activator of the UI plug-in.
 */
public class CLTKUIPlugin extends AbstractUIPlugin {
    /**
     * Set while the plug-in is started.
     */
    private static CLTKUIPlugin plugin;
    private static LogUtils logUtils;

    /**
     * {@inheritDoc}
     */
    public void start(BundleContext context) throws Exception {
        super.start(context);
        plugin = this;
        // The log utilities are not cleared in stop, so getLogUtils still returns them after the
        // plug-in stops. Before the first start it returns null.
        logUtils = new LogUtils(this);
    }

    /**
     * {@inheritDoc}
     */
    public void stop(BundleContext context) throws Exception {
        plugin = null;
        super.stop(context);
    }

    /**
     * Returns the shared instance.
     * 
     * @return the shared instance
     */
    public static CLTKUIPlugin getDefault() {
        // Null before start and after stop.
        return plugin;
    }

    /**
     * Returns log utilities that report in the name of this plug-in.
     * 
     * @return log utilities of this plug-in
     */
    public static LogUtils getLogUtils() {
        return logUtils;
    }
}
