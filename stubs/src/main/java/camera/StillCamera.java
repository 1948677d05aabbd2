/*
 * Stand-in for the device camera, which a test host does not have. Whatever image is put in
 * front of it with show() is what every picture taken while it is open shows.
 */
package camera;

import android.graphics.Bitmap;

public final class StillCamera {

    private static volatile Bitmap scene;

    private boolean open = true;

    private StillCamera() {
    }

    /** Puts an image in front of the camera; null leaves it looking at nothing. */
    public static void show(Bitmap image) {
        scene = image;
    }

    public static StillCamera open() {
        return new StillCamera();
    }

    /** The current picture, or null when released or when nothing is in front of it. */
    public Bitmap takePicture() {
        return open ? scene : null;
    }

    public void release() {
        open = false;
    }
}
