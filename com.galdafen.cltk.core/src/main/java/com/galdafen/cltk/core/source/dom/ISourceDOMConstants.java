package com.galdafen.cltk.core.source.dom;

/**
 * Element and attribute names that are used to identify translation unit related resources.
 */
public interface ISourceDOMConstants {
    /**
     * Translation unit element which represents single source file. It's name is 'translationUnit'.
     */
    public static final String E_TRANSLATION_UNIT = "translationUnit";
    /**
     * Translation unit info element that contains rebuild information and list of file dependencies. It's name is
     * 'translationUnitInfo'. All auxiliary information should be stored at this node.
     */
    public static final String E_TRANSLATION_UNIT_INFO = "translationUnitInfo";
    /**
     * Full path attribute of the translation specifies path of it source file. Full path is a workspace local path
     * which is stored in result of the {@link org.eclipse.core.runtime.IPath#toPortableString()} call.
     */
    public static final String A_FULL_PATH = "fullPath";
    /**
     * Rebuild required attribute is set to <i>true</i> when necessary to compile translation unit again and <i>false</i>
     * in other case.
     */
    public static final String A_REBUILD_REQUIRED = "rebuildRequired";
    /**
     * Dependencies element contains paths of translation units on which current translation unit depends. It's name is
     * 'dependencies'.
     */
    public static final String E_DEPENDENCIES = "dependencies";
    /**
     * Dependency element which represents single dependency.It's name is 'dependency'.
     */
    public static final String E_DEPENDENCY = "dependency";
    /**
     * Derived resources element which contains paths of resources that are derived from the current translation unit.
     * It's name is 'derivedResources'.
     */
    public static final String E_DERIVED_RESOURCES = "derivedResources";
    /**
     * Derived resource element which represents single resource.It's name is 'derivedResource'
     */
    public static final String E_DERIVED_RESOURCE = "derivedResource";
    /**
     * Outline info element which contains information about outline element that is related to the translation unit.
     * It's name is 'outlineInfo'.
     */
    public static final String E_OUTLINE_INFO = "outlineInfo";
    /**
     * Outline element name which is place on the 'outlineInfo' element. It's name is 'name'.
     */
    public static final String A_OUTLINE_NAME = "name";
    /**
     * Outline element selection offset which is placed on the 'outlineInfo' element. It's name is 'offset'.
     */
    public static final String A_OUTLINE_OFFSET = "offset";
    /**
     * Outline element selection length which is placed on the 'outlineInfo' element. It's name is 'length'.
     */
    public static final String A_OUTLINE_LENGTH = "length";
    /**
     * Outline element selection start line which is placed on the 'outlineInfo' element. It's name is 'startLine'.
     */
    public static final String A_OUTLINE_START_LINE = "startLine";
    /**
     * Outline element selection start column which is placed on the 'outlineInfo' element. It's name is 'startColumn'.
     */
    public static final String A_OUTLINE_START_COLUMN = "startColumn";
    /**
     * Outline element selection end line which is placed on the 'outlineInfo' element. It's name is 'endLine'.
     */
    public static final String A_OUTLINE_END_LINE = "endLine";
    /**
     * Outline element selection end column which is placed on the 'outlineInfo' element. It's name is 'endColumn'.
     */
    public static final String A_OUTLINE_END_COLUMN = "endColumn";
    /**
     * Outline element image key which is placed on the 'outlineInfo' element. It's name is 'imageKey'.
     */
    public static final String A_OUTLINE_IMAGE_KEY = "imageKey";
    /**
     * Outline element image width which is placed on the 'outlineInfo' element. It's name is 'imageWidth'.
     */
    public static final String A_OUTLINE_IMAGE_WIDTH = "imageWidth";
    /**
     * Outline element image height which is placed on the 'outlineInfo' element. It's name is 'imageHeight'.
     */
    public static final String A_OUTLINE_IMAGE_HEIGHT = "imageHeight";
    /**
     * Outline element decorator which is placed on the 'outlineInfo' element. It's name is 'outlineDecorator'.
     */
    public static final String E_OUTLINE_DECORATOR = "outlineDecorator";
    /**
     * Outline element decorator position x coordinate which is placed on the 'outlineDecorator' element. It's name is
     * 'x'.
     */
    public static final String A_OUTLINE_DECORATOR_POSITION_X = "x";
    /**
     * Outline element decorator position y coordinate which is placed on the 'outlineDecorator' element. It's name is
     * 'y'.
     */
    public static final String A_OUTLINE_DECORATOR_POSITION_Y = "y";
    /**
     * Outline element decorator corner which is placed on the 'outlineDecorator' element. It's name is 'corner'.
     */
    public static final String A_OUTLINE_DECORATOR_CORNER = "corner";
    /**
     * Outline element decorator placement which is placed on the 'outlineDecorator' element. It's name is 'clockwise'.
     */
    public static final String A_OUTLINE_DECORATOR_CLOCKWISE = "clockwise";
}
