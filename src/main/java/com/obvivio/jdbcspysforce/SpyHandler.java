/*
 * Logs JDBC calls through dynamic proxies: open builds a proxy for one interface over a driver
 * object, and invoke logs each call, runs it on the driver object with spy arguments swapped for
 * the driver's own, and wraps a JDBC result in a further proxy whose handler keeps this one as
 * parent. The parent chain lets a result that is an ancestor's driver object map back to what the
 * application already holds. Child handlers share the logger of the handler that opened them, and
 * SpyInputStream and SpyReader log stream reads with it.
 */
package com.obvivio.jdbcspysforce;

import java.io.FilterInputStream;
import java.io.FilterReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.Reader;
import java.lang.reflect.InvocationHandler;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.lang.reflect.Proxy;
import java.sql.Blob;
import java.sql.CallableStatement;
import java.sql.Clob;
import java.sql.Connection;
import java.sql.DatabaseMetaData;
import java.sql.NClob;
import java.sql.ParameterMetaData;
import java.sql.PreparedStatement;
import java.sql.Ref;
import java.sql.ResultSet;
import java.sql.ResultSetMetaData;
import java.sql.SQLXML;
import java.sql.Savepoint;
import java.sql.Statement;
import java.sql.Struct;

import javax.transaction.xa.XAResource;

/**
 * Logs each call on one JDBC object and wraps the JDBC objects the call returns, so that their calls are logged too.
 */
final class SpyHandler implements InvocationHandler {
    /** The interfaces wrapped, the more specific first (chosen by the runtime type when a method returns Object). */
    private static final Class<?>[] TYPES = { CallableStatement.class, PreparedStatement.class, Statement.class,
        ResultSet.class, ResultSetMetaData.class, ParameterMetaData.class, DatabaseMetaData.class, NClob.class,
        Clob.class, Blob.class, SQLXML.class, java.sql.Array.class, Struct.class, Ref.class, Savepoint.class,
        XAResource.class };

    final SpyLogger logger;
    final Object delegate;
    final String label;
    private final SpyHandler parent;
    /** The logging proxy, and the object the application holds for the delegate (the proxy or a Spy* class). */
    Object proxy;
    Object wrapper;

    private SpyHandler(SpyLogger logger, Object delegate, SpyHandler parent, Class<?> type) {
        this.logger = logger;
        this.delegate = delegate;
        this.parent = parent;
        // Labels count per simple type name across the process: the third Statement handler opened
        // is labelled Statement[3].
        this.label = SpyLogger.nextLabel(type.getSimpleName());
    }

    /** Builds the logging proxy of delegate as type; wrapper is what the application holds (null: the proxy). */
    static SpyHandler open(SpyLogger logger, Object delegate, Class<?> type, Object wrapper, SpyHandler parent) {
        SpyHandler h = new SpyHandler(logger, delegate, parent, type);
        Object proxy = Proxy.newProxyInstance(SpyHandler.class.getClassLoader(), new Class<?>[] { type }, h);
        // A SpyConnection or SpyPooledConnection passes itself as wrapper, so wrap returns that
        // object rather than the bare proxy when a later call returns its delegate.
        h.wrapper = wrapper == null ? proxy : wrapper;
        h.proxy = proxy;
        return h;
    }

    public Object invoke(Object proxy, Method method, Object[] args) throws Throwable {
        // equals and hashCode go by the proxy's identity and are not logged; other Object methods
        // such as toString run on the delegate, also unlogged.
        if (method.getDeclaringClass() == Object.class) {
            if (method.getName().equals("equals")) {
                return proxy == args[0];
            }
            if (method.getName().equals("hashCode")) {
                return System.identityHashCode(proxy);
            }
            return method.invoke(delegate, args);
        }
        // actual holds what the driver gets and shown what the log prints: a stream wrapped by
        // unwrap prints as its label, anything else as the application passed it, so a proxy
        // argument prints as its own label.
        Object[] actual = args == null ? null : new Object[args.length];
        Object[] shown = args == null ? null : new Object[args.length];
        for (int i = 0; actual != null && i < args.length; i++) {
            actual[i] = unwrap(args[i]);
            shown[i] = actual[i] instanceof Labelled ? actual[i] : args[i];
        }
        logger.call(label, method.getName(), shown);
        Object result;
        try {
            // The call line is written before the call runs, so a call that hangs or fails still
            // leaves its line in the log.
            result = method.invoke(delegate, actual);
        } catch (InvocationTargetException e) {
            // The driver's exception is logged and rethrown itself rather than the reflection
            // wrapper, so callers see exactly what the driver threw.
            logger.exception(e.getCause());
            throw e.getCause();
        }
        if (!method.getName().equals("unwrap")) {
            result = wrap(result, method.getReturnType());
        }
        logger.ok(method.getReturnType() == void.class, result);
        return result;
    }

    /** The driver's own object for an argument the application got from the spy; streams to log with logIS. */
    private Object unwrap(Object arg) {
        // Reverses the wrapping: a proxy of this spy or a SpyConnection gives back its driver
        // object, so the driver never receives a spy object.
        if (arg != null && Proxy.isProxyClass(arg.getClass()) && Proxy.getInvocationHandler(arg) instanceof SpyHandler) {
            return ((SpyHandler) Proxy.getInvocationHandler(arg)).delegate;
        }
        if (arg instanceof SpyConnection) {
            return ((SpyConnection) arg).handler.delegate;
        }
        // With logIS=yes a stream the application passes is wrapped so the driver's reads from it
        // are logged; a stream that is already a spy stream is left as is.
        if (logger.logInputStreams && arg instanceof InputStream && !(arg instanceof Labelled)) {
            return new SpyInputStream((InputStream) arg, logger);
        }
        if (logger.logInputStreams && arg instanceof Reader && !(arg instanceof Labelled)) {
            return new SpyReader((Reader) arg, logger);
        }
        return arg;
    }

    private Object wrap(Object result, Class<?> declared) {
        if (result == null) {
            return null;
        }
        // Checks this handler and its ancestors first: ResultSet.getStatement returns the driver
        // statement that is the parent's delegate, and the application gets the statement proxy it
        // already holds.
        for (SpyHandler h = this; h != null; h = h.parent) {
            if (h.delegate == result && declared.isInstance(h.wrapper)) {
                return h.wrapper;
            }
        }
        // A connection not found in the chain gets a new SpyConnection40 only when the declared
        // return type can hold one, such as Connection or Object.
        if (result instanceof Connection && declared.isAssignableFrom(SpyConnection40.class)) {
            SpyConnection40 connection = new SpyConnection40();
            connection.init((Connection) result, logger);
            return connection;
        }
        if (logger.logInputStreams && result instanceof InputStream && declared.isAssignableFrom(SpyInputStream.class)) {
            return new SpyInputStream((InputStream) result, logger);
        }
        if (logger.logInputStreams && result instanceof Reader && declared.isAssignableFrom(SpyReader.class)) {
            return new SpyReader((Reader) result, logger);
        }
        // A proxy is built only for the declared type itself or, when the method returns Object,
        // for the first interface in TYPES the result implements, so a getObject returning an
        // NClob gets an NClob proxy, not a Clob one; anything else is returned unwrapped.
        for (Class<?> type : TYPES) {
            if (type.isInstance(result) && (type == declared || declared == Object.class)) {
                return open(logger, result, type, null, this).proxy;
            }
        }
        return result;
    }

    /** A logged stream, named in the log by its label. */
    interface Labelled {
        String label();
    }

    /**
     * Only the read methods are logged; skip, available and close reach the wrapped stream through
     * FilterInputStream without a log line.
     */
    static final class SpyInputStream extends FilterInputStream implements Labelled {
        private final SpyLogger logger;
        private final String label = SpyLogger.nextLabel("InputStream");

        SpyInputStream(InputStream in, SpyLogger logger) {
            super(in);
            this.logger = logger;
        }

        public String label() {
            return label;
        }

        public int read() throws IOException {
            return read(true, null, 0, 1);
        }

        public int read(byte[] b, int off, int len) throws IOException {
            return read(false, b, off, len);
        }

        private int read(boolean single, byte[] b, int off, int len) throws IOException {
            // A single-byte read logs no arguments; a bulk read logs the buffer as type and length
            // with its offset and length, then the count read, which is -1 at end of stream.
            logger.call(label, "read", single ? null : new Object[] { b, off, len });
            try {
                int n = single ? in.read() : in.read(b, off, len);
                logger.ok(false, n);
                return n;
            } catch (IOException e) {
                logger.exception(e);
                throw e;
            }
        }
    }

    static final class SpyReader extends FilterReader implements Labelled {
        private final SpyLogger logger;
        private final String label = SpyLogger.nextLabel("Reader");

        SpyReader(Reader in, SpyLogger logger) {
            super(in);
            this.logger = logger;
        }

        public String label() {
            return label;
        }

        public int read() throws IOException {
            return read(true, null, 0, 1);
        }

        public int read(char[] c, int off, int len) throws IOException {
            return read(false, c, off, len);
        }

        private int read(boolean single, char[] c, int off, int len) throws IOException {
            logger.call(label, "read", single ? null : new Object[] { c, off, len });
            try {
                int n = single ? in.read() : in.read(c, off, len);
                logger.ok(false, n);
                return n;
            } catch (IOException e) {
                logger.exception(e);
                throw e;
            }
        }
    }
}
