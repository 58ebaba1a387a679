/*
 * Maps the engine's file names onto disk files, then opens, tests, deletes or renames them. Every
 * operation first turns the name into a File through getFile, so an absolute name is used as given
 * and a relative one lands under baseDir.
 */
package com.obvivio.sforcecloud.sql.lib;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;

/**
 * ResourceLoader over plain files; relative names resolve against a base
 * directory.
 */
public class FileResourceLoader implements ResourceLoader {

    private final File baseDir;

    public FileResourceLoader(File baseDir) {
        this.baseDir = baseDir;
    }

    private File getFile(String name) {
        File f = new File(name);
        // With no base directory, a relative name stays relative to the working directory; with
        // baseDir /data, "db.log" becomes /data/db.log.
        return f.isAbsolute() || baseDir == null ? f : new File(baseDir, name);
    }

    public InputStream openInputStream(String name) throws IOException {
        return new BufferedInputStream(new FileInputStream(getFile(name)));
    }

    public OutputStream openOutputStream(String name) throws IOException {
        // The parent directory is created first, so a name under a missing directory can still be
        // written.
        createParentDirs(name);
        return new BufferedOutputStream(new FileOutputStream(getFile(name)));
    }

    public boolean streamExists(String name) {
        return getFile(name).isFile();
    }

    public boolean deleteStream(String name) {
        File f = getFile(name);
        // A name that is already gone counts as deleted, so true means the file is absent
        // afterwards.
        return !f.exists() || f.delete();
    }

    public void renameStream(String from, String to) throws IOException {
        Files.move(getFile(from).toPath(), getFile(to).toPath(), StandardCopyOption.REPLACE_EXISTING);
    }

    public void createParentDirs(String name) throws IOException {
        File parent = getFile(name).getAbsoluteFile().getParentFile();
        if (parent != null && !parent.isDirectory() && !parent.mkdirs()) {
            throw new IOException("Cannot create directory " + parent);
        }
    }
}
