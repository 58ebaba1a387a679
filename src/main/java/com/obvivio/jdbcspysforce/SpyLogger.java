/*
 * Formats and writes the spy log for one connection source: call writes the method line before a
 * JDBC call, and ok or exception writes its outcome afterwards. setOptions picks the writer, which
 * open builds or reuses; without one, println falls back to the subclass's defaultWriter and
 * writes nothing when that is null. The writers and the per-type label counters are static, so all
 * loggers in the class loader share them.
 */
package com.obvivio.jdbcspysforce;

import java.io.FileWriter;
import java.io.PrintWriter;
import java.io.Writer;
import java.lang.reflect.Array;
import java.lang.reflect.Proxy;
import java.sql.SQLException;
import java.util.HashMap;
import java.util.Map;
import java.util.Properties;

import javax.transaction.xa.XAException;

/**
 * Writes the spy log: one line per JDBC call ("spy>> Statement[1].execute(...)") and one for its outcome
 * ("spy>> OK (...)" or the exception). The options come from SpyAttributes:
 * log=System.out | log=(file)path | log=(generic)className[:argument], and logIS=yes|no.
 */
public abstract class SpyLogger {
    /**
     * One writer per file path, so loggers naming the same file append through one PrintWriter;
     * the lock on this map also guards standardOut.
     */
    private static final Map<String, PrintWriter> files = new HashMap<String, PrintWriter>();
    private static final Map<String, Integer> counters = new HashMap<String, Integer>();
    private static PrintWriter standardOut;

    private PrintWriter target;
    boolean logInputStreams;

    /** The writer used when no log option is given (the DriverManager's or the DataSource's log writer). */
    abstract PrintWriter defaultWriter();

    /**
     * Keys are matched trimmed and case-insensitively and other keys are ignored; logIS is true
     * only for yes in any case, so logIS=no or logIS=on both turn it off.
     */
    public void setOptions(Properties options) throws SQLException {
        for (String key : options.stringPropertyNames()) {
            String value = options.getProperty(key).trim();
            if (key.trim().equalsIgnoreCase("log")) {
                target = open(value);
            } else if (key.trim().equalsIgnoreCase("logIS")) {
                logInputStreams = value.equalsIgnoreCase("yes");
            }
        }
    }

    private static PrintWriter open(String log) throws SQLException {
        try {
            if (log.equalsIgnoreCase("System.out")) {
                synchronized (files) {
                    if (standardOut == null) {
                        standardOut = new PrintWriter(System.out, true);
                    }
                    return standardOut;
                }
            }
            if (log.regionMatches(true, 0, "(file)", 0, 6)) {
                String path = log.substring(6).trim();
                synchronized (files) {
                    PrintWriter w = files.get(path);
                    if (w == null) {
                        // Opened in append mode with autoflush, so earlier log content is kept.
                        w = new PrintWriter(new FileWriter(path, true), true);
                        files.put(path, w);
                    }
                    return w;
                }
            }
            if (log.regionMatches(true, 0, "(generic)", 0, 9)) {
                String spec = log.substring(9).trim();
                int colon = spec.indexOf(':');
                // The class name ends at the first colon and the rest is one String constructor
                // argument: (generic)a.B:x calls new a.B("x"). An object that is neither a
                // PrintWriter nor a Writer fails the cast and is reported as the SQLException
                // below.
                Class<?> cls = Class.forName(colon < 0 ? spec : spec.substring(0, colon));
                Object w = colon < 0 ? cls.getConstructor().newInstance()
                    : cls.getConstructor(String.class).newInstance(spec.substring(colon + 1));
                return w instanceof PrintWriter ? (PrintWriter) w : new PrintWriter((Writer) w, true);
            }
        } catch (Exception e) {
            throw new SQLException("The spy log " + log + " cannot be opened: " + e, e);
        }
        // Reached only when no prefix matched; this exception is thrown outside the try, so the
        // catch above does not rewrap it.
        throw new SQLException("Unknown spy log option: log=" + log);
    }

    static String nextLabel(String type) {
        synchronized (counters) {
            Integer n = counters.get(type);
            n = n == null ? 1 : n + 1;
            counters.put(type, n);
            return type + "[" + n + "]";
        }
    }

    /** Writes one line of the log. */
    public void println(String text) {
        PrintWriter w = target != null ? target : defaultWriter();
        if (w != null) {
            // Locking the writer keeps each line whole when several threads share one file or
            // System.out.
            synchronized (w) {
                w.println("spy>> " + text);
                w.flush();
            }
        }
    }

    void call(String label, String method, Object[] args) {
        StringBuilder b = new StringBuilder(label).append('.').append(method).append('(');
        for (int i = 0; args != null && i < args.length; i++) {
            b.append(i > 0 ? ", " : "").append(render(args[i]));
        }
        println(b.append(')').toString());
    }

    void ok(boolean isVoid, Object result) {
        println(isVoid ? "OK" : "OK (" + render(result) + ")");
    }

    void exception(Throwable t) {
        // Follows the SQLException chain through getNextException, one line each; any other
        // throwable gives a single line, with its error code when it is an XAException.
        for (Throwable e = t; e != null; e = e instanceof SQLException ? ((SQLException) e).getNextException() : null) {
            String detail = "";
            if (e instanceof SQLException) {
                detail = " [SQLState=" + ((SQLException) e).getSQLState() + ", ErrorCode=" + ((SQLException) e).getErrorCode() + "]";
            } else if (e instanceof XAException) {
                detail = " [errorCode=" + ((XAException) e).errorCode + "]";
            }
            println("*Exception* " + e + detail);
        }
    }

    static String render(Object o) {
        if (o == null) {
            return "null";
        }
        if (o instanceof String) {
            return "\"" + o + "\"";
        }
        if (Proxy.isProxyClass(o.getClass()) && Proxy.getInvocationHandler(o) instanceof SpyHandler) {
            return ((SpyHandler) Proxy.getInvocationHandler(o)).label;
        }
        if (o instanceof SpyConnection) {
            return ((SpyConnection) o).handler.label;
        }
        if (o instanceof SpyHandler.Labelled) {
            return ((SpyHandler.Labelled) o).label();
        }
        // Byte and char buffers print only as type and length, a 4096-byte buffer as byte[4096],
        // so their contents are not dumped.
        if (o instanceof byte[] || o instanceof char[]) {
            return o.getClass().getComponentType() + "[" + Array.getLength(o) + "]";
        }
        // Other arrays print element by element through render, so Object[]{1, "a"} prints as [1,
        // "a"].
        if (o.getClass().isArray()) {
            StringBuilder b = new StringBuilder("[");
            for (int i = 0; i < Array.getLength(o); i++) {
                b.append(i > 0 ? ", " : "").append(render(Array.get(o, i)));
            }
            return b.append(']').toString();
        }
        return String.valueOf(o);
    }
}
