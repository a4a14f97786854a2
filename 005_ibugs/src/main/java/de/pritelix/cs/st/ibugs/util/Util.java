package de.pritelix.cs.st.ibugs.util;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileReader;
import java.io.IOException;

/**
 * Helpers for the files of a version.
 */
public class Util {

    /**
     * Returns the dotted class name of a Java source file, e.g. "org.aspectj.weaver.World" for
     * ".../org/aspectj/weaver/World.java": the name in the file's package declaration if the file
     * exists and has one, followed by the file's base name. For a file that is not there, such as
     * a repository path, the package is taken from the folders below the last folder whose name
     * ends in "src", such as "src", "testsrc", "java5-src" or "java5-testsrc".
     */
    public static String getFullyQualifiedClassName(File sourceFile)
            throws IOException {
        String className = sourceFile.getName();
        if (className.indexOf('.') != -1) {
            className = className.substring(0, className.lastIndexOf('.'));
        }
        if (sourceFile.isFile()) {
            BufferedReader reader = new BufferedReader(new FileReader(sourceFile));
            try {
                String line;
                while ((line = reader.readLine()) != null) {
                    line = line.trim();
                    if (line.startsWith("package ")) {
                        String packageName = line.substring("package ".length(),
                                line.indexOf(';') == -1 ? line.length() : line.indexOf(';')).trim();
                        return packageName + "." + className;
                    }
                }
            } finally {
                reader.close();
            }
        }
        String path = sourceFile.getPath().replace(File.separatorChar, '/');
        if (path.lastIndexOf("src/") != -1) {
            return path.substring(path.lastIndexOf("src/") + 4, path.lastIndexOf('/') + 1).replace('/', '.') + className;
        }
        return className;
    }
}
