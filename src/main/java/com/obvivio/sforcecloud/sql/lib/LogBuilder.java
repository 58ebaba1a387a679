package com.obvivio.sforcecloud.sql.lib;

/**
 * Builds one log message "label: name=value, name=value"; toString()
 * answers it and starts the next one, so one builder serves many messages.
 */
public class LogBuilder {

  private final StringBuilder text =
    new StringBuilder(128);

  private int fields;

  public LogBuilder add(
    final String label
    ) {

    if (text.length() > 0) {
      text.append("; ");
    }
    text.append(label);
    fields = 0;
    return this;
  }

  public LogBuilder add(
    final String name,
    final Object value
    ) {

    text.append(fields++ == 0 ? (text.length() > 0 ? ": " : "") : ", ");
    text.append(name).append('=').append(value);
    return this;
  }

  public String toString(
    ) {

    String result = text.toString();
    text.setLength(0);
    fields = 0;
    return result;
  }
}
