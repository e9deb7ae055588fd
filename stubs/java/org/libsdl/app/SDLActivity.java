/*
 * Stand-in for SDL's Java side (org.libsdl.app.SDLActivity), which no registry
 * here serves. It keeps only what MuActivity uses: the live activity in
 * mSingleton and the list of native libraries SDL would load. It loads none.
 */
package org.libsdl.app;

import android.app.Activity;
import android.os.Bundle;

public class SDLActivity extends Activity {
    /** La actividad viva, o null. */
    protected static SDLActivity mSingleton;

    /** Las bibliotecas nativas que SDL cargaría. */
    protected String[] getLibraries() { return new String[]{ "SDL2", "main" }; }

    @Override protected void onCreate(Bundle state) {
        super.onCreate(state);
        mSingleton = this;
    }

    @Override protected void onDestroy() {
        mSingleton = null;
        super.onDestroy();
    }
}
