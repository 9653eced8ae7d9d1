/*
 * Packs a directory tree into jar bytes in memory. The public method opens a jar stream over a
 * byte buffer. The recursive helper walks the tree, writing one entry per directory and per file.
 * Closing the jar completes it before its bytes are returned.
 */
package com.soltator.util.javalang;

import com.soltator.util.io.StreamUtils;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.jar.JarEntry;
import java.util.jar.JarOutputStream;

/**
 * Builds jars in memory.
 */
public class JarCreationUtils {

    private JarCreationUtils() {}

    /**
     * Returns the bytes of a jar holding every file and directory under dir, named relative to
     * dir (e.g. "com/acme/Foo.class").
     *
     * @throws IllegalArgumentException if dir is not a directory
     */
    public static byte[] createJarForDirectoryContents(File dir) throws IOException {
        if (!dir.isDirectory()) {
            throw new IllegalArgumentException("Not a directory: "+dir);
        }
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        // No manifest is written.
        JarOutputStream jar = new JarOutputStream(bytes);
        try {
            addDirectoryContents(jar, dir, "");
        } finally {
            // Close writes the jar's central directory. Reading the bytes before close would give
            // an incomplete archive.
            jar.close();
        }
        return bytes.toByteArray();
    }

    private static void addDirectoryContents(JarOutputStream jar, File dir, String path) throws IOException {
        File[] files = dir.listFiles();
        // listFiles returns null when the directory cannot be read, and this is reported as an
        // IOException.
        if (files == null) throw new IOException("Cannot list directory "+dir);
        for (File file : files) {
            // Entry names always use "/" between levels, whatever the platform's file separator.
            // The top-level call passes "" so names start below dir.
            String name = path + file.getName();
            if (file.isDirectory()) {
                // Directory entries end in "/" and are written before their contents, with each
                // entry's modification time copied from the file.
                JarEntry entry = new JarEntry(name+"/");
                entry.setTime(file.lastModified());
                jar.putNextEntry(entry);
                jar.closeEntry();
                addDirectoryContents(jar, file, name+"/");
            } else {
                JarEntry entry = new JarEntry(name);
                entry.setTime(file.lastModified());
                jar.putNextEntry(entry);
                // The file stream is closed in finally even if the copy fails. The entry is closed
                // only after a successful copy.
                InputStream in = new FileInputStream(file);
                try {
                    StreamUtils.copy(in, jar);
                } finally {
                    in.close();
                }
                jar.closeEntry();
            }
        }
    }
}
