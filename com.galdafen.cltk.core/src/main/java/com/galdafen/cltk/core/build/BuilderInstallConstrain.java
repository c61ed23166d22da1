package com.galdafen.cltk.core.build;

import org.eclipse.core.runtime.CoreException;
import org.eclipse.core.runtime.IConfigurationElement;

/**
 * Tells which builders a builder must be installed before, from the installBefore children of its
 * element in the extension point {@code com.galdafen.cltk.core.builders}. This class is singleton.
 */
public class BuilderInstallConstrain {

	private static BuilderInstallConstrain instance;

	public static BuilderInstallConstrain getDefault() {
		if (instance == null) {
			instance = new BuilderInstallConstrain();
		}
		return instance;
	}

	/**
	 * An element without installBefore children gives an empty array; a child without builderId
	 * gives a null entry.
	 */
	public String[] getInstallBefore(String builderId) throws CoreException {
		// Throws a CoreException when the builder id is not configured.
		IConfigurationElement[] children = BuildersConfuguration.getDefault().getBuilderElement(builderId)
				.getChildren("installBefore");
		String[] result = new String[children.length];
		for (int i = 0; i < children.length; ++i) {
			result[i] = children[i].getAttribute("builderId");
		}
		return result;
	}

}
