package com.galdafen.cltk.core;

import org.eclipse.core.runtime.Plugin;
import org.osgi.framework.BundleContext;

/**
 * Activator of the core plug-in.
 */
public class CLTKCorePlugin extends Plugin {
    /**
     * Set while the plug-in is started.
     */
    private static CLTKCorePlugin plugin;
    private static LogUtils logUtils;

    /**
     * {@inheritDoc}
     */
    public void start(BundleContext context) throws Exception {
        super.start(context);
        // Set only after super.start returns, so getDefault returns null until the bundle has
        // started; stop clears it before super.stop.
        plugin = this;
        // Created on every start, so messages carry the id of the running bundle.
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
    public static CLTKCorePlugin getDefault() {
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
