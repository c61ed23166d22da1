package com.galdafen.cltk.ui.outline;

import org.dom4j.Element;
import org.eclipse.jface.text.IDocument;

/**
 * Default factory creating {@link OutlineNode} objects. Can be used in descendant classes to be able to create
 * own nodes.
 */
public class OutlineNodeFactory implements IOutlineNodeFactory {

    private IDocument document;

    public OutlineNodeFactory(IDocument document) {
        this.document = document;
    }

    /**
     * The node gets this factory so its children are built the same way. It has no element until
     * setElement.
     */
    public IOutlineNode createOutlineNode(IOutlineNode parent, Element element) {
        IOutlineNode outlineNode = new OutlineNode(this, document, parent);
        outlineNode.setElement(element);
        return outlineNode;
    }

}
