/*
 * Tree node that wraps one DOM element and gets its name, selection range and children from it
 * through an info accessor. Children are found on demand by walking the element's subtree and
 * collecting the nearest outline elements. Each becomes a node, made by the shared factory with
 * this node as parent, and the result is cached until setElement supplies a new element. Selection
 * ranges are requested in the outline page's position category of the document, and node equality
 * and hashing are based on them.
 */
package com.galdafen.cltk.ui.outline;

import com.galdafen.cltk.core.source.dom.OutlineNodeInfoAccessor;
import com.galdafen.cltk.ui.CLTKUIPlugin;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

import org.dom4j.Attribute;
import org.dom4j.Element;
import org.dom4j.VisitorSupport;
import org.eclipse.jface.text.BadLocationException;
import org.eclipse.jface.text.BadPositionCategoryException;
import org.eclipse.jface.text.IDocument;
import org.eclipse.jface.text.Position;

/**
 * Tree nodes of outline view.
 */
public class OutlineNode implements IOutlineNode {

    private final IDocument document;

    private final IOutlineNodeFactory outlineNodeFactory;

    private final IOutlineNode parent;

    /**
     * Null until first requested, and reset to null whenever the element changes.
     */
    private IOutlineNode[] children;

    private Element element;

    private OutlineNodeInfoAccessor accessor;

    public OutlineNode(IOutlineNodeFactory outlineNodeFactory, IDocument document, IOutlineNode parent) {
        this.outlineNodeFactory = outlineNodeFactory;
        this.document = document;
        this.parent = parent;
    }

    /**
     * Must be called before the name, position or children are read, since the accessor is created
     * here; the factory calls it right after construction.
     */
    public void setElement(Element element) {
        this.element = element;
        this.children = null;
        this.accessor = new OutlineNodeInfoAccessor(element);
    }

    public Element getElement() {
        return element;
    }

    /**
     * Number-format, location and category failures are logged and turned into null, which also
     * switches hashCode to the element's hash.
     */
    public Position getSelectionPosition() {
        try {
            return accessor.getSelectionPosition(document, DefaultContentOutlinePage.POSITION_CATEGORY);
        } catch (NumberFormatException e) {
            CLTKUIPlugin.getLogUtils().logErrorMessage("Unexpected exception", e);
        } catch (BadLocationException e) {
            CLTKUIPlugin.getLogUtils().logErrorMessage("Unexpected exception", e);
        } catch (BadPositionCategoryException e) {
            CLTKUIPlugin.getLogUtils().logErrorMessage("Unexpected exception", e);
        }
        return null;
    }

    public String getName() {
        return accessor.getOutlineName();
    }

    /**
     * Action filter test: true only when the target equals this node and some attribute of the
     * element has exactly the given value.
     */
    public boolean testAttribute(Object target, String name, String value) {
        if (!target.equals(this)) {
            return false;
        }
        for (Iterator<Attribute> it = element.attributeIterator(); it.hasNext();) {
            Attribute attribute = it.next();
            if (attribute.getValue().equals(value)) {
                return true;
            }
        }
        return false;
    }

    public IOutlineNode getParent() {
        return parent;
    }

    public IOutlineNode[] getChildren() {
        if (children == null) {
            OutlineNode.ChildrenVisitor childrenSearcher = new ChildrenVisitor(element);
            childrenSearcher.visit(element);
            children = childrenSearcher.getChildren();
        }
        return children;
    }

    /**
     * Builds and caches the children if needed, so the first call walks the subtree.
     */
    public boolean hasChildren() {
        IOutlineNode[] subnodes = getChildren();
        if (subnodes.length > 0) {
            return true;
        } else {
            return false;
        }
    }

    /**
     * Equality is by document and selection position, so nodes wrapping different elements at the
     * same position are equal. A node whose position cannot be computed equals only itself.
     */
    public boolean equals(Object obj) {
        if (getSelectionPosition() == null) {
            return obj == this;
        } else
        if (obj instanceof OutlineNode) {
            OutlineNode compared = (OutlineNode) obj;
            if (document.equals(compared.document)
                    && getSelectionPosition().equals(compared.getSelectionPosition()))
                return true;
            else
                return false;
        } else {
            return false;
        }
    }

    /**
     * Nodes that are equal by position share the document and the position, so they hash alike;
     * identity-equal nodes share the element too.
     */
    public int hashCode() {
        if (getSelectionPosition() != null) {
            return document.hashCode() ^ getSelectionPosition().hashCode();
        } else {
            return document.hashCode() ^ element.hashCode();
        }
    }

    /**
     * Collects the nearest outline elements below the wrapped element, passing through elements
     * that are not outline elements.
     */
    private class ChildrenVisitor extends VisitorSupport {

        private final Element parent;

        private List<IOutlineNode> children = new ArrayList<IOutlineNode>();

        public ChildrenVisitor(Element parent) {
            this.parent = parent;
        }

        /**
         * The wrapped element is always descended, even when it is an outline element itself. Any
         * other outline element becomes a child, and its subtree is left to that child. For
         * example, a root holding a plain element that contains outline elements c and d gives the
         * root's node the children c and d.
         */
        public void visit(Element visitedElement) {
            if (parent.equals(visitedElement)
                    || !(new OutlineNodeInfoAccessor(visitedElement).isOutlineElement())) {
                List<Element> elements = visitedElement.elements();
                for (Element childElement : elements) {
                    visit(childElement);
                }
            } else {
                children.add(outlineNodeFactory.createOutlineNode(OutlineNode.this, visitedElement));
            }
        }

        public IOutlineNode[] getChildren() {
            return children.toArray(new IOutlineNode[children.size()]);
        }
    }

}
