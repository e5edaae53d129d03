package com.telnofen.app.podosee;

import android.hardware.Camera;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;
import org.robolectric.shadows.ShadowCamera;

/** The camera device as a test plays it: keeps the camera opened last and hands takePicture a real JPEG. */
@Implements(Camera.class)
public class CameraShadow extends ShadowCamera {
    static Camera last;
    static byte[] jpeg;
    @RealObject Camera real;

    @Implementation
    protected static Camera open() {
        return last = ShadowCamera.open();
    }

    @Implementation
    protected static Camera open(int id) {
        return last = ShadowCamera.open(id);
    }

    @Implementation
    protected void takePicture(Camera.ShutterCallback shutter, Camera.PictureCallback raw, Camera.PictureCallback jpegCallback) {
        jpegCallback.onPictureTaken(jpeg, real);
    }
}
