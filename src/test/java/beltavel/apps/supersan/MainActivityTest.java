package beltavel.apps.supersan;

import static android.os.Looper.getMainLooper;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.widget.TextView;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowEnvironment;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.UncheckedIOException;
import java.net.ConnectException;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.util.function.BooleanSupplier;

@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {

    @Before
    public void grantStorage() {
        ShadowEnvironment.addExternalDir("almacenamiento");
    }

    @Test
    public void startsAndAnswersMessageWithDialog() throws Exception {
        MainActivity activity = launch(39101);
        assertTrue(((TextView) activity.findViewById(R.id.tv_VersionName)).getText().toString()
                .startsWith("SuperSan V.1.001.001.001.001\n IP: "));
        assertEquals("SuperSan", activity.getSupportActionBar().getTitle().toString());
        assertTrue(new File(MainActivity.STORAGE_PATH + "SuperSan/Sounds").isDirectory());
        try (Socket client = send(39101, "{\"action\":\"message\",\"title\":\"Hola\",\"text\":\"Prueba\"}")) {
            assertEquals("{\"response\":\"Ok\"}", answer(client));
        }
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals("Hola", shadowOf(dialog).getTitle().toString());
        assertEquals("Prueba", shadowOf(dialog).getMessage().toString());
        assertEquals("OK", dialog.getButton(DialogInterface.BUTTON_POSITIVE).getText().toString());
    }

    static MainActivity launch(int port) {
        RuntimeEnvironment.getApplication().getSharedPreferences("beltavel.apps.supersan_preferences", Context.MODE_PRIVATE)
                .edit().putString("serverport", String.valueOf(port)).commit();
        return Robolectric.buildActivity(MainActivity.class).setup().get();
    }

    // El servidor arranca en otro hilo: reintenta la conexión hasta que escucha.
    static Socket send(int port, String line) throws Exception {
        long end = System.currentTimeMillis() + 10000;
        while (true) {
            try {
                Socket client = new Socket("127.0.0.1", port);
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
            return received.toString(StandardCharsets.UTF_8).endsWith("}");
        });
        return received.toString(StandardCharsets.UTF_8);
    }

    static void idleUntil(BooleanSupplier done) throws InterruptedException {
        long end = System.currentTimeMillis() + 10000;
        while (!done.getAsBoolean() && System.currentTimeMillis() < end) {
            shadowOf(getMainLooper()).idle();
            Thread.sleep(10);
        }
    }
}
