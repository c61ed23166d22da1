package com.galdafen.cltk.core.source.dom;

import java.util.List;

import org.dom4j.Attribute;
import org.dom4j.Element;
import org.eclipse.core.runtime.IPath;
import org.eclipse.core.runtime.Path;

/**
 * Utility class for accessing translation unit info in predefined DOM format. It uses element building according to the
 * follow rules:
 * <ol>
 * <li>The root node (representing current resource) name is 'translationUnit'
 * <li>all auxiliary information should be stored on node with name 'translationUnitInfo'
 * </ol>
 */
public class TranslationUnitInfoAccessor implements ISourceDOMConstants {
    private Element translationUnitInfo;

    /**
     * Constructor. Constructs predefined node accessor on the element which represents translation unit.
     * 
     * @param translationUnit element which represents translation unit. This element should be used also when calling
     *            <code>setter</code> methods.
     * @throws DOMAccessException if given element is not a translation unit
     */
    public TranslationUnitInfoAccessor(Element translationUnit) throws DOMAccessException {
        // Only the name is checked, not the namespace.
        if (!translationUnit.getName().equals(E_TRANSLATION_UNIT)) {
            throw new DOMAccessException("Given element is not a translation unit");
        }

        this.translationUnitInfo = translationUnit.element(E_TRANSLATION_UNIT_INFO);
        if (this.translationUnitInfo == null) {
            // Creates the info child on first access, so even a reading accessor changes the
            // element.
            this.translationUnitInfo = translationUnit.addElement(E_TRANSLATION_UNIT_INFO);
        }
    }

    /**
     * Sets full path for the translation unit. Full path is a workspace local path which is stored in result of the
     * {@link IPath#toPortableString()} call.
     * 
     * @param value full path for the translation unit
     */
    public void setFullPath(IPath value) {
        translationUnitInfo.addAttribute(A_FULL_PATH, value.toPortableString());
    }

    /**
     * Returns full path of the translation unit.
     * 
     * @return full path of the translation unit
     * @throws DOMAccessException in case of error
     */
    public IPath getFullPath() throws DOMAccessException {
        Attribute fullPath = translationUnitInfo.attribute(A_FULL_PATH);
        if (fullPath == null) {
            throw new DOMAccessException("There isn't attribute that represents full path");
        }

        // Read back the same way setFullPath wrote it, through the portable string form.
        return Path.fromPortableString(fullPath.getValue());
    }

    /**
     * Sets rebuild flag for the element. If rebuild flag is <code>true</code> then the resource represented by the
     * element have been modified since the last build. Otherwise nothing was changed.
     * 
     * @param value <code>true</code> if resource represented by the element have been modified since the last build and
     *            <code>false</code> in other case
     */
    public void setRebuildRequired(boolean value) {
        // Written as the literal "true" or "false", which isRebuildRequired compares against
        // case-sensitively.
        translationUnitInfo.addAttribute(A_REBUILD_REQUIRED, value ? "true" : "false");
    }

    /**
     * Checks if resource that represented by this translation unit was modified since the last build.
     * 
     * @return <code>true</code> if resource represented by the element have been modified since the last build and
     *         <code>false</code> in other case
     * @throws DOMAccessException in case of error
     */
    public boolean isRebuildRequired() throws DOMAccessException {
        Attribute rebuildRequired = translationUnitInfo.attribute(A_REBUILD_REQUIRED);
        if (rebuildRequired == null) {
            throw new DOMAccessException("There isn't attribute that represents rebuild required condition");
        }

        // Any value other than exactly "true" means no rebuild is needed.
        return "true".equals(rebuildRequired.getValue());
    }

    /**
     * Sets path array to the given parent element. If given parent element doesn't exist, it will be created.
     * 
     * @param parentName parent element name
     * @param childName child element name that will be used to represent each path in array
     * @param paths path elements
     */
    private void setPathArray(String parentName, String childName, IPath[] paths) {
        Element pathsElement = translationUnitInfo.element(parentName);
        if (pathsElement == null) {
            pathsElement = translationUnitInfo.addElement(parentName);
        } else {
            // Setting replaces the earlier list instead of adding to it.
            pathsElement.clearContent();
        }

        // A null array throws NullPointerException, possibly after the old list has already been
        // cleared.
        for (IPath fullPath : paths) {
            pathsElement.addElement(childName).addAttribute(A_FULL_PATH, fullPath.toPortableString());
        }
    }

    /**
     * Returns path array from the given parent element.
     * 
     * @param parentName parent element name
     * @param childName child element name that will be used to represent each path in array
     * @return array of the paths stored under the child element
     * @throws DOMAccessException if there is no parent element
     */
    private IPath[] getPathArray(String parentName, String childName) throws DOMAccessException {
        Element pathsElement = translationUnitInfo.element(parentName);
        if (pathsElement == null) {
            // The same message is used for derived resources as for dependencies; an empty array
            // was stored as an empty parent and comes back as an empty array.
            throw new DOMAccessException("There isn't dependencies element");
        }

        List<Element> pathElements = pathsElement.elements(childName);
        IPath[] paths = new IPath[pathElements.size()];
        for (int i = 0; i < paths.length; ++i) {
            Element pathElement = pathElements.get(i);
            // A child without a fullPath attribute passes null to fromPortableString.
            paths[i] = Path.fromPortableString(pathElement.attributeValue(A_FULL_PATH));
        }

        return paths;
    }

    /**
     * Sets paths of the translation units on which current one depends.
     * 
     * @param value paths of the translation units on which current one depends
     */
    public void setDependencies(IPath[] value) {
        setPathArray(E_DEPENDENCIES, E_DEPENDENCY, value);
    }

    /**
     * Returns translation units on which current one depends.
     * 
     * @return dependencies
     * @throws DOMAccessException in case of error
     * @see #setDependencies(IPath[])
     */
    public IPath[] getDependencies() throws DOMAccessException {
        return getPathArray(E_DEPENDENCIES, E_DEPENDENCY);
    }

    /**
     * Sets paths of the resources that are derived from the current translation unit.
     * 
     * @param value paths of the resources that are derived from the current translation unit
     */
    public void setDerivedResources(IPath[] value) {
        setPathArray(E_DERIVED_RESOURCES, E_DERIVED_RESOURCE, value);
    }

    /**
     * Paths of the resources that are derived from the current translation unit.
     * 
     * @return paths of the resources that are derived from the current translation unit
     * @throws DOMAccessException in case of error
     * @see #setDerivedResources(IPath[])
     */
    public IPath[] getDerivedResources() throws DOMAccessException {
        return getPathArray(E_DERIVED_RESOURCES, E_DERIVED_RESOURCE);
    }
}
