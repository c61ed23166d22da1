package com.galdafen.cltk.core.source.dom;

/**
 * Base class for decorators.
 */
public abstract class DecoratorDescriptor {
    /**
     * May hold null; the equals and hashCode of both subclasses dereference it and would then
     * throw.
     */
    private String imageKey;

    /**
     * Constructor. Constructs decorator descriptor which uses an image with given key.
     * 
     * @param imageKey image key
     */
    public DecoratorDescriptor(String imageKey) {
        this.imageKey = imageKey;
    }

    /**
     * Returns image key.
     * 
     * @return image key
     */
    public String getImageKey() {
        return imageKey;
    }
}
