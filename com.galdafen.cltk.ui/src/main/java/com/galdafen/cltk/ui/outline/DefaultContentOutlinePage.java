/*
 * Outline page that shows a tree of outline nodes for a source DOM and owns a position category in
 * the editor document, where the nodes record their selection ranges. The constructor registers
 * the category with a default updater so recorded ranges follow edits, and dispose unregisters
 * both. The first setInput builds a root node through the node factory; later calls reuse that
 * root by giving it the new element and refreshing the viewer. Input may arrive before or after
 * createControl, because the viewer's input is set only once both the viewer and the root exist.
 */
package com.galdafen.cltk.ui.outline;

import com.galdafen.cltk.ui.CLTKUIPlugin;

import org.dom4j.Element;
import org.eclipse.jface.resource.ImageRegistry;
import org.eclipse.jface.text.BadPositionCategoryException;
import org.eclipse.jface.text.DefaultPositionUpdater;
import org.eclipse.jface.text.IDocument;
import org.eclipse.jface.text.IPositionUpdater;
import org.eclipse.jface.text.Position;
import org.eclipse.jface.viewers.DecoratingLabelProvider;
import org.eclipse.jface.viewers.ILabelProvider;
import org.eclipse.jface.viewers.ITreeContentProvider;
import org.eclipse.jface.viewers.TreeViewer;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.ui.PlatformUI;
import org.eclipse.ui.views.contentoutline.ContentOutlinePage;

/**
 * Default content outline page. Shows a tree of {@link IOutlineNode} built from a source DOM and keeps the
 * positions of the nodes in its own position category of the document, deleting them when the input changes.
 */
public class DefaultContentOutlinePage extends ContentOutlinePage {

    /**
     * Default position category used in document to store positions of {@link IOutlineNode}.
     */
    public static final String POSITION_CATEGORY = "com.galdafen.cltk.ui.OutlinePositionCategory";

    /**
     * Holds the position category and updater; it is also passed to the default node factory.
     */
    private final IDocument document;

    private final ImageRegistry imageRegistry;

    private final IPositionUpdater positionUpdater;

    private ITreeContentProvider treeContentProvider;

    private ILabelProvider labelProvider;

    private IOutlineNodeFactory outlineNodeFactory;

    private IOutlineNode rootNode;

    public DefaultContentOutlinePage(IDocument document, ImageRegistry imageRegistry) {
        this.document = document;
        this.document.addPositionCategory(POSITION_CATEGORY);
        // The updater shifts or deletes the category's positions as the document text changes,
        // keeping node selections aligned with edits.
        this.positionUpdater = new DefaultPositionUpdater(POSITION_CATEGORY);
        this.document.addPositionUpdater(positionUpdater);
        this.imageRegistry = imageRegistry;
    }

    /**
     * Providers must be set before the input, since setTreeViewerInput skips a viewer that has no
     * content provider.
     */
    public synchronized void createControl(Composite parent) {
        super.createControl(parent);
        TreeViewer treeViewer = getTreeViewer();
        treeViewer.setContentProvider(getContentProvider());
        treeViewer.setLabelProvider(getLabelProvider());
        // Level 2 expands the top-level nodes one level on display; the root itself is not shown,
        // because the content provider lists the root's children as elements.
        treeViewer.setAutoExpandLevel(2);
        setTreeViewerInput();
    }

    /**
     * Created on first request and then reused; subclasses change the kind through
     * createContentProvider.
     */
    public synchronized ITreeContentProvider getContentProvider() {
        if (treeContentProvider == null) {
            treeContentProvider = createContentProvider();
        }
        return treeContentProvider;
    }

    /**
     * Wraps the plain provider so that workbench label decorators also apply to outline items.
     */
    public synchronized ILabelProvider getLabelProvider() {
        if (labelProvider == null) {
            labelProvider = new DecoratingLabelProvider(createLabelProvider(), PlatformUI.getWorkbench()
                    .getDecoratorManager());
        }
        return labelProvider;
    }

    public synchronized IOutlineNodeFactory getOutlineNodeFactory() {
        if (outlineNodeFactory == null) {
            outlineNodeFactory = createOutlineNodeFactory();
        }
        return outlineNodeFactory;
    }

    protected ITreeContentProvider createContentProvider() {
        return new OutlineContentProvider();
    }

    protected IOutlineNodeFactory createOutlineNodeFactory() {
        return new OutlineNodeFactory(document);
    }

    protected ILabelProvider createLabelProvider() {
        return new OutlineLabelProvider(imageRegistry);
    }

    /**
     * Old positions are removed first because the nodes built for the new DOM record their own.
     * Reusing the root clears its cached children through setElement. The refresh is skipped when
     * there is no viewer yet or its tree is disposed.
     */
    public synchronized void setInput(Element sourceDOM) {
        deletePositions();
        if (rootNode == null) {
            rootNode = getOutlineNodeFactory().createOutlineNode(null, sourceDOM);
            setTreeViewerInput();
        } else {
            rootNode.setElement(sourceDOM);
            TreeViewer treeViewer = getTreeViewer();
            if (treeViewer != null && !treeViewer.getTree().isDisposed())
                treeViewer.refresh();
        }
    }

    /**
     * Remove all positions created in {@link DefaultContentOutlinePage#POSITION_CATEGORY} from document
     */
    private void deletePositions() {
        // If the category is missing, for example after dispose removed it, there is nothing to
        // delete and the exception is ignored.
        try {
            Position[] positions = document.getPositions(POSITION_CATEGORY);
            for (Position position : positions) {
                document.removePosition(POSITION_CATEGORY, position);
            }
        } catch (BadPositionCategoryException e) {
        }
    }

    private void setTreeViewerInput() {
        TreeViewer treeViewer = getTreeViewer();
        // Does nothing before createControl or before the first setInput, so whichever of the two
        // comes later sets the input.
        if (treeViewer != null && rootNode != null && treeViewer.getContentProvider() != null) {
            treeViewer.setInput(rootNode);
        }
    }

    public void dispose() {
        // The updater is removed before the category so outline positions stop being tracked; a
        // failure to remove the category is logged, not thrown.
        if (document != null && positionUpdater != null) {
            document.removePositionUpdater(positionUpdater);
            try {
                document.removePositionCategory(POSITION_CATEGORY);
            } catch (BadPositionCategoryException e) {
                CLTKUIPlugin.getLogUtils().logInternalError(e);
            }
        }
        super.dispose();
    }

    protected IDocument getDocument() {
        return document;
    }

    protected ImageRegistry getImageRegistry() {
        return imageRegistry;
    }

}
