package tr.com.galvidex.insectram;

import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import org.junit.Test;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.util.ReflectionHelpers;

import tr.com.galvidex.insectram.Activity.LoginActivity;
import tr.com.galvidex.insectram.Activity.MainActivity;
import tr.com.galvidex.insectram.model.WorkOrder;

/**
 * The README's start: the stand-in server with the seed data, the app from LoginActivity under
 * Robolectric, a sign-in with -Dinsectram.user and -Dinsectram.password, then what the main screen
 * shows, or the message that stopped the sign-in. Not a test: surefire runs it only when named.
 */
public class Start extends Harness {

    @Test
    public void run() {
        // Missing properties become empty strings.
        LoginActivity login = typeAndSignIn(System.getProperty("insectram.user", ""), System.getProperty("insectram.password", ""));
        // Waits for either outcome: a started activity, or a toast that stopped the sign-in.
        waitFor(() -> shadowOf(login).peekNextStartedActivity() != null || ShadowToast.shownToastCount() > 0);
        Intent next = shadowOf(login).getNextStartedActivity();
        if (next == null) {
            // The first toast is the one that stopped the sign-in. Its text is read from the
            // shadow's field.
            Toast first = shadowOf(login.getApplication()).getShownToasts().get(0);
            System.out.println("Sign-in stopped: " + ReflectionHelpers.getField(Shadow.extract(first), "text"));
            return;
        }
        MainActivity main = open(MainActivity.class, next);
        System.out.println("User: " + ((TextView) main.findViewById(R.id.textView_user_nameSurn)).getText());
        System.out.println("Company: " + ((TextView) main.findViewById(R.id.textView_user_company)).getText());
        ListView jobs = (ListView) main.findViewById(R.id.list_view_jobs);
        // Each order's status indexes job_state, so a status outside that array throws here.
        String[] states = context.getResources().getStringArray(R.array.job_state);
        for (int i = 0; i < jobs.getAdapter().getCount(); i++) {
            WorkOrder order = (WorkOrder) jobs.getAdapter().getItem(i);
            System.out.println("Work order " + order.getId() + ": " + order.getClientName() + ", "
                    + order.getBranchName() + ", " + order.getDate() + ", " + states[order.getStatus()]);
        }
        // With no work orders, the screen's empty-list text is printed instead.
        if (jobs.getAdapter().getCount() == 0) {
            System.out.println(((TextView) main.findViewById(R.id.textView_main_nothing_to_show)).getText());
        }
    }
}
