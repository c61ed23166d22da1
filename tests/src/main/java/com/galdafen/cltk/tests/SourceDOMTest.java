/*
 * JUnit tests drive the source DOM accessors over dom4j elements and Eclipse text documents, and
 * check both the values they return and the exceptions they throw. Each test builds fresh elements
 * through the helpers, so no state carries from one test to the next. The selection test resolves
 * stored line and column data against the three-line document, and its expected offsets come from
 * that document's line starts. The last test checks that a problem processor's overall severity
 * only moves toward the worst reported one.
 */
package com.galdafen.cltk.tests;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertSame;
import static org.junit.jupiter.api.Assertions.fail;

import com.galdafen.cltk.core.source.AbstractProblemProcessor;
import com.galdafen.cltk.core.source.IProblem;
import com.galdafen.cltk.core.source.dom.CornerDecoratorDescriptor;
import com.galdafen.cltk.core.source.dom.DOMAccessException;
import com.galdafen.cltk.core.source.dom.DecoratorDescriptor;
import com.galdafen.cltk.core.source.dom.ISourceDOMConstants;
import com.galdafen.cltk.core.source.dom.OutlineNodeInfoAccessor;
import com.galdafen.cltk.core.source.dom.PositionedDecoratorDescriptor;
import com.galdafen.cltk.core.source.dom.TranslationUnitFactory;
import com.galdafen.cltk.core.source.dom.TranslationUnitInfoAccessor;

import org.dom4j.DocumentHelper;
import org.dom4j.Element;
import org.eclipse.core.runtime.IPath;
import org.eclipse.core.runtime.Path;
import org.eclipse.jface.text.BadPositionCategoryException;
import org.eclipse.jface.text.Document;
import org.eclipse.jface.text.Position;
import org.eclipse.swt.graphics.Point;
import org.junit.jupiter.api.Test;

/**
 * The rules and error paths of the source DOM accessors.
 */
public class SourceDOMTest {
    /**
     * Name of the position category that document() registers and that getSelectionPosition adds
     * its resolved positions under.
     */
    private static final String CATEGORY = "test";

    private static OutlineNodeInfoAccessor outlineElement() {
        OutlineNodeInfoAccessor accessor = new OutlineNodeInfoAccessor(DocumentHelper.createElement("node"));
        // An accessor must be marked as an outline element before setSelection is called, or
        // setSelection throws IllegalStateException.
        accessor.markAsOutlineElement("node");
        return accessor;
    }

    /**
     * Lines start at offsets 0, 6 and 17.
     */
    private static Document document() {
        Document document = new Document("line0\nline1 text\nline2\n");
        // Positions can only be added under a registered category, so leaving this step out makes
        // getSelectionPosition throw BadPositionCategoryException.
        document.addPositionCategory(CATEGORY);
        return document;
    }

    @Test
    public void translationUnitInfoRejectsOtherElementsAndMissingDataAndReplacesLists() throws Exception {
        try {
            // The constructor rejects an element that is not a translation unit element.
            new TranslationUnitInfoAccessor(DocumentHelper.createElement("other"));
            fail("not a translation unit");
        } catch (DOMAccessException e) {
            // expected
        }
        // A new translation unit has no full path, rebuild flag or derived resources, so their
        // getters throw rather than return a default.
        TranslationUnitInfoAccessor accessor = new TranslationUnitInfoAccessor(TranslationUnitFactory.getInstance()
                .createTranslationUnit());
        try {
            accessor.getFullPath();
            fail("no full path");
        } catch (DOMAccessException e) {
            // expected
        }
        try {
            accessor.isRebuildRequired();
            fail("no rebuild flag");
        } catch (DOMAccessException e) {
            // expected
        }
        try {
            accessor.getDerivedResources();
            fail("no derived resources");
        } catch (DOMAccessException e) {
            // expected
        }
        // The second call replaces the first list instead of appending to it, so only c.exl is
        // read back.
        accessor.setDependencies(new IPath[] { new Path("/p/a.exl"), new Path("/p/b.exl") });
        accessor.setDependencies(new IPath[] { new Path("/p/c.exl") });
        assertArrayEquals(new IPath[] { new Path("/p/c.exl") }, accessor.getDependencies());
    }

    @Test
    public void selectionIsReadByOffsetThenByStartLineAndColumnThenByEndLineAndColumn() throws Exception {
        Document document = document();
        OutlineNodeInfoAccessor byOffset = outlineElement();
        // Both the line/column form and the offset form are stored here, and the offset form is
        // the one read back as Position(3, 4).
        byOffset.setSelection(1, 2, 5);
        byOffset.setSelection(3, 4);
        Position position = byOffset.getSelectionPosition(document, CATEGORY);
        assertEquals(new Position(3, 4), position);
        // The returned object is the same Position instance that was added to the document under
        // CATEGORY.
        assertSame(position, document.getPositions(CATEGORY)[0]);

        OutlineNodeInfoAccessor byStart = outlineElement();
        byStart.setSelection(1, 2, 5);
        assertEquals(new Position(8, 5), byStart.getSelectionPosition(document, CATEGORY));

        OutlineNodeInfoAccessor byEnd = outlineElement();
        byEnd.setSelection(1, 2, 2, 3);
        assertEquals(new Position(8, 12), byEnd.getSelectionPosition(document, CATEGORY));

        // With no selection data at all, the result is null instead of an exception.
        assertNull(outlineElement().getSelectionPosition(document, CATEGORY));
        OutlineNodeInfoAccessor withoutCategory = outlineElement();
        withoutCategory.setSelection(0, 1);
        try {
            // This document never registered CATEGORY.
            withoutCategory.getSelectionPosition(new Document("text"), CATEGORY);
            fail("no position category");
        } catch (BadPositionCategoryException e) {
            // expected
        }
        try {
            new OutlineNodeInfoAccessor(DocumentHelper.createElement("plain")).setSelection(0, 1);
            fail("not an outline element");
        } catch (IllegalStateException e) {
            // expected
        }
    }

    @Test
    public void imageSizeNeedsBothHalvesAndDecoratorsAreReadBackByKind() {
        Element node = DocumentHelper.createElement("node");
        OutlineNodeInfoAccessor accessor = new OutlineNodeInfoAccessor(node);
        accessor.markAsOutlineElement("node");
        accessor.setOutlineImageKey("key", new Point(16, 8));
        assertEquals(new Point(16, 8), accessor.getOutlineImageSize());
        Element outlineInfo = node.element(ISourceDOMConstants.E_OUTLINE_INFO);
        // Once the height attribute is removed, the size reads back as null, because it needs both
        // halves.
        outlineInfo.remove(outlineInfo.attribute(ISourceDOMConstants.A_OUTLINE_IMAGE_HEIGHT));
        assertNull(accessor.getOutlineImageSize());

        CornerDecoratorDescriptor corner = new CornerDecoratorDescriptor("corner", CornerDecoratorDescriptor.Corner.BOTTOM_LEFT, false);
        PositionedDecoratorDescriptor positioned = new PositionedDecoratorDescriptor("positioned", new Point(3, 4));
        accessor.addDecoratorDescriptor(corner);
        accessor.addDecoratorDescriptor(positioned);
        // Decorators come back in the order they were added, each as the descriptor subtype that
        // matches its kind.
        assertArrayEquals(new DecoratorDescriptor[] { corner, positioned }, accessor.getDecoratorDescriptors());

        // A decorator element with only an image key has neither a corner nor a position, so
        // reading the decorators fails.
        outlineInfo.addElement(ISourceDOMConstants.E_OUTLINE_DECORATOR).addAttribute(ISourceDOMConstants.A_OUTLINE_IMAGE_KEY, "half");
        try {
            accessor.getDecoratorDescriptors();
            fail("a decorator with neither a corner nor a position");
        } catch (IllegalStateException e) {
            // expected
        }
    }

    @Test
    public void problemProcessorKeepsTheWorstSeverity() throws Exception {
        // The single-argument method does nothing here, yet the convenience overloads below still
        // update the recorded severity.
        AbstractProblemProcessor processor = new AbstractProblemProcessor() {
            public void processProblem(IProblem problem) {
            }
        };
        // With no problems reported, the severity starts at INFO.
        assertEquals(IProblem.Severity.INFO, processor.getProblemSeverity());
        processor.processProblem(IProblem.Severity.WARNING, "warning", null);
        assertEquals(IProblem.Severity.WARNING, processor.getProblemSeverity());
        processor.processProblem(IProblem.Severity.ERROR, "error", null, null, 1);
        // A later, milder WARNING does not lower the ERROR that was recorded before it.
        processor.processProblem(IProblem.Severity.WARNING, "warning", null, null, 1, 0, 1);
        assertEquals(IProblem.Severity.ERROR, processor.getProblemSeverity());
    }
}
