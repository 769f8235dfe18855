package com.E.L.I.lab.dev3939.andapps066;

import static org.robolectric.util.reflector.Reflector.reflector;

import android.app.Activity;
import android.os.Bundle;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.util.reflector.Direct;
import org.robolectric.util.reflector.ForType;

/**
 * The screens' managed dialogs as the platform keeps them: prepared on every show and restored
 * after a rotation. Robolectric's own ShadowActivity prepares a dialog only when it creates it and
 * keeps it outside the activity, so a rotation loses it. Set for every test in
 * robolectric.properties (a shadow set on one test class breaks after other classes ran).
 */
@Implements(Activity.class)
public class ManagedDialogs extends ShadowActivity {
    @ForType(Activity.class)
    interface Platform {
        @Direct
        boolean showDialog(int id, Bundle args);

        @Direct
        void removeDialog(int id);
    }

    @Implementation
    protected boolean showDialog(int id, Bundle args) {
        // Runs the platform's showDialog, which prepares the dialog on every show.
        return reflector(Platform.class, realActivity).showDialog(id, args);
    }

    @Implementation
    protected void removeDialog(int id) {
        reflector(Platform.class, realActivity).removeDialog(id);
    }
}
