/*
 * Stand-in for the native game (libmain), which can't run here: receives
 * MuActivity's two native calls under Robolectric (named in
 * robolectric.properties) and keeps what arrived.
 */
package com.jalsavia.reborn;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowActivity;

@Implements(MuActivity.class)
public class NativeGame extends ShadowActivity {
    /** Lo que ha recibido el juego: "entered <request> <text>" o "cancelled". */
    static final List<String> received = new CopyOnWriteArrayList<>();

    @Implementation protected static void nativeTextEntered(int request, String text) {
        received.add("entered " + request + " " + text);
    }

    @Implementation protected static void nativeTextCancelled() { received.add("cancelled"); }
}
