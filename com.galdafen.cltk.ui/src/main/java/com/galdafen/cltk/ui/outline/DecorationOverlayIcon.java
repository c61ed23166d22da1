/*
 * Composes an outline icon by painting a registry image and then layering decorator images over
 * it, within a fixed size that defaults to the base image's bounds. Callers add decorator
 * descriptors in order. When JFace asks for the image data, drawCompositeImage paints the base at
 * the origin and then each decorator in list order, through an inner Decorator that loads the
 * decorator's image and picks its spot. Corner decorators share a per-corner offset map, so each
 * one placed at a corner pushes the next one at that corner further along an edge, while
 * positioned decorators use their given point. Equality over base image, size and decorator list
 * lets equal icons be handled as one resource.
 */
package com.galdafen.cltk.ui.outline;

import com.galdafen.cltk.core.source.dom.CornerDecoratorDescriptor;
import com.galdafen.cltk.core.source.dom.DecoratorDescriptor;
import com.galdafen.cltk.core.source.dom.PositionedDecoratorDescriptor;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import org.eclipse.jface.resource.CompositeImageDescriptor;
import org.eclipse.jface.resource.ImageDescriptor;
import org.eclipse.jface.resource.ImageRegistry;
import org.eclipse.swt.graphics.Image;
import org.eclipse.swt.graphics.ImageData;
import org.eclipse.swt.graphics.Point;

/**
 * Icon with decorations inside. The icon takes an image specified by key of image registry and draws
 * multiple additional images on the same space.
 */
public class DecorationOverlayIcon extends CompositeImageDescriptor {

    /**
     * Used to look up the base image and, lazily, each decorator's image by key.
     */
    private ImageRegistry imageRegistry;

    /**
     * Shared registry image; its image data is painted first and also supplies the transparent
     * pixel.
     */
    private Image base;

    /**
     * Painted in insertion order, so later decorators draw over earlier ones where they overlap.
     */
    private List<DecoratorDescriptor> decoratorDescriptors = new ArrayList<DecoratorDescriptor>();

    /**
     * Next free offset per corner, in pixels, filled in as decorators are placed in list order.
     * Cleared at the start of each draw.
     */
    private Map<CornerDecoratorDescriptor.Corner, Point> cornerToFreePosition = new HashMap<CornerDecoratorDescriptor.Corner, Point>();

    /**
     * Width and height of the composite in pixels; corner placements are measured from its right
     * and bottom edges.
     */
    private Point size;

    public DecorationOverlayIcon(String imageKey, ImageRegistry imageRegistry, Point sizeValue) {
        this.imageRegistry = imageRegistry;
        // Only the descriptor is checked here, so a key unknown to the registry fails construction
        // with IllegalArgumentException.
        ImageDescriptor imageDescriptor = this.imageRegistry.getDescriptor(imageKey);
        if (imageDescriptor == null) {
            throw new IllegalArgumentException("image descriptor with key " + imageKey
                    + "is missed in image registry");
        }
        // The registry owns and disposes the base image, and icons of the same key share it.
        base = this.imageRegistry.get(imageKey);
        // A null size falls back to the base bounds, so a 16x16 base gives a 16x16 composite; with
        // a 20x16 size, right-corner decorators sit past the base's right edge.
        this.size = (sizeValue == null) ? new Point(base.getBounds().width, base.getBounds().height)
                : sizeValue;
    }

    public void addDecoratorDescriptor(DecoratorDescriptor decoratorDescriptor) {
        this.decoratorDescriptors.add(decoratorDescriptor);
    }

    /**
     * For each decorator, image data is read before the position because corner positions need the
     * decorator's width and height; both reads share the Decorator's cached data.
     */
    private void drawDecorators() {
        for (Iterator<DecoratorDescriptor> it = decoratorDescriptors.iterator(); it.hasNext();) {
            DecoratorDescriptor decoratorDescriptor = it.next();
            Decorator decorator = new Decorator(decoratorDescriptor);
            ImageData overlayData = decorator.getImageData();
            Point position = decorator.getPosition();
            drawImage(overlayData, position.x, position.y);
        }
    }

    /**
     * Compares the base image, the size and the decorator list in order; together with hashCode,
     * this lets a resource manager reuse one Image for equal icons.
     */
    public boolean equals(Object obj) {
        if (!(obj instanceof DecorationOverlayIcon))
            return false;
        DecorationOverlayIcon other = (DecorationOverlayIcon) obj;
        if (!base.equals(other.base))
            return false;
        if (!size.equals(other.size))
            return false;
        if (!decoratorDescriptors.equals(other.decoratorDescriptors))
            return false;
        return true;
    }

    /**
     * XOR of the hashes of the base, the size and each decorator, which ignores decorator order;
     * this stays consistent with equals because equal lists always give the same XOR.
     */
    public int hashCode() {
        int code = base.hashCode();
        code ^= size.hashCode();
        for (Iterator<DecoratorDescriptor> it = decoratorDescriptors.iterator(); it.hasNext(); code ^= it
                .next().hashCode());
        return code;
    }

    protected void drawCompositeImage(int width, int height) {
        // Offsets must restart from zero on every draw; otherwise a second rendering of the same
        // icon would continue where the previous one stopped and push corner decorators out of
        // place.
        cornerToFreePosition.clear();
        // The base goes first, at the origin, so the decorators paint over it.
        drawImage(base.getImageData(), 0, 0);
        drawDecorators();
    }

    protected Point getSize() {
        return size;
    }

    /**
     * The composite reuses the base image's transparent pixel value.
     */
    protected int getTransparentPixel() {
        return base.getImageData().transparentPixel;
    }

    /**
     * Resolves one descriptor to image data and a top-left drawing point; a new one is made for
     * each decorator on every draw.
     */
    private class Decorator {
        private final DecoratorDescriptor decoratorDescriptor;

        private ImageData imageData;

        public Decorator(DecoratorDescriptor decoratorDescriptor) {
            this.decoratorDescriptor = decoratorDescriptor;
        }

        /**
         * Fixed positions are returned as given and move no corner offset. For corner decorators,
         * the clockwise flag picks the edge along which successive decorators at that corner
         * stack, and counter-clockwise uses the other edge. Any other descriptor type throws
         * IllegalStateException.
         */
        public Point getPosition() {
            Point position = null;
            if (decoratorDescriptor instanceof PositionedDecoratorDescriptor) {
                position = ((PositionedDecoratorDescriptor) decoratorDescriptor).getPosition();
            } else if (decoratorDescriptor instanceof CornerDecoratorDescriptor) {
                CornerDecoratorDescriptor cornerDecoratorDescriptor = (CornerDecoratorDescriptor) decoratorDescriptor;
                CornerDecoratorDescriptor.Corner corner = cornerDecoratorDescriptor.getCorner();
                boolean clockwise = cornerDecoratorDescriptor.isClockwise();
                // The Point is stored once and then changed in place, so the updates below persist
                // in the map without another put.
                Point cornerFreePosition = cornerToFreePosition.get(corner);
                if (cornerFreePosition == null) {
                    cornerFreePosition = new Point(0, 0);
                    cornerToFreePosition.put(corner, cornerFreePosition);
                }
                switch (corner) {
                case TOP_LEFT:
                    // Clockwise from the top-left runs right along the top edge; counter-clockwise
                    // runs down the left edge.
                    if (clockwise) {
                        position = new Point(cornerFreePosition.x, 0);
                        cornerFreePosition.x += getImageData().width;
                    } else {
                        position = new Point(0, cornerFreePosition.y);
                        cornerFreePosition.y += getImageData().height;
                    }
                    break;
                case TOP_RIGHT:
                    if (clockwise) {
                        // With a 16x16 size and two 7x7 clockwise decorators, the first lands at
                        // (9,0) and the y offset becomes 7, so the second lands at (9,7), below
                        // it.
                        position = new Point(DecorationOverlayIcon.this.size.x - getImageData().width, cornerFreePosition.y);
                        cornerFreePosition.y += getImageData().height;
                    } else {
                        position = new Point(DecorationOverlayIcon.this.size.x - getImageData().width - cornerFreePosition.x, 0);
                        cornerFreePosition.x += getImageData().width;
                    }
                    break;
                case BOTTOM_LEFT:
                    if (clockwise) {
                        // Clockwise from the bottom-left climbs the left edge, so the y offset is
                        // subtracted from the bottom.
                        position = new Point(0, DecorationOverlayIcon.this.size.y - getImageData().height - cornerFreePosition.y);
                        cornerFreePosition.y += getImageData().height;
                    } else {
                        position = new Point(cornerFreePosition.x, DecorationOverlayIcon.this.size.y - getImageData().height);
                        cornerFreePosition.x += getImageData().width;
                    }
                    break;
                case BOTTOM_RIGHT:
                    if (clockwise) {
                        // Clockwise from the bottom-right runs left along the bottom edge;
                        // counter-clockwise climbs the right edge.
                        position = new Point(DecorationOverlayIcon.this.size.x - getImageData().width - cornerFreePosition.x,
                                DecorationOverlayIcon.this.size.y - getImageData().height);
                        cornerFreePosition.x += getImageData().width;
                    } else {
                        position = new Point(DecorationOverlayIcon.this.size.x - getImageData().width,
                                DecorationOverlayIcon.this.size.y - getImageData().height - cornerFreePosition.y);
                        cornerFreePosition.y += getImageData().height;
                    }
                    break;
                }
            } else {
                throw new IllegalStateException("unknown decoratorDescriptor class: " + decoratorDescriptor.getClass());
            }
            return position;
        }

        /**
         * Loads once per Decorator and caches the result. A key without a registry descriptor
         * throws IllegalStateException, while a descriptor that yields no data falls back to the
         * standard missing-image picture so drawing can continue.
         */
        public ImageData getImageData() {
            if (imageData == null) {
                ImageDescriptor imageDescriptor = imageRegistry.getDescriptor(decoratorDescriptor.getImageKey());
                if (imageDescriptor == null) {
                    throw new IllegalStateException("image descriptor with key " + decoratorDescriptor.getImageKey()
                            + "is missed in image registry");
                }
                imageData = imageDescriptor.getImageData();
            }
            if (imageData == null) {
                imageData = ImageDescriptor.getMissingImageDescriptor().getImageData();

            }
            return imageData;
        }
    }

}
