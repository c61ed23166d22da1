/*
 * Loads the builder's two message strings from the named resource bundle into the static fields
 * when the class initializes.
 */
package com.galdafen.cltk.core.build;

import org.eclipse.osgi.util.NLS;

public class CLTKIncrementalProjectBuilderMessages extends NLS {

	private final static String BUNDLE_NAME = "com.galdafen.cltk.core.CLTKIncrementalProjectBuilderMessages"; //$NON-NLS-1$

	public static String requiredProjectsCycleDetected; 
	public static String requiredProjectWasNotBuilt;

	static {
		NLS.initializeMessages(BUNDLE_NAME, CLTKIncrementalProjectBuilderMessages.class);
	}

}
