/*
 * Carries the service report of one visit: client, date, visit type, free-text details, risk
 * review, skip comment, the insecticides applied and two signatures. fromJson fills it from JSON,
 * and toString writes the same keys back, so a report can be stored as text and read again. The
 * setters let the form fill it in between.
 */
package tr.com.galvidex.insectram.model;

import java.io.Serializable;
import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import tr.com.galvidex.insectram.model.Insecticide.AppliedInsecticide;

public final class ServiceReport implements Serializable {
    private String clientName;
    private String signerName;
    private String date;
    private String visitType;
    private String serviceDetails = null;
    private String riskReview;
    private String skipComment;
    /**
     * Stays null until the first addAppliedInsecticide call; in that case toString writes an empty
     * array.
     */
    private ArrayList<AppliedInsecticide> appliedInsecticides;
    private String technicianSignature = null;
    private String clientSignature = null;

    public ServiceReport() {
    }

    public ServiceReport(String clientName, String date, String visitType) {
        this.clientName = clientName;
        this.date = date;
        this.visitType = visitType;
    }

    public String getClientName() {
        return clientName;
    }

    /**
     * Text fields use optString with a null fallback, so a missing key sets the field to null
     * rather than throwing. An insecticide entry that fails to parse ends the loop, and the
     * entries before it are kept. The skip comment is read with getString in its own try; if its
     * key is missing it throws, and the field keeps whatever it held before.
     */
    public ServiceReport fromJson(JSONObject json) {
        try {
            clientName = json.optString("client_name", null);
            signerName = json.optString("signer_name", null);
            date = json.optString("date", null);
            visitType = json.optString("visittype", null);
            serviceDetails = json.optString("servicedetails", null);
            riskReview = json.optString("riskreview", null);
            technicianSignature = json.optString("technician_signature", null);
            clientSignature = json.optString("client_signature", null);

            JSONArray appliedInsecticideArray = json.optJSONArray("applied_insecticides");
            // The null check in the loop condition makes a missing array mean no insecticides.
            for (int i = 0; appliedInsecticideArray != null && i < appliedInsecticideArray.length(); i++) {
                addAppliedInsecticide(new AppliedInsecticide().fromJson(appliedInsecticideArray.getJSONObject(i)));
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }

        try {
            skipComment = json.getString("skip_service_report_comment");
        } catch (JSONException e) {
            e.printStackTrace();
        }

        return this;
    }

    public void setSkipComment(String comment) {
        skipComment = comment;
    }

    /**
     * Creates the list on first use, so a report with no insecticides keeps the field null.
     */
    public void addAppliedInsecticide(AppliedInsecticide appliedInsecticide) {
        if (appliedInsecticides == null) {
            appliedInsecticides = new ArrayList<>();
        }

        appliedInsecticides.add(appliedInsecticide);
    }

    public String getDate() {
        return date;
    }

    public void setServiceDetails(String text) {
        serviceDetails = text;
    }

    public String getVisitType() {
        return visitType;
    }

    public void setSignerName(String signerName) {
        this.signerName = signerName;
    }

    public String getServiceDetails() {
        return serviceDetails;
    }

    public void setRiskReview(String text) {
        riskReview = text;
    }

    public String getTechnicianSignature() {
        return technicianSignature;
    }

    public void setTechnicianSignature(String technicianSignature) {
        this.technicianSignature = technicianSignature;
    }

    public String getClientSignature() {
        return clientSignature;
    }

    public void setClientSignature(String clientSignature) {
        this.clientSignature = clientSignature;
    }

    @Override
    public String toString() {
        StringBuilder stringBuilder = new StringBuilder();
        // Free-text fields pass through JSONObject.quote, which escapes quotes and line breaks.
        // String.valueOf turns a null into the text null first, so a null signer is written as
        // "null" and reads back through fromJson as that four-letter string. Name, date, visit
        // type and signatures are wrapped in plain quotes, and a null one among them is also
        // appended as the text null.
        stringBuilder.append("{").append("client_name").append(":").append("\"").append(clientName).append("\"").append(", ").
                append("signer_name").append(":").append(JSONObject.quote(String.valueOf(signerName))).append(", ").
                append("date").append(":").append("\"").append(date).append("\"").append(", ").
                append("visittype").append(":").append("\"").append(visitType).append("\"").append(", ").
                append("servicedetails").append(":").append(JSONObject.quote(String.valueOf(serviceDetails))).append(", ").
                append("riskreview").append(":").append(JSONObject.quote(String.valueOf(riskReview))).append(", ").
                append("skip_service_report_comment").append(":").append(JSONObject.quote(String.valueOf(skipComment))).append(", ").
                append("technician_signature").append(":").append("\"").append(technicianSignature).append("\"").append(", ").
                append("client_signature").append(":").append("\"").append(clientSignature).append("\"").append(", ").
                append("applied_insecticides").append(": ").append("[");


        if (appliedInsecticides != null && appliedInsecticides.size() != 0) {

            for (AppliedInsecticide tempAppliedInsecticide : appliedInsecticides) {
                stringBuilder.append(tempAppliedInsecticide.toString());
                stringBuilder.append(",");
            }

            // Strips the comma after the last insecticide, so "[{a},{b}," becomes "[{a},{b}". An
            // empty or null list leaves "[", which "]}" then closes.
            String temp = stringBuilder.toString();
            stringBuilder.delete(0, stringBuilder.length());
            stringBuilder.append(temp.substring(0, temp.length() - 1));
        }

        stringBuilder.append("]}");

        return stringBuilder.toString();
    }
}
