// Stands in for Android's native loader. NativeActivity.onCreate loads the game's engine library,
// which Robolectric can't do (it casts the class loader to dalvik's BaseDexClassLoader); this
// shadow's onCreate runs Activity.onCreate alone.
package io.github.talvetor.stubs;

import android.app.Activity;
import android.app.NativeActivity;
import android.os.Bundle;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.util.ReflectionHelpers.ClassParameter;

@Implements(NativeActivity.class)
public class ShadowNativeActivity extends ShadowActivity {

    @RealObject
    private NativeActivity real;

    @Implementation
    protected void onCreate(Bundle state) {
        // Unlike NativeActivity.onCreate, this takes neither the window's surface nor its input
        // queue.
        Shadow.directlyOn(real, Activity.class, "onCreate",
            ClassParameter.from(Bundle.class, state));
    }
}
