package com.galdafen.cltk.core.source.dom;

import com.galdafen.cltk.core.CLTKCorePlugin;

import java.util.ArrayList;
import java.util.List;

import org.dom4j.Element;
import org.eclipse.jface.text.BadLocationException;
import org.eclipse.jface.text.BadPositionCategoryException;
import org.eclipse.jface.text.IDocument;
import org.eclipse.jface.text.Position;
import org.eclipse.swt.graphics.Point;

/**
 * Accessor for outline node related information in element that represents translation unit.
 */
public class OutlineNodeInfoAccessor implements ISourceDOMConstants {
    /**
     * The translation unit element that receives the outline info child when one is created.
     */
    private Element element;
    /**
     * Null until the element is marked as an outline element; every getter and setter except the
     * marking one checks this first.
     */
    private Element outlineInfo;
    /**
     * Built once and cached, so later calls return this same position object whatever document or
     * category they pass.
     */
    private Position selectionPosition;

    /**
     * Constructor. Constructs predefined accessor on the element which represents translation unit.
     * 
     * @param element element which represents translation unit
     */
    public OutlineNodeInfoAccessor(Element element) {
        this.element = element;
        // Reuses outline info already present, so an accessor made on a stored element sees its
        // earlier data.
        outlineInfo = element.element(E_OUTLINE_INFO);
    }

    /**
     * Checks whether the element is outline element or not.
     * 
     * @return <code>true</code> if the element is outline element, and <code>false</code> in other case
     */
    public boolean isOutlineElement() {
        return outlineInfo != null;
    }

    /**
     * Marks element as outline element with given name.
     * 
     * @param name name for the outline element
     */
    public void markAsOutlineElement(String name) {
        if (outlineInfo == null) {
            outlineInfo = element.addElement(E_OUTLINE_INFO);
        }

        // Calling again replaces the name, because dom4j addAttribute overwrites an existing
        // attribute.
        outlineInfo.addAttribute(A_OUTLINE_NAME, name);
    }

    /**
     * Checks if valid outline info is present.
     */
    private void checkOutlineInfo() {
        if (outlineInfo == null) {
            throw new IllegalStateException("element is not an outline element");
        }
    }

    /**
     * Returns element name
     * 
     * @return element name
     */
    public String getOutlineName() {
        checkOutlineInfo();
        return outlineInfo.attributeValue(A_OUTLINE_NAME);
    }

    /**
     * Sets outline selection.
     * 
     * @param offset offset
     * @param length length of the selection
     */
    public void setSelection(int offset, int length) {
        // Offset and length are stored together; when read back, offset takes priority over start
        // line and column.
        checkOutlineInfo();
        outlineInfo.addAttribute(A_OUTLINE_OFFSET, Integer.toString(offset));
        outlineInfo.addAttribute(A_OUTLINE_LENGTH, Integer.toString(length));
    }

    /**
     * Sets outline selection.
     * 
     * @param startLine start line number
     * @param startColumn start column number
     * @param length length of the selection
     */
    public void setSelection(int startLine, int startColumn, int length) {
        // The start line and column only count on reading if no offset attribute is present.
        checkOutlineInfo();
        outlineInfo.addAttribute(A_OUTLINE_START_LINE, Integer.toString(startLine));
        outlineInfo.addAttribute(A_OUTLINE_START_COLUMN, Integer.toString(startColumn));
        outlineInfo.addAttribute(A_OUTLINE_LENGTH, Integer.toString(length));
    }

    /**
     * Sets outline selection.
     * 
     * @param startLine start line number
     * @param startColumn start column number
     * @param endLine end line number
     * @param endColumn end column number
     */
    public void setSelection(int startLine, int startColumn, int endLine, int endColumn) {
        // The end line and column only count on reading if no length attribute is present.
        checkOutlineInfo();
        outlineInfo.addAttribute(A_OUTLINE_START_LINE, Integer.toString(startLine));
        outlineInfo.addAttribute(A_OUTLINE_START_COLUMN, Integer.toString(startColumn));
        outlineInfo.addAttribute(A_OUTLINE_END_LINE, Integer.toString(endLine));
        outlineInfo.addAttribute(A_OUTLINE_END_COLUMN, Integer.toString(endColumn));
    }

    /**
     * Returns selection position of the outline element. If it was not created then creates it and places it to the
     * position category. This position should be stored in the exactly one document.
     * 
     * @param document document to work with (position object belongs to this document)
     * @param category name of the category for the position.
     * @return position of the selection for this outline element
     * @throws BadLocationException in case of access outside the document
     * @throws NumberFormatException in case of invalid number representation in the stored attribute
     * @throws BadPositionCategoryException in case of creating position in unregistered category
     */
    public Position getSelectionPosition(IDocument document, String category) throws BadLocationException, NumberFormatException,
            BadPositionCategoryException {
        checkOutlineInfo();

        // The first call decides the position; a later change to the attributes has no effect on
        // this accessor.
        if (selectionPosition == null) {
            int offset = -1;
            int length = 0;

            // Tries to calculate selection offset relative to the document
            // using only offset information.
            String offsetValue = outlineInfo.attributeValue(A_OUTLINE_OFFSET);
            if (offsetValue != null) {
                // An explicit offset wins over start line and column, even if both were set.
                offset = Integer.parseInt(offsetValue);
            }
            // Tries to calculate selection offset relative to the document
            // using only start line and column information.
            else {
                String startLineValue = outlineInfo.attributeValue(A_OUTLINE_START_LINE);
                String startColumnValue = outlineInfo.attributeValue(A_OUTLINE_START_COLUMN);
                if (startLineValue != null && startColumnValue != null) {
                    int startLine = Integer.parseInt(startLineValue);
                    int startColumn = Integer.parseInt(startColumnValue);
                    // Line numbers are zero-based as in IDocument; for example, line 2 starting at
                    // offset 40 with column 5 gives offset 45.
                    offset = document.getLineOffset(startLine) + startColumn;
                }
            }

            // If offset is not defined then don't produce position for this element
            if (offset != -1) {
                // Tries to calculate selection length using only length information
                String lengthValue = outlineInfo.attributeValue(A_OUTLINE_LENGTH);
                if (lengthValue != null) {
                    length = Integer.parseInt(lengthValue);
                }
                // Tries to calculate length using only end line and column information.
                else {
                    String endLineValue = outlineInfo.attributeValue(A_OUTLINE_END_LINE);
                    String endColumnValue = outlineInfo.attributeValue(A_OUTLINE_END_COLUMN);
                    if (endLineValue != null && endColumnValue != null) {
                        int endLine = Integer.parseInt(endLineValue);
                        int endColumn = Integer.parseInt(endColumnValue);
                        // For example, start offset 45 and end on line 3 at offset 60 with column
                        // 10 give length 60 + 10 - 45 = 25.
                        length = document.getLineOffset(endLine) + endColumn - offset;
                    }
                }

                // With neither a length nor an end line and column the length stays 0, so the
                // position is empty.
                Position position = new Position(offset, length);
                // The category must already be registered in the document, or
                // BadPositionCategoryException is thrown and nothing is cached.
                document.addPosition(category, position);
                selectionPosition = position;
            }
        }

        // Returns null when neither an offset nor both start line and column are stored, and a
        // later call tries again.
        return selectionPosition;
    }

    /**
     * Sets outline image key and size.
     * 
     * @param imageKey image key for the outline element
     * @param imageSize image size
     */
    public void setOutlineImageKey(String imageKey, Point imageSize) {
        // The key is set first, so this throws IllegalStateException through checkOutlineInfo
        // before any size is written.
        setOutlineImageKey(imageKey);
        outlineInfo.addAttribute(A_OUTLINE_IMAGE_WIDTH, Integer.toString(imageSize.x));
        outlineInfo.addAttribute(A_OUTLINE_IMAGE_HEIGHT, Integer.toString(imageSize.y));
    }

    /**
     * Sets outline image key.
     * 
     * @param imageKey image key for the outline element
     */
    public void setOutlineImageKey(String imageKey) {
        checkOutlineInfo();
        outlineInfo.addAttribute(A_OUTLINE_IMAGE_KEY, imageKey);
    }

    /**
     * Returns outline image key.
     * 
     * @return outline image key
     */
    public String getOutlineImageKey() {
        checkOutlineInfo();
        return outlineInfo.attributeValue(A_OUTLINE_IMAGE_KEY);
    }

    /**
     * Returns outline element image size or <code>null</code> if it is not set.
     * 
     * @return image size or <code>null</code> if it is not set
     */
    public Point getOutlineImageSize() {
        checkOutlineInfo();
        try {
            String imageWidth = outlineInfo.attributeValue(A_OUTLINE_IMAGE_WIDTH);
            String imageHeight = outlineInfo.attributeValue(A_OUTLINE_IMAGE_HEIGHT);
            // A size counts only when both width and height are stored; half a size is reported as
            // absent.
            if (imageWidth == null || imageHeight == null) {
                return null;
            }

            int width = Integer.parseInt(imageWidth);
            int height = Integer.parseInt(imageHeight);

            return new Point(width, height);
        } catch (NumberFormatException ex) {
            // A malformed number is logged and treated as no size instead of being passed on to
            // the caller.
            CLTKCorePlugin.getLogUtils().logInternalError(ex);
            return null;
        }
    }

    /**
     * Adds position decorator to this element.
     * 
     * @param decoratorDescriptor decorator descriptor to add to this element
     * @see PositionedDecoratorDescriptor
     */
    public void addDecoratorDescriptor(PositionedDecoratorDescriptor decoratorDescriptor) {
        checkOutlineInfo();

        // Each call appends another decorator element; duplicates are not filtered out.
        Element outlineDecoratorElement = outlineInfo.addElement(E_OUTLINE_DECORATOR);
        outlineDecoratorElement.addAttribute(A_OUTLINE_IMAGE_KEY, decoratorDescriptor.getImageKey());
        outlineDecoratorElement.addAttribute(A_OUTLINE_DECORATOR_POSITION_X, Integer.toString(decoratorDescriptor.getPosition().x));
        outlineDecoratorElement.addAttribute(A_OUTLINE_DECORATOR_POSITION_Y, Integer.toString(decoratorDescriptor.getPosition().y));
    }

    /**
     * Adds corner decorator to this element.
     * 
     * @param decoratorDescriptor decorator descriptor to add to this element
     * @see CornerDecoratorDescriptor
     */
    public void addDecoratorDescriptor(CornerDecoratorDescriptor decoratorDescriptor) {
        checkOutlineInfo();

        Element outlineDecoratorElement = outlineInfo.addElement(E_OUTLINE_DECORATOR);
        outlineDecoratorElement.addAttribute(A_OUTLINE_IMAGE_KEY, decoratorDescriptor.getImageKey());
        // Stored by enum name so that getDecoratorDescriptors can restore it with Corner.valueOf.
        outlineDecoratorElement.addAttribute(A_OUTLINE_DECORATOR_CORNER, decoratorDescriptor.getCorner().name());
        outlineDecoratorElement.addAttribute(A_OUTLINE_DECORATOR_CLOCKWISE,
                decoratorDescriptor.isClockwise() ? Boolean.TRUE.toString() : Boolean.FALSE.toString());
    }

    /**
     * Returns decorator descriptors of this element. Descriptors can be of 
     * {@link PositionedDecoratorDescriptor} or {@link CornerDecoratorDescriptor} type.
     * 
     * @return decorator descriptors of this element
     * @see #addDecoratorDescriptor(CornerDecoratorDescriptor)
     * @see #addDecoratorDescriptor(PositionedDecoratorDescriptor)
     */
    public DecoratorDescriptor[] getDecoratorDescriptors() {
        checkOutlineInfo();

        List<DecoratorDescriptor> result = new ArrayList<DecoratorDescriptor>();

        for (Element outlineDecoratorElement : outlineInfo.elements(E_OUTLINE_DECORATOR)) {
            String imageKey = outlineDecoratorElement.attributeValue(A_OUTLINE_IMAGE_KEY);

            String corner = outlineDecoratorElement.attributeValue(A_OUTLINE_DECORATOR_CORNER);
            String clockwise = outlineDecoratorElement.attributeValue(A_OUTLINE_DECORATOR_CLOCKWISE);
            // Corner attributes are tested first, so an element that carries both kinds is read
            // back as a corner decorator.
            if (corner != null && clockwise != null) {
                // An unknown corner name throws IllegalArgumentException from valueOf.
                CornerDecoratorDescriptor.Corner cornerValue = CornerDecoratorDescriptor.Corner.valueOf(corner);
                // Any value other than "true" ignoring case reads as counter-clockwise.
                boolean isClockwise = Boolean.valueOf(clockwise);

                result.add(new CornerDecoratorDescriptor(imageKey, cornerValue, isClockwise));
            } else {
                String x = outlineDecoratorElement.attributeValue(A_OUTLINE_DECORATOR_POSITION_X);
                String y = outlineDecoratorElement.attributeValue(A_OUTLINE_DECORATOR_POSITION_Y);
                if (x != null && y != null) {
                    // A non-numeric coordinate throws NumberFormatException, which is not caught
                    // here.
                    int xValue = Integer.valueOf(x);
                    int yValue = Integer.valueOf(y);
                    result.add(new PositionedDecoratorDescriptor(imageKey, new Point(xValue, yValue)));
                } else {
                    // An element with neither a full corner pair nor a full x and y pair aborts
                    // the whole read.
                    throw new IllegalStateException("don't know how to form decorator description");
                }
            }
        }

        return result.toArray(new DecoratorDescriptor[result.size()]);
    }
}
