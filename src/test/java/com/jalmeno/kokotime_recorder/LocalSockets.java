/*
 * Emulates android.net local sockets in memory through a shared map from socket name to a blocking
 * queue. A Server puts its own queue under its name when constructed, and accept blocks on that
 * queue. A Client's connect looks the name up, builds a peer LocalSocket joined to it by two
 * pipes, and queues the peer for accept to return. The CLOSED marker wakes a blocked accept with
 * an IOException, either when its server closes or when a newer Server takes the name.
 */
package com.jalmeno.kokotime_recorder;

import android.net.LocalServerSocket;
import android.net.LocalSocket;
import android.net.LocalSocketAddress;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadow.api.Shadow;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.PipedInputStream;
import java.io.PipedOutputStream;
import java.util.Map;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.LinkedBlockingQueue;

/** Plays the system's part for android.net local sockets, which Robolectric lacks: an in-memory abstract namespace. */
public class LocalSockets {
    /**
     * Maps a name to the accept queue of the Server bound to it last; Server construction and
     * close write it, and connect reads it.
     */
    static final Map<String, BlockingQueue<Object>> names = new ConcurrentHashMap<>();
    /**
     * Queued in place of a socket; accept compares it by identity and throws instead of returning
     * it.
     */
    static final Object CLOSED = new Object();

    @Implements(LocalServerSocket.class)
    public static class Server {
        private String name;
        private final BlockingQueue<Object> queue = new LinkedBlockingQueue<>();

        /** A name bound again belongs to the next test's process: the earlier one's listener ends. */
        @Implementation
        protected void __constructor__(String name) {
            // put returns the previous binding's queue, so that listener's blocked accept receives
            // CLOSED and fails.
            BlockingQueue<Object> old = names.put(name, queue);
            if (old != null) old.add(CLOSED);
            this.name = name;
        }

        @Implementation
        protected LocalSocket accept() throws IOException {
            try {
                // Blocks until a client queues a peer or CLOSED arrives.
                Object next = queue.take();
                if (next == CLOSED) throw new IOException("Socket closed");
                return (LocalSocket) next;
            } catch (InterruptedException e) {
                throw new IOException(e);
            }
        }

        @Implementation
        protected void close() {
            // The two-argument remove drops the entry only while it still points at this queue, so
            // closing a replaced server leaves the newer binding in place.
            names.remove(name, queue);
            queue.add(CLOSED);
        }
    }

    @Implements(LocalSocket.class)
    public static class Client {
        private InputStream in;
        private OutputStream out;

        /**
         * Does nothing; the streams stay null until connect fills them on both ends.
         */
        @Implementation
        protected void __constructor__() {
        }

        @Implementation
        protected void connect(LocalSocketAddress address) throws IOException {
            BlockingQueue<Object> server = names.get(address.getName());
            if (server == null) throw new IOException("Connection refused");
            LocalSocket peer = new LocalSocket();
            Client other = Shadow.extract(peer);
            // One pipe per direction: bytes written to out reach the peer's in through toServer,
            // and the peer's out feeds this socket's in through toClient.
            PipedInputStream toServer = new PipedInputStream(), toClient = new PipedInputStream();
            out = new PipedOutputStream(toServer);
            other.in = toServer;
            other.out = new PipedOutputStream(toClient);
            in = toClient;
            // Queued last, so accept only hands out a peer whose streams are already wired.
            server.add(peer);
        }

        @Implementation
        protected InputStream getInputStream() {
            return in;
        }

        @Implementation
        protected OutputStream getOutputStream() {
            return out;
        }

        @Implementation
        protected void close() throws IOException {
            if (out != null) out.close();
        }
    }
}
