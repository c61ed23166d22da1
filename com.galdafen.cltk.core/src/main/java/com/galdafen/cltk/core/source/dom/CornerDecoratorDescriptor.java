package com.galdafen.cltk.core.source.dom;

/**
 * Decorator that is located in the given corner of the image.
 */
public class CornerDecoratorDescriptor extends DecoratorDescriptor {
    /**
     * Available corners of the image.
     */
    public enum Corner {
        /**
         * Names are written into the DOM by name() and read back with valueOf, so renaming a
         * constant breaks decorators already stored.
         */
        TOP_LEFT, TOP_RIGHT, BOTTOM_LEFT, BOTTOM_RIGHT
    }

    private Corner corner;
    private boolean clockwise;

    /**
     * Constructor. Constructs decorator descriptor for given image key. This decorator should be located near the given
     * corner, with the given placement direction starting from the corner.
     * 
     * @param imageKey image key
     * @param corner decorator image corner
     * @param clockwise decorator image placement
     */
    public CornerDecoratorDescriptor(String imageKey, Corner corner, boolean clockwise) {
        super(imageKey);
        this.corner = corner;
        this.clockwise = clockwise;
    }

    /**
     * Constructor. Constructs decorator descriptor for given image key. This decorator should be located near the given
     * corner; placement defaults to <code>clockwise == true</code>.
     * 
     * @param imageKey image key
     * @param corner decorator image corner
     */
    public CornerDecoratorDescriptor(String imageKey, Corner corner) {
        // Omitting the direction means clockwise placement.
        this(imageKey, corner, true);
    }

    /**
     * Returns decorator image corner
     * 
     * @return decorator image corner
     */
    public Corner getCorner() {
        return corner;
    }

    /**
     * Returns decorator image placement
     * 
     * @return decorator image placement
     */
    public boolean isClockwise() {
        return clockwise;
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public boolean equals(Object object) {
        if (object instanceof CornerDecoratorDescriptor) {
            CornerDecoratorDescriptor descriptor = (CornerDecoratorDescriptor) object;
            // Throws NullPointerException if either image key or the corner is null.
            return getImageKey().equals(descriptor.getImageKey()) && corner.equals(descriptor.corner)
                    && clockwise == descriptor.clockwise;
        }

        return false;
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public int hashCode() {
        // Combines the same three fields that equals compares, keeping hashCode consistent with
        // equals.
        return getImageKey().hashCode() ^ corner.hashCode()
                ^ (clockwise ? Boolean.TRUE.hashCode() : Boolean.FALSE.hashCode());
    }

}
