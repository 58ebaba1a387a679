/*
 * Persists the engine's local state as SQL text that can be replayed. There are three files: a
 * script that rebuilds everything, a log of statements committed after that script, and a
 * properties file. At startup, replay runs the script and then the log, unescaping each line and
 * executing it through the connection; if a log was found, checkpoint then folds the state into a
 * fresh script. While the engine runs, append collects committed statements in memory, rewrites
 * the whole log file each time and marks the properties as modified. Past a line threshold it
 * checkpoints instead, which writes the script, empties the in-memory log and deletes the log
 * file. append and checkpoint both change the shared in-memory log, so both are synchronized on
 * the store.
 */
package com.obvivio.sforcecloud.sql;

import com.obvivio.sforcecloud.error.AdapterException;
import com.obvivio.sforcecloud.error.ErrorCodes;
import com.obvivio.sforcecloud.sql.index.IndexIterator;
import com.obvivio.sforcecloud.sql.persist.ConfigReader;
import com.obvivio.sforcecloud.sql.persist.ConfigStore;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.io.OutputStreamWriter;
import java.io.Writer;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;

/**
 * The engine's own files, through the database's ResourceLoader:
 * name.script holds the statements that rebuild local tables, views and
 * caches (with their rows and state), name.log the statements committed
 * since, name.properties the engine version and whether the log has
 * statements. One statement a line; line breaks inside are escaped.
 */
final class ScriptStore
{
    /**
     * Stored under the version key of name.properties every time the properties are saved.
     */
    static final String VERSION = "1.0";
    /**
     * Once the in-memory log holds more than this many lines, append checkpoints instead of
     * rewriting the log; for example, 1990 held lines plus 20 new ones make 2010 and trigger a
     * checkpoint.
     */
    private static final int CHECKPOINT_LINES = 2000;

    private final CloudAdapter db;
    /**
     * Every statement appended since the last checkpoint. append rewrites the log file from this
     * whole list, so the list must match the file, and it is cleared only after a new script has
     * been written.
     */
    private final ArrayList<String> log = new ArrayList<String>();

    ScriptStore(CloudAdapter db)
    {
        this.db = db;
    }

    /**
     * All files share the database name as a prefix, giving name.script, name.log and
     * name.properties.
     */
    private String file(String suffix)
    {
        return db.name + suffix;
    }

    /**
     * Builds an INSERT of one row in column order, with each value rendered by toLiteral; for
     * example, values 1 and it's give VALUES (1, 'it''s').
     */
    static String insertStatement(Node2 t, Object[] values)
    {
        StringBuilder sb = new StringBuilder("INSERT INTO ").append(t.key.getQualifiedName()).append(" VALUES (");
        for (int i = 0; i < values.length; i++)
            sb.append(i == 0 ? "" : ", ").append(SqlColumn.toLiteral(values[i]));
        return sb.append(')').toString();
    }

    /**
     * Matches the row on every column. Null values use IS NULL, because an equality test against
     * NULL is never true in SQL; for example, values 5 and null give WHERE first = 5 AND second IS
     * NULL.
     */
    static String deleteStatement(Node2 t, Object[] values)
    {
        StringBuilder sb = new StringBuilder("DELETE FROM ").append(t.key.getQualifiedName()).append(" WHERE ");
        for (int i = 0; i < values.length; i++)
        {
            sb.append(i == 0 ? "" : " AND ").append(t.getColumn(i).definition.getStatementName());
            sb.append(values[i] == null ? " IS NULL" : " = " + SqlColumn.toLiteral(values[i]));
        }
        return sb.toString();
    }

    /**
     * Backslashes are doubled first, so that the backslashes added for line breaks cannot be
     * confused with original ones. The result holds no line break, so each statement fits on one
     * line.
     */
    private static String escape(String line)
    {
        return line.replace("\\", "\\\\").replace("\n", "\\n").replace("\r", "\\r");
    }

    /**
     * Reverses escape: a backslash followed by n or r gives that line break, and a backslash
     * followed by any other character gives that character, so a doubled backslash yields one. A
     * lone backslash at the end of the line is kept as it is.
     */
    private static String unescape(String line)
    {
        StringBuilder sb = new StringBuilder(line.length());
        for (int i = 0; i < line.length(); i++)
        {
            char c = line.charAt(i);
            if (c == '\\' && i + 1 < line.length())
            {
                char n = line.charAt(++i);
                sb.append(n == 'n' ? '\n' : n == 'r' ? '\r' : n);
            }
            else
                sb.append(c);
        }
        return sb.toString();
    }

    /** Runs the script, then the log; a log that was there is folded into a new script. */
    void replay(Connection2 c) throws AdapterException
    {
        // An IOException while reading the properties, the script or the log becomes error 98,
        // with the exception as its cause.
        ConfigReader properties = new ConfigReader();
        try
        {
            ConfigStore.load(properties, db.loader, file(".properties"));
            run(c, file(".script"));
            // The log holds statements committed after the script was written, so it runs second.
            // It is folded into a new script only when it existed, so the next start reads just
            // the script.
            if (run(c, file(".log")))
                checkpoint();
        }
        catch (IOException e)
        {
            throw new AdapterException(e, ErrorCodes.getMessage(98), 98);
        }
    }

    /**
     * Returns false without running anything when the file is absent; replay uses this to tell
     * whether a log existed. Blank lines are skipped, every other line is prepared and executed in
     * file order, and the first failing statement stops the run with its exception.
     */
    private boolean run(Connection2 c, String name) throws IOException, AdapterException
    {
        if (!db.loader.exists(name))
            return false;
        InputStream in = db.loader.openInputStream(name);
        try
        {
            BufferedReader reader = new BufferedReader(new InputStreamReader(in, StandardCharsets.UTF_8));
            for (String line = reader.readLine(); line != null; line = reader.readLine())
            {
                if (line.trim().length() == 0)
                    continue;
                SqlQuery q = c.prepare(unescape(line));
                c.execute(q, null, 0, false);
            }
        }
        finally
        {
            in.close();
        }
        return true;
    }

    /** Adds committed statements to the log. */
    synchronized void append(ArrayList<String> lines) throws AdapterException
    {
        // An empty batch returns before any file is touched.
        if (lines.isEmpty())
            return;
        log.addAll(lines);
        // Above the threshold, a checkpoint writes the full state instead of the log. If it
        // succeeded, the log is empty and nothing more is written; if it failed, it only logged a
        // warning, the list was kept, and the log file is rewritten below as usual.
        if (log.size() > CHECKPOINT_LINES)
        {
            checkpoint();
            if (log.isEmpty())
                return;
        }
        try
        {
            // The whole list is rewritten on every call, and then the properties record that the
            // log has statements.
            write(file(".log"), log);
            saveProperties(true);
        }
        catch (IOException e)
        {
            throw new AdapterException(e, ErrorCodes.getMessage(98), 98);
        }
    }

    /** Writes the whole state as a new script and drops the log. */
    synchronized void checkpoint()
    {
        try
        {
            // The script is written first, and the log is cleared and its file deleted only after
            // that succeeds, so a failed write leaves the old script and the log in place.
            // Failures are logged as warnings and are not thrown.
            write(file(".script"), script());
            log.clear();
            if (!db.loader.delete(file(".log")))
                db.logger.warning("Cannot delete " + file(".log"));
            saveProperties(false);
        }
        catch (IOException | AdapterException e)
        {
            db.logger.warning("Cannot write " + file(".script") + ": " + e.getMessage());
        }
    }

    private void saveProperties(boolean modified) throws IOException
    {
        ConfigReader properties = new ConfigReader();
        properties.setString("version", VERSION);
        properties.setString("modified", modified ? "yes" : "no");
        ConfigStore.save(properties, db.loader, file(".properties"), "Cloud SQL engine database");
    }

    /** A file is replaced through name.new; the log (not renamed in a JdbcFileStore) is rewritten whole. */
    private void write(String name, ArrayList<String> lines) throws IOException
    {
        // The script goes to name.new and is then renamed over the old file, so a partly written
        // script does not replace the last complete one. The log is deleted and written in place,
        // and a failed delete aborts with an IOException.
        boolean whole = name.endsWith(".log");
        String temp = whole ? name : name + ".new";
        if (whole && !db.loader.delete(name))
            throw new IOException("Cannot delete " + name);
        OutputStream out = db.loader.openOutputStream(temp);
        try
        {
            Writer w = new OutputStreamWriter(out, StandardCharsets.UTF_8);
            for (String line : lines)
                w.write(escape(line) + "\n");
            // The writer buffers characters, so it must be flushed before the underlying stream is
            // closed; closing only the stream would drop the buffered text.
            w.flush();
        }
        finally
        {
            out.close();
        }
        if (!whole)
            db.loader.renameStream(temp, name);
    }

    /** The statements that rebuild the database: local tables and rows, views, then caches. */
    private ArrayList<String> script() throws AdapterException
    {
        ArrayList<String> lines = new ArrayList<String>();
        ArrayList<Node2> all = db.tableRegistry.list();
        ArrayList<CachedQuery> views = new ArrayList<CachedQuery>();
        // Memory tables are written as their DDL followed by one INSERT per row. Views are set
        // aside, because they must come after the tables they read.
        for (Node2 n : all)
        {
            if (n.type == Node2.TYPE_MEMORY)
            {
                lines.add(n.getDDL());
                addRows(n, lines);
            }
            else if (n.type == Node2.TYPE_VIEW)
                views.add((CachedQuery) n);
        }
        // Each pass writes every remaining view that depends on no other remaining view; for
        // example, with v2 reading v1, the first pass writes v1 and the second writes v2. A pass
        // that writes nothing means the rest depend on each other, and they are written in list
        // order.
        while (!views.isEmpty())
        {
            int before = views.size();
            for (int i = 0; i < views.size(); i++)
            {
                CachedQuery v = views.get(i);
                boolean ready = true;
                for (CachedQuery other : views)
                    if (other != v && v.dependsOn(other))
                        ready = false;
                if (ready)
                {
                    lines.add(viewDDL(v));
                    // The index is stepped back because the removal shifts the next view into
                    // position i.
                    views.remove(i--);
                }
            }
            if (views.size() == before)
            {
                for (CachedQuery v : views)
                    lines.add(viewDDL(v));
                break;
            }
        }
        // Caches come last. For each table whose cache strategy yields a create statement, the
        // schema is set and the cache is created. Unless the cache storage is temporary, the rows
        // of every table sharing that strategy are then written, followed by the statement that
        // restores its state.
        for (Node2 n : all)
        {
            String create = n.cacheStrategy.getCacheTableName(n);
            if (create == null)
                continue;
            lines.add("SET SCHEMA " + n.key.scope.getStatementName());
            lines.add(create);
            if (n.cacheStrategy.getTable().getEffectiveStorage() == CacheDefinition.PERSIST_TEMPORARY)
                continue;
            String state = n.cacheStrategy.buildSetCacheStatement(n);
            for (Node2 m : all)
                if (m.cacheStrategy == n.cacheStrategy)
                    addRows(m, lines);
            if (state != null)
                lines.add(state);
        }
        return lines;
    }

    private static String viewDDL(CachedQuery v)
    {
        // Lists the column names explicitly before the stored SQL text, giving CREATE VIEW name
        // (A, B) AS followed by the query.
        StringBuilder sb = new StringBuilder("CREATE VIEW ").append(v.key.getQualifiedName()).append(" (");
        for (int i = 0; i < v.fieldCount; i++)
            sb.append(i == 0 ? "" : ", ").append(v.getColumn(i).definition.getStatementName());
        return sb.append(") AS ").append(v.getSql()).toString();
    }

    private static void addRows(Node2 n, ArrayList<String> lines) throws AdapterException
    {
        // Walks every row through the table's iterator until next returns null.
        IndexIterator it = n.scan();
        for (Row r = it.next(); r != null; r = it.next())
            lines.add(insertStatement(n, r.values));
    }
}
