/*
 * Tests the login screen against the test server. It covers a first sign-in that stores the user
 * and syncs, and a return visit that signs in again from the stored user name. It also covers a
 * sign-in voided by another device, a database file with a higher version, the develop-mode switch
 * on the logo, and the error paths. Results are read from DatabaseHelper, from the last login in
 * PreferencesHelper, from toasts and started activities, and from the requests and records the
 * server kept.
 */
package tr.com.galvidex.insectram;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.database.sqlite.SQLiteDatabase;
import android.net.ConnectivityManager;
import android.view.View;
import android.widget.EditText;
import android.widget.ImageView;

import java.io.File;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowToast;

import tr.com.galvidex.insectram.Activity.LoginActivity;
import tr.com.galvidex.insectram.Activity.MainActivity;
import tr.com.galvidex.insectram.database.DatabaseHelper;
import tr.com.galvidex.insectram.database.PreferencesHelper;
import tr.com.galvidex.insectram.model.WorkOrder;

/** Jobs 1 (sign in), 2 (return visit) and 3 (develop mode), and the sign-in error paths. */
public class SignInTest extends Harness {

    /**
     * A successful sign-in finishes the login screen and starts MainActivity. The stored user, the
     * last-login pair and the two work orders show that the following sync ran.
     */
    @Test
    public void signInStoresTheUserSyncsAndOpensTheMainScreen() {
        LoginActivity login = typeAndSignIn("tech", "tech123");
        Intent next = waitForStart(login);

        assertEquals(MainActivity.class.getName(), next.getComponent().getClassName());
        assertTrue(login.isFinishing());
        DatabaseHelper database = new DatabaseHelper(context);
        assertEquals("Ali Yilmaz", database.getUser().getNameSurname());
        // the password is not kept on the device
        assertArrayEquals(new String[]{"tech", ""}, new PreferencesHelper(context).getLastLogin());
        assertEquals(2, database.getWorkOrders(false).size());
        // the sync that follows a sign-in uploads nothing
        assertFalse(server.requests().toString(), server.requests().contains("POST /api/Package"));
    }

    @Test
    public void returnVisitSyncsWithoutUploadsAndOpensTheMainScreen() throws Exception {
        signIn("tech", "tech123");
        DatabaseHelper database = new DatabaseHelper(context);
        // Order 1 is set to status 1 and written with updateWorkOrder(order, false). The return
        // visit's sync must leave the server copy at status 0.
        WorkOrder order = database.getWorkOrder(1);
        order.setStatus(1);
        database.updateWorkOrder(order, false);

        // A new LoginActivity fills in the stored user name, leaves the password empty, and goes
        // on to MainActivity without a tap.
        LoginActivity again = Robolectric.buildActivity(LoginActivity.class).setup().get();
        assertEquals("tech", ((EditText) again.findViewById(R.id.user_name)).getText().toString());
        assertEquals("", ((EditText) again.findViewById(R.id.password)).getText().toString());

        assertEquals(MainActivity.class.getName(), waitForStart(again).getComponent().getClassName());
        assertEquals(0, server.workOrder(1).getInt("status"));
    }

    @Test
    public void returnVisitAfterASignInOnAnotherDeviceClearsLocalData() throws Exception {
        signIn("tech", "tech123");
        // After signInElsewhere, the next return visit's sync fails with the device-id toast. It
        // clears the stored user and work orders, starts nothing and leaves the form visible.
        signInElsewhere("tech", "tech123");

        LoginActivity again = Robolectric.buildActivity(LoginActivity.class).setup().get();
        waitFor(() -> ShadowToast.showedToast(context.getString(R.string.error_while_sync_user_data)));

        assertTrue(ShadowToast.showedToast(context.getString(R.string.error_device_id)));
        DatabaseHelper database = new DatabaseHelper(context);
        assertNull(database.getUser());
        assertTrue(database.getWorkOrders(false).isEmpty());
        assertNull(shadowOf(again).getNextStartedActivity());
        assertEquals(View.VISIBLE, again.findViewById(R.id.login_form).getVisibility());
    }

    @Test
    public void aDatabaseOfANewerBuildIsRebuiltAndTheFormShows() {
        // The file is created with version 18 before any helper opens it. LoginActivity must still
        // start with its form shown, and the database then holds no user.
        File file = context.getDatabasePath("Insectram.db");
        file.getParentFile().mkdirs();
        SQLiteDatabase newer = SQLiteDatabase.openOrCreateDatabase(file, null);
        newer.setVersion(18);
        newer.close();

        LoginActivity login = Robolectric.buildActivity(LoginActivity.class).setup().get();
        assertEquals(View.VISIBLE, login.findViewById(R.id.login_form).getVisibility());
        assertNull(new DatabaseHelper(context).getUser());
    }

    @Test
    public void longPressOnTheLogoSwitchesToTheDevelopAddress() {
        // The insectram.url property is set to a local port before the activity starts, so the
        // normal address is one where the sign-in cannot succeed.
        System.setProperty("insectram.url", "http://127.0.0.1:9");
        LoginActivity login = Robolectric.buildActivity(LoginActivity.class).setup().get();
        ImageView logo = (ImageView) login.findViewById(R.id.imageView_insectram_login);

        logo.performLongClick();

        // The logo's drawable resource shows the mode: logo_developer after the first long press,
        // and logo again after the second.
        assertEquals(R.drawable.logo_developer, shadowOf(logo.getDrawable()).getCreatedFromResId());
        assertEquals(context.getString(R.string.text_develop_mode_on), ShadowToast.getTextOfLatestToast());
        // Only the develop address answers, so the sign-in goes through it.
        signIn("tech", "tech123");

        logo.performLongClick();
        assertEquals(R.drawable.logo, shadowOf(logo.getDrawable()).getCreatedFromResId());
    }

    @Test
    public void signInErrorsKeepTheLoginScreen() {
        // An empty user name is caught on the form with a required-field error on the user name
        // box.
        LoginActivity login = typeAndSignIn("", "tech123");
        assertEquals(context.getString(R.string.error_field_required),
                ((EditText) login.findViewById(R.id.user_name)).getError().toString());

        // A wrong password shows a toast with a fixed English string rather than a resource. No
        // activity starts and no user is stored.
        login = typeAndSignIn("tech", "wrong");
        waitFor(() -> ShadowToast.showedToast("Wrong user name or password"));
        assertEquals(View.VISIBLE, login.findViewById(R.id.login_form).getVisibility());
        assertNull(shadowOf(login).getNextStartedActivity());
        assertNull(new DatabaseHelper(context).getUser());

        ConnectivityManager connectivity = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        // With no active network the check-internet toast is shown and the login form stays
        // visible.
        shadowOf(connectivity).setActiveNetworkInfo(null);
        login = typeAndSignIn("tech", "tech123");
        assertEquals(context.getString(R.string.error_check_internet), ShadowToast.getTextOfLatestToast());
        assertEquals(View.VISIBLE, login.findViewById(R.id.login_form).getVisibility());
    }
}
