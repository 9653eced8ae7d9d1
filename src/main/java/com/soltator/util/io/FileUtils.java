/*
 * Holds static helpers for temporary files and directories, owner-only permissions, creating
 * files, reading whole files, and deleting directory trees. The temp-file writers create a file
 * under the system temp directory, then write either an array or a copied stream into it. Any
 * failure while creating or writing is rethrown as an IOException that names the file.
 */
package com.soltator.util.io;

import com.soltator.util.StringUtils;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;

public class FileUtils {

    /**
     * Same as the three-argument form, with the suffix ".tmp".
     */
    public static File makeTempFileOnDisk(String name, byte[] bytes) throws IOException {
        return makeTempFileOnDisk(name, ".tmp", bytes);
    }

    public static File makeTempFileOnDisk(String name, String suffix, byte[] bytes) throws IOException {
        try {
            // The fixed prefix keeps the name above the three-character minimum that
            // createTempFile requires, even when name is empty.
            File tempFileOnDisk = File.createTempFile("monterey-file-"+name, suffix);
            // The file is removed when the JVM exits normally; callers can still delete it
            // earlier.
            tempFileOnDisk.deleteOnExit();
            FileOutputStream fos = new FileOutputStream(tempFileOnDisk);
            
            try{
                fos.write(bytes);
                fos.flush();
                return tempFileOnDisk;
            } catch (IOException e) {
                throw new IOException("IO Exception writing file "+tempFileOnDisk, e);
            } finally {
                fos.close();
            }
        } catch (IOException e) {
            // A write failure is caught here as well, so it arrives wrapped twice: once naming the
            // file and once naming the requested name.
            throw new IOException("IO Exception creating temp file "+name, e);
        }
    }

    public static File makeTempFileOnDisk(String name, InputStream in) throws IOException {
        // FIXME Why xyz?
        return makeTempFileOnDisk(name, "xyz", in);
    }

    /**
     * Unlike the byte-array form, this does not mark the file for deletion on exit, so the caller
     * owns cleanup. The input stream is read to its end but not closed.
     */
    public static File makeTempFileOnDisk(String name, String suffix, InputStream in) throws IOException {
        try {
            File tempFileOnDisk = File.createTempFile("monterey-file-"+name, suffix);
            FileOutputStream fos = new FileOutputStream(tempFileOnDisk);
            
            try{
                StreamUtils.copy(in, fos);
                return tempFileOnDisk;
            } catch (IOException e) {
                throw new IOException("IO Exception writing file "+tempFileOnDisk, e);
            } finally {
                fos.close();
            }
        } catch (IOException e) {
            throw new IOException("IO Exception creating temp file "+name, e);
        }
    }

    /**
     * Creates java.io.tmpdir/prefix plus eight random id characters. mkdir fails if that path
     * already exists or the temp directory is missing. The directory is not removed automatically.
     */
    public static File makeTempDirOnDisk(String prefix) throws IOException {
        File tmpdir = new File(System.getProperty("java.io.tmpdir"));
        File result = new File(tmpdir, prefix + StringUtils.makeRandomId(8));
        boolean created = result.mkdir();
        if (!created) throw new IOException("Failed to create temporary directory "+result);
        return result;
    }

    /**
     * Deletes children before their parent, because a directory must be empty to be deleted. Null
     * or missing files are ignored, and failed deletions are not reported.
     */
    public static void deleteRecursively(File file) {
        if (file == null || !file.exists()) {
            return;
        }

        if (file.isDirectory()) {
            for (File child : file.listFiles()) {
                deleteRecursively(child);
            }
        }
        file.delete();
    }

    public static void chmod0600(File file) {
        // chmod go-rwx
        file.setReadable(false, false);
        file.setReadable(true, true);
        file.setWritable(false, false);
        file.setWritable(true, true);
        file.setExecutable(false, false);
    }

    public static void chmod0700(File file) {
        // chmod go-rwx
        file.setReadable(false, false);
        file.setReadable(true, true);
        file.setWritable(false, false);
        file.setWritable(true, true);
        file.setExecutable(false, false);
        // Differs from chmod0600 only in this owner-execute grant, which directories need so they
        // can be entered.
        file.setExecutable(true, true);
    }

    /**
     * Throws IllegalArgumentException rather than overwrite a file that already exists.
     */
    public static File createFile(File file, byte[] bytes) throws IOException {
        if (file.exists()) {
            throw new IllegalArgumentException("File must not exist when trying to create: "+file);
        }
        
        FileOutputStream output = new FileOutputStream(file);
        try {
            output.write(bytes);
            return file;
        } finally {
            output.close();
        }
    }

    /**
     * Loads the whole file into memory and closes it, even if reading fails.
     */
    public static byte[] readFile(File file) throws IOException {
        FileInputStream stream = new FileInputStream(file);
        try {
            return StreamUtils.getBytesFromStream(stream);
        } finally {
            stream.close();
        }
    }
}
