/*
 * Ties serializers to the workspace save cycle, with one instance per plugin. Registering a
 * serializer resolves the file it loads from through the current save context or the plugin's last
 * saved state. During saving, each serializer chosen by save kind writes to a file named with the
 * save number under the plugin's state location, and its key is mapped to that file. doneSaving
 * then deletes the previous file and makes the new one the load location, while rollback deletes
 * the new files and restores the old mapping; the workspace calls prepareToSave, saving and then
 * doneSaving or rollback.
 */
package com.galdafen.cltk.core.persist;

import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;

import org.eclipse.core.resources.ISaveContext;
import org.eclipse.core.resources.ISaveParticipant;
import org.eclipse.core.resources.ISavedState;
import org.eclipse.core.resources.ResourcesPlugin;
import org.eclipse.core.runtime.CoreException;
import org.eclipse.core.runtime.IPath;
import org.eclipse.core.runtime.Plugin;

public final class SaveParticipant implements ISaveParticipant {

	/**
	 * Static and shared by all plugins, so repeated create calls for one plugin reach the same
	 * instance and its registered serializers.
	 */
	private static Map<Plugin, SaveParticipant> pluginToSaveParticipant = new HashMap<Plugin, SaveParticipant>();

	private Plugin plugin;

	private ISavedState lastState;

	private ISaveContext saveContext;

	/**
	 * Every registered serializer; each save picks from this set by participation kind.
	 */
	private Set<Serializer> persistableObjects = new HashSet<Serializer>();

	private boolean isSavingParticipant(Serializer serializer, ISaveContext context) {
		// A full save includes every serializer. A project save includes kinds ordered up to
		// PROJECT, so SNAPSHOT and PROJECT but not FULL, since PROJECT compared with FULL gives
		// -1. A snapshot includes only SNAPSHOT.
		if (context.getKind() == ISaveContext.FULL_SAVE) {
			return true;
		}
		if (context.getKind() == ISaveContext.PROJECT_SAVE) {
			return SaveParticipationKind.PROJECT.compareTo(serializer.saveParticipationKind) >= 0;
		}
		if (context.getKind() == ISaveContext.SNAPSHOT) {
			return SaveParticipationKind.SNAPSHOT.equals(serializer.saveParticipationKind);
		}
		return false;
	}

	/**
	 * Inserts the save number before the extension: key dir/state.xml with save number 3 becomes
	 * dir/state3.xml under the plugin's state location.
	 */
	private IPath getSaveLocation(IPath uniqPath, int saveNumber) {
		String ext = uniqPath.getFileExtension();
		String basename = uniqPath.removeFileExtension().lastSegment();
		IPath filename = uniqPath.removeLastSegments(1).append(
				basename + Integer.toString(saveNumber)).addFileExtension(ext);
		return plugin.getStateLocation().append(filename);
	}

	private SaveParticipant() {
		// do nothing
	}

	/*
	 * One instance per plugin.
	 */
	public static SaveParticipant create(Plugin plugin) throws CoreException {
		SaveParticipant instance = pluginToSaveParticipant.get(plugin);
		if (instance == null) {
			instance = new SaveParticipant();
			instance.plugin = plugin;
			pluginToSaveParticipant.put(plugin, instance);
			// The returned state comes from the plugin's previous session and is kept for
			// resolving load locations.
			instance.lastState = ResourcesPlugin.getWorkspace()
					.addSaveParticipant(plugin, instance);
		}
		return instance;
	}

	public void registerPersistableObject(Serializer serializer)
			throws CoreException {
		persistableObjects.add(serializer);
		// A context kept from prepareToSave is tried first; the last saved state is only a
		// fallback when that lookup finds nothing.
		if (saveContext != null) {
			serializer.initLocation = saveContext.lookup(serializer.uniqPath);
		}
		if (serializer.initLocation == null && lastState != null) {
			serializer.initLocation = lastState.lookup(serializer.uniqPath);
		}
	}

	public void removePersistableObject(Serializer serializer) {
		if (serializer.initLocation != null) {
			serializer.initLocation.toFile().delete();
		}
		persistableObjects.remove(serializer);
	}

	/**
	 * Once the save is committed, the old file, if any, is deleted and the new file becomes the one
	 * to load from.
	 */
	public void doneSaving(ISaveContext context) {
		for (Serializer serializer : persistableObjects) {
			if (!isSavingParticipant(serializer, context)) {
				continue;
			}
			if (serializer.initLocation != null) {
				serializer.initLocation.toFile().delete();
			}
			serializer.initLocation = serializer.saveLocation;
		}
	}

	public void prepareToSave(ISaveContext saveContext) throws CoreException {
		this.saveContext = saveContext;
	}

	/**
	 * Deletes the files just written and maps the paths back to the previous files. A serializer
	 * that wrote nothing in this save still holds the file it loads from, which stays.
	 */
	public void rollback(ISaveContext context) {
		for (Serializer serializer : persistableObjects) {
			if (!isSavingParticipant(serializer, context)) {
				continue;
			}
			if (serializer.saveLocation != null && !serializer.saveLocation.equals(serializer.initLocation)) {
				serializer.saveLocation.toFile().delete();
			}
			context.map(serializer.uniqPath, serializer.initLocation);
		}
	}

	public void saving(ISaveContext context) throws CoreException {
		int saveNumber = context.getSaveNumber();
		boolean needSaveNumber = false;
		for (Serializer serializer : persistableObjects) {
			if (!isSavingParticipant(serializer, context)) {
				continue;
			}
			// The save number keeps the new file apart from the one the serializer loaded from, so
			// the old file survives until doneSaving deletes it or rollback restores its mapping.
			serializer.saveLocation = getSaveLocation(serializer.uniqPath, saveNumber);
			serializer.save();
			context.map(serializer.uniqPath, serializer.saveLocation);
			needSaveNumber = true;
		}
		// Only when at least one serializer wrote does the participant tell the context it used
		// the save number.
		if (needSaveNumber) {
			context.needSaveNumber();
		}
	}
	
	public enum SaveParticipationKind {
		SNAPSHOT, PROJECT, FULL
	}

}
