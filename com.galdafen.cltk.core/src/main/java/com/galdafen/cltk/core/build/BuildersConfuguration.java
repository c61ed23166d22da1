/*
 * Looks up a builder's element in the extension registry by its id and reads single attributes
 * from it. Each getter scans the extension point's elements again on every call, and nothing is
 * cached. getDefault creates the one instance lazily on its first call. Other classes read the
 * extension, processor and marker settings of a builder here, and BuilderInstallConstrain reads
 * the element's children.
 */
package com.galdafen.cltk.core.build;

import com.galdafen.cltk.core.CLTKCorePlugin;

import org.eclipse.core.runtime.CoreException;
import org.eclipse.core.runtime.IConfigurationElement;
import org.eclipse.core.runtime.Platform;

/**
 * Reads the configuration of builders registered via the extension point
 * {@code com.galdafen.cltk.core.builders}: one builder element per builder id. This class is
 * singleton.
 */
public class BuildersConfuguration {

	public static final String EXTENSION_NAME = "builders";

	private static BuildersConfuguration instance;

	public static BuildersConfuguration getDefault() {
		if (instance == null) {
			instance = new BuildersConfuguration();
		}
		return instance;
	}

	/**
	 * Each getter returns null when the matching element lacks the attribute, which is what
	 * IConfigurationElement.getAttribute does.
	 */
	public String getSourceProcessorId(String builderId) throws CoreException {
		return getBuilderElement(builderId).getAttribute("sourceProcessor");
	}

	public String getBuildProblemMarkerType(String builderId) throws CoreException {
		return getBuilderElement(builderId).getAttribute("buildProblemMarkerType");
	}

	public String getBuildRequirementsProblemMarkerType(String builderId) throws CoreException {
		return getBuilderElement(builderId).getAttribute("buildRequirementsProblemMarkerType");
	}

	public String getSourceExtension(String builderId) throws CoreException {
		return getBuilderElement(builderId).getAttribute("sourceExtension");
	}

	/**
	 * Fails with an ERROR status when no builder element has the id.
	 */
	IConfigurationElement getBuilderElement(String builderId) throws CoreException {
		for (IConfigurationElement element : Platform.getExtensionRegistry().getConfigurationElementsFor(
				"com.galdafen.cltk.core", EXTENSION_NAME)) {
			// Only elements named builder count. The first one in registry order whose id matches
			// is returned, so a later element with the same id is never seen.
			if ("builder".equals(element.getName()) && builderId.equals(element.getAttribute("id"))) {
				return element;
			}
		}
		// throwCoreException always throws, so the return below is never reached.
		CLTKCorePlugin.getLogUtils().throwCoreException("There is no " + builderId + " builder configured", null);
		return null;
	}

}
