/*
 * Parses a line-based language and, for each given path, fills a new translation unit either by
 * compiling or by outlining, then notifies listeners. process reads each file through the stream
 * provider, or from disk when there is none, and passes the text to compile or outline according
 * to the kind. compile writes the declared names of a source and of its direct imports to an
 * output file, reports bad lines as problems, and records path, dependencies, error flag and
 * output in the unit. parse turns text into Statements whose line, column and offset serve as
 * marker and selection positions.
 */
package com.galdafen.cltk.example;

import com.galdafen.cltk.core.source.AbstractSourceProcessor;
import com.galdafen.cltk.core.source.IInputStreamProvider;
import com.galdafen.cltk.core.source.IProblem;
import com.galdafen.cltk.core.source.IProblemProcessor;
import com.galdafen.cltk.core.source.dom.DOMAccessException;
import com.galdafen.cltk.core.source.dom.ITranslationUnitFactory;
import com.galdafen.cltk.core.source.dom.OutlineNodeInfoAccessor;
import com.galdafen.cltk.core.source.dom.TranslationUnitInfoAccessor;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;

import org.dom4j.Element;
import org.eclipse.core.resources.IFile;
import org.eclipse.core.resources.IFolder;
import org.eclipse.core.resources.IProject;
import org.eclipse.core.resources.ResourcesPlugin;
import org.eclipse.core.runtime.CoreException;
import org.eclipse.core.runtime.IPath;
import org.eclipse.core.runtime.Status;

/**
 * Source processor of the example line language. Each line of a source is blank, a comment
 * starting with '#', <code>import &lt;file&gt;</code> naming another file of the project by its
 * project relative path, or <code>def &lt;name&gt;</code> declaring a name. COMPILE writes the
 * names of a source and of the files it imports to <code>out/&lt;source name&gt;.txt</code>;
 * OUTLINE shows the declared names.
 */
public class ExampleSourceProcessor extends AbstractSourceProcessor {
    /**
     * Image registry key of the outline image of a declaration.
     */
    public static final String DEF_IMAGE_KEY = "com.galdafen.cltk.example.def";

    private static final String IMPORT = "import";

    private static final String DEF = "def";

    /**
     * {@inheritDoc}
     */
    public void process(IProject activeProject, IPath[] paths, IInputStreamProvider inputStreamProvider,
            ITranslationUnitFactory translationUnitFactory, IProblemProcessor problemProcessor, Kind kind)
            throws CoreException {
        // Each path is a full workspace path, resolved through the workspace root.
        for (IPath path : paths) {
            IFile file = ResourcesPlugin.getWorkspace().getRoot().getFile(path);
            String text = read(file, inputStreamProvider);
            Element translationUnit = translationUnitFactory.createTranslationUnit();
            if (kind == Kind.COMPILE) {
                compile(file, text, translationUnit, inputStreamProvider, problemProcessor);
            } else if (kind == Kind.OUTLINE) {
                outline(file, text, translationUnit);
            } else {
                // Any other kind creates a unit but skips the event, so listeners receive nothing
                // for it.
                continue;
            }
            fireTranslationUnitCreated(translationUnit);
        }
    }

    /**
     * Reports the problems of the source, writes its output and records its full path,
     * dependencies, output and whether it has an error.
     */
    private void compile(IFile file, String text, Element translationUnit, IInputStreamProvider inputStreamProvider,
            IProblemProcessor problemProcessor) throws CoreException {
        IProject project = file.getProject();
        List<IPath> dependencies = new ArrayList<IPath>();
        StringBuilder names = new StringBuilder();
        boolean error = false;

        // Imports are followed one level only. Just the def lines of an imported file are added;
        // its own imports and bad lines are ignored. Names keep statement order: b.exl holding
        // "import a.exl", then "def beta", with a.exl holding "def alpha", gives "alpha\nbeta\n".
        for (Statement statement : parse(text)) {
            if (DEF.equals(statement.keyword)) {
                names.append(statement.name).append('\n');
            } else if (IMPORT.equals(statement.keyword)) {
                // The import name is taken as a project-relative path.
                IFile imported = project.getFile(statement.name);
                // Recorded even when missing, so creating the file rebuilds this one.
                dependencies.add(imported.getFullPath());
                if (imported.exists()) {
                    for (Statement importedStatement : parse(read(imported, inputStreamProvider))) {
                        if (DEF.equals(importedStatement.keyword)) {
                            names.append(importedStatement.name).append('\n');
                        }
                    }
                } else {
                    // An error is stored below as rebuild-required, together with the problem
                    // reported here.
                    error = true;
                    report(problemProcessor, file, statement, "Imported file " + statement.name + " does not exist");
                }
            } else {
                error = true;
                report(problemProcessor, file, statement, "Unknown statement: " + statement.name);
            }
        }

        // The out folder is created on demand, with force set and kept local.
        IFolder folder = project.getFolder("out");
        if (!folder.exists()) {
            folder.create(true, true, null);
        }
        // The output is named from the source's last segment without its extension, so src/b.exl
        // writes out/b.txt.
        IFile output = folder.getFile(file.getFullPath().removeFileExtension().lastSegment() + ".txt");
        InputStream content = new ByteArrayInputStream(names.toString().getBytes(StandardCharsets.UTF_8));
        // An existing output is overwritten, with force set and no local history kept.
        if (output.exists()) {
            output.setContents(content, true, false, null);
        } else {
            output.create(content, true, null);
        }

        // DOM access failures surface to the builder as a CoreException carrying an ERROR status.
        try {
            TranslationUnitInfoAccessor accessor = new TranslationUnitInfoAccessor(translationUnit);
            accessor.setFullPath(file.getFullPath());
            accessor.setDependencies(dependencies.toArray(new IPath[dependencies.size()]));
            accessor.setRebuildRequired(error);
            accessor.setDerivedResources(new IPath[] { output.getFullPath() });
        } catch (DOMAccessException e) {
            throw new CoreException(Status.error("Unexpected exception", e));
        }
    }

    /**
     * The translation unit stands for the whole source and has one child per declaration.
     */
    private void outline(IFile file, String text, Element translationUnit) {
        // The root covers the whole source: it is labelled with the file name and selects from
        // offset 0 over the full text length.
        OutlineNodeInfoAccessor accessor = new OutlineNodeInfoAccessor(translationUnit);
        accessor.markAsOutlineElement(file.getName());
        accessor.setSelection(0, text.length());

        for (Statement statement : parse(text)) {
            if (DEF.equals(statement.keyword)) {
                OutlineNodeInfoAccessor def = new OutlineNodeInfoAccessor(translationUnit.addElement(DEF));
                def.markAsOutlineElement(statement.name);
                // The selection is placed by line and column and spans only the name.
                def.setSelection(statement.line, statement.column, statement.name.length());
                def.setOutlineImageKey(DEF_IMAGE_KEY);
            }
        }
    }

    private void report(IProblemProcessor problemProcessor, IFile file, Statement statement, String message)
            throws CoreException {
        // Marker lines count from 1.
        problemProcessor.processProblem(IProblem.Severity.ERROR, message, file.getProject(),
                file.getProjectRelativePath(), statement.line + 1, statement.offset,
                statement.offset + statement.name.length());
    }

    /**
     * With a provider the file is read by its project-relative path. Otherwise its contents are
     * read from disk with force set. The stream is closed even when reading fails.
     */
    private static String read(IFile file, IInputStreamProvider inputStreamProvider) throws CoreException {
        try {
            InputStream stream = inputStreamProvider != null ? inputStreamProvider.getInputStream(file
                    .getProjectRelativePath()) : file.getContents(true);
            try {
                return new String(stream.readAllBytes(), StandardCharsets.UTF_8);
            } finally {
                stream.close();
            }
        } catch (IOException e) {
            throw new CoreException(Status.error("Cannot read " + file.getFullPath(), e));
        }
    }

    /**
     * Returns the statements of the text, leaving out blank lines and comments. An unknown
     * statement has no keyword and the whole line as its name.
     */
    private static List<Statement> parse(String text) {
        List<Statement> statements = new ArrayList<Statement>();
        // A limit of -1 keeps trailing empty strings, so the line indices match the text. A final
        // "\n" yields an empty last line, which is skipped as blank.
        String[] lines = text.split("\n", -1);
        int lineOffset = 0;
        for (int i = 0; i < lines.length; ++i) {
            String line = lines[i];
            // Trimming first means a blank line gives a single empty word, which the next check
            // skips.
            String[] words = line.trim().split("\\s+");
            if (words[0].length() != 0 && !words[0].startsWith("#")) {
                // Only exactly two words make a known statement. "def a b" or a bare "def" becomes
                // unknown, with the whole trimmed line as its name.
                boolean known = words.length == 2 && (IMPORT.equals(words[0]) || DEF.equals(words[0]));
                String name = known ? words[1] : line.trim();
                // lastIndexOf finds the name after the keyword even when the name equals it: in
                // "def def" the column is 4, not 0. For an unknown line, indexOf of the trimmed
                // text gives the indentation. Example: "  def  x" starting at offset 20 has column
                // 7 and offset 27.
                int column = known ? line.lastIndexOf(name) : line.indexOf(name);
                statements.add(new Statement(known ? words[0] : null, name, i, column, lineOffset + column));
            }
            // The +1 counts the "\n" that split removed. With "\r\n" endings the "\r" stays in the
            // line length, so offsets still hold.
            lineOffset += line.length() + 1;
        }
        return statements;
    }

    /**
     * One statement; its line counts from 0, its column and offset give where its name starts.
     */
    private static class Statement {
        private final String keyword;
        private final String name;
        private final int line;
        private final int column;
        private final int offset;

        public Statement(String keyword, String name, int line, int column, int offset) {
            this.keyword = keyword;
            this.name = name;
            this.line = line;
            this.column = column;
            this.offset = offset;
        }
    }
}
