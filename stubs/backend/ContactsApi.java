/*
 * Part of the stand-in for the maker's backend (see BackendServer): the estate's residents.
 * Contacts/RequestOTP: ContactNumber -> a 5-digit PIN "sent" by SMS
 *   (printed); 404 for a number the estate does not know (the resident 0821234567 is known).
 * Contacts/Enroll: otp, ContactNumber, DeviceToken -> the config below with ContactGuid; a wrong
 *   PIN answers 401 with a Message.
 * Contacts/GetContactByDeviceToken -> the contact (ContactGuid, ContactName, ContactNumber,
 *   CustomerID, CustomerName, CustomerAddress, PrincipalID, PrincipalName, Location,
 *   PrincipalTelNo, ClientConfigKey, PossibleNotificationTags, Tags, DeviceToken), the client
 *   config (MobileApp* flags, IsGuard, IsSupervisor, LinkedToCustomers [{CustomerID,
 *   CustomerName, MaxNumberOfPeople, MaxNumberOfMinors}], ...), LookupItems, WorkItemTemplates,
 *   MaintenanceMessage; 702 once the session is expired.
 * Contacts/Log/PushNotificationToken: type, message.  Contacts/Log (the app's event log): type,
 *   code, message, details.  Cases/PulseBarcode and Cases/Pulse (a QR link): membershipNumber,
 *   Barcode, random, transactionid, accessallowed.
 * api/MaintenanceMessage: 200 with MaintenanceMessage, or 503 with Message in maintenance.
 */
package backend;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

public class ContactsApi {

    /** A resident known to the estate; fields are what enrolment and the config reply return. */
    public static final class Contact {
        public final Map<String, Object> fields = new LinkedHashMap<>();
        String otp;
        String deviceToken;
        boolean expired;

        public String number() {
            return String.valueOf(fields.get("ContactNumber"));
        }

        public Object get(String key) {
            return fields.get(key);
        }

        public Contact set(String key, Object value) {
            fields.put(key, value);
            return this;
        }
    }

    private final BackendServer mServer;
    private final Map<String, Contact> mContacts = new LinkedHashMap<>();
    private final Map<String, Object> mConfig = new LinkedHashMap<>();
    private final List<Map<String, Object>> mLookupItems = new ArrayList<>();
    private final List<Map<String, String>> mLogs = new ArrayList<>();
    private final List<Map<String, String>> mPulses = new ArrayList<>();
    private final Contact mResident;
    private Contact mCurrent;
    private String mLastPin;
    private String mMaintenanceNotice = "";
    private String mMaintenanceDown;

    ContactsApi(BackendServer server) {
        mServer = server;
        mResident = addContact("0821234567", "Sam Resident")
                .set("CustomerID", "C12").set("CustomerName", "12 Acacia Lane")
                .set("CustomerAddress", "12 Acacia Lane, Acacia Estate")
                .set("PrincipalID", "P12").set("PrincipalName", "Main");

        // Client config defaults (absent flags read as false): key=value, true/number/text.
        for (String kv : ("MobileAppAdvancedBookings=true;MobileAppAdvancedBookingsNumberOfPeople=6;"
                + "MobileAppAdvancedBookingsNumberOfMinors=4;MobileAppAdvancedBookingsMaxDurationDays=7;"
                + "MobileAppShortTermRentalMaxDurationDays=30;MobileAppGatePassMaxDurationDays=1;"
                + "MobileAppMultiUsePins=true;MobileAppDeliveriesAndCollections=true;"
                + "MobileAppAdvancedBookingsMaxGroupSize=10;MobileAppAdvancedBookingsMinGroupSize=2;MobileAppInformationLinkTabName=Information;"
                + "MobileAppAdditionalInformationLinkTabName=Details;ClientName=Acacia Estate;"
                + "PossibleLinkedCustomers=true;HasLookupItems=true;HasActivePINS=true").split(";")) {
            String k = kv.substring(0, kv.indexOf('=')), v = kv.substring(kv.indexOf('=') + 1);
            mConfig.put(k, v.equals("true") ? (Object) true : v.matches("\\d+") ? (Object) Integer.valueOf(v) : v);
        }
        List<Object> linked = new ArrayList<>();
        linked.add(Json.obj("CustomerID", "C14", "CustomerName", "14 Acacia Lane", "MaxNumberOfPeople", 4, "MaxNumberOfMinors", 2));
        mConfig.put("LinkedToCustomers", linked);
        mConfig.put("MobileAppAssetCategories", new ArrayList<>(List.of("GolfCart", "Pet")));

        // Lookup items (shape of LookupItemRepository): GroupName|Code|Name|Type|Description|Action.
        for (String row : ("PurposeOfVisit|Visitor|Visitor|MobileAppAdvancedBookings;"
                + "PurposeOfVisit|SleepOver|Sleep over|MobileAppAdvancedBookings;"
                + "PurposeOfVisit|ShortTermRental|Short-term rental|MobileAppAdvancedBookings;"
                + "PurposeOfVisit|MoveInApplication|Move in|MobileAppAdvancedBookings;"
                + "PurposeOfVisit|MoveOutApplication|Move out|MobileAppAdvancedBookings;"
                + "PurposeOfVisit|Delivery|Delivery|MobileAppDeliveries;PurposeOfVisit|Collection|Collection|MobileAppDeliveries;"
                + "PurposeOfVisit|GatePass|Gate pass|MobileAppDeliveries;PurposeOfVisit|Contractor|Contractor|MobileAppPreBook;"
                + "Companies|Courier|Courier Express|||Delivery;Companies|Movers|Movers Ltd|||Collection;"
                + "SupportTicketType|Maintenance|Maintenance;SupportTicketType|Security|Security;SupportTicketType|AppProblem|App problem;"
                + "AssetCategory|Yamaha|Yamaha|GolfCart;AssetCategory|ClubCar|Club Car|GolfCart;"
                + "AssetCategory|Dog|Dog|Pet;AssetCategory|Cat|Cat|Pet;AssetType|Electric|Electric|GolfCart;"
                + "AssetType|Petrol|Petrol|GolfCart;AssetType|Male|Male|Pet;AssetType|Female|Female|Pet;"
                + "AssetColour|White|White|GolfCart|#FFFFFF;AssetColour|Green|Green|GolfCart|#2E7D32;"
                + "AssetColour|Brown|Brown|Pet|#795548;AssetColour|Black|Black|Pet|#000000;"
                + "AssetModel|Drive2|Drive2|Yamaha;AssetModel|Precedent|Precedent|Club Car;AssetModel|Labrador|Labrador|Dog;"
                + "AssetModel|Siamese|Siamese|Cat;AssetDeleteReason|Sold|Sold|GolfCart;AssetDeleteReason|Scrapped|Scrapped|GolfCart;"
                + "AssetDeleteReason|Rehomed|Rehomed|Pet;AssetDeleteReason|Deceased|Deceased|Pet").split(";")) {
            String[] f = (row + "|||").split("\\|", -1);
            Map<String, Object> item = addLookupItem(f[0], f[1], f[2], f[3]);
            item.put("Description", f[4]);
            item.put("Action", f[5]);
        }

        server.route("Contacts/RequestOTP", false, this::requestOtp);
        server.route("Contacts/Enroll", false, this::enroll);
        server.route("Contacts/GetContactByDeviceToken", true, c -> config(current(c)));
        server.route("Contacts/Log/PushNotificationToken", false, this::log);
        server.route("Contacts/Log", false, this::log);
        server.route("api/MaintenanceMessage", false, this::maintenance);
        server.route("Cases/PulseBarcode", true, this::pulse);
        server.route("Cases/Pulse", true, this::pulse);
    }

    /** Adds a lookup item (see LookupItemRepository for the shape); returns it for more fields. */
    public synchronized Map<String, Object> addLookupItem(String group, String code, String name, String type) {
        Map<String, Object> item = Json.obj("LookupItemGuid", BackendServer.newGuid(), "GroupName", group,
                "Code", code, "Name", name, "Description", "", "Type", type, "Action", "",
                "SortOrder", mLookupItems.size(), "LastEditDate", BackendServer.now(), "Active", true);
        mLookupItems.add(item);
        return item;
    }

    static String digits9(String number) {
        String d = number == null ? "" : number.replaceAll("[^0-9]", "");
        return d.length() > 9 ? d.substring(d.length() - 9) : d;
    }

    // ---- API for tests and runs ----

    /** Adds a resident the estate knows (only known numbers can register). */
    public synchronized Contact addContact(String number, String name) {
        Contact c = new Contact();
        int n = mContacts.size() + 12;
        c.set("ContactGuid", BackendServer.newGuid()).set("ContactName", name).set("ContactNumber", number)
                .set("Email", "")
                .set("CustomerID", "C" + n).set("CustomerName", n + " Acacia Lane")
                .set("CustomerAddress", n + " Acacia Lane, Acacia Estate")
                .set("PrincipalID", "P" + n).set("PrincipalName", name)
                .set("Location", "Acacia Estate").set("PrincipalTelNo", "0115550100")
                .set("ClientConfigKey", "AcaciaEstate")
                .set("PossibleNotificationTags", "Security,Estate News,Maintenance").set("Tags", "Security")
                .set("NumberOfPeople", 6).set("NumberOfMinors", 4);
        mContacts.put(digits9(number), c);
        return c;
    }

    /** The resident the server starts with (number 0821234567). */
    public Contact resident() { return mResident; }

    public synchronized Contact contact(String number) { return mContacts.get(digits9(number)); }

    /** The last one-time PIN sent by SMS. */
    public synchronized String lastPin() { return mLastPin; }

    /** Sets one of the client config values (feature flag, linked customers, ...) for every contact. */
    public synchronized void setConfig(String key, Object value) { mConfig.put(key, value); }

    public synchronized Object getConfig(String key) { return mConfig.get(key); }

    /** The lookup items, live: tests may add or change items. */
    public List<Map<String, Object>> lookupItems() { return mLookupItems; }

    /** Expires the session of the device last enrolled (or of the resident): config answers 702. */
    public synchronized void expireSession() {
        (mCurrent != null ? mCurrent : mResident).expired = true;
    }

    /** The notice the maintenance URL returns with code 200 ("" = none). */
    public synchronized void setMaintenanceNotice(String notice) {
        mMaintenanceNotice = notice == null ? "" : notice;
    }

    /** Puts the server into maintenance with this message (null ends it): code 503. */
    public synchronized void setMaintenance(String message) { mMaintenanceDown = message; }

    /** Messages posted to Contacts/Log/... ({type, message}). */
    public synchronized List<Map<String, String>> logs() { return new ArrayList<>(mLogs); }

    /** Barcodes posted to Cases/PulseBarcode. */
    public synchronized List<Map<String, String>> pulses() { return new ArrayList<>(mPulses); }

    /** The contact a call acts for: by DeviceToken, else by member number, else the last enrolled. */
    synchronized Contact current(BackendServer.Call call) {
        String token = call.param("DeviceToken");
        if (!token.isEmpty()) {
            for (Contact c : mContacts.values()) {
                if (token.equals(c.deviceToken)) return c;
            }
        }
        Contact byNumber = mContacts.get(digits9(call.param("membershipNumber")));
        if (byNumber != null) return byNumber;
        return mCurrent != null ? mCurrent : mResident;
    }

    /** The contact's fields and the client config, as enrolment and the config fetch return them. */
    synchronized Map<String, Object> config(Contact c) {
        Map<String, Object> r = BackendServer.result(200, "");
        r.putAll(c.fields);
        r.put("DeviceToken", c.deviceToken == null ? "" : c.deviceToken);
        for (Map.Entry<String, Object> e : mConfig.entrySet()) {
            if (!c.fields.containsKey(e.getKey())) r.put(e.getKey(), e.getValue());
        }
        r.put("LookupItems", new ArrayList<>(mLookupItems));
        r.put("WorkItemTemplates", mServer.workItems.templates());
        r.put("MaintenanceMessage", mMaintenanceNotice);
        return r;
    }

    // ---- handlers ----

    private Object requestOtp(BackendServer.Call call) {
        String number = call.param("ContactNumber");
        if (digits9(number).length() < 9)
            return BackendServer.result(400, "Please enter a valid cellphone number.");
        Contact c = mContacts.get(digits9(number));
        if (c == null)
            return BackendServer.result(404, "The number " + number + " is not registered with the estate. Please contact the estate office.");
        c.otp = BackendServer.digits(5);
        mLastPin = c.otp;
        String text = "Your one-time PIN is " + c.otp;
        System.out.println("[backend] SMS to " + number + ": " + text);
        Map<String, Object> r = BackendServer.result(200, "A one-time PIN was sent by SMS to " + number + ".");
        return r;
    }

    private Object enroll(BackendServer.Call call) {
        String number = call.param("ContactNumber");
        Contact c = mContacts.get(digits9(number));
        if (c == null)
            return BackendServer.result(404, "The number " + number + " is not registered with the estate.");
        if (c.otp == null)
            return BackendServer.result(400, "No one-time PIN was requested for this number. Please request a new PIN.");
        if (!c.otp.equals(call.param("otp").trim()))
            return BackendServer.result(401, "The PIN you entered is incorrect. Please try again.");
        c.otp = null;
        c.deviceToken = call.param("DeviceToken");
        c.expired = false;
        mCurrent = c;
        Map<String, Object> r = config(c);
        r.put("Message", "Welcome " + c.get("ContactName") + ". This device is now registered.");
        return r;
    }

    private Object log(BackendServer.Call call) {
        String message = call.param("message");
        if (message.isEmpty()) return BackendServer.result(400, "No message to log.");
        mLogs.add(new LinkedHashMap<>(call.params));
        return BackendServer.result(200, "Logged");
    }

    private Object maintenance(BackendServer.Call call) {
        if (mMaintenanceDown != null) return BackendServer.result(503, mMaintenanceDown);
        Map<String, Object> r = BackendServer.result(200, "");
        r.put("MaintenanceMessage", mMaintenanceNotice);
        return r;
    }

    private Object pulse(BackendServer.Call call) {
        String barcode = call.param("Barcode");
        if (barcode.isEmpty()) return BackendServer.result(400, "No barcode.");
        mPulses.add(new LinkedHashMap<>(call.params));
        return BackendServer.result(200, "Pulsed " + barcode);
    }
}
