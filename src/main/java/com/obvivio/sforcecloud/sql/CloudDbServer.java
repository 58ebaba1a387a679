package com.obvivio.sforcecloud.sql;

import com.obvivio.jdbc.sforcecloud.CloudConnection;
import com.obvivio.sforcecloud.sql.rowio.RowReader;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.DataInputStream;
import java.io.EOFException;
import java.io.IOException;
import java.io.OutputStream;
import java.net.ServerSocket;
import java.net.Socket;
import java.util.ArrayList;
import java.util.logging.Level;
import java.util.logging.Logger;

/**
 * The Cloud DB server: the engine's request protocol served over sockets,
 * for connections with sqlenginemode=server (CloudSqlEngine's server mode).
 * Each client socket has its own JniCommunicator; each length-prefixed
 * request goes to it and its reply is written back. The sessions a client
 * opened are closed when its socket drops.
 *
 *     java -cp sforce-jdbc-driver.jar com.obvivio.sforcecloud.sql.CloudDbServer [port]
 */
public final class CloudDbServer implements Runnable
{
    private static final Logger logger = Logger.getLogger("com.obvivio.sforcecloud.sql.server");

    private final ServerSocket listener;

    /** Listens on the port (0: a free one). */
    public CloudDbServer(int port) throws IOException
    {
        listener = new ServerSocket(port);
    }

    public int getPort()
    {
        return listener.getLocalPort();
    }

    /** Serves the clients that connect, each on a thread of its own, until closed. */
    public void run()
    {
        while (!listener.isClosed())
        {
            try
            {
                Socket client = listener.accept();
                Thread t = new Thread(() -> serve(client), "Cloud DB client " + client.getRemoteSocketAddress());
                t.setDaemon(true);
                t.start();
            }
            catch (IOException e)
            {
                if (!listener.isClosed())
                    logger.log(Level.WARNING, "accept", e);
            }
        }
    }

    public void close() throws IOException
    {
        listener.close();
    }

    private static void serve(Socket client)
    {
        JniCommunicator communicator = new JniCommunicator("Cloud DB server", CloudSqlEngine.PROTOCOL_VERSION + "0");
        ArrayList<Integer> sessions = new ArrayList<Integer>();
        try (Socket socket = client)
        {
            DataInputStream in = new DataInputStream(new BufferedInputStream(socket.getInputStream()));
            OutputStream out = new BufferedOutputStream(socket.getOutputStream());
            for (;;)
            {
                int length;
                try
                {
                    length = in.readInt();
                }
                catch (EOFException e)
                {
                    break;
                }
                // readNBytes grows its buffer only as the payload actually arrives
                byte[] payload = in.readNBytes(Math.max(length, 4) - 4);
                if (payload.length < Math.max(length, 4) - 4)
                    throw new EOFException();
                byte[] request = new byte[4 + payload.length];
                request[0] = (byte) (length >>> 24);
                request[1] = (byte) (length >>> 16);
                request[2] = (byte) (length >>> 8);
                request[3] = (byte) length;
                System.arraycopy(payload, 0, request, 4, payload.length);
                byte[] reply = communicator.execute(request);
                int replyLength = JniCommunicator.extractInt(reply, 0);
                out.write(reply, 0, replyLength);
                out.flush();
                // the sessions this client holds
                int type = request.length >= 20 ? JniCommunicator.extractInt(request, 4) : 0;
                if (type == CloudSqlException.CONNECT && JniCommunicator.extractInt(reply, 4) == CloudSqlException.UPDATECOUNT)
                    sessions.add(Integer.valueOf(new CloudSqlException(new RowReader(reply, 4, replyLength - 4, null)).sessionId));
                else if (type == CloudSqlException.DISCONNECT)
                    sessions.remove(Integer.valueOf(JniCommunicator.extractInt(request, 16)));
            }
        }
        catch (IOException e)
        {
            logger.fine("Client " + client.getRemoteSocketAddress() + " dropped: " + e);
        }
        finally
        {
            for (Integer id : sessions)
                CommandTable.disconnect(id.intValue());
        }
    }

    /** Starts the server on the port given, else CloudConnection's default port. */
    public static void main(String[] args) throws IOException
    {
        CloudDbServer server = new CloudDbServer(Integer.parseInt(args.length > 0 ? args[0] : CloudConnection.defaultPort));
        System.out.println("Cloud DB server listening on port " + server.getPort());
        server.run();
    }
}
