package com.galdafen.cltk.core.source;

import java.io.FileNotFoundException;
import java.io.InputStream;

import org.eclipse.core.runtime.IPath;

/**
 * Provides input streams that represent project relative file contents.
 */
public interface IInputStreamProvider {
    /**
     * Returns input stream that represents the content of the file which located at given path relative to the project.
     * 
     * @param projectRelativePath project relative path of the file
     * @return input stream that represents the content of the file which located at given path relative to the project
     * @throws FileNotFoundException if necessary file was not found
     */
    InputStream getInputStream(IPath projectRelativePath) throws FileNotFoundException;
}
