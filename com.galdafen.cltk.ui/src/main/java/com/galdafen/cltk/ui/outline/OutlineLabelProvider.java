/*
 * Produces text and icons for outline nodes from metadata read off each node's DOM element. Icons
 * are built as decoration overlay icons from the element's image key, size and decorator list. A
 * local resource manager then turns them into images and keeps them until this provider is
 * disposed.
 */
package com.galdafen.cltk.ui.outline;

import com.galdafen.cltk.core.source.dom.DecoratorDescriptor;
import com.galdafen.cltk.core.source.dom.OutlineNodeInfoAccessor;

import org.dom4j.Element;
import org.eclipse.jface.resource.ImageRegistry;
import org.eclipse.jface.resource.JFaceResources;
import org.eclipse.jface.resource.LocalResourceManager;
import org.eclipse.jface.resource.ResourceManager;
import org.eclipse.jface.viewers.BaseLabelProvider;
import org.eclipse.jface.viewers.ILabelProvider;
import org.eclipse.swt.graphics.Image;

/**
 * Provides labels and images from elements in outline.
 */
public class OutlineLabelProvider extends BaseLabelProvider implements ILabelProvider {

    private ImageRegistry imageRegistry;

    /**
     * Holds one image per distinct icon until this provider is disposed.
     */
    private ResourceManager resourceManager = new LocalResourceManager(JFaceResources.getResources());

    public OutlineLabelProvider(ImageRegistry imageRegistry) {
        this.imageRegistry = imageRegistry;
    }

    /**
     * Only the concrete OutlineNode is accepted; other outline node implementations throw
     * IllegalArgumentException.
     */
    public String getText(Object element) {
        if (element instanceof OutlineNode) {
            Element domElement = ((OutlineNode) element).getElement();
            OutlineNodeInfoAccessor accessor = new OutlineNodeInfoAccessor(domElement);
            return accessor.getOutlineName();
        } else {
            throw new IllegalArgumentException("element must be instance of OutlineNode");
        }
    }

    /**
     * Returns null, meaning no image, when there is no registry or the element has no image key.
     * An image key missing from the registry makes the icon constructor throw.
     */
    public Image getImage(Object element) {
        if (element instanceof OutlineNode) {
            if (imageRegistry == null) {
                return null;
            }
            Element domElement = ((OutlineNode) element).getElement();
            OutlineNodeInfoAccessor accessor = new OutlineNodeInfoAccessor(domElement);
            DecorationOverlayIcon decorationOverlayIcon = null;
            String imageKey = accessor.getOutlineImageKey();
            if (imageKey != null) {
                decorationOverlayIcon = new DecorationOverlayIcon(imageKey, imageRegistry, accessor
                        .getOutlineImageSize());
            }
            if (decorationOverlayIcon != null) {
                // Decorators keep the element's order, which sets both the drawing order and icon
                // equality.
                for (DecoratorDescriptor decoratorDescriptor : accessor.getDecoratorDescriptors()) {
                    decorationOverlayIcon.addDecoratorDescriptor(decoratorDescriptor);
                }
                // Equal icons share one Image.
                return resourceManager.createImage(decorationOverlayIcon);
            } else {
                return null;
            }
        } else {
            throw new IllegalArgumentException("element must be instance of OutlineNode");
        }
    }

    /**
     * Disposing the manager releases every image it created, so images handed out earlier must not
     * be used afterwards.
     */
    public void dispose() {
        resourceManager.dispose();
        super.dispose();
    }

}
