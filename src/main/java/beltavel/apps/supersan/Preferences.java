package beltavel.apps.supersan;

import android.os.Bundle;
import android.preference.PreferenceActivity;

// Ajustes de la aplicación (puerto del servidor), guardados en beltavel.apps.supersan_preferences.
public class Preferences extends PreferenceActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        addPreferencesFromResource(R.xml.preferencias);
    }
}
