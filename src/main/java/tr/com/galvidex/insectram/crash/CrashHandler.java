/*
 * Handles uncaught exceptions for the whole process. On a crash it collects the stack trace, the
 * stored user and the work orders with monitors from DatabaseHelper into one report. It writes the
 * report to a timestamped file in app-private storage and queues it to the server through
 * ErrorReporter. It then waits a second, relaunches the login screen and kills the process. The
 * Context kept here is used for the database, file and activity calls.
 */
package tr.com.galvidex.insectram.crash;

import android.content.Context;
import android.content.Intent;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.PrintWriter;
import java.io.StringWriter;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.List;

import org.json.JSONException;
import org.json.JSONObject;

import tr.com.galvidex.insectram.Activity.LoginActivity;
import tr.com.galvidex.insectram.database.DatabaseHelper;
import tr.com.galvidex.insectram.model.User;
import tr.com.galvidex.insectram.model.WorkOrder;

public class CrashHandler implements Thread.UncaughtExceptionHandler {
    private Context context;

    public CrashHandler(Context context) {
        this.context = context;
    }

    /**
     * The login activity is requested first, because killProcess ends this process and the lines
     * after it cannot be counted on to run.
     */
    private void restartApp() {
        Intent intent = new Intent(context, LoginActivity.class);
        intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
        context.startActivity(intent);
        android.os.Process.killProcess(android.os.Process.myPid());
        System.exit(10);
    }

    private void saveReportToFile(String report) throws IOException {
        // The timestamp goes down to the second, so two crashes in the same second share a file
        // name, and the later write replaces the earlier file.
        String timeStamp = new SimpleDateFormat("dd-MM-yyyy_HH-mm-ss").format(new Date());
        String fname = "Insectram_" + timeStamp + ".txt";
        File file = new File(context.getFilesDir(), fname);
        FileOutputStream fOut = new FileOutputStream(file);
        try {
            fOut.write(report.getBytes());
        } finally {
            fOut.close();
        }
    }

    @Override
    public void uncaughtException(Thread thread, Throwable ex) {
        StringWriter writer = new StringWriter();
        PrintWriter printWriter = new PrintWriter(writer);
        ex.printStackTrace(printWriter);
        DatabaseHelper databaseHelper = new DatabaseHelper(context);
        List<WorkOrder> workOrders = databaseHelper.getWorkOrdersWithMonitors(true);
        User user = databaseHelper.getUser();
        // Names are written without quotes, while the stack trace is escaped with JSONObject.quote
        // because it holds quotes and line breaks. A successful parse below gives standard JSON
        // text with quoted names.
        StringBuilder errorString = new StringBuilder();
        errorString.
                append("{StackTrace:").append(JSONObject.quote(writer.toString()));
        if (user != null)
            errorString.append(",User:").append(user.toString());
        errorString.append(",Workorders:[");

        if (workOrders != null && workOrders.size() > 0) {
            for (WorkOrder workOrder : workOrders) {
                errorString.append(workOrder.toString()).append(',');
            }
            // Drops the comma left after the last order, so "[A,B," becomes "[A,B".
            errorString.deleteCharAt(errorString.lastIndexOf(","));
        }

        errorString.append("]").append("}");

        try {
            JSONObject json = new JSONObject(errorString.toString());
            saveReportToFile(json.toString());
            new ErrorReporter(context).reportError(json.toString());
        } catch (JSONException | IOException e) {
            // the report that could not be parsed or saved is posted as built
            e.printStackTrace();
            new ErrorReporter(context).reportError(errorString.toString());
        }

        // ErrorReporter only queues the post, so this pause is the time it has to go out before
        // the process is killed. The finally block restarts the app even if the sleep is
        // interrupted.
        try {
            Thread.sleep(1000);
        } catch (InterruptedException e) {
            e.printStackTrace();
        } finally {
            restartApp();
        }
    }
}
