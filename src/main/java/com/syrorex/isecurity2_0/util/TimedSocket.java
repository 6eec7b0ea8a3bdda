package com.syrorex.isecurity2_0.util;

import java.io.IOException;
import java.net.InetSocketAddress;
import java.net.Socket;

public class TimedSocket {

    /** A socket connected to host:port, or an IOException when that takes over timeoutMs. */
    public static Socket getSocket(String host, int port, int timeoutMs) throws IOException {
        Socket socket = new Socket();
        try {
            // A timeoutMs of 0 waits without limit, as Socket.connect defines.
            socket.connect(new InetSocketAddress(host, port), timeoutMs);
        } catch (IOException ex) {
            // Closes the unconnected socket so that a failed or timed-out connect does not leak
            // it.
            socket.close();
            throw ex;
        }
        return socket;
    }
}
