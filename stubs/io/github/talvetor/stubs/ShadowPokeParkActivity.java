// Stands in for the game's native engine on its side of JNI: the three natives that the engine
// implements record and print what it is told. The rest of PokeParkActivity runs its own code.
package io.github.talvetor.stubs;

import android.view.Surface;

import io.github.talvetor.PokeParkActivity;

import java.util.Arrays;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

@Implements(PokeParkActivity.class)
public class ShadowPokeParkActivity extends ShadowNativeActivity {

    /** What the engine was told, oldest first, e.g. "secondTouch[0, 1, 2.0, 3.0]". */
    public static final List<String> told = new CopyOnWriteArrayList<>();

    private static void tell(String call, Object... args) {
        String line = call + Arrays.asList(args);
        System.out.println("engine: " + line);
        told.add(line);
    }

    @Implementation
    protected static void secondDevice(boolean present) {
        tell("secondDevice", present);
    }

    @Implementation
    protected static void secondTouch(int action, int pointer, float x, float y) {
        tell("secondTouch", action, pointer, x, y);
    }

    @Implementation
    protected static void secondSurface(Surface screen, int width, int height) {
        tell("secondSurface", screen, width, height);
    }
}
