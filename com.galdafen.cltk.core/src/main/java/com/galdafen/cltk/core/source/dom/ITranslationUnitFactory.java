package com.galdafen.cltk.core.source.dom;

import org.dom4j.Element;

/**
 * Factory for new translation units.
 */
public interface ITranslationUnitFactory {
    /**
     * Creates new translation unit. Translation unit is a DOM4J element which name is {@link ISourceDOMConstants#E_TRANSLATION_UNIT}.
     * 
     * @return new translation unit
     */
    Element createTranslationUnit();
}
