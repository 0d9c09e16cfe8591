/*
 * Shows an authorization request from a tapped notification in a dialog that cannot be cancelled
 * and has accept and reject buttons. Either button posts a RemoteResponse with "accepted" or
 * "rejected" and the request's notification id to MainActivity.mHandler as REMOTE_RESPONSE, then
 * finishes. MainActivity uses that id to find the waiting client stream, cancel the notification
 * and send the answer.
 */
package beltavel.apps.supersan;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.os.Bundle;
import android.widget.Toast;

import beltavel.apps.supersan.Models.RemoteRequest;
import beltavel.apps.supersan.Models.RemoteResponse;

public class NotificationReceiver extends Activity {
    private RemoteRequest remoteRequest;
    private RemoteResponse remoteResponse;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.notifresult);
        // The RemoteRequest that MainActivity put in the notification's intent under
        // "remoteRequest".
        remoteRequest = getIntent().getParcelableExtra("remoteRequest");
        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder
                .setTitle(remoteRequest.getTitle())
                .setIcon(R.drawable.policeface)
                .setMessage(remoteRequest.getText())
                .setCancelable(false)
                .setPositiveButton(getResources().getString(R.string.accept), new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int id) {
                        Toast.makeText(NotificationReceiver.this, getResources().getString(R.string.okreqaccepted), Toast.LENGTH_LONG).show();
                        commonExit("accepted");
                        // commonExit has already called finish; cancel then closes the dialog.
                        dialog.cancel();
                    }
                })
                .setNegativeButton(getResources().getString(R.string.reject), new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int id) {
                        Toast.makeText(NotificationReceiver.this, getResources().getString(R.string.reqrejected), Toast.LENGTH_LONG).show();
                        commonExit("rejected");
                        dialog.cancel();
                    }
                });
        AlertDialog alert = builder.create();
        alert.show();
    }

    private void commonExit(String msg) {
        // The notifid is what matters downstream: MainActivity replaces the stream given here with
        // the one stored in its pending list for that id.
        remoteResponse = new RemoteResponse(msg, remoteRequest.getClientOutputStream(), remoteRequest.getNotifid());
        MainActivity.mHandler.obtainMessage(MainActivity.REMOTE_RESPONSE, remoteResponse).sendToTarget();
        finish();
    }
}
