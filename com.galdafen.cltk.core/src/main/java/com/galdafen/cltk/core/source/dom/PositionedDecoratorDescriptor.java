package com.galdafen.cltk.core.source.dom;

import org.eclipse.swt.graphics.Point;

/**
 * Decorator that is located at the specified position on the image.
 */
public class PositionedDecoratorDescriptor extends DecoratorDescriptor {
    private Point position;

    /**
     * Constructor. Constructs positioned decorator descriptor for the given image key. This decorator should be located
     * on the given position of the image.
     * 
     * @param imageKey image key
     * @param position decorator image position
     */
    public PositionedDecoratorDescriptor(String imageKey, Point position) {
        super(imageKey);
        this.position = position;
    }

    /**
     * Returns decorator image position
     * 
     * @return decorator image position
     */
    public Point getPosition() {
        return position;
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public boolean equals(Object object) {
        if (object instanceof PositionedDecoratorDescriptor) {
            PositionedDecoratorDescriptor descriptor = (PositionedDecoratorDescriptor) object;
            // Point compares by x and y, so two descriptors at equal coordinates are equal.
            return getImageKey().equals(descriptor.getImageKey()) && getPosition().equals(descriptor.getPosition());
        }

        return false;
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public int hashCode() {
        // Kept in step with equals: built from the image key and the position, the same two fields
        // it compares.
        return getImageKey().hashCode() ^ getPosition().hashCode();
    }
}
