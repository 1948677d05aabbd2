/*
 * Models an insecticide with its list of medicines, plus an applied-insecticide record that
 * ServiceReport uses. Unlike the firm-tree classes, these fromJson methods throw JSONException at
 * the first missing key instead of logging, so callers decide how to recover. PreferencesHelper,
 * for example, stops reading at that entry.
 */
package tr.com.galvidex.insectram.model;

import java.io.Serializable;
import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public final class Insecticide implements Serializable {
    private int id;
    private String name;

    private ArrayList<Medicine> medicines = new ArrayList<>();

    public String getName() {
        return name;
    }

    /**
     * Reads id, name and the meds array, all of which are required. If a medicine fails midway,
     * the ones before it stay in the list, and a second call appends to the existing medicines.
     */
    public Insecticide fromJson(JSONObject object) throws JSONException {
        id = object.getInt("id");
        name = object.getString("name");
        JSONArray medicinesArray = object.getJSONArray("meds");

        for (int i = 0; i < medicinesArray.length(); i++) {
            medicines.add(new Medicine().fromJson(medicinesArray.getJSONObject(i)));
        }

        return this;
    }

    public ArrayList<Medicine> getMedicines() {
        return medicines;
    }

    /**
     * Records one applied product, with its amount as free text. toString and fromJson use the
     * same three keys.
     */
    public final static class AppliedInsecticide implements Serializable {
        private String tradeName;
        private String activeIngredient;
        private String amountApplied;

        public AppliedInsecticide() {
        }

        /**
         * The argument order is trade name, amount, then active ingredient, which differs from the
         * field order in toString.
         */
        public AppliedInsecticide(String tradeName, String amountApplied, String activeIngredient) {
            this.tradeName = tradeName;
            this.amountApplied = amountApplied;
            this.activeIngredient = activeIngredient;
        }

        public String getTradeName() {
            return tradeName;
        }

        public AppliedInsecticide fromJson(JSONObject o) throws JSONException {
            tradeName = o.getString("tradeName");
            activeIngredient = o.getString("activeIngredient");
            amountApplied = o.getString("amountApplied");

            return this;
        }

        public String getAmountApplied() {
            return amountApplied;
        }

        public String getActiveIngredient() {
            return activeIngredient;
        }

        @Override
        public String toString() {
            StringBuilder stringBuilder = new StringBuilder();
            stringBuilder.append("{").append("tradeName").append(":").append("\"").append(tradeName).append("\"").append(", ").
                    append("activeIngredient").append(":").append("\"").append(activeIngredient).append("\"").append(", ").
                    append("amountApplied").append(":").append("\"").append(amountApplied).append("\"").append("}");

            return stringBuilder.toString();
        }
    }

    /**
     * One medicine with its unit of measure, read from each element of the meds array.
     */
    public final static class Medicine implements Serializable {
        private int id;
        private String name;
        private String unit;

        public String getName() {
            return name;
        }

        /**
         * All three keys are required; a missing one throws before the later fields are set.
         */
        public Medicine fromJson(JSONObject medicineObject) throws JSONException {
            this.id = medicineObject.getInt("id");
            this.name = medicineObject.getString("name");
            this.unit = medicineObject.getString("unit");

            return this;
        }

        public String getUnit() {
            return unit;
        }

        @Override
        public String toString() {
            StringBuilder stringBuilder = new StringBuilder();
            stringBuilder.append("{").append("id").append(":").append(this.id).append(", ").
                    append("name").append(":").append("\"").append(this.name).append("\"").append(", ").
                    append("unit").append(":").append("\"").append(this.unit).append("\"").append("}");

            return stringBuilder.toString();
        }
    }
}
