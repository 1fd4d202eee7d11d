/*
 * Listens on a local Unix domain socket named by MainService.CANONICAL_NAME and waits for a text
 * message that asks the process to stop. The constructor opens the server socket and starts a
 * background thread. Each accepted connection is read to its end and closed, and if its text
 * starts with EXIT the ExitListener is told and the loop ends. When the loop ends, by that message
 * or by an error, the server socket is closed.
 */
package com.jalmeno.kokotime_recorder.service;

import android.net.LocalServerSocket;
import android.net.LocalSocket;

import com.jalmeno.kokotime_recorder.util.AppUtil;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;

public class LocalSocketServer {
    public static final String TAG = "d";
    private LocalServerSocket serverSocket;
    private Thread serverThread = null;
    private final LocalSocketServer.ExitListener listener;

    public LocalSocketServer(LocalSocketServer.ExitListener listener) {
        // If the socket cannot be opened, the error is only logged and no thread is started.
        try {
            this.serverSocket = new LocalServerSocket(MainService.CANONICAL_NAME);
            this.serverThread = new Thread(this.listenerTask);
            this.serverThread.start();
            AppUtil.logDebug(TAG, "start unix domain service");
        } catch (IOException e) {
            AppUtil.logException(e);
        }

        this.listener = listener;
    }

    private final Thread listenerTask = new Thread() {
        @Override
        public void run() {
            try {
                while(!this.isInterrupted()) {
                    LocalSocket socket = LocalSocketServer.this.serverSocket.accept();
                    if(this.isInterrupted()) {
                        break;
                    }

                    BufferedReader reader = new BufferedReader(new InputStreamReader(socket.getInputStream()));
                    String msg = "";

                    try {
                        // Reads in 1024-char chunks; substring(0, len) keeps only the chars filled
                        // by this read, since the buffer is reused and may hold older data past
                        // len.
                        char[] chars = new char[1024];
                        while(true) {
                            int len = reader.read(chars);
                            if(len == -1) {
                                break;
                            }
                            msg = msg + (new String(chars)).substring(0, len);
                            if(this.isInterrupted()) {
                                msg = "EXIT\n";
                                break;
                            }
                        }
                    } catch (IOException ioException) {
                        AppUtil.logException(ioException);
                        // A read error with nothing received yet is treated as an exit request;
                        // partial text is kept and checked as usual.
                        if(msg.length() == 0) {
                            msg = "EXIT\n";
                        }
                    }

                    socket.close();
                    AppUtil.logDebug(LocalSocketServer.TAG, "message:" + msg);
                    // Any other message is ignored, and the loop goes back to accept the next
                    // client.
                    if (msg.startsWith("EXIT")) {
                        LocalSocketServer.this.listener.onExit();
                        break;
                    }
                }
            } catch (IOException ioException) {
                // Errors from accept are logged unless the task was interrupted.
                if (!this.isInterrupted()) {
                    AppUtil.logDebug(LocalSocketServer.TAG, "socket listener terminated");
                    AppUtil.logException(ioException);
                }
            } finally{
                try {
                    AppUtil.logDebug(LocalSocketServer.TAG, "socket listener stopped");
                    // Setting the field to null after closing keeps this block from closing the
                    // socket a second time.
                    if (LocalSocketServer.this.serverSocket != null) {
                        LocalSocketServer.this.serverSocket.close();
                        LocalSocketServer.this.serverSocket = null;
                        LocalSocketServer.this.serverThread.interrupt();
                    }
                } catch (IOException e) {
                    AppUtil.logException(e);
                }
            }
        }
    };

    /**
     * Implemented by the owner to stop its work when an EXIT message arrives; it is called on the
     * listener thread.
     */
    public interface ExitListener {
        void onExit();
    }
}
