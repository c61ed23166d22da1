/*
 * Text editor whose outline is filled by running ExampleSourceProcessor in OUTLINE mode over the
 * editor's current document text. getAdapter answers outline requests by building a page, linking
 * its selection to the text and filling it. editorSaved refills the same page. updateOutline
 * writes to the page held in the field, so it is a no-op until an outline page has been requested.
 * The image registry is shared by every page and lives until the editor is disposed.
 */
package com.galdafen.cltk.example;

import com.galdafen.cltk.core.source.AbstractProblemProcessor;
import com.galdafen.cltk.core.source.IInputStreamProvider;
import com.galdafen.cltk.core.source.IProblem;
import com.galdafen.cltk.core.source.ISourceProcessor;
import com.galdafen.cltk.core.source.ISourceProcessorListener;
import com.galdafen.cltk.core.source.dom.TranslationUnitFactory;
import com.galdafen.cltk.ui.outline.DefaultContentOutlinePage;
import com.galdafen.cltk.ui.outline.IOutlineNode;

import java.io.ByteArrayInputStream;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;

import org.dom4j.Element;
import org.eclipse.core.resources.IFile;
import org.eclipse.core.runtime.CoreException;
import org.eclipse.core.runtime.IPath;
import org.eclipse.core.runtime.Platform;
import org.eclipse.jface.resource.ImageRegistry;
import org.eclipse.jface.text.IDocument;
import org.eclipse.jface.text.Position;
import org.eclipse.jface.viewers.ISelectionChangedListener;
import org.eclipse.jface.viewers.IStructuredSelection;
import org.eclipse.jface.viewers.SelectionChangedEvent;
import org.eclipse.ui.ISharedImages;
import org.eclipse.ui.PlatformUI;
import org.eclipse.ui.editors.text.TextEditor;
import org.eclipse.ui.views.contentoutline.IContentOutlinePage;

/**
 * Text editor of example sources. Its outline shows the OUTLINE translation unit of the text,
 * made when the outline page is created and again whenever the file is saved.
 */
public class ExampleEditor extends TextEditor {

    private ImageRegistry imageRegistry;

    private DefaultContentOutlinePage outlinePage;

    /**
     * {@inheritDoc}
     */
    public <T> T getAdapter(Class<T> adapter) {
        if (IContentOutlinePage.class.equals(adapter)) {
            // The registry is created once and reused by later outline pages. The outline nodes
            // that outline() tags with DEF_IMAGE_KEY get their image from this registry.
            if (imageRegistry == null) {
                imageRegistry = new ImageRegistry();
                imageRegistry.put(ExampleSourceProcessor.DEF_IMAGE_KEY, PlatformUI.getWorkbench().getSharedImages()
                        .getImageDescriptor(ISharedImages.IMG_OBJ_ELEMENT));
            }
            // A new page is made on every outline request and replaces the field, so only the
            // latest page gets updates.
            outlinePage = new DefaultContentOutlinePage(getDocumentProvider().getDocument(getEditorInput()),
                    imageRegistry);
            outlinePage.addSelectionChangedListener(new ISelectionChangedListener() {
                public void selectionChanged(SelectionChangedEvent event) {
                    Object node = ((IStructuredSelection) event.getSelection()).getFirstElement();
                    if (node instanceof IOutlineNode) {
                        Position position = ((IOutlineNode) node).getSelectionPosition();
                        // Nodes without a selection position are ignored, so choosing them leaves
                        // the text selection unchanged.
                        if (position != null) {
                            selectAndReveal(position.getOffset(), position.getLength());
                        }
                    }
                }
            });
            updateOutline();
            return adapter.cast(outlinePage);
        }
        return super.getAdapter(adapter);
    }

    /**
     * {@inheritDoc}
     */
    protected void editorSaved() {
        super.editorSaved();
        updateOutline();
    }

    /**
     * {@inheritDoc}
     */
    public void dispose() {
        if (imageRegistry != null) {
            imageRegistry.dispose();
        }
        super.dispose();
    }

    /**
     * Processes the current text with a processor of its own, so the builds of the shared one never
     * see the outline.
     */
    private void updateOutline() {
        IFile file = getEditorInput().getAdapter(IFile.class);
        // Before the first outline request there is no page, so saving does nothing. An input that
        // does not adapt to a workspace file gets no outline.
        if (outlinePage == null || file == null) {
            return;
        }
        final IDocument document = getDocumentProvider().getDocument(getEditorInput());
        // A new processor per update means its only listener is the one below, which sends each
        // translation unit to the page.
        ExampleSourceProcessor sourceProcessor = new ExampleSourceProcessor();
        sourceProcessor.addListener(new ISourceProcessorListener() {
            public void translationUnitCreated(Element translationUnit) {
                outlinePage.setInput(translationUnit);
            }
        });
        try {
            // The stream provider ignores the path it is given and always returns the whole
            // document, UTF-8 encoded to match how the processor decodes it. The unsaved buffer is
            // therefore outlined, not the file on disk.
            sourceProcessor.process(file.getProject(), new IPath[] { file.getFullPath() }, new IInputStreamProvider() {
                public InputStream getInputStream(IPath projectRelativePath) {
                    return new ByteArrayInputStream(document.get().getBytes(StandardCharsets.UTF_8));
                }
            }, TranslationUnitFactory.getInstance(), new AbstractProblemProcessor() {
                public void processProblem(IProblem problem) {
                    // the builder reports problems
                }
            }, ISourceProcessor.Kind.OUTLINE);
        } catch (CoreException e) {
            // On failure the page keeps whatever input it had before.
            Platform.getLog(ExampleEditor.class).log(e.getStatus());
        }
    }
}
