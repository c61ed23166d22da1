package com.galdafen.cltk.core.source;

import org.eclipse.core.resources.IProject;
import org.eclipse.core.runtime.IPath;

/**
 * Real problem implementation.
 */
public class Problem implements IProblem {
    /**
     * Defaults apply only to what a shorter constructor leaves unset; a severity or message passed
     * as null is stored as null.
     */
    private Severity severity = Severity.INFO;
    private String message = "";
    private IProject project = null;
    private IPath projectRelativePath = null;
    /**
     * -1 marks "not given" for the line and both offsets, so a problem created without them
     * reports -1.
     */
    private int line = -1;
    private int startOffset = -1;
    private int endOffset = -1;

    /**
     * Constructor. Constructs problem with given severity, message and project.
     * 
     * @param severity problem severity
     * @param message problem message
     * @param project project related to the problem
     */
    public Problem(Severity severity, String message, IProject project) {
        this.severity = severity;
        this.message = message;
        this.project = project;
    }

    /**
     * Constructor. Constructs problem with given severity, message, project and project relative path of the file
     * related to the problem.
     * 
     * @param severity problem severity
     * @param message problem message
     * @param project project related to the problem
     * @param projectRelativePath path of the file related to the problem relative to the project
     */
    public Problem(Severity severity, String message, IProject project, IPath projectRelativePath) {
        // Each wider constructor chains to the narrower one, so every field that is not passed
        // keeps its default.
        this(severity, message, project);
        this.projectRelativePath = projectRelativePath;
    }

    /**
     * Constructor. Constructs problem with given severity, message, project, project relative path of the file related
     * to the problem and line number.
     * 
     * @param severity problem severity
     * @param message problem message
     * @param project project related to the problem
     * @param projectRelativePath path of the file related to the problem relative to the project
     * @param line line number of the problem
     */
    public Problem(Severity severity, String message, IProject project, IPath projectRelativePath, int line) {
        this(severity, message, project, projectRelativePath);
        this.line = line;
    }

    /**
     * Constructor. Constructs problem with given severity, message, project, project relative path of the file related
     * to the problem, line number and offsets.
     * 
     * @param severity problem severity
     * @param message problem message
     * @param project project related to the problem
     * @param projectRelativePath path of the file related to the problem relative to the project
     * @param line line number of the problem
     * @param startOffset problem start offset
     * @param endOffset problem end offset
     */
    public Problem(Severity severity, String message, IProject project, IPath projectRelativePath, int line, int startOffset,
            int endOffset) {
        // Offsets are stored as given, with no check that start is at most end or that either
        // falls inside the file.
        this(severity, message, project, projectRelativePath, line);
        this.startOffset = startOffset;
        this.endOffset = endOffset;
    }

    /**
     * {@inheritDoc}
     */
    public IProject getProject() {
        return project;
    }

    /**
     * {@inheritDoc}
     */
    public IPath getProjectRelativePath() {
        return projectRelativePath;
    }

    /**
     * {@inheritDoc}
     */
    public Severity getSeverity() {
        return severity;
    }

    /**
     * {@inheritDoc}
     */
    public String getMessage() {
        return message;
    }

    /**
     * {@inheritDoc}
     */
    public int getLine() {
        return line;
    }

    /**
     * {@inheritDoc}
     */
    public int getEndOffset() {
        return endOffset;
    }

    /**
     * {@inheritDoc}
     */
    public int getStartOffset() {
        return startOffset;
    }

}
