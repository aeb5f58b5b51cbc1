package org.csource.fastdfs;

import java.io.IOException;
import java.net.Socket;

/**
 * One connection to a tracker server, opened when it is made.
 */
public class TrackerServer {
    private final Socket sock;

    public TrackerServer(String ip, int port) throws IOException {
        sock = new Socket(ip, port);
    }

    public Socket getSocket() {
        return sock;
    }

    public void close() throws IOException {
        sock.close();
    }
}
