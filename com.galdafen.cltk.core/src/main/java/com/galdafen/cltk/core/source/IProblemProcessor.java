package com.galdafen.cltk.core.source;

import com.galdafen.cltk.core.source.IProblem.Severity;

import org.eclipse.core.resources.IProject;
import org.eclipse.core.runtime.CoreException;
import org.eclipse.core.runtime.IPath;

/**
 * Something that can process problems that occur during source code processing.
 */
public interface IProblemProcessor {
    /**
     * Returns severity of the worst problem: INFO, if no problems, WARNING - if there is at least one problem with
     * WARNING severity and no problems with ERROR severity, ERROR - if there is at least one problem with ERROR
     * severity.
     * 
     * @return severity of the worst problem
     * @see Severity
     */
    Severity getProblemSeverity();

    /**
     * Processes problem with given parameters.
     * 
     * @param severity problem severity
     * @param message problem message
     * @param project project related to the problem
     * @throws CoreException in case of error
     */
    void processProblem(Severity severity, String message, IProject project) throws CoreException;

    /**
     * Processes problem with given parameters.
     * 
     * @param severity problem severity
     * @param message problem message
     * @param project project related to the problem
     * @param path path of the file related to the problem
     * @throws CoreException in case of error
     */
    void processProblem(Severity severity, String message, IProject project, IPath path) throws CoreException;

    /**
     * Processes problem with given parameters.
     * 
     * @param severity problem severity
     * @param message problem message
     * @param project project related to the problem
     * @param path path of the file related to the problem
     * @param line number of the line related to the problem
     * @throws CoreException in case of error
     */
    void processProblem(Severity severity, String message, IProject project, IPath path, int line) throws CoreException;

    /**
     * Processes problem with given parameters.
     * 
     * @param severity problem severity
     * @param message problem message
     * @param project project related to the problem
     * @param path path of the file related to the problem
     * @param line number of the line related to the problem
     * @param startOffset start offset of the problem
     * @param endOffset end offset of the problem
     * @throws CoreException in case of error
     */
    void processProblem(Severity severity, String message, IProject project, IPath path, int line, int startOffset,
            int endOffset) throws CoreException;

    /**
     * Processes problem.
     * 
     * @param problem problem to process
     * @throws CoreException in case of error
     */
    void processProblem(IProblem problem) throws CoreException;
}
