/*
 * Holds the fields of one client request and flattens them to a Parcel and back. The Parcel
 * carries no field names, so writeToParcel and the Parcel constructor must handle the same five
 * values in the same order.
 */
package beltavel.apps.supersan.Models;

import android.os.Parcel;
import android.os.Parcelable;

import java.io.OutputStream;

// Solicitud que llega del cliente en una línea JSON. El stream pertenece a la conexión:
// ni Gson ni el Parcel lo llevan.
public class RemoteRequest implements Parcelable {
    private String action;
    private String title;
    private String text;
    private String notification;
    private int notifid;
    /**
     * Gson skips transient fields by default, and neither Parcel method touches this one. A
     * request rebuilt from a Parcel therefore has a null stream until setClientOutputStream is
     * called.
     */
    private transient OutputStream clientOutputStream;

    public RemoteRequest() {
    }

    /**
     * Reads in exactly the order writeToParcel writes; a new field must be added at the same
     * position in both.
     */
    protected RemoteRequest(Parcel in) {
        action = in.readString();
        title = in.readString();
        text = in.readString();
        notification = in.readString();
        notifid = in.readInt();
    }

    public static final Creator<RemoteRequest> CREATOR = new Creator<RemoteRequest>() {
        @Override
        public RemoteRequest createFromParcel(Parcel in) {
            return new RemoteRequest(in);
        }

        @Override
        public RemoteRequest[] newArray(int size) {
            return new RemoteRequest[size];
        }
    };

    @Override
    public int describeContents() {
        // Returns 0 because only strings and an int are written, with no file descriptors.
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeString(action);
        dest.writeString(title);
        dest.writeString(text);
        dest.writeString(notification);
        dest.writeInt(notifid);
    }

    public String getAction() {
        return action;
    }

    public String getTitle() {
        return title;
    }

    public String getText() {
        return text;
    }

    public String getNotification() {
        return notification;
    }

    public int getNotifid() {
        return notifid;
    }

    public void setNotifid(int notifid) {
        this.notifid = notifid;
    }

    public OutputStream getClientOutputStream() {
        return clientOutputStream;
    }

    public void setClientOutputStream(OutputStream clientOutputStream) {
        this.clientOutputStream = clientOutputStream;
    }
}
