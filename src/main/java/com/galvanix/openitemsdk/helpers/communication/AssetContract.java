/*
 * A Realm-storable, Serializable asset record filled from one server JSON object. Each field has a
 * realmGet$/realmSet$ pair that reads or writes it directly, with no checks. The JSON constructor
 * is the only place values are converted. Strings become null when their key is missing or JSON
 * null. Dates go through RealmHelper.parseDate. Active defaults to true.
 */
package com.galvanix.openitemsdk.helpers.communication;

import org.json.JSONObject;

import java.io.Serializable;
import java.util.Date;

import io.realm.RealmModel;
import io.realm.annotations.PrimaryKey;

/**
 * A registered asset of the contact (a golf cart, a pet, ...). The JSON form uses the field names
 * as keys, dates as "yyyy-MM-dd'T'HH:mm:ss".
 */
public class AssetContract implements RealmModel, Serializable {

    /**
     * AssetGuid is the Realm primary key, so a copy-or-update with the same guid replaces the
     * stored asset.
     */
    @PrimaryKey
    private String AssetGuid;
    private String Barcode;
    private String MajorCategory;
    private String MinorCategory;
    private String Type;
    private String AssetName;
    private String Make;
    private String Model;
    private String Colour;
    private String SerialNumber;
    private String PhotoGuid;
    private String PhotoData;
    private String CustomerID;
    private String PrincipalID;
    /**
     * The three dates are null whenever the JSON has no readable date for them.
     */
    private Date PurchaseDate;
    private Date CreationDate;
    private Date LastEditDate;
    /**
     * Active is a primitive, so it is never null. A JSON object without "Active" gives true.
     */
    private boolean Active;

    /**
     * The no-argument constructor leaves every reference field null and Active false, unlike the
     * JSON constructor. Realm needs a public no-argument constructor for its models.
     */
    public AssetContract() {
    }

    public AssetContract(JSONObject json) {
        // isNull is true both for a missing key and for a JSON null, so either gives null rather
        // than "" or "null". Non-string values come back as their text, for example 12 becomes
        // "12".
        AssetGuid = json.isNull("AssetGuid") ? null : json.optString("AssetGuid", null);
        Barcode = json.isNull("Barcode") ? null : json.optString("Barcode", null);
        MajorCategory = json.isNull("MajorCategory") ? null : json.optString("MajorCategory", null);
        MinorCategory = json.isNull("MinorCategory") ? null : json.optString("MinorCategory", null);
        Type = json.isNull("Type") ? null : json.optString("Type", null);
        AssetName = json.isNull("AssetName") ? null : json.optString("AssetName", null);
        Make = json.isNull("Make") ? null : json.optString("Make", null);
        Model = json.isNull("Model") ? null : json.optString("Model", null);
        Colour = json.isNull("Colour") ? null : json.optString("Colour", null);
        SerialNumber = json.isNull("SerialNumber") ? null : json.optString("SerialNumber", null);
        PhotoGuid = json.isNull("PhotoGuid") ? null : json.optString("PhotoGuid", null);
        PhotoData = json.isNull("PhotoData") ? null : json.optString("PhotoData", null);
        CustomerID = json.isNull("CustomerID") ? null : json.optString("CustomerID", null);
        PrincipalID = json.isNull("PrincipalID") ? null : json.optString("PrincipalID", null);
        // Passing "" for a missing key makes parseDate return null. Text in none of its formats
        // also ends up null.
        PurchaseDate = RealmHelper.parseDate(json.optString("PurchaseDate", ""));
        CreationDate = RealmHelper.parseDate(json.optString("CreationDate", ""));
        LastEditDate = RealmHelper.parseDate(json.optString("LastEditDate", ""));
        Active = json.optBoolean("Active", true);
    }

    /**
     * None of the setters validate, so any String or Date field can be set to null after
     * construction.
     */
    public String realmGet$AssetGuid() {
        return AssetGuid;
    }

    public void realmSet$AssetGuid(String value) {
        AssetGuid = value;
    }

    public String realmGet$Barcode() {
        return Barcode;
    }

    public void realmSet$Barcode(String value) {
        Barcode = value;
    }

    public String realmGet$MajorCategory() {
        return MajorCategory;
    }

    public void realmSet$MajorCategory(String value) {
        MajorCategory = value;
    }

    public String realmGet$MinorCategory() {
        return MinorCategory;
    }

    public void realmSet$MinorCategory(String value) {
        MinorCategory = value;
    }

    public String realmGet$Type() {
        return Type;
    }

    public void realmSet$Type(String value) {
        Type = value;
    }

    public String realmGet$AssetName() {
        return AssetName;
    }

    public void realmSet$AssetName(String value) {
        AssetName = value;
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

    public String realmGet$SerialNumber() {
        return SerialNumber;
    }

    public void realmSet$SerialNumber(String value) {
        SerialNumber = value;
    }

    public String realmGet$PhotoGuid() {
        return PhotoGuid;
    }

    public void realmSet$PhotoGuid(String value) {
        PhotoGuid = value;
    }

    public String realmGet$PhotoData() {
        return PhotoData;
    }

    public void realmSet$PhotoData(String value) {
        PhotoData = value;
    }

    public String realmGet$CustomerID() {
        return CustomerID;
    }

    public void realmSet$CustomerID(String value) {
        CustomerID = value;
    }

    public String realmGet$PrincipalID() {
        return PrincipalID;
    }

    public void realmSet$PrincipalID(String value) {
        PrincipalID = value;
    }

    public Date realmGet$PurchaseDate() {
        return PurchaseDate;
    }

    public void realmSet$PurchaseDate(Date value) {
        PurchaseDate = value;
    }

    public Date realmGet$CreationDate() {
        return CreationDate;
    }

    public void realmSet$CreationDate(Date value) {
        CreationDate = value;
    }

    public Date realmGet$LastEditDate() {
        return LastEditDate;
    }

    public void realmSet$LastEditDate(Date value) {
        LastEditDate = value;
    }

    /**
     * Getting and setting Active works on the primitive directly, so it can't hold null.
     */
    public boolean realmGet$Active() {
        return Active;
    }

    public void realmSet$Active(boolean value) {
        Active = value;
    }
}
