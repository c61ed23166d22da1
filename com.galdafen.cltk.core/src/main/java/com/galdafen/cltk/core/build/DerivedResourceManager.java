/*
 * Marks a builder's output files as derived and deletes them again, either all at once or for one
 * source. markDerivedResources records the outputs per source in the persistent state. It tags
 * each existing output with a persistent property naming the target container that owns it, or the
 * project when none matches. Deletion reads that property back to remove empty parent folders up
 * to the owner.
 */
package com.galdafen.cltk.core.build;

import org.eclipse.core.resources.IContainer;
import org.eclipse.core.resources.IResource;
import org.eclipse.core.resources.IResourceVisitor;
import org.eclipse.core.resources.ResourcesPlugin;
import org.eclipse.core.runtime.CoreException;
import org.eclipse.core.runtime.IPath;
import org.eclipse.core.runtime.Path;
import org.eclipse.core.runtime.QualifiedName;

public class DerivedResourceManager extends BuildData {
	
	protected QualifiedName derivedResourceContainerProperty;
	
	@Override
	public void setBuilderId(String builderId) {
		super.setBuilderId(builderId);
		// The key is qualified by the builder id, so outputs of different builders are kept apart.
		derivedResourceContainerProperty = new QualifiedName(getBuilderId(), "derivedResourceContainer");
	}
	
	public void markDerivedResources(IPath source, IPath[] resources) throws CoreException {
		PersistentBuildState persistentBuildState = BuildDataFactory.getDefault().createPersistentBuildState(getBuilderId(), getProject());
		BuildSettings buildSettings = BuildDataFactory.getDefault().createBuildSettings(getBuilderId(), getProject());
		
		persistentBuildState.addDerivedResources(source, resources);
		
		for (IPath path : resources) {
			IResource resource = CLTKIncrementalProjectBuilder.pathToResource(path);
			if ((resource == null) || !resource.isAccessible()) {
				continue;
			}
			
			resource.setDerived(true);
			
			IContainer container = null;
			
			// The first source container whose target container is a prefix of the output path
			// wins.
			for (IContainer sourceContainer : buildSettings.getSourceContainers()) {
				IContainer targetContainer = buildSettings.getTargetContainer(sourceContainer);
				if (targetContainer != null && targetContainer.getFullPath().isPrefixOf(path)) {
					container = targetContainer;
					break;
				}
			}
			
			if (container == null) {
				container = getProject();
			}
			
			String portableContainerPath = container.getFullPath().toPortableString();
			
			resource.setPersistentProperty(derivedResourceContainerProperty, portableContainerPath);
		}
	}
	
	private void deleteDerivedResource(IResource resource) throws CoreException {
		if (resource == null || !resource.isAccessible()) {
			return;
		}
		
		IResource ownerContainer = null;
		
		String ownerContainerPath = resource.getPersistentProperty(derivedResourceContainerProperty);
		
		if (ownerContainerPath != null) {
			IPath fullPath = Path.fromPortableString(ownerContainerPath);
			ownerContainer = ResourcesPlugin.getWorkspace().getRoot().findMember(fullPath);
		}
		
		// Parent folders are pruned only when the recorded owner still exists and contains the
		// resource; otherwise only the file is deleted.
		boolean processContainers =
			(ownerContainer != null) &&
			ownerContainer.isAccessible() &&
			ownerContainer.getFullPath().isPrefixOf(resource.getFullPath());
		
		IContainer current = resource.getParent();
		
		// delete resource
		resource.delete(true, null);
		
		// delete all empty containers up to container that contains resource
		if (processContainers) {
			// Stops at the first non-empty folder or at the owner, which is never deleted.
			// Example: owner /p/bin and file /p/bin/a/b/x.o as its only content; b and then a are
			// deleted, and bin stays.
			while ((current.members().length == 0) && !current.equals(ownerContainer)) {
				IContainer parent = current.getParent();
				
				current.delete(true, null);
				
				current = parent;
			}
		}
	}
	
	public void deleteDerivedResources() throws CoreException {
		getProject().accept(new IResourceVisitor() {
			@Override
			public boolean visit(IResource resource) throws CoreException {
				if (resource.getType() == IResource.FILE) {
					// Only files that carry the property are deleted, so files this builder never
					// marked stay.
					if (resource.getPersistentProperty(derivedResourceContainerProperty) != null) {
						deleteDerivedResource(resource);
					}
					return false;
				}
				return true;
			}
		});
	}

	/**
	 * Outputs recorded for the source that no longer exist are skipped by deleteDerivedResource.
	 */
	public void deleteDerivedResources(IPath source) throws CoreException {
		PersistentBuildState persistentBuildState = BuildDataFactory.getDefault().createPersistentBuildState(getBuilderId(), getProject());
		
		for (IPath derivedResourcePath : persistentBuildState.getDerivedResources(source)) {
			IResource derivedResource = ResourcesPlugin.getWorkspace().getRoot().findMember(derivedResourcePath);
			deleteDerivedResource(derivedResource);
		}
	}

}
