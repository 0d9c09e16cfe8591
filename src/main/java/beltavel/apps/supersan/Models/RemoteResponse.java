/*
 * Pairs the reply text with the output stream of the client that asked and that request's
 * notification id, so the reply can be written to the right connection.
 */
package beltavel.apps.supersan.Models;

import java.io.OutputStream;

// Respuesta para el cliente, junto al stream de su conexión y el id de su notificación.
public class RemoteResponse {
    private String response;
    private OutputStream clientOutputStream;
    private int notifid;

    /**
     * The stream is stored as given, so writing to it writes to that client's connection.
     */
    public RemoteResponse(String response, OutputStream clientOutputStream, int notifid) {
        this.response = response;
        this.clientOutputStream = clientOutputStream;
        this.notifid = notifid;
    }

    public String getResponse() {
        return response;
    }

    public void setResponse(String response) {
        this.response = response;
    }

    public OutputStream getClientOutputStream() {
        return clientOutputStream;
    }

    public void setClientOutputStream(OutputStream clientOutputStream) {
        this.clientOutputStream = clientOutputStream;
    }

    public int getNotifid() {
        return notifid;
    }
}
