package com.galdafen.cltk.ui.outline;

import org.dom4j.Element;

/**
 * Factory for creating outline nodes.
 */
public interface IOutlineNodeFactory {

    /**
     * Creates node wrapping the element as a sub node of the given parent node.
     * 
     * @param parent parent of created node, null for the root node.
     * @param element wrapped element in created node.
     * @return created node
     */
    public abstract IOutlineNode createOutlineNode(IOutlineNode parent, Element element);

}
