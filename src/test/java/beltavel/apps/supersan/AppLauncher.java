package beltavel.apps.supersan;

import static android.os.Looper.getMainLooper;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowEnvironment;

import java.time.Duration;

// Arranque de la aplicación (fuera de la ejecución de tests por defecto): lanza MainActivity en Robolectric,
// con almacenamiento externo y acceso a todos los archivos concedido, y mantiene vivo el looper principal
// para atender a los programas que se conectan a 127.0.0.1. -Dseconds=N la para a los N segundos.
@RunWith(RobolectricTestRunner.class)
public class AppLauncher {

    @Test
    public void run() throws InterruptedException {
        ShadowEnvironment.addExternalDir("almacenamiento");
        Robolectric.buildActivity(MainActivity.class).setup();
        String port = RuntimeEnvironment.getApplication()
                .getSharedPreferences("beltavel.apps.supersan_preferences", Context.MODE_PRIVATE)
                .getString("serverport", "9095");
        System.out.println("SuperSan escuchando en el puerto " + port);
        long seconds = Long.getLong("seconds", 0);
        long end = seconds > 0 ? System.currentTimeMillis() + seconds * 1000 : Long.MAX_VALUE;
        while (System.currentTimeMillis() < end) {
            shadowOf(getMainLooper()).idleFor(Duration.ofMillis(50));
            Thread.sleep(50);
        }
    }
}
