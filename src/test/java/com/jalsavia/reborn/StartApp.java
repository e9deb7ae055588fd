package com.jalsavia.reborn;

import static org.robolectric.Shadows.shadowOf;

import android.view.View;
import android.widget.TextView;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** Arranca la app en su anfitrión, Robolectric: el lanzador del manifest contra el
 *  espejo de ejemplo del primer arranque (MirrorServer). Escribe cada estado hasta
 *  que arranca el juego o falla. mvn test -Dtest=StartApp */
@RunWith(RobolectricTestRunner.class)
public class StartApp {
    @Rule public final Mirror mirror = new Mirror();

    @Test public void start() throws Exception {
        Mirror.sample(mirror);
        LauncherActivity launcher = Mirror.launch().get();
        TextView status = launcher.findViewById(R.id.status);
        String[] shown = {""};
        Mirror.await(() -> {
            if (!status.getText().toString().equals(shown[0])) System.out.println(shown[0] = status.getText().toString());
            return launcher.isFinishing() || launcher.findViewById(R.id.retry).getVisibility() == View.VISIBLE;
        });
        System.out.println("Arrancada: " + shadowOf(launcher).getNextStartedActivity());
    }
}
