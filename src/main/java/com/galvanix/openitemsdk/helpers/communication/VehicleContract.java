/*
 * Stores one vehicle in Realm and shows it in lists and pickers through IDisplayItem, using the
 * registration number as its shown text, its code and its toString. The JSON constructor fills
 * every text field with "" when its key is missing and keeps Valid as a three-state Boolean. The
 * formatted-date text and the colour both come from isLicenceValid, so they always agree, and both
 * are checked against the clock at the moment of the call.
 */
package com.galvanix.openitemsdk.helpers.communication;

import android.graphics.Color;

import org.json.JSONObject;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

import io.realm.RealmObject;
import io.realm.annotations.PrimaryKey;

/**
 * A vehicle picked in a scan control: its registration and the licence validity (Valid and
 * ValidUntil are null when the licence was not checked).
 */
public class VehicleContract extends RealmObject implements IDisplayItem {

    @PrimaryKey
    private String VehicleGuid;
    private String RegistrationNumber;
    private String Make;
    private String Model;
    private String Colour;
    /**
     * Boxed so that null can mean unchecked, apart from true and false.
     */
    private Boolean Valid;
    private Date ValidUntil;

    public VehicleContract() {
    }

    public VehicleContract(JSONObject json) {
        VehicleGuid = json.optString("VehicleGuid", "");
        RegistrationNumber = json.optString("RegistrationNumber", "");
        Make = json.optString("Make", "");
        Model = json.optString("Model", "");
        Colour = json.optString("Colour", "");
        // isNull covers both a missing key and JSON null, and stores null for either. Otherwise
        // optBoolean gives true for true or the text "true" in any case, and false for anything
        // else.
        Valid = json.isNull("Valid") ? null : json.optBoolean("Valid");
        ValidUntil = RealmHelper.parseDate(json.optString("ValidUntil", ""));
    }

    public String realmGet$VehicleGuid() {
        return VehicleGuid;
    }

    public void realmSet$VehicleGuid(String value) {
        VehicleGuid = value;
    }

    public String realmGet$RegistrationNumber() {
        return RegistrationNumber;
    }

    public void realmSet$RegistrationNumber(String value) {
        RegistrationNumber = value;
    }

    public String realmGet$Make() {
        return Make;
    }

    public void realmSet$Make(String value) {
        Make = value;
    }

    public String realmGet$Model() {
        return Model;
    }

    public void realmSet$Model(String value) {
        Model = value;
    }

    public String realmGet$Colour() {
        return Colour;
    }

    public void realmSet$Colour(String value) {
        Colour = value;
    }

    public Boolean realmGet$Valid() {
        return Valid;
    }

    public void realmSet$Valid(Boolean value) {
        Valid = value;
    }

    public Date realmGet$ValidUntil() {
        return ValidUntil;
    }

    public void realmSet$ValidUntil(Date value) {
        ValidUntil = value;
    }

    /** "Valid until 2027-03-31" or "Expired 2026-01-31". */
    public String getValidUntilFormattedDate() {
        // With no ValidUntil the date part is empty, giving just "Expired " with its trailing
        // space.
        String date = ValidUntil == null ? "" : new SimpleDateFormat("yyyy-MM-dd", Locale.ENGLISH).format(ValidUntil);
        return (isLicenceValid() ? "Valid until " : "Expired ") + date;
    }

    /** Green while the licence is valid and not past its date, red otherwise. */
    public int getValidColor() {
        return isLicenceValid() ? Color.parseColor("#2E7D32") : Color.parseColor("#C62828");
    }

    private boolean isLicenceValid() {
        // All three must hold: Valid exactly TRUE, a date present, and that date later than now.
        // An unchecked licence (Valid null) therefore counts as expired.
        return Boolean.TRUE.equals(Valid) && ValidUntil != null && ValidUntil.after(new Date());
    }

    @Override
    public String _id() {
        return VehicleGuid;
    }

    @Override
    public String _type() {
        return "Vehicle";
    }

    @Override
    public String _display() {
        return RegistrationNumber;
    }

    @Override
    public String _displaySelect() {
        // Parts are joined with single spaces, so an empty Make or Model leaves a double or
        // trailing space.
        return RegistrationNumber + " " + Make + " " + Model;
    }

    @Override
    public String _code() {
        return RegistrationNumber;
    }

    @Override
    public String _description() {
        return Colour;
    }

    @Override
    public String toString() {
        return RegistrationNumber;
    }
}
