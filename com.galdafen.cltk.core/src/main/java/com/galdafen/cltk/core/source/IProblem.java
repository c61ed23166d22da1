package com.galdafen.cltk.core.source;

import org.eclipse.core.resources.IProject;
import org.eclipse.core.runtime.IPath;

/**
 * Represents problems that occurs during source code processing.
 */
public interface IProblem {
    /**
     * Declaration order matters: AbstractProblemProcessor compares severities by ordinal to track
     * the worst one.
     */
    public enum Severity {
        INFO, WARNING, ERROR
    };

    /**
     * Returns project related to the problem
     * 
     * @return project related to the problem
     */
    IProject getProject();

    /**
     * Returns path of the file related to the problem
     * 
     * @return path of the file related to the problem
     */
    IPath getProjectRelativePath();

    /**
     * Returns severity of the problem
     * 
     * @return severity of the problem
     */
    Severity getSeverity();

    /**
     * Returns message of the problem
     * 
     * @return message of the problem
     */
    String getMessage();

    /**
     * Returns number of the line where problem occurs
     * 
     * @return number of the line where problem occurs
     */
    int getLine();

    /**
     * Returns start offset of the problem
     * 
     * @return start offset of the problem
     */
    int getStartOffset();

    /**
     * Returns end offset of the problem
     * 
     * @return end offset of the problem
     */
    int getEndOffset();
}
