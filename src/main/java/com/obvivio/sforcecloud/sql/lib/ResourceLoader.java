package com.obvivio.sforcecloud.sql.lib;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

/**
 * Where the engine keeps its named files (.config, .native, .map, .script,
 * .log, .properties): on disk (FileResourceLoader) or in a database
 * (JdbcFileStore). A file is replaced by writing "name.new" and renaming it.
 */
public interface ResourceLoader {

    InputStream openInputStream(String name) throws IOException;

    OutputStream openOutputStream(String name) throws IOException;

    boolean streamExists(String name) throws IOException;

    /** Answers false if the file exists and could not be removed. */
    boolean deleteStream(String name) throws IOException;

    void renameStream(String from, String to) throws IOException;

    void createParentDirs(String name) throws IOException;

    default boolean exists(String name) throws IOException {
        return streamExists(name);
    }

    default boolean delete(String name) throws IOException {
        return deleteStream(name);
    }

    default InputStream openInput(String name) throws IOException {
        return openInputStream(name);
    }

    default OutputStream openOutput(String name) throws IOException {
        return openOutputStream(name);
    }
}
