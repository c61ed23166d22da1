/*
 * Opens example sources in the workbench's text editor and checks the Outline view beside it: the
 * labels of its top-level items, also after a save, and the text the editor selects when an
 * outline node is selected, before and after the text above that node changes. Both tests use the
 * current display, so they must run on the UI thread, and each closes its editor discarding
 * unsaved changes.
 */
package com.galdafen.cltk.tests;

import static org.junit.jupiter.api.Assertions.assertEquals;

import com.galdafen.cltk.ui.outline.DefaultContentOutlinePage;

import org.eclipse.core.resources.IFile;
import org.eclipse.core.resources.IProject;
import org.eclipse.jface.text.IDocument;
import org.eclipse.jface.text.ITextSelection;
import org.eclipse.jface.viewers.StructuredSelection;
import org.eclipse.swt.widgets.Display;
import org.eclipse.swt.widgets.Tree;
import org.eclipse.swt.widgets.TreeItem;
import org.eclipse.ui.IPageLayout;
import org.eclipse.ui.IWorkbenchPage;
import org.eclipse.ui.PlatformUI;
import org.eclipse.ui.ide.IDE;
import org.eclipse.ui.texteditor.ITextEditor;
import org.eclipse.ui.views.contentoutline.ContentOutline;
import org.junit.jupiter.api.Test;

/**
 * The example editor in the running workbench.
 */
public class ExampleEditorTest {

    /**
     * Dispatches every queued UI event first so the tree has taken all pending updates, then joins
     * the top-level item labels with single spaces, trim dropping the last one. The current page
     * must be a DefaultContentOutlinePage whose control is a Tree, or the casts fail.
     */
    private static String outline(ContentOutline view) {
        while (Display.getCurrent().readAndDispatch()) {
            // handle pending events
        }
        StringBuilder names = new StringBuilder();
        for (TreeItem item : ((Tree) ((DefaultContentOutlinePage) view.getCurrentPage()).getControl()).getItems()) {
            names.append(item.getText()).append(' ');
        }
        return names.toString().trim();
    }

    @Test
    public void outlineShowsTheDeclarationsAndFollowsSaves() throws Exception {
        IProject project = ExampleProjects.create("editor");
        IFile file = ExampleProjects.write(project, "shapes.exl", "# shapes\ndef circle\ndef square\n");
        IWorkbenchPage page = PlatformUI.getWorkbench().getActiveWorkbenchWindow().getActivePage();
        ITextEditor editor = (ITextEditor) IDE.openEditor(page, file);
        ContentOutline view = (ContentOutline) page.showView(IPageLayout.ID_OUTLINE);
        // The comment line "# shapes" yields no item; only the two definitions appear, in file
        // order.
        assertEquals("circle square", outline(view));

        IDocument document = editor.getDocumentProvider().getDocument(editor.getEditorInput());
        // Appends a third definition at the end of the text; the outline is read only after the
        // save.
        document.replace(document.getLength(), 0, "def line\n");
        editor.doSave(null);
        assertEquals("circle square line", outline(view));
        page.closeEditor(editor, false);
    }

    @Test
    public void selectingANameInTheOutlineSelectsItInTheEditorWhereverItMoved() throws Exception {
        IProject project = ExampleProjects.create("selection");
        IFile file = ExampleProjects.write(project, "drawing.exl", "def canvas\n");
        IWorkbenchPage page = PlatformUI.getWorkbench().getActiveWorkbenchWindow().getActivePage();
        ITextEditor editor = (ITextEditor) IDE.openEditor(page, file);
        ContentOutline view = (ContentOutline) page.showView(IPageLayout.ID_OUTLINE);
        assertEquals("canvas", outline(view));
        DefaultContentOutlinePage outlinePage = (DefaultContentOutlinePage) view.getCurrentPage();
        // Keeps the node data of the first item so the same node can be selected again after an
        // edit.
        StructuredSelection canvas = new StructuredSelection(((Tree) outlinePage.getControl()).getItem(0).getData());

        outlinePage.setSelection(canvas);
        ITextSelection selection = (ITextSelection) editor.getSelectionProvider().getSelection();
        // In "def canvas" the name starts after the four characters "def ", so the editor selects
        // offset 4 with the text canvas.
        assertEquals("4 canvas", selection.getOffset() + " " + selection.getText());

        IDocument document = editor.getDocumentProvider().getDocument(editor.getEditorInput());
        document.replace(0, 0, "# drawing\n");
        outlinePage.setSelection(canvas);
        selection = (ITextSelection) editor.getSelectionProvider().getSelection();
        // The inserted "# drawing\n" has 10 characters, so the same node now selects 10 + 4 = 14.
        assertEquals("14 canvas", selection.getOffset() + " " + selection.getText());
        page.closeEditor(editor, false);
    }
}
