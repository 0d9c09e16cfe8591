/*
 * Runs a TCP server on a background thread and turns each JSON request it receives into on-screen
 * interaction on the UI thread. Socket worker threads post REMOTE_REQUEST or REMOTE_REQUESTERROR
 * messages to the static mHandler. An "requestauth" request gets a numbered notification, and
 * tapping it opens NotificationReceiver, which posts REMOTE_RESPONSE back with the user's answer.
 * A "message" request is answered "Ok" at once and shown in a dialog. Pending authorization
 * requests wait in remoteRequestList under their notification id, so the later answer is written
 * to the stream of the client that asked. The server starts only once storage access is granted,
 * and again each time the preferences screen returns, with its port read from shared preferences
 * (default 9095).
 */
package beltavel.apps.supersan;

import android.Manifest;
import android.app.AlertDialog;
import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.media.MediaPlayer;
import android.net.Uri;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.provider.Settings;
import android.text.Html;
import android.text.format.Formatter;
import android.util.Log;
import android.view.View;
import android.view.animation.Animation;
import android.view.animation.ScaleAnimation;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;
import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;

import com.google.gson.Gson;

import beltavel.apps.supersan.Models.FinalResponse;
import beltavel.apps.supersan.Models.RemoteRequest;
import beltavel.apps.supersan.Models.RemoteResponse;

import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;

public class MainActivity extends AppCompatActivity{

    /**
     * Values of Message.what shared with SupervisorServerSocket and NotificationReceiver; each one
     * selects a branch in mHandler.handleMessage.
     */
    public static final int REMOTE_REQUEST = 15;
    public static final int REMOTE_RESPONSE = 16;
    public static final int REMOTE_REQUESTERROR = 17;
    /**
     * Root of external storage with a trailing separator; sound paths append APPDIR and SOUNDS,
     * e.g. STORAGE_PATH + "SuperSan/" + "Sounds/" + "logosound2.mp3" where the separator is "/".
     */
    public static final String STORAGE_PATH = Environment.getExternalStorageDirectory().getPath() + File.separator;
    public static final String APPDIR = "SuperSan" + File.separator;
    public static final String SOUNDS = "Sounds" + File.separator;
    public static final String REQUESTKEY = "REQUEST_KEY_PLACEHOLDER";
    /**
     * Static because the static nested SendResponseToApp logs with it.
     */
    private static String TAG = "RSOCKET";
    /**
     * One request code serves two routes: the settings screen started with startActivityForResult
     * on API 30 and up, and requestPermissions below that, whose result onRequestPermissionsResult
     * forwards to onActivityResult.
     */
    private static final int REQUESTSTOPERMISSION = 1;
    /**
     * When the preferences screen returns with this code, onActivityResult reloads the preferences
     * and starts a server thread.
     */
    private final int PREFS_REQUEST = 2;
    /**
     * The accept loop in SupervisorServerSocket keeps running while this is false; volatile so the
     * server thread sees a write made on another thread.
     */
    static volatile boolean exit = false;
    private SupervisorServerSocket serverSocket;
    private ScaleAnimation anim1;
    /**
     * Reassigned in onCreate to the current looper before mHandler is built on it.
     */
    private Looper mLooper = Looper.myLooper();
    private SharedPreferences pref;
    private RemoteRequest remoteRequest;
    public RemoteResponse remoteResponse;
    /**
     * Static so socket worker threads and NotificationReceiver can post to it without a reference
     * to this activity; it is created in onCreate and runs on the main looper.
     */
    public static Handler mHandler;
    /**
     * Authorization requests still waiting for an answer, each carrying its notification id and
     * client output stream; entries leave through getOutputStreamAndCancelNotif.
     */
    private ArrayList<RemoteRequest> remoteRequestList = new ArrayList<>();
    public static OutputStream clientOutputStream;
    private File file;
    private String sndpath = "";

    Thread mThread;
    Button btn_Minimize;
    Notification notif;
    ImageView iv_Logo1;
    ImageView iv_Logo2;
    private SharedPreferences.Editor prefed;
    TextView tv_VersionName;



    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_main);
        tv_VersionName = findViewById(R.id.tv_VersionName);
        btn_Minimize = findViewById(R.id.btn_Minimize);
        iv_Logo1 = findViewById(R.id.iv_Logo1);
        iv_Logo2 = findViewById(R.id.iv_Logo2);
        // Holds "serverport" and the "cid" counter; the same file is reopened after the
        // preferences screen returns.
        pref = getSharedPreferences("beltavel.apps.supersan_preferences", Context.MODE_PRIVATE);

        WifiManager wifiMgr = (WifiManager) getApplicationContext().getSystemService(WIFI_SERVICE);
        WifiInfo wifiInfo = wifiMgr.getConnectionInfo();
        int ip = wifiInfo.getIpAddress();
        String ipAddress = Formatter.formatIpAddress(ip);
        tv_VersionName.setText(BuildConfig.VERSION_NAME + "\n IP: " + ipAddress);

        // Scales from nothing to full size on both axes around the image centre; fillAfter keeps
        // the final full size once the 2 s run ends.
        anim1 = new ScaleAnimation(0, 1, 0, 1,Animation.RELATIVE_TO_SELF, 0.5f, Animation.RELATIVE_TO_SELF, 0.5f);
        anim1.setFillAfter(true);
        anim1.setRepeatCount(0);
        anim1.setDuration(2000);
        iv_Logo2.startAnimation(anim1);

        iv_Logo1.setOnLongClickListener(new View.OnLongClickListener() {
            @Override
            public boolean onLongClick(View v) {
                // The result comes back to onActivityResult as PREFS_REQUEST. Returning false
                // marks the long press as not consumed.
                Intent intent = new Intent(MainActivity.this, Preferences.class);
                startActivityForResult(intent, PREFS_REQUEST);
                return false;
            }
        });

        iv_Logo2.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // anim1 is shared, so this 16 s duration also applies to every later start of the
                // animation.
                anim1.setDuration(16000);
                iv_Logo2.startAnimation(anim1);
                sndpath = STORAGE_PATH + APPDIR + SOUNDS + "logosound2.mp3";
                file = new File(sndpath);
                // Sound plays only if the file is present in the Sounds folder that mainMethod
                // creates.
                if (file.exists()) {
                    // Each click gets its own player, which is released when playback completes or
                    // when loading fails, so overlapping clicks do not share one.
                    MediaPlayer mp = new MediaPlayer();
                    mp.setOnCompletionListener(new MediaPlayer.OnCompletionListener() {
                        @Override
                        public void onCompletion(MediaPlayer player) {
                            player.release();
                        }
                    });
                    try {
                        mp.setDataSource(sndpath);
                        mp.prepare();
                        mp.start();
                    } catch (IOException e) {
                        e.printStackTrace();
                        mp.release();
                    }
                }
            }
        });

        btn_Minimize.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Sends the task to the background without finishing the activity, so mHandler
                // stays in place.
                moveTaskToBack(true);
            }
        });

        mLooper = Looper.myLooper();
        // Every branch runs on the main thread, so notifications, dialogs, toasts and changes to
        // remoteRequestList all happen on the UI thread rather than on the socket threads that
        // post here.
        mHandler = new Handler(mLooper) {
            @Override
            public void handleMessage(Message msg) {
                super.handleMessage(msg);
                switch (msg.what) {
                    case REMOTE_REQUEST: {
                        // The socket worker has already attached the connection's output stream to
                        // this request.
                        remoteRequest = (RemoteRequest) msg.obj;
                        if (remoteRequest.getAction().equals("requestauth")) {
                            // Persistent counter incremented before use, so a stored 4 makes this
                            // request id 5. commit writes it synchronously, and the value is
                            // reused as notification id, PendingIntent request code and the
                            // request's notifid.
                            int cid = pref.getInt("cid", 0);
                            cid++;
                            prefed = pref.edit();
                            prefed.putInt("cid", cid);
                            prefed.commit();
                            remoteRequest.setNotifid(cid);
                            // Kept until the answer arrives, when its notifid finds the stream to
                            // reply on.
                            remoteRequestList.add(remoteRequest);
                            Intent myIntent = new Intent(MainActivity.this, NotificationReceiver.class);
                            myIntent.putExtra("remoteRequest", remoteRequest);
                            // A distinct request code per cid keeps one PendingIntent per
                            // notification; FLAG_CANCEL_CURRENT replaces any earlier one with the
                            // same code, so its extra holds this request.
                            PendingIntent pIntent = PendingIntent.getActivity(MainActivity.this, cid, myIntent, PendingIntent.FLAG_CANCEL_CURRENT);

                            // From Android 8 a notification must name a channel, and high
                            // importance on the channel gives it sound and heads-up display.
                            // Creating a channel with an id that already exists does not add a
                            // second one.
                            if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.O) {
                                String id = "Supervisor San";
                                CharSequence name = "Supervisor San";
                                int importance = NotificationManager.IMPORTANCE_HIGH;
                                NotificationChannel channel = new NotificationChannel(id, name, importance);
                                notif = new Notification.Builder(MainActivity.this)
                                        .setContentTitle(getResources().getString(R.string.supauth))
                                        .setContentText(remoteRequest.getNotification())
                                        .setSmallIcon(R.drawable.notificon)
                                        .setAutoCancel(true)
                                        .setContentIntent(pIntent)
                                        .setChannelId(id)
                                        .build();
                                NotificationManager notificationManager = (NotificationManager) getSystemService(NOTIFICATION_SERVICE);
                                notificationManager.createNotificationChannel(channel);
                                notificationManager.notify(cid, notif);
                            }
                            else {
                                notif = new Notification.Builder(MainActivity.this)
                                        .setContentTitle(getResources().getString(R.string.supauth))
                                        .setContentText(remoteRequest.getNotification())
                                        .setSmallIcon(R.drawable.notificon)
                                        .setVibrate(new long[]{0, 500, 500, 500})
                                        .setSound(Settings.System.DEFAULT_NOTIFICATION_URI)
                                        .setAutoCancel(true)
                                        .setPriority(Notification.PRIORITY_MAX)
                                        .setContentIntent(pIntent)
                                        .build();
                                NotificationManager notificationManager = (NotificationManager) getSystemService(NOTIFICATION_SERVICE);
                                notificationManager.notify(cid, notif);
                            }
                        }

                        // A plain message is answered "Ok" right away on the request's own stream
                        // with notifid 0 and is never added to remoteRequestList; the dialog only
                        // displays it.
                        if (remoteRequest.getAction().equals("message")) {
                            remoteResponse = new RemoteResponse("Ok", remoteRequest.getClientOutputStream(), 0);
                            sendObjectAsJsonResp(remoteResponse);
                            AlertDialog.Builder builder = new AlertDialog.Builder(MainActivity.this);
                            builder
                                    .setIcon(getResources().getDrawable(R.drawable.policeface))
                                    .setTitle(remoteRequest.getTitle())
                                    .setMessage(remoteRequest.getText())
                                    .setCancelable(false)
                                    .setPositiveButton(getResources().getString(R.string.okm), new DialogInterface.OnClickListener() {
                                        public void onClick(DialogInterface dialog, int id) {
                                            dialog.dismiss();
                                        }
                                    });
                                AlertDialog alert = builder.create();
                                alert.show();
                        }
                    }
                    break;
                    case REMOTE_RESPONSE: {
                        // Posted by NotificationReceiver. The stream is looked up by notifid in
                        // the pending list, replacing the one the response came with. With no
                        // match the stream is null, and the write in SendResponseToApp fails, is
                        // logged and returns false.
                        remoteResponse = (RemoteResponse) msg.obj;
                        remoteResponse.setClientOutputStream(getOutputStreamAndCancelNotif(remoteResponse.getNotifid()));
                        sendObjectAsJsonResp(remoteResponse);
                    }
                    break;
                    case REMOTE_REQUESTERROR: {
                        // Posted by a socket worker whose line Gson could not parse. The empty
                        // response text is replaced with the localized error, which is both shown
                        // and sent to the client.
                        remoteResponse = (RemoteResponse) msg.obj;
                        String errmsg = getResources().getString(R.string.errorinremoterequest);
                        remoteResponse.setResponse(errmsg);
                        Toast.makeText(MainActivity.this, errmsg, Toast.LENGTH_SHORT).show();
                        sendObjectAsJsonResp(remoteResponse);
                    }
                    break;
                    default:
                        break;
                }
            }
        };

        // The server starts only with storage access. Otherwise a request is made, and its outcome
        // reaches onActivityResult, which starts the server or closes the activity.
        if (isPermissionStorageGranted()) {
            mainMethod();
        }
        else {
            askPermissionForStorage();
        }
    }

    /**
     * Linear search by notification id. On a match it takes that entry's stream, drops the entry
     * and cancels the notification with the same id. Returns null when no entry matches.
     */
    private OutputStream getOutputStreamAndCancelNotif(int notifid) {
        OutputStream outputStream = null;
        for (int i=0; i<remoteRequestList.size(); i++) {
            if (notifid == remoteRequestList.get(i).getNotifid()) {
                outputStream = remoteRequestList.get(i).getClientOutputStream();
                remoteRequestList.remove(i);
                NotificationManager notificationManager = (NotificationManager) getSystemService(NOTIFICATION_SERVICE);
                notificationManager.cancel(notifid);
            }
        }
        return outputStream;
    }

    public void mainMethod() {
        // mkdirs also creates the missing SuperSan parent; the folder holds the logo sound.
        file = new File(STORAGE_PATH + APPDIR + SOUNDS);
        if (!file.exists()) {
            file.mkdirs();
        }
        // The server blocks in accept for its whole life, so it runs on its own thread instead of
        // the UI thread.
        mThread = new Thread() {
            @Override
            public void run() {
                Log.d("TCPSERVER", "Habilitando socket en puerto: " + pref.getString("serverport", "9095"));
                try {
                    // The port is stored as a string and parsed here; a non-numeric value or a
                    // port that cannot be bound throws, the exception is printed and the thread
                    // ends without a server.
                    serverSocket = new SupervisorServerSocket(Integer.parseInt(pref.getString("serverport", "9095")));
                    serverSocket.serverSocketStart();
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        };
        mThread.start();
        // Checked right after start, before the server has bound its port: a yellow title when the
        // thread is alive, white otherwise.
        if (mThread.isAlive()) {
            getSupportActionBar().setTitle(Html.fromHtml("<font color=\"yellow\">" + getString(R.string.app_name) + "</font>"));
        }
        else {
            getSupportActionBar().setTitle(Html.fromHtml("<font color=\"white\">" + getString(R.string.app_name) + "</font>"));
        }
    }


    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        if (requestCode == REQUESTSTOPERMISSION) {
            // Permission is checked again directly, so resultCode is not consulted; without it a
            // toast explains and the activity closes.
            if (isPermissionStorageGranted()) {
                mainMethod();
            }
            else {
                Toast.makeText(this, getResources().getString(R.string.permnotgranted), Toast.LENGTH_LONG).show();
                finish();
            }
        }
        if (requestCode == PREFS_REQUEST) {
            // Reopened so that a new serverport value is used by the thread started below.
            pref = getSharedPreferences("beltavel.apps.supersan_preferences", Context.MODE_PRIVATE);
            mThread = new Thread() {
                @Override
                public void run() {
                    Log.d("TCPSERVER", "Habilitando socket en puerto: " + pref.getString("serverport", "9095"));
                        try {
                            serverSocket = new SupervisorServerSocket(Integer.parseInt(pref.getString("serverport", "9095")));
                            serverSocket.serverSocketStart();
                        }
                        catch (Exception e) {
                            e.printStackTrace();
                        }
                }
            };
            mThread.start();
            if (mThread.isAlive()) {
                getSupportActionBar().setTitle(Html.fromHtml("<font color=\"yellow\">" + getString(R.string.app_name) + "</font>"));
            }
            else {
                getSupportActionBar().setTitle(Html.fromHtml("<font color=\"white\">" + getString(R.string.app_name) + "</font>"));
            }
        }
    }

    private void sendObjectAsJsonResp(RemoteResponse rr) {
        // Socket writes are network I/O, which Android does not allow on the main thread, so they
        // go to an AsyncTask.
        new SendResponseToApp().execute(rr);
    }

    /**
     * Static so it holds no reference to the activity.
     */
    private static class SendResponseToApp extends AsyncTask<RemoteResponse, Void, Boolean> {
        @Override
        protected Boolean doInBackground(RemoteResponse... o) {
            RemoteResponse remoteResponse = o[0];
            // Only the response text reaches the client, wrapped in FinalResponse and serialized
            // by Gson as UTF-8 with no trailing newline; the stream is flushed but not closed.
            FinalResponse respobj = new FinalResponse(remoteResponse.getResponse());
            Gson gson = new Gson();
            String response = gson.toJson(respobj);
            try {
                remoteResponse.getClientOutputStream().write(response.getBytes(StandardCharsets.UTF_8));
                remoteResponse.getClientOutputStream().flush();
                return true;
            }
            catch (Exception e) {
                Log.d(TAG, e.getMessage(), e);
                return false;
            }
        }
    }

    private boolean isPermissionStorageGranted() {
        // On API 30 and up, all-files access is required; below that, both read and write external
        // storage runtime permissions must be granted.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R){
            return Environment.isExternalStorageManager();
        } else {
            int write_ext = ContextCompat.checkSelfPermission(MainActivity.this, Manifest.permission.WRITE_EXTERNAL_STORAGE);
            int read_ext = ContextCompat.checkSelfPermission(MainActivity.this, Manifest.permission.READ_EXTERNAL_STORAGE);
            return write_ext == PackageManager.PERMISSION_GRANTED && read_ext == PackageManager.PERMISSION_GRANTED;
        }
    }

    private void askPermissionForStorage() {
        // Opens this app's all-files access page; if that intent cannot be started, it falls back
        // to the general all-files access settings list. Both report back with
        // REQUESTSTOPERMISSION.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R){
            try {
                Intent intent = new Intent(Settings.ACTION_MANAGE_APP_ALL_FILES_ACCESS_PERMISSION);
                intent.addCategory("android.intent.category.DEFAULT");
                intent.setData(Uri.parse(String.format("package:%s",getApplicationContext().getPackageName())));
                startActivityForResult(intent, REQUESTSTOPERMISSION);
            } catch (Exception e){
                Intent intent = new Intent();
                intent.setAction(Settings.ACTION_MANAGE_ALL_FILES_ACCESS_PERMISSION);
                startActivityForResult(intent, REQUESTSTOPERMISSION);
            }
        } else {
            ActivityCompat.requestPermissions(this, new String [] {Manifest.permission.WRITE_EXTERNAL_STORAGE, Manifest.permission.READ_EXTERNAL_STORAGE}, REQUESTSTOPERMISSION);
        }
    }

    // Por debajo de la API 30 la respuesta al permiso llega aquí; se trata como en onActivityResult.
    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        onActivityResult(requestCode, RESULT_OK, null);
    }
}
