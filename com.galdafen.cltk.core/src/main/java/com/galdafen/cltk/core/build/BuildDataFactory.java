package com.galdafen.cltk.core.build;

import com.galdafen.cltk.core.CLTKCorePlugin;
import com.galdafen.cltk.core.persist.MementoSerializer;
import com.galdafen.cltk.core.persist.SaveParticipant;

import java.util.HashMap;
import java.util.Map;

import org.eclipse.core.resources.IProject;
import org.eclipse.core.runtime.CoreException;
import org.eclipse.core.runtime.Path;

/**
 * Hands out one shared instance of each kind of build data per builder id and project, so the
 * builder, the derived resource manager and the builds of dependent projects all see the same
 * data. This class is singleton.
 */
public class BuildDataFactory {

	private static BuildDataFactory instance;

	/**
	 * Keyed by builder id and project name, then by the kind of data.
	 */
	private Map<String, Map<Class<? extends BuildData>, BuildData>> buildData = new HashMap<String, Map<Class<? extends BuildData>, BuildData>>();

	private Map<String, MementoSerializer> serializers = new HashMap<String, MementoSerializer>();

	/**
	 * Created on first use and never replaced, so build data outlives single builds and is shared
	 * by all projects.
	 */
	public static BuildDataFactory getDefault() {
		if (instance == null) {
			instance = new BuildDataFactory();
		}
		return instance;
	}

	/**
	 * Repeated calls with the same builder id and project return the same object.
	 */
	public BuildSettings createBuildSettings(String builderId, IProject project) {
		BuildData data = getBuildData(BuildSettings.class, builderId, project);
		if (data == null) {
			data = putBuildData(BuildSettings.class, new BuildSettings(), builderId, project);
		}
		return (BuildSettings) data;
	}

	public BuildState createBuildState(String builderId, IProject project) {
		BuildData data = getBuildData(BuildState.class, builderId, project);
		if (data == null) {
			data = putBuildData(BuildState.class, new BuildState(), builderId, project);
		}
		return (BuildState) data;
	}

	public DerivedResourceManager createDerivedResourceManager(String builderId, IProject project) {
		BuildData data = getBuildData(DerivedResourceManager.class, builderId, project);
		if (data == null) {
			data = putBuildData(DerivedResourceManager.class, new DerivedResourceManager(), builderId, project);
		}
		return (DerivedResourceManager) data;
	}

	/**
	 * A new state is saved with the workspace and starts from the one saved in the last session,
	 * when there is one.
	 */
	public PersistentBuildState createPersistentBuildState(String builderId, IProject project) throws CoreException {
		BuildData data = getBuildData(PersistentBuildState.class, builderId, project);
		if (data == null) {
			PersistentBuildState state = new PersistentBuildState();
			// Registered before init runs, so if reading the last session fails, the new state
			// still stays in the factory.
			data = putBuildData(PersistentBuildState.class, state, builderId, project);
			MementoSerializer serializer = new MementoSerializer(SaveParticipant.SaveParticipationKind.PROJECT,
					new Path(builderId).append(project.getName() + ".xml"), state);
			SaveParticipant.create(CLTKCorePlugin.getDefault()).registerPersistableObject(serializer);
			serializers.put(getKey(builderId, project), serializer);
			// Reads the saved state back only when the serializer has an initial location.
			if (serializer.getInitalLocation() != null) {
				serializer.init();
			}
		}
		return (PersistentBuildState) data;
	}

	/**
	 * Forgets every kind of data of the builder on the project and the saved state with it.
	 */
	public void discardBuildData(String builderId, IProject project) throws CoreException {
		String key = getKey(builderId, project);
		// Drops every kind of data at once; later create calls build fresh instances.
		buildData.remove(key);
		MementoSerializer serializer = serializers.remove(key);
		if (serializer != null) {
			SaveParticipant.create(CLTKCorePlugin.getDefault()).removePersistableObject(serializer);
		}
	}

	private static String getKey(String builderId, IProject project) {
		// Example: builder x.y on project P gives the key x.y/P.
		return builderId + "/" + project.getName();
	}

	private BuildData getBuildData(Class<? extends BuildData> kind, String builderId, IProject project) {
		Map<Class<? extends BuildData>, BuildData> projectData = buildData.get(getKey(builderId, project));
		return projectData == null ? null : projectData.get(kind);
	}

	private BuildData putBuildData(Class<? extends BuildData> kind, BuildData data, String builderId, IProject project) {
		String key = getKey(builderId, project);
		Map<Class<? extends BuildData>, BuildData> projectData = buildData.get(key);
		if (projectData == null) {
			projectData = new HashMap<Class<? extends BuildData>, BuildData>();
			buildData.put(key, projectData);
		}
		// Stamps the owner on the data, so shared instances know their builder and project.
		data.setBuilderId(builderId);
		data.setProject(project);
		projectData.put(kind, data);
		return data;
	}

}
