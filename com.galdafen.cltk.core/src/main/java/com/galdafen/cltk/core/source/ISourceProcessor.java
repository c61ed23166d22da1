package com.galdafen.cltk.core.source;

import com.galdafen.cltk.core.source.dom.ITranslationUnitFactory;

import org.eclipse.core.resources.IProject;
import org.eclipse.core.runtime.CoreException;
import org.eclipse.core.runtime.IPath;

/**
 * Source file processor which is responsible for specific source syntax validation and code generation.
 * <p>
 * This interface should be implemented to be used by the extension point
 * {@code com.galdafen.cltk.core.sourceProcessors}.
 * <p>
 * The following is an example of the registration of the source processor:
 * 
 * <pre>
 *       &lt;extension id=&quot;sourceProcessor&quot; point=&quot;com.galdafen.cltk.core.sourceProcessors&quot;&gt;
 *          &lt;sourceProcessor class=&quot;com.company.ext.SourceProcessor&quot;/&gt;
 *       &lt;/extension&gt;
 * </pre>
 */
public interface ISourceProcessor {
    /**
     * One call to process runs exactly one of these kinds over all the given paths.
     */
    public enum Kind {
        CHECK, COMPILE, OUTLINE
    };

    /**
     * Processes given set of files.
     * 
     * @param activeProject project the files belong to
     * @param paths paths of the files
     * @param inputStreamProvider stream provider that provides {@link java.io.InputStream} instances for the file
     *            relative paths.
     * @param translationUnitFactory factory for new translation units
     * @param problemProcessor problem processor
     * @param kind kind of processing to execute
     * @throws CoreException in case of error
     * @see ISourceProcessorListener
     */
    void process(IProject activeProject, IPath[] paths, IInputStreamProvider inputStreamProvider,
            ITranslationUnitFactory translationUnitFactory, IProblemProcessor problemProcessor,
            Kind kind) throws CoreException;

    /**
     * Register the listener.
     * 
     * @param sourceProcessorListener source processor listener
     */
    void addListener(ISourceProcessorListener sourceProcessorListener);

    /**
     * Removes given processor listener.
     * 
     * @param sourceProcessorListener source processor listener
     */
    void removeListener(ISourceProcessorListener sourceProcessorListener);
}
