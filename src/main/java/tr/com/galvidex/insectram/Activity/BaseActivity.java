/*
 * Base class for the app's screens. Every click routed through onClick first plays
 * AnimationHelper's click animation on the view, and only when that animation ends is the
 * subclass's onViewClicked called with the same view. On creation it hides the support action bar
 * if one exists, installs a CrashHandler bound to this activity as the default uncaught exception
 * handler for all threads, and locks the screen to portrait.
 */
package tr.com.galvidex.insectram.Activity;

import android.animation.Animator;
import android.content.pm.ActivityInfo;
import android.os.Bundle;
import android.support.v7.app.ActionBar;
import android.support.v7.app.AppCompatActivity;
import android.view.View;

import tr.com.galvidex.insectram.crash.CrashHandler;
import tr.com.galvidex.insectram.util.AnimationHelper;

public abstract class BaseActivity extends AppCompatActivity implements View.OnClickListener {
    protected abstract void onViewClicked(View view);

    @Override
    public void onBackPressed() {
        super.onBackPressed();
        finish();
    }

    @Override
    public void onClick(final View view) {
        AnimationHelper.animateClick(this, view, new Animator.AnimatorListener() {
            @Override
            public void onAnimationStart(Animator animation) {

            }

            @Override
            public void onAnimationEnd(Animator animation) {
                onViewClicked(view);
            }

            @Override
            public void onAnimationCancel(Animator animation) {

            }

            @Override
            public void onAnimationRepeat(Animator animation) {

            }
        });
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        ActionBar actionBar = getSupportActionBar();

        if (actionBar != null) {
            actionBar.hide();
        }

        // This runs on every creation of any subclass, so the activity created most recently is
        // the one handed to CrashHandler.
        Thread.setDefaultUncaughtExceptionHandler(new CrashHandler(this));

        setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
    }
}
