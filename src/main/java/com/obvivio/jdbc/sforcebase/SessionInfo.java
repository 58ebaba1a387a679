package com.obvivio.jdbc.sforcebase;

/**
 * The login session a connection works in: the session id and the server it was issued by.
 */
public class SessionInfo {
    public final String sessionId;
    public final String serverUrl;

    public SessionInfo(String sessionId, String serverUrl) {
        this.sessionId = sessionId;
        this.serverUrl = serverUrl;
    }
}
