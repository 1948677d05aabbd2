/*
 * Shrinks a view to 90% on both axes and back over the platform's short animation time, then tells
 * the given listener, which also hears the start and end of the run.
 */
package tr.com.galvidex.insectram.util;

import android.animation.Animator;
import android.animation.ObjectAnimator;
import android.animation.PropertyValuesHolder;
import android.content.Context;
import android.view.View;

/**
 * A short press animation on a clicked view; the listener hears when it ends.
 */
public final class AnimationHelper {

    private AnimationHelper() {
    }

    public static void animateClick(Context context, View view, Animator.AnimatorListener listener) {
        ObjectAnimator animator = ObjectAnimator.ofPropertyValuesHolder(view,
                PropertyValuesHolder.ofFloat(View.SCALE_X, 1f, 0.9f, 1f),
                PropertyValuesHolder.ofFloat(View.SCALE_Y, 1f, 0.9f, 1f));
        // The duration comes from the system resources, so it follows the device's configured
        // short animation time.
        animator.setDuration(context.getResources().getInteger(android.R.integer.config_shortAnimTime));
        animator.addListener(listener);
        animator.start();
    }
}
