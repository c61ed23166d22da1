/*
 * Lets a caller build a set of source resources within a project.
 */
package com.galdafen.cltk.core.build;

import org.eclipse.core.resources.IProject;
import org.eclipse.core.resources.IResource;

public interface IResourceBuilder {
	
	void build(IProject project, IResource[] sourceResources);

}
