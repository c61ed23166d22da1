package com.galdafen.cltk.core;

import org.eclipse.core.runtime.CoreException;
import org.eclipse.core.runtime.IStatus;
import org.eclipse.core.runtime.Plugin;
import org.eclipse.core.runtime.Status;

/**
 * Logs errors to the log of one plug-in and throws core exceptions with its id.
 */
public class LogUtils {
    private final Plugin plugin;

    /**
     * Constructor. Constructs log utilities for the given plug-in.
     * 
     * @param plugin plug-in whose log and id are used
     */
    public LogUtils(Plugin plugin) {
        this.plugin = plugin;
    }

    /**
     * Logs an unexpected exception.
     * 
     * @param e exception to log
     */
    public void logInternalError(Throwable e) {
        logErrorMessage("Internal error", e);
    }

    /**
     * Logs an error message.
     * 
     * @param message error message
     * @param e exception to log, may be <code>null</code>
     */
    public void logErrorMessage(String message, Throwable e) {
        // The status has ERROR severity and this plug-in's id; with a null e it is logged without
        // an exception.
        plugin.getLog().log(createErrorStatus(message, e));
    }

    /**
     * Throws a core exception with an error status.
     * 
     * @param message error message
     * @param e cause, may be <code>null</code>
     * @throws CoreException always
     */
    public void throwCoreException(String message, Throwable e) throws CoreException {
        // Never returns normally; callers that must return a value still need a dummy return after
        // it, as getBuilderElement has.
        throw new CoreException(createErrorStatus(message, e));
    }

    private IStatus createErrorStatus(String message, Throwable e) {
        // The bundle's symbolic name serves as the plug-in id of every status built here.
        return new Status(IStatus.ERROR, plugin.getBundle().getSymbolicName(), message, e);
    }
}
