/*
 * Turns each reported problem into a marker of one configured type. The marker goes on the
 * resource the problem names, or on the fallback resource when the project has no such member.
 * processProblem first asks checkDuplicate whether an equal marker already exists and skips the
 * problem if one does; otherwise it creates the marker and copies severity, message, line and
 * offsets onto it.
 */
package com.galdafen.cltk.core.build;

import com.galdafen.cltk.core.source.AbstractProblemProcessor;
import com.galdafen.cltk.core.source.IProblem;

import org.eclipse.core.resources.IMarker;
import org.eclipse.core.resources.IResource;
import org.eclipse.core.runtime.CoreException;

public class ProblemMarkerBuilder extends AbstractProblemProcessor {

	private IResource defaultResource;

	private String markerType;

	public ProblemMarkerBuilder(IResource defaultResource, String markerType) {
		super();
		this.defaultResource = defaultResource;
		this.markerType = markerType;
	}
	
	/**
	 * Returns false when the resource already carries a marker of exactly this type, not a
	 * subtype, with the same message, line, start and end; otherwise true. A missing line or
	 * offset attribute reads as -1, so a problem with line -1 matches a marker that never had a
	 * line set.
	 */
	private boolean checkDuplicate(IProblem problem) throws CoreException {
		IResource resource = problem.getProject().findMember(
				problem.getProjectRelativePath());
		if (resource == null) {
			resource = defaultResource;
		}
		for (IMarker marker : resource.findMarkers(markerType, false,
				IResource.DEPTH_ZERO)) {
			String attribute = marker.getAttribute(IMarker.MESSAGE,
					(String) null);
			if (problem.getMessage().equals(attribute)) {
				int lineNumber = marker.getAttribute(IMarker.LINE_NUMBER, -1);
				if (problem.getLine() == lineNumber) {
					int charStart = marker.getAttribute(IMarker.CHAR_START, -1);
					if (problem.getStartOffset() == charStart) {
						int charEnd = marker.getAttribute(IMarker.CHAR_END, -1);
						if (problem.getEndOffset() == charEnd) {
							return false;
						}
					}
				}
			}
		}
		return true;
	}

	@Override
	public void processProblem(IProblem problem) throws CoreException {
		if (!checkDuplicate(problem)) {
			return;
		}
		IResource resource = problem.getProject().findMember(
				problem.getProjectRelativePath());
		if (resource == null) {
			resource = defaultResource;
		}
		IMarker marker = resource.createMarker(markerType);
		switch (problem.getSeverity()) {
		case INFO:
			marker.setAttribute(IMarker.SEVERITY, IMarker.SEVERITY_INFO);
			break;
		case WARNING:
			marker.setAttribute(IMarker.SEVERITY, IMarker.SEVERITY_WARNING);
			break;
		case ERROR:
			marker.setAttribute(IMarker.SEVERITY, IMarker.SEVERITY_ERROR);
			break;
		// Other severities leave the marker without a severity attribute.
		default:
			break;
		}
		marker.setAttribute(IMarker.MESSAGE, problem.getMessage());
		int line = problem.getLine();
		// -1 means unknown, so the attribute is left unset, which checkDuplicate later reads back
		// as -1.
		if (line != -1) {
			marker.setAttribute(IMarker.LINE_NUMBER, line);
		}
		int startOffset = problem.getStartOffset();
		if (startOffset != -1) {
			marker.setAttribute(IMarker.CHAR_START, startOffset);
		}
		int endOffset = problem.getEndOffset();
		if (endOffset != -1) {
			marker.setAttribute(IMarker.CHAR_END, endOffset);
		}
	}

}
