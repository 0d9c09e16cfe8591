/*
 * Drives MainActivity end to end under Robolectric over real TCP sockets on 127.0.0.1. Each test
 * writes its own port to the shared preferences and launches the activity, whose server starts on
 * another thread. It then sends one JSON line and reads the reply while pumping the main looper,
 * since dialogs, toasts and notifications appear there. Every test uses a port no other test uses,
 * so their servers cannot collide.
 */
package beltavel.apps.supersan;

import static android.os.Looper.getMainLooper;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.AppOpsManager;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Parcel;
import android.os.Process;
import android.preference.EditTextPreference;
import android.provider.Settings;
import android.view.View;
import android.widget.TextView;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity.IntentForResult;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowNotificationManager;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.util.DataSource;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.UncheckedIOException;
import java.net.ConnectException;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;
import java.util.function.BooleanSupplier;

@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {
    /**
     * A "message" request, which the tests expect to get {"response":"Ok"} and a dialog showing
     * its title and text.
     */
    private static final String MESSAGE = "{\"action\":\"message\",\"title\":\"Hola\",\"text\":\"Prueba\"}";

    @Before
    public void grantStorage() {
        // Gives the shadow environment an external storage directory before each test; startup
        // creates SuperSan/Sounds under STORAGE_PATH, as the first test checks.
        ShadowEnvironment.addExternalDir("almacenamiento");
    }

    @Test
    public void startsAndAnswersMessageWithDialog() throws Exception {
        MainActivity activity = launch(39101);
        // Only the prefix is compared because the IP that follows depends on the machine.
        assertTrue(((TextView) activity.findViewById(R.id.tv_VersionName)).getText().toString()
                .startsWith("SuperSan V.1.001.001.001.001\n IP: "));
        assertEquals("SuperSan", activity.getSupportActionBar().getTitle().toString());
        assertTrue(new File(MainActivity.STORAGE_PATH + "SuperSan/Sounds").isDirectory());
        try (Socket client = send(39101, MESSAGE)) {
            assertEquals("{\"response\":\"Ok\"}", answer(client));
        }
        // Read after the reply, since the dialog is shown on the main looper that answer pumps.
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals("Hola", shadowOf(dialog).getTitle().toString());
        assertEquals("Prueba", shadowOf(dialog).getMessage().toString());
        assertEquals("OK", dialog.getButton(DialogInterface.BUTTON_POSITIVE).getText().toString());
    }

    @Test
    public void requestauthWaitsForTheSupervisorAndAnswersEachClient() throws Exception {
        launch(39102);
        ShadowNotificationManager notifications = shadowOf((NotificationManager) RuntimeEnvironment.getApplication()
                .getSystemService(Context.NOTIFICATION_SERVICE));
        Socket first = send(39102, "{\"action\":\"requestauth\",\"title\":\"Pago\",\"text\":\"100 EUR\",\"notification\":\"Autorizar pago\"}");
        // Waiting for the first notification before sending the second fixes their ids: the first
        // request gets 1 and the second gets 2, as the lookups below rely on.
        idleUntil(() -> notifications.size() == 1);
        Socket second = send(39102, "{\"action\":\"requestauth\",\"title\":\"Acceso\",\"text\":\"Puerta 2\",\"notification\":\"Autorizar acceso\"}");
        idleUntil(() -> notifications.size() == 2);
        Notification notification = notifications.getNotification(2);
        assertEquals("Solicitud de autorización", notification.extras.getCharSequence(Notification.EXTRA_TITLE).toString());
        assertEquals("Autorizar acceso", notification.extras.getCharSequence(Notification.EXTRA_TEXT).toString());

        AlertDialog dialog = open(notification);
        assertEquals("Acceso", shadowOf(dialog).getTitle().toString());
        assertEquals("Puerta 2", shadowOf(dialog).getMessage().toString());
        // Rejecting the second request answers only the second socket; the first stays pending,
        // which shows each client is answered on its own.
        dialog.getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
        assertEquals("{\"response\":\"rejected\"}", answer(second));
        assertEquals("Solicitud rechazada", ShadowToast.getTextOfLatestToast());
        // Answering removes only that request's notification; number 1 is still there and is
        // answered next, after which the count is 0.
        assertNull(notifications.getNotification(2));

        open(notifications.getNotification(1)).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        assertEquals("{\"response\":\"accepted\"}", answer(first));
        assertEquals("Solicitud aceptada", ShadowToast.getTextOfLatestToast());
        assertEquals(0, notifications.size());
        // Closed by hand because these sockets were not opened in try-with-resources.
        first.close();
        second.close();
    }

    @Test
    public void lineThatIsNotJsonGetsTheErrorBackAndAsToast() throws Exception {
        launch(39103);
        // A line that is not JSON gets the error text in the reply, and the same text appears as a
        // toast.
        try (Socket client = send(39103, "esto no es JSON")) {
            assertEquals("{\"response\":\"Error en la solicitud remota\"}", answer(client));
        }
        assertEquals("Error en la solicitud remota", ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void withoutStorageAccessOnReturnTheAppCloses() {
        // With the all-files app-op set to ignored, the activity asks for access through the
        // settings screen instead of starting the server.
        denyStorage();
        MainActivity activity = launch(39104);
        IntentForResult settings = shadowOf(activity).getNextStartedActivityForResult();
        assertEquals(Settings.ACTION_MANAGE_APP_ALL_FILES_ACCESS_PERMISSION, settings.intent.getAction());
        // Returning cancelled while the app-op is still denied gives the toast and finishes the
        // activity.
        shadowOf(activity).receiveResult(settings.intent, Activity.RESULT_CANCELED, null);
        assertEquals("Permiso de almacenamiento no concedido", ShadowToast.getTextOfLatestToast());
        assertTrue(activity.isFinishing());
    }

    @Test
    public void storageAccessGrantedOnReturnStartsTheServer() throws Exception {
        denyStorage();
        MainActivity activity = launch(39105);
        IntentForResult settings = shadowOf(activity).getNextStartedActivityForResult();
        // The app-op is allowed before the result is delivered, and the server then answers on
        // this port.
        shadowOf(appOps()).setMode(AppOpsManager.OPSTR_MANAGE_EXTERNAL_STORAGE, Process.myUid(), activity.getPackageName(), AppOpsManager.MODE_ALLOWED);
        shadowOf(activity).receiveResult(settings.intent, Activity.RESULT_OK, null);
        try (Socket client = send(39105, MESSAGE)) {
            assertEquals("{\"response\":\"Ok\"}", answer(client));
        }
    }

    @Test
    public void storagePermissionGrantedAtThePromptStartsTheServer() throws Exception {
        denyStorage();
        MainActivity activity = launch(39109);
        shadowOf(appOps()).setMode(AppOpsManager.OPSTR_MANAGE_EXTERNAL_STORAGE, Process.myUid(), activity.getPackageName(), AppOpsManager.MODE_ALLOWED);
        // Request code 1 is delivered with both storage permissions granted, and the app-op is
        // allowed too; after that a request is answered.
        activity.onRequestPermissionsResult(1, new String[] {Manifest.permission.WRITE_EXTERNAL_STORAGE, Manifest.permission.READ_EXTERNAL_STORAGE},
                new int[] {PackageManager.PERMISSION_GRANTED, PackageManager.PERMISSION_GRANTED});
        try (Socket client = send(39109, MESSAGE)) {
            assertEquals("{\"response\":\"Ok\"}", answer(client));
        }
    }

    @Test
    public void emptyPortInPreferencesDoesNotKillTheApp() throws Exception {
        List<Throwable> uncaught = new ArrayList<>();
        Thread.UncaughtExceptionHandler previous = Thread.getDefaultUncaughtExceptionHandler();
        // Captures exceptions from any thread, including the server thread, which would otherwise
        // go to the previous handler.
        Thread.setDefaultUncaughtExceptionHandler((thread, e) -> uncaught.add(e));
        try {
            RuntimeEnvironment.getApplication().getSharedPreferences("beltavel.apps.supersan_preferences", Context.MODE_PRIVATE)
                    .edit().putString("serverport", "").commit();
            // Waits at most 10 s for the server thread; the test passes only if nothing was thrown
            // by then.
            Robolectric.buildActivity(MainActivity.class).setup().get().mThread.join(10000);
        } finally {
            // Restored in finally so later tests keep the normal handler even if this one fails.
            Thread.setDefaultUncaughtExceptionHandler(previous);
        }
        assertTrue(uncaught.isEmpty());
    }

    @Test
    public void portSavedInPreferencesServesOnReturn() throws Exception {
        MainActivity activity = launch(39106);
        // A long click on the first logo opens Preferences for a result; the test builds that
        // screen from the same intent and sets the port through it.
        activity.findViewById(R.id.iv_Logo1).performLongClick();
        IntentForResult settings = shadowOf(activity).getNextStartedActivityForResult();
        Preferences preferences = Robolectric.buildActivity(Preferences.class, settings.intent).setup().get();
        ((EditTextPreference) preferences.findPreference("serverport")).setText("39116");
        // The result is cancelled, yet the activity serves on the new port 39116, so the port is
        // read again on return whatever the result code.
        shadowOf(activity).receiveResult(settings.intent, Activity.RESULT_CANCELED, null);
        try (Socket client = send(39116, MESSAGE)) {
            assertEquals("{\"response\":\"Ok\"}", answer(client));
        }
    }

    @Test
    public void secondLogoReplaysSlowerAndPlaysItsSoundWhenThere() throws Exception {
        MainActivity activity = launch(39107);
        List<ShadowMediaPlayer> players = new ArrayList<>();
        // Registered before any click so every MediaPlayer created is recorded.
        ShadowMediaPlayer.setCreateListener((player, shadow) -> players.add(shadow));
        View logo = activity.findViewById(R.id.iv_Logo2);
        File sound = new File(MainActivity.STORAGE_PATH + "SuperSan/Sounds/logosound2.mp3");
        // Removes a file left by an earlier run so the first click is made with no sound present.
        sound.delete();
        logo.performClick();
        // The replay animation lasts 16000 ms.
        assertEquals(16000, logo.getAnimation().getDuration());
        // Without the file, no player is created.
        assertTrue(players.isEmpty());

        assertTrue(sound.createNewFile());
        // Registers the file's path with the shadow player (1000 ms long, no preparation delay) so
        // it can be loaded and started.
        ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(sound.getPath()), new ShadowMediaPlayer.MediaInfo(1000, 0));
        logo.performClick();
        assertEquals(ShadowMediaPlayer.State.STARTED, players.get(0).getState());
    }

    @Test
    public void minimizeSendsTheTaskBackAndTheServerKeepsServing() throws Exception {
        MainActivity activity = launch(39108);
        // Minimizing moves the task to the back; the request that follows shows the server still
        // answers.
        activity.findViewById(R.id.btn_Minimize).performClick();
        assertTrue(shadowOf(activity).isTaskMovedToBack());
        try (Socket client = send(39108, MESSAGE)) {
            assertEquals("{\"response\":\"Ok\"}", answer(client));
        }
    }

    // Lo que hace el sistema al tocar la notificación: el Intent viaja en un Parcel hasta NotificationReceiver.
    private static AlertDialog open(Notification notification) {
        Parcel parcel = Parcel.obtain();
        // The saved Intent is written to a Parcel and read back, as happens when the system
        // delivers it.
        shadowOf(notification.contentIntent).getSavedIntent().writeToParcel(parcel, 0);
        // Rewinds to the start; without it the read would begin past the written data.
        parcel.setDataPosition(0);
        Intent intent = Intent.CREATOR.createFromParcel(parcel);
        // Lets app-defined Parcelable extras be unparcelled with the app's own classes.
        intent.setExtrasClassLoader(NotificationReceiver.class.getClassLoader());
        Robolectric.buildActivity(NotificationReceiver.class, intent).setup();
        // The dialog NotificationReceiver shows for that notification.
        return ShadowAlertDialog.getLatestAlertDialog();
    }

    private static AppOpsManager appOps() {
        return RuntimeEnvironment.getApplication().getSystemService(AppOpsManager.class);
    }

    private static void denyStorage() {
        // MODE_IGNORED makes all-files access read as not granted for this app.
        shadowOf(appOps()).setMode(AppOpsManager.OPSTR_MANAGE_EXTERNAL_STORAGE, Process.myUid(), RuntimeEnvironment.getApplication().getPackageName(), AppOpsManager.MODE_IGNORED);
    }

    static MainActivity launch(int port) {
        // commit writes synchronously, so the port is stored before setup runs and the activity
        // reads it.
        RuntimeEnvironment.getApplication().getSharedPreferences("beltavel.apps.supersan_preferences", Context.MODE_PRIVATE)
                .edit().putString("serverport", String.valueOf(port)).commit();
        return Robolectric.buildActivity(MainActivity.class).setup().get();
    }

    // El servidor arranca en otro hilo: reintenta la conexión hasta que escucha.
    static Socket send(int port, String line) throws Exception {
        // Connection refusals are retried every 20 ms for up to 10 s; after that, or on any other
        // exception, the error reaches the caller.
        long end = System.currentTimeMillis() + 10000;
        while (true) {
            try {
                Socket client = new Socket("127.0.0.1", port);
                // The line ends with a newline because requests are read one line at a time; the
                // socket stays open and the caller must close it.
                client.getOutputStream().write((line + "\n").getBytes(StandardCharsets.UTF_8));
                return client;
            } catch (ConnectException e) {
                if (System.currentTimeMillis() > end) throw e;
                Thread.sleep(20);
            }
        }
    }

    // Atiende el looper principal hasta que llega la respuesta completa (el servidor no cierra la conexión).
    static String answer(Socket client) throws Exception {
        InputStream in = client.getInputStream();
        ByteArrayOutputStream received = new ByteArrayOutputStream();
        idleUntil(() -> {
            try {
                while (in.available() > 0) received.write(in.read());
            } catch (IOException e) {
                throw new UncheckedIOException(e);
            }
            // Stops at the closing brace, since the connection stays open and no end of stream
            // arrives; after 10 s whatever arrived is returned and the caller's assertion fails.
            return received.toString(StandardCharsets.UTF_8).endsWith("}");
        });
        return received.toString(StandardCharsets.UTF_8);
    }

    static void idleUntil(BooleanSupplier done) throws InterruptedException {
        // Returns quietly after 10 s even if done is still false, leaving the callers' assertions
        // to report it.
        long end = System.currentTimeMillis() + 10000;
        while (!done.getAsBoolean() && System.currentTimeMillis() < end) {
            shadowOf(getMainLooper()).idle();
            // The pause gives the server thread time to progress between looper passes.
            Thread.sleep(10);
        }
    }
}
