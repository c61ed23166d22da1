/*
 * Finds source processors registered under the sourceProcessors extension point by extension id
 * and keeps the one shared factory from getDefault. Each processor is built once from its registry
 * entry and cached, so repeated requests for the same id return the same instance.
 */
package com.galdafen.cltk.core.source;

import java.util.HashMap;
import java.util.Map;

import org.eclipse.core.runtime.CoreException;
import org.eclipse.core.runtime.IConfigurationElement;
import org.eclipse.core.runtime.Platform;
import org.eclipse.core.runtime.Status;

/**
 * Factory class that creates source processor instances that were registered via the extension point
 * {@code com.galdafen.cltk.core.sourceProcessors}. This class is singleton.
 * 
 * @see ISourceProcessor
 */
public class SourceProcessorFactory {
    public static final String EXTENSION_NAME = "sourceProcessors";

    /**
     * Cache keyed by extension id; entries are never removed, so each id keeps one processor for
     * the factory's lifetime.
     */
    private Map<String, ISourceProcessor> idToSourceProcessor = new HashMap<String, ISourceProcessor>();
    private static SourceProcessorFactory instance;

    public static SourceProcessorFactory getDefault() {
        if (instance == null) {
            instance = new SourceProcessorFactory();
        }

        return instance;
    }

    public ISourceProcessor createSourceProcessor(String sourceProcessorId) throws CoreException {
        ISourceProcessor result = idToSourceProcessor.get(sourceProcessorId);

        if (result == null) {
            // A cache miss queries the registry for the extension with this id under the plugin's
            // namespace and this point.
            IConfigurationElement[] elements =
                    Platform.getExtensionRegistry().getConfigurationElementsFor("com.galdafen.cltk.core", EXTENSION_NAME,
                            sourceProcessorId);

            // Nothing is cached on failure, so a later call with the same id repeats the registry
            // lookup.
            if (elements == null || elements.length == 0) {
                Status status =
                        new Status(Status.ERROR, "com.galdafen.cltk.core", "There is no " + sourceProcessorId
                                + " source processor configured");
                throw new CoreException(status);
            }

            // Only the first element is used; its "class" attribute names the class the platform
            // instantiates.
            result = (ISourceProcessor) elements[0].createExecutableExtension("class");
            idToSourceProcessor.put(sourceProcessorId, result);
        }

        return result;
    }
}
