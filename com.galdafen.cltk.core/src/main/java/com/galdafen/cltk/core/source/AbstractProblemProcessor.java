package com.galdafen.cltk.core.source;

import com.galdafen.cltk.core.source.IProblem.Severity;

import org.eclipse.core.resources.IProject;
import org.eclipse.core.runtime.CoreException;
import org.eclipse.core.runtime.IPath;

/**
 * Base class for every problem processor. This class also automatically updates maximum problem severity level.
 */
public abstract class AbstractProblemProcessor implements IProblemProcessor {
    /**
     * Starts at the lowest level, so a processor that never received a problem reports INFO, as
     * the interface promises.
     */
    private Severity severity = Severity.INFO;

    /**
     * {@inheritDoc}
     */
    public Severity getProblemSeverity() {
        return severity;
    }

    /**
     * {@inheritDoc}
     */
    public void processProblem(Severity severity, String message, IProject project) throws CoreException {
        updateSeverityAndProcessProblem(new Problem(severity, message, project));
    }

    /**
     * {@inheritDoc}
     */
    public void processProblem(Severity severity, String message, IProject project, IPath path) throws CoreException {
        updateSeverityAndProcessProblem(new Problem(severity, message, project, path));
    }

    /**
     * {@inheritDoc}
     */
    public void processProblem(Severity severity, String message, IProject project, IPath path, int line) throws CoreException {
        updateSeverityAndProcessProblem(new Problem(severity, message, project, path, line));
    }

    /**
     * {@inheritDoc}
     */
    public void processProblem(Severity severity, String message, IProject project, IPath path, int line, int startOffset,
            int endOffset) throws CoreException {
        updateSeverityAndProcessProblem(new Problem(severity, message, project, path, line, startOffset, endOffset));
    }

    /**
     * Updates severity and processes given problem
     * 
     * @param problem problem to process
     * @throws CoreException is case of error
     * @see #processProblem(IProblem)
     */
    private void updateSeverityAndProcessProblem(IProblem problem) throws CoreException {
        // Relies on the declaration order of Severity (INFO < WARNING < ERROR); a problem no worse
        // than the current level leaves it unchanged.
        if (problem.getSeverity().compareTo(severity) > 0) {
            severity = problem.getSeverity();
        }

        // The level is raised before the subclass runs, so it already counts this problem even if
        // processing then throws CoreException.
        processProblem(problem);
    }

    /**
     * Actually processes given problem
     * 
     * @param problem problem to process
     * @throws CoreException in case of error
     */
    public abstract void processProblem(IProblem problem) throws CoreException;
}
