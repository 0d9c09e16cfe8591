/*
 * Listens on a TCP port and hands each accepted connection to its own thread, which reads one line
 * and parses it as JSON into a RemoteRequest. A parsed request gets the connection's output stream
 * attached and goes to MainActivity.mHandler as REMOTE_REQUEST. The connection stays open so the
 * answer can be written later. A line that fails to parse sends REMOTE_REQUESTERROR with the same
 * stream, while end of stream or an empty line gives null and the socket is closed.
 */
package beltavel.apps.supersan;

import com.google.gson.Gson;

import beltavel.apps.supersan.Models.RemoteRequest;
import beltavel.apps.supersan.Models.RemoteResponse;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.net.ServerSocket;
import java.net.Socket;

public class SupervisorServerSocket {

    /**
     * Static and set by the constructor; the static serverSocketStart reads it, so the constructor
     * must run first, e.g. with 9095.
     */
    private static int socketPort;
    private static final String TAG = "TCPSERVER";
    /**
     * Static fields used only by shutDownServerSocket; each worker uses its own locals.
     */
    private static OutputStream outputStream;
    private static InputStream inputStream;
    private static BufferedReader bff;
    private static Socket socket;

    public SupervisorServerSocket(int socketPort) {
        this.socketPort = socketPort;
    }

    public static void serverSocketStart() throws IOException {
        // try-with-resources closes the listening socket when the loop ends or accept throws; exit
        // is checked only between accepts.
        try (ServerSocket service = new ServerSocket(socketPort)) {
            while (!MainActivity.exit) {
                socket = service.accept();
                // One thread per connection, so a client that is slow to send its line does not
                // hold up accept.
                new Thread(new AndroidRunable(socket)).start();
            }
        }
    }

    public static void shutDownServerSocket(){
        try {
            outputStream.close();
            bff.close();
            inputStream.close();
            socket.close();
        }catch (Exception e){
            e.printStackTrace();
        }
    }

    public static class AndroidRunable implements Runnable{

        Socket socket = null;

        public AndroidRunable(Socket clientSocket){
            socket = clientSocket;
        }


        @Override
        public void run() {
            OutputStream outputStream = null;
            try {
                outputStream = socket.getOutputStream();
                InputStream inputStream = socket.getInputStream();
                BufferedReader bff = new BufferedReader(new InputStreamReader(inputStream));
                String line = bff.readLine();
                // Gson returns null for a null line, as at end of stream, and for an empty line.
                RemoteRequest remoteRequest = new Gson().fromJson(line, RemoteRequest.class);

                // Si recibimos un dato de front-end.
                if (remoteRequest != null) {
                    if (line.length() > 0) {
                        remoteRequest.setClientOutputStream(outputStream);
                        MainActivity.mHandler.obtainMessage(MainActivity.REMOTE_REQUEST, remoteRequest).sendToTarget();
                    }
                }
                else {
                    socket.close();
                }
            } catch (Exception e) {
                e.printStackTrace();
                if (outputStream != null) {
                    // Empty text and id 0. MainActivity puts the localized error message in before
                    // sending it back.
                    RemoteResponse remoteResponse = new RemoteResponse("", outputStream, 0);
                    MainActivity.mHandler.obtainMessage(MainActivity.REMOTE_REQUESTERROR, remoteResponse).sendToTarget();
                }
            }
        }
    }


}
