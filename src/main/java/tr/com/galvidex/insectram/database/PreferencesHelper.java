/*
 * Reads and writes app settings and cached reference data in SharedPreferences, spread over four
 * preference files. SETTINGS holds the last login, last branch, sync and develop switches, a flag
 * and a device id; Companies holds the firm tree; one string set each holds non-conformity types
 * and insecticides. Writes use apply, which updates the in-memory copy at once and saves to disk
 * in the background, so a read right after a write sees the new value. Companies are saved as text
 * built from Firm.toString and read back through User.parseFirmsAndWorkOrders, so the two formats
 * must stay in step.
 */
package tr.com.galvidex.insectram.database;

import android.content.Context;
import android.content.SharedPreferences;
import android.support.v4.util.ArraySet;
import android.util.Log;

import java.util.ArrayList;
import java.util.List;
import java.util.Set;
import java.util.UUID;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import tr.com.galvidex.insectram.model.Firm;
import tr.com.galvidex.insectram.model.Insecticide;
import tr.com.galvidex.insectram.model.InsectReport;
import tr.com.galvidex.insectram.model.User;

public class PreferencesHelper {
    private Context context;

    public PreferencesHelper(Context context) {
        this.context = context;
    }

    /**
     * Returns null both when nothing has been saved and when the stored text fails to parse. A
     * throwaway User does the parsing, and only its firms are kept.
     */
    public List<Firm> getCompanies() {
        SharedPreferences preferences = context.getSharedPreferences("Companies", Context.MODE_PRIVATE);
        String companiesJson = preferences.getString("Companies", null);

        if (companiesJson == null)
            return null;

        try {
            JSONObject jsonObject = new JSONObject(companiesJson);
            User tempUser = new User();
            tempUser.parseFirmsAndWorkOrders(jsonObject);
            return tempUser.getFirms();
        } catch (JSONException e) {
            e.printStackTrace();
            Log.e("PrefencesHelper", "Error while pasing user data");
            return null;
        }
    }


    /**
     * Saves the last logged in branch id
     */
    public void saveLastBranchId(int lastBranchId) {
        SharedPreferences.Editor editor = context.getSharedPreferences("SETTINGS", Context.MODE_PRIVATE).edit();
        editor.putInt("Last_Branch_Id", lastBranchId);
        editor.apply();
    }

    /**
     * Keeps the user name only: the password is not stored, and one stored before is removed.
     */
    public void saveLastLogin(String username, String password) {
        SharedPreferences.Editor editor = context.getSharedPreferences("SETTINGS", Context.MODE_PRIVATE).edit();
        editor.putString("Last_User_Name", username);
        editor.remove("Last_Pass");
        editor.apply();
    }

    public void saveSyncEnabled(boolean enabled) {
        SharedPreferences.Editor editor = context.getSharedPreferences("SETTINGS", Context.MODE_PRIVATE).edit();
        editor.putBoolean("Sync_KEY", enabled);
        editor.apply();
    }

    /**
     * Writes {Firms:[...],Workorders:[]}, the shape getCompanies parses, and the work-order list
     * is always written empty. For two firms A and B the loop leaves "{Firms:[A,B,", the trailing
     * comma is cut, and "],Workorders:[]}" closes it. An empty list takes the first branch, so no
     * comma is cut. Always returns true.
     */
    public boolean saveCompanies(List<Firm> firms) {
        StringBuilder stringBuilder = new StringBuilder();
        if (firms.size() == 0) {
            stringBuilder.append("{").append("Firms").append(":[]").append(",").
                    append("Workorders").append(":[]").append("}");
        } else {
            stringBuilder.append("{").append("Firms").append(":[");
            for (Firm firm : firms) {
                stringBuilder.append(firm.toString()).append(",");
            }
            stringBuilder.deleteCharAt(stringBuilder.length() - 1);
            stringBuilder.append("]").append(",").append("Workorders").append(":[]").append("}");
        }

        SharedPreferences.Editor editor = context.getSharedPreferences("Companies", Context.MODE_PRIVATE).edit();
        editor.putString("Companies", stringBuilder.toString());
        editor.apply();
        return true;
    }

    public boolean saveNonConformityTypes(JSONArray nonConformityTypes) {
        SharedPreferences.Editor editor = context.getSharedPreferences("NonConfirmityTypePrefences", Context.MODE_PRIVATE).edit();
        // Each array element is stored as its JSON text in a set, so equal elements collapse to
        // one and the array's order is not kept.
        Set<String> set = new ArraySet<>();

        try {
            for (int i = 0; i < nonConformityTypes.length(); i++) {
                set.add(nonConformityTypes.getJSONObject(i).toString());
            }
        } catch (JSONException e) {
            e.printStackTrace();
            Log.e("PrefencesHelper", e.getMessage());
            return false;
        }

        editor.putStringSet("NonConfirmityTypeNameKey", set);
        editor.apply();
        return true;
    }

    public int getLastBranchId() {
        // Returns -1 when no branch has been saved.
        return context.getSharedPreferences("SETTINGS", Context.MODE_PRIVATE).getInt("Last_Branch_Id", -1);
    }

    /**
     * Uses the same storage scheme as saveNonConformityTypes, under its own file and key.
     */
    public boolean saveNonConformityInsecticides(JSONArray insecticides) {
        SharedPreferences.Editor editor = context.getSharedPreferences("NonConfirmityInsecticidePrefences", Context.MODE_PRIVATE).edit();
        Set<String> set = new ArraySet<>();

        try {
            for (int i = 0; i < insecticides.length(); i++) {
                set.add(insecticides.getJSONObject(i).toString());
            }
        } catch (JSONException e) {
            e.printStackTrace();
            Log.e("PrefencesHelper", e.getMessage());
            return false;
        }

        editor.putStringSet("NonConfirmityInsecticideKey", set);
        editor.apply();
        return true;
    }

    /**
     * Element 0 is the user name and element 1 the stored password. Since saveLastLogin removes
     * the password key, element 1 falls back to an empty string after any call to it. Neither
     * element is null.
     */
    public String[] getLastLogin() {
        String[] usernamePassword = new String[2];
        SharedPreferences sharedPreferences = context.getSharedPreferences("SETTINGS", Context.MODE_PRIVATE);
        usernamePassword[0] = sharedPreferences.getString("Last_User_Name", "");
        usernamePassword[1] = sharedPreferences.getString("Last_Pass", "");
        return usernamePassword;
    }

    /**
     * Returns an empty list when nothing is stored. Insecticide.fromJson throws on any missing
     * key, and the catch sits outside the loop, so the entries read before a bad one are kept and
     * the rest are skipped.
     */
    public ArrayList<Insecticide> getNonConformityInsecticides() {
        ArrayList<Insecticide> insecticides = new ArrayList<>();
        SharedPreferences sharedPreferences = context.getSharedPreferences("NonConfirmityInsecticidePrefences", Context.MODE_PRIVATE);
        Set<String> nonConformityInsecticidesString = sharedPreferences.getStringSet("NonConfirmityInsecticideKey", null);

        if (nonConformityInsecticidesString == null)
            return insecticides;

        try {
            for (String nonConformityInsecticide : nonConformityInsecticidesString) {
                JSONObject jsonObject = new JSONObject(nonConformityInsecticide);
                insecticides.add(new Insecticide().fromJson(jsonObject));
            }
        } catch (JSONException e) {
            e.printStackTrace();
            Log.e("PrefencesHelper", e.getMessage());
        }

        return insecticides;
    }

    /**
     * Unlike getNonConformityInsecticides, this returns null both when nothing is stored and when
     * any entry fails to parse, so callers must check for null.
     */
    public ArrayList<InsectReport.IdName> getNonConformityTypes() {
        ArrayList<InsectReport.IdName> nonConformityTypes = new ArrayList<>();
        SharedPreferences sharedPreferences = context.getSharedPreferences("NonConfirmityTypePrefences", Context.MODE_PRIVATE);
        Set<String> nonConformityTypesString = sharedPreferences.getStringSet("NonConfirmityTypeNameKey", null);

        if (nonConformityTypesString == null)
            return null;

        try {
            for (String nonConformityType : nonConformityTypesString) {
                JSONObject jsonObject = new JSONObject(nonConformityType);
                nonConformityTypes.add(new InsectReport.IdName().parseJson(jsonObject));
            }
        } catch (JSONException e) {
            e.printStackTrace();
            Log.e("PrefencesHelper", e.getMessage());
            return null;
        }

        return nonConformityTypes;
    }

    public void setFlag(boolean flag) {
        SharedPreferences.Editor editor = context.getSharedPreferences("SETTINGS", Context.MODE_PRIVATE).edit();
        editor.putBoolean("Flag_KEY", flag);
        editor.apply();
    }

    /**
     * Creates a random UUID on the first call and saves it; every later call reads back that same
     * value.
     */
    public String getUniqueId() {
        String uniqeId = context.getSharedPreferences("SETTINGS", Context.MODE_PRIVATE).getString("Uniqe_id", null);
        if (uniqeId == null) {
            uniqeId = UUID.randomUUID().toString();
            SharedPreferences.Editor editor = context.getSharedPreferences("SETTINGS", Context.MODE_PRIVATE).edit();
            editor.putString("Uniqe_id", uniqeId);
            editor.apply();
        }

        return uniqeId;
    }

    /**
     * Reads the current value, stores its negation and returns the new value. The value starts as
     * false, so the first call turns develop mode on.
     */
    public boolean toggleDevelopMode() {
        boolean newValue = !isDevelopMode();
        SharedPreferences.Editor editor = context.getSharedPreferences("SETTINGS", Context.MODE_PRIVATE).edit();
        editor.putBoolean("Develop_KEY", newValue);
        editor.apply();
        return newValue;
    }

    public boolean isDevelopMode() {
        return context.getSharedPreferences("SETTINGS", Context.MODE_PRIVATE).getBoolean("Develop_KEY", false);
    }

    public boolean isSyncEnabled() {
        // Sync counts as on until saveSyncEnabled(false) has been stored.
        return context.getSharedPreferences("SETTINGS", Context.MODE_PRIVATE).getBoolean("Sync_KEY", true);
    }
}
