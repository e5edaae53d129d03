/*
 * Replaces android.hardware.Camera for tests that register it. open records the camera in the
 * static last and points its shadow at ShadowCamera's parameter entry for that id, so changes
 * survive a release and a reopen of the same camera. getParameters hands out a new copy on every
 * call, so edits count only once passed to setParameters, which checks the flash mode before
 * copying the values into the kept entry.
 */
package com.telnofen.app.podosee;

import android.hardware.Camera;

import java.util.List;
import java.util.Map;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowCamera;
import org.robolectric.util.ReflectionHelpers;
import org.robolectric.util.ReflectionHelpers.ClassParameter;

/**
 * The camera device as a test plays it: keeps the camera opened last, hands takePicture a real JPEG,
 * hands out a copy of its settings, and refuses, as a device does, a picture on a released camera
 * and a flash mode the camera lacks.
 */
@Implements(Camera.class)
public class CameraShadow extends ShadowCamera {
    /**
     * Static: the most recently opened camera, replaced on every open.
     */
    static Camera last;
    /**
     * The bytes every takePicture delivers; tests set them before pressing the shutter.
     */
    static byte[] jpeg;
    @RealObject Camera real;

    @Implementation
    protected static Camera open() {
        return open(0);
    }

    /** Opens the camera on the settings ShadowCamera keeps for its id. */
    @Implementation
    protected static Camera open(int id) {
        last = ShadowCamera.open(id);
        // ShadowCamera's private static map of parameters by camera id, read by reflection; the
        // object stored for the shadow is the map's own entry, not a copy.
        Map<Integer, Camera.Parameters> kept = ReflectionHelpers.getStaticField(ShadowCamera.class, "cameraParameters");
        ReflectionHelpers.setField(ShadowCamera.class, Shadow.extract(last), "parameters", kept.get(id));
        return last;
    }

    @Implementation
    protected void takePicture(Camera.ShutterCallback shutter, Camera.PictureCallback raw, Camera.PictureCallback jpegCallback) {
        if (isReleased()) throw new RuntimeException("Method called after release()");
        jpegCallback.onPictureTaken(jpeg, real);
    }

    @Implementation
    protected Camera.Parameters getParameters() {
        // Camera.Parameters has no public constructor, so reflection builds one for the real
        // camera; flatten then unflatten copies every key into it.
        Camera.Parameters copy = ReflectionHelpers.callConstructor(Camera.Parameters.class, ClassParameter.from(Camera.class, real));
        copy.unflatten(super.getParameters().flatten());
        return copy;
    }

    @Implementation
    protected void setParameters(Camera.Parameters parameters) {
        String flash = parameters.getFlashMode();
        List<String> modes = parameters.getSupportedFlashModes();
        // A null flash mode always passes; any other mode must be in the supported list, and a
        // camera with no list refuses every mode.
        if (flash != null && (modes == null || !modes.contains(flash))) throw new RuntimeException("setParameters failed");
        super.getParameters().unflatten(parameters.flatten());
    }
}
