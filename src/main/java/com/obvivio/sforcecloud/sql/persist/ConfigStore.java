package com.obvivio.sforcecloud.sql.persist;

import com.obvivio.sforcecloud.sql.lib.ResourceLoader;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.logging.Level;
import java.util.logging.Logger;

/**
 * Keeping settings in the engine's files, and the report of file errors
 * that the callers survive.
 */
public final class ConfigStore {

    private static final Logger logger = Logger.getLogger("com.obvivio.sforcecloud.sql.persist");

    private ConfigStore() {
    }

    /** Logs an I/O error on the named file; the caller goes on. */
    public static void reportIOException(String fileName, IOException e) {
        logger.log(Level.WARNING, "I/O error on " + fileName + ": " + e.getMessage(), e);
    }

    public static void logIOError(String fileName, IOException e) {
        reportIOException(fileName, e);
    }

    /** Loads the named .properties file if it exists; answers whether it did. */
    public static boolean load(ConfigReader config, ResourceLoader loader, String name) throws IOException {
        if (!loader.exists(name)) {
            return false;
        }
        InputStream in = loader.openInputStream(name);
        try {
            config.load(in);
        } finally {
            in.close();
        }
        return true;
    }

    /** Writes the settings to name + ".new", then renames that to name. */
    public static void save(ConfigReader config, ResourceLoader loader, String name, String header)
            throws IOException {
        String temp = name + ".new";
        loader.createParentDirs(temp);
        OutputStream out = loader.openOutputStream(temp);
        try {
            config.save(out, header);
        } finally {
            out.close();
        }
        loader.renameStream(temp, name);
    }
}
