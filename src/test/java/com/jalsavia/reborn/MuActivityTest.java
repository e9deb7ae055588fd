/*
 * Checks MuActivity as the launcher's Play button starts it: it starts an "update-check" thread,
 * its text-input dialog reports the player's answer to NativeGame exactly once, and destroying it
 * returns to the launcher only after a game error. Each test clears NativeGame.received, counts
 * live checker threads and starts the game in @Before; @After destroys the game unless the test
 * already did.
 */
package com.jalsavia.reborn;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Looper;
import android.text.InputType;
import android.view.inputmethod.EditorInfo;
import android.widget.EditText;

import java.io.File;
import java.util.List;

import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;

@RunWith(RobolectricTestRunner.class)
public class MuActivityTest {
    @Rule public final Mirror mirror = new Mirror();
    private ActivityController<MuActivity> game;
    private long checkersBefore;

    /** El juego tal como lo arranca el botón Jugar del lanzador. */
    static ActivityController<MuActivity> startFromLauncher(Mirror mirror) throws Exception {
        // An empty last_error.txt makes the launcher skip preparation and enable Play, so the
        // click starts the game at once.
        new File(mirror.game, "last_error.txt").createNewFile();
        LauncherActivity launcher = Mirror.launch().get();
        launcher.findViewById(R.id.play).performClick();
        return Robolectric.buildActivity(MuActivity.class, shadowOf(launcher).getNextStartedActivity()).setup();
    }

    /**
     * Counts live threads named "update-check"; comparing with the count taken before start shows
     * exactly one more.
     */
    private static long checkers() {
        return Thread.getAllStackTraces().keySet().stream()
            .filter(thread -> thread.getName().equals("update-check") && thread.isAlive()).count();
    }

    @Before public void start() throws Exception {
        NativeGame.received.clear();
        checkersBefore = checkers();
        game = startFromLauncher(mirror);
    }

    @After public void stop() { if (!game.get().isDestroyed()) game.destroy(); }

    /**
     * Asks for text field 7 prefilled with "Ana" and returns the dialog shown once the main looper
     * has run.
     */
    private static AlertDialog ask(boolean password) {
        MuActivity.showTextInput(7, "Nombre", "Ana", password, "Vale", "Cancelar");
        shadowOf(Looper.getMainLooper()).idle();
        return (AlertDialog) ShadowDialog.getLatestDialog();
    }

    @Test public void startsFromTheLauncherWithItsUpdateCheck() {
        assertFalse(game.get().isFinishing());
        assertEquals(checkersBefore + 1, checkers());
    }

    @Test public void textInputSendsTheTextOnceOrTheCancellation() {
        AlertDialog dialog = ask(true);
        assertEquals("Nombre", shadowOf(dialog).getTitle().toString());
        EditText input = (EditText) ((ShadowAlertDialog) shadowOf(dialog)).getView();
        assertEquals("Ana", input.getText().toString());
        // The cursor sits at the end of "Ana", offset 3.
        assertEquals(3, input.getSelectionEnd());
        assertEquals(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_PASSWORD, input.getInputType());
        input.setText("Bea");
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(List.of("entered 7 Bea"), NativeGame.received);

        EditText done = (EditText) ((ShadowAlertDialog) shadowOf(dialog = ask(false))).getView();
        assertEquals(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_FLAG_NO_SUGGESTIONS
                     | InputType.TYPE_TEXT_VARIATION_VISIBLE_PASSWORD, done.getInputType());
        // The Done key sends the current text, still "Ana", and closes the dialog.
        done.onEditorAction(EditorInfo.IME_ACTION_DONE);
        shadowOf(Looper.getMainLooper()).idle();
        assertFalse(dialog.isShowing());
        assertEquals(List.of("entered 7 Bea", "entered 7 Ana"), NativeGame.received);

        // Dismissing without pressing a button reports "cancelled".
        ask(false).dismiss();
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals("cancelled", NativeGame.received.get(2));

        // With the game destroyed, a new request is answered with "cancelled" at once, before any
        // looper idling.
        game.destroy();
        MuActivity.showTextInput(8, "Nombre", "", false, "Vale", "Cancelar");
        assertEquals(List.of("entered 7 Bea", "entered 7 Ana", "cancelled", "cancelled"), NativeGame.received);
    }

    @Test public void destroyAfterAGameErrorReturnsToTheLauncher() throws Exception {
        // Without last_error.txt, destroying the game starts nothing.
        game.destroy();
        assertNull(shadowOf(game.get()).getNextStartedActivity());

        game = startFromLauncher(mirror);
        // A last_error.txt present at destroy makes the game start LauncherActivity in a new task.
        new File(mirror.game, "last_error.txt").createNewFile();
        game.destroy();
        Intent launcher = shadowOf(game.get()).getNextStartedActivity();
        assertEquals(LauncherActivity.class.getName(), launcher.getComponent().getClassName());
        assertTrue((launcher.getFlags() & Intent.FLAG_ACTIVITY_NEW_TASK) != 0);
    }
}
