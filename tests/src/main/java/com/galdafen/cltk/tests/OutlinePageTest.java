/*
 * Builds outline trees as dom4j elements marked through OutlineNodeInfoAccessor and checks how the
 * UI classes show them on real SWT widgets. The first test feeds such a tree to a
 * DefaultContentOutlinePage inside a shell and checks which elements become items, their
 * expansion, attribute tests, document positions that follow edits, and removal of the page's
 * position category on dispose. The second draws icons through OutlineLabelProvider and
 * DecorationOverlayIcon from an ImageRegistry of solid squares and reads back pixels to check
 * size, where decorators land, caching and disposal. Both use the current display, so they run on
 * the UI thread.
 */
package com.galdafen.cltk.tests;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertSame;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.galdafen.cltk.core.source.dom.CornerDecoratorDescriptor;
import com.galdafen.cltk.core.source.dom.OutlineNodeInfoAccessor;
import com.galdafen.cltk.core.source.dom.PositionedDecoratorDescriptor;
import com.galdafen.cltk.ui.outline.DecorationOverlayIcon;
import com.galdafen.cltk.ui.outline.DefaultContentOutlinePage;
import com.galdafen.cltk.ui.outline.IOutlineNode;
import com.galdafen.cltk.ui.outline.OutlineLabelProvider;
import com.galdafen.cltk.ui.outline.OutlineNodeFactory;

import java.util.Arrays;

import org.dom4j.DocumentHelper;
import org.dom4j.Element;
import org.eclipse.jface.resource.ImageDescriptor;
import org.eclipse.jface.resource.ImageRegistry;
import org.eclipse.jface.text.Document;
import org.eclipse.jface.text.Position;
import org.eclipse.swt.graphics.Image;
import org.eclipse.swt.graphics.ImageData;
import org.eclipse.swt.graphics.PaletteData;
import org.eclipse.swt.graphics.Point;
import org.eclipse.swt.graphics.RGB;
import org.eclipse.swt.widgets.Display;
import org.eclipse.swt.widgets.Shell;
import org.eclipse.swt.widgets.Tree;
import org.eclipse.swt.widgets.TreeItem;
import org.junit.jupiter.api.Test;

/**
 * The outline page and its icons on real SWT widgets.
 */
public class OutlinePageTest {
    /**
     * Colours packed as 0xRRGGBB, the form solid writes with its palette masks and pixel returns.
     */
    private static final int RED = 0xFF0000;
    private static final int BLUE = 0x0000FF;

    /**
     * Adds an outline element with the selection of a whole line of the document.
     */
    private static Element addNode(Element parent, String name, int line) {
        // The lines of the first test's document are four characters long, which the column 0 and
        // the 4 passed here match.
        Element element = parent.addElement("node");
        OutlineNodeInfoAccessor accessor = new OutlineNodeInfoAccessor(element);
        accessor.markAsOutlineElement(name);
        accessor.setSelection(line, 0, 4);
        return element;
    }

    private static ImageDescriptor solid(int width, int height, int rgb) {
        // A 24-bit direct palette with masks 0xFF0000, 0xFF00 and 0xFF, so an rgb value such as
        // RED is stored as exactly that colour.
        ImageData data = new ImageData(width, height, 24, new PaletteData(0xFF0000, 0xFF00, 0xFF));
        for (int x = 0; x < width; ++x) {
            for (int y = 0; y < height; ++y) {
                data.setPixel(x, y, rgb);
            }
        }
        return ImageDescriptor.createFromImageData(data);
    }

    private static int pixel(ImageData data, int x, int y) {
        // Goes through the image's own palette, so it reads drawn images whatever their depth,
        // then packs the colour back into 0xRRGGBB.
        RGB rgb = data.palette.getRGB(data.getPixel(x, y));
        return rgb.red << 16 | rgb.green << 8 | rgb.blue;
    }

    private static String[] names(TreeItem[] items) {
        String[] names = new String[items.length];
        for (int i = 0; i < items.length; ++i) {
            names[i] = items[i].getText();
        }
        return names;
    }

    private static void flush() {
        // Returns once readAndDispatch finds no more queued events, so pending tree updates have
        // been applied.
        while (Display.getCurrent().readAndDispatch()) {
            // handle pending events
        }
    }

    @Test
    public void pageShowsOutlineElementsThroughOtherElementsAndTracksTheirPositions() throws Exception {
        // Five lines of four letters, each starting 5 characters after the previous one: line n
        // starts at offset 5n.
        Document document = new Document("aaaa\nbbbb\ncccc\ndddd\neeee\n");
        DefaultContentOutlinePage page = new DefaultContentOutlinePage(document, null);
        Shell shell = new Shell(Display.getCurrent());
        page.createControl(shell);

        // The input root is itself an outline element yet gets no item; first sits under a block
        // element that is not one and still appears at the top level.
        Element root = addNode(DocumentHelper.createElement("file"), "file", 0);
        Element first = addNode(root.addElement("block"), "first", 1);
        first.addAttribute("kind", "function");
        addNode(addNode(first, "inner", 2), "deepest", 3);
        addNode(root, "second", 4);
        page.setInput(root);
        shell.open();
        flush();

        Tree tree = (Tree) page.getControl();
        assertEquals("[first, second]", Arrays.toString(names(tree.getItems())));
        TreeItem firstItem = tree.getItem(0);
        assertTrue(firstItem.getExpanded());
        assertEquals("inner", firstItem.getItem(0).getText());
        assertFalse(firstItem.getItem(0).getExpanded());

        IOutlineNode node = (IOutlineNode) firstItem.getData();
        // first carries kind="function": the name any matches it, kind class does not, and second,
        // which has no kind, does not match function.
        assertTrue(node.testAttribute(node, "any", "function"));
        assertFalse(node.testAttribute(node, "kind", "class"));
        assertFalse(node.testAttribute(tree.getItem(1).getData(), "kind", "function"));

        Position second = ((IOutlineNode) tree.getItem(1).getData()).getSelectionPosition();
        document.replace(0, 0, "new\n");
        assertEquals(24, second.getOffset());

        IOutlineNode input = node.getParent();
        Element other = addNode(DocumentHelper.createElement("file"), "file", 0);
        addNode(other, "other", 1);
        page.setInput(other);
        flush();
        // The new top-level item's parent is the same object as the old input node, so the page
        // keeps one input node across setInput calls.
        assertSame(input, ((IOutlineNode) tree.getItem(0).getData()).getParent());
        assertEquals("[other]", Arrays.toString(names(tree.getItems())));
        // only the positions of the new input, on the first two lines, are left
        for (Position position : document.getPositions(DefaultContentOutlinePage.POSITION_CATEGORY)) {
            assertTrue(position.getOffset() <= 5);
        }

        page.dispose();
        shell.dispose();
        // Disposing the page removes its position category from the document.
        assertFalse(document.containsPositionCategory(DefaultContentOutlinePage.POSITION_CATEGORY));
    }

    @Test
    public void labelProviderDrawsTheImageAtItsSizeWithCornerAndPositionedDecorators() {
        ImageRegistry registry = new ImageRegistry(Display.getCurrent());
        // A 16 × 16 red base and a 4 × 4 blue dot used for every decorator.
        registry.put("base", solid(16, 16, RED));
        registry.put("dot", solid(4, 4, BLUE));
        OutlineNodeFactory factory = new OutlineNodeFactory(new Document());

        Element element = DocumentHelper.createElement("node");
        OutlineNodeInfoAccessor accessor = new OutlineNodeInfoAccessor(element);
        accessor.markAsOutlineElement("node");
        // Asks for a 20 × 20 icon, larger than the 16 × 16 base; the drawn image comes out at the
        // requested size.
        accessor.setOutlineImageKey("base", new Point(20, 20));
        accessor.addDecoratorDescriptor(new CornerDecoratorDescriptor("dot", CornerDecoratorDescriptor.Corner.TOP_LEFT));
        accessor.addDecoratorDescriptor(new CornerDecoratorDescriptor("dot", CornerDecoratorDescriptor.Corner.TOP_LEFT));
        accessor.addDecoratorDescriptor(new CornerDecoratorDescriptor("dot", CornerDecoratorDescriptor.Corner.BOTTOM_RIGHT, false));
        accessor.addDecoratorDescriptor(new PositionedDecoratorDescriptor("dot", new Point(8, 8)));
        OutlineLabelProvider labelProvider = new OutlineLabelProvider(registry);
        Image image = labelProvider.getImage(factory.createOutlineNode(null, element));
        ImageData data = image.getImageData();

        assertEquals(new Point(20, 20), new Point(data.width, data.height));
        // two top left decorators side by side, then the base shows
        assertEquals(BLUE, pixel(data, 0, 0));
        // The two 4-wide dots cover x 0 to 7, so x 8 shows the red base, and (0, 4) is red because
        // the second dot went beside the first, not below it.
        assertEquals(BLUE, pixel(data, 4, 0));
        assertEquals(RED, pixel(data, 8, 0));
        assertEquals(RED, pixel(data, 0, 4));
        // counter-clockwise from bottom right goes up the right edge
        assertEquals(BLUE, pixel(data, 16, 16));
        // The dot positioned at (8, 8) covers 8 to 11, so (9, 9) is blue and (12, 9), just past
        // it, is red.
        assertEquals(BLUE, pixel(data, 9, 9));
        assertEquals(RED, pixel(data, 12, 9));

        Element plain = DocumentHelper.createElement("node");
        new OutlineNodeInfoAccessor(plain).markAsOutlineElement("plain");
        // An element with no image key gets no image.
        assertNull(labelProvider.getImage(factory.createOutlineNode(null, plain)));

        // the same icon is made once and freed with the provider
        assertSame(image, labelProvider.getImage(factory.createOutlineNode(null, element)));
        labelProvider.dispose();
        assertTrue(image.isDisposed());
        // an icon drawn again places its corner decorators where it did the first time
        DecorationOverlayIcon icon = new DecorationOverlayIcon("base", registry, null);
        icon.addDecoratorDescriptor(new CornerDecoratorDescriptor("dot", CornerDecoratorDescriptor.Corner.TOP_LEFT));
        // The first draw's data is discarded; only the second draw is checked.
        icon.getImageData(100);
        assertEquals(BLUE, pixel(icon.getImageData(100), 0, 0));
        // The registry goes last; disposing it frees the base and dot images.
        registry.dispose();
    }
}
