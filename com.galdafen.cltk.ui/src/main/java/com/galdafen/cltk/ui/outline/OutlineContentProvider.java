/*
 * Adapts outline nodes to the JFace tree viewer by passing children, parent and leaf queries on to
 * the node. It keeps no state, so dispose and inputChanged do nothing.
 */
package com.galdafen.cltk.ui.outline;

import com.galdafen.cltk.core.source.dom.ISourceDOMConstants;

import org.eclipse.jface.viewers.ITreeContentProvider;
import org.eclipse.jface.viewers.Viewer;

/**
 * Content provider for provides child nodes for outline trees.
 */
public class OutlineContentProvider implements ITreeContentProvider, ISourceDOMConstants {

    /**
     * Anything that is not an outline node is rejected with IllegalArgumentException rather than
     * given an empty result.
     */
    private IOutlineNode castToOutlineNode(Object object) throws IllegalArgumentException {
        if (!(object instanceof IOutlineNode)) {
            throw new IllegalArgumentException("!element instanceof Element");
        }
        return (IOutlineNode) object;
    }

    public void dispose() {
    }

    public void inputChanged(Viewer viewer, Object oldInput, Object newInput) {
    }

    public Object[] getChildren(Object parentElement) {
        IOutlineNode outlineNode = castToOutlineNode(parentElement);
        return outlineNode.getChildren();
    }

    public Object getParent(Object element) {
        IOutlineNode outlineNode = castToOutlineNode(element);
        return outlineNode.getParent();
    }

    public boolean hasChildren(Object element) {
        IOutlineNode outlineNode = castToOutlineNode(element);
        return outlineNode.hasChildren();
    }

    /**
     * Top-level items are the input node's children, so the root node itself never appears.
     */
    public Object[] getElements(Object inputElement) {
        if (inputElement instanceof IOutlineNode) {
            return ((IOutlineNode) inputElement).getChildren();
        } else {
            throw new IllegalArgumentException("!inputElement instanceof IOutlineNode");
        }
    }
}
