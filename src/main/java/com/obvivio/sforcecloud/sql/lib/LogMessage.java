package com.obvivio.sforcecloud.sql.lib;

/**
 * Builds one log line: a text followed by name=value pairs. The object is
 * meant to be kept and reused: append(text) begins a new message.
 */
public class LogMessage {

    private final StringBuilder text = new StringBuilder(128);
    private int pairs;

    public LogMessage append(String message) {
        text.setLength(0);
        text.append(message);
        pairs = 0;
        return this;
    }

    public LogMessage append(String name, String value) {
        text.append(pairs++ == 0 ? ": " : ", ").append(name).append('=').append(value);
        return this;
    }

    public String toString() {
        return text.toString();
    }
}
