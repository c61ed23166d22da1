package com.galdafen.cltk.ui.outline;

import org.dom4j.Element;
import org.eclipse.jface.text.Position;
import org.eclipse.ui.IActionFilter;

/**
 * Builds tree elements of outline view. Each node has a name and can calculate its position to select in
 * editor when itself selected in outline view.
 */
public interface IOutlineNode extends IActionFilter {

    /**
     * Set element that is used for calculating node name and position to select.
     * 
     * @param element element wrapped in this node.
     */
    public void setElement(Element element);

    /**
     * Returns element wrapped in this node.
     * 
     * @return element.
     */
    public Element getElement();

    /**
     * Creates sub nodes.
     * 
     * @return array of created nodes
     */
    public IOutlineNode[] getChildren();

    /**
     * Returns parent node.
     * 
     * @return parent IOutlineNode object
     */
    public IOutlineNode getParent();

    /**
     * Tells if the node has children.
     * 
     * @return true if node has children, false if leaf.
     */
    public boolean hasChildren();

    /**
     * Returns offset and length of node in the document. When node is selected in outline view position is
     * used by editor for selecting this node.
     * 
     * @return offset and length
     */
    public Position getSelectionPosition();

    /**
     * Returns name of element that is used for labeling tree element in outline view.
     * 
     * @return name of wrapped element
     */
    public String getName();
}
