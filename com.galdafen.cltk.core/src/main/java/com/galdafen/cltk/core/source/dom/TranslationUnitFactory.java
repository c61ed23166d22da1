package com.galdafen.cltk.core.source.dom;

import org.dom4j.DocumentFactory;
import org.dom4j.Element;

/**
 * Implementation of translation unit factory.
 */
public class TranslationUnitFactory implements ITranslationUnitFactory {
    /**
     * Lazy singleton without synchronization, like SourceProcessorFactory.
     */
    private static ITranslationUnitFactory instance = null;
    private final DocumentFactory documentFactory = new DocumentFactory();

    /**
     * Returns single instance of the factory.
     * 
     * @return single instance of the factory
     */
    public static ITranslationUnitFactory getInstance() {
        if (instance == null) {
            instance = new TranslationUnitFactory();
        }

        return instance;
    }

    /**
     * Constructor. Singleton implementation.
     */
    private TranslationUnitFactory() {
    }

    /**
     * {@inheritDoc}
     */
    public Element createTranslationUnit() {
        // Every unit is the root of its own new document, so units from different calls share no
        // document.
        return documentFactory.createDocument().addElement(ISourceDOMConstants.E_TRANSLATION_UNIT);
    }
}
