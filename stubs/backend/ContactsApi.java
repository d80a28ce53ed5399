/*
 * Part of the stand-in for the maker's backend (see BackendServer): the estate's contacts
 * (residents), one-time PIN registration by SMS, device enrolment, the client config reply, the
 * lookup items, server log messages, barcode pulses and the maintenance message.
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

        public String deviceToken() {
            return deviceToken;
        }

        public boolean isExpired() {
            return expired;
        }
    }

    private final BackendServer mServer;
    private final Map<String, Contact> mContacts = new LinkedHashMap<>();
    private final Map<String, Object> mConfig = new LinkedHashMap<>();
    private final List<Map<String, Object>> mLookupItems = new ArrayList<>();
    private final List<Map<String, Object>> mLogs = new ArrayList<>();
    private final List<Map<String, Object>> mPulses = new ArrayList<>();
    private final List<String> mSms = new ArrayList<>();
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

        mConfig.put("MobileAppAdvancedBookings", true);
        mConfig.put("MobileAppAdvancedBookingsNumberOfPeople", 6);
        mConfig.put("MobileAppAdvancedBookingsNumberOfMinors", 4);
        mConfig.put("MobileAppMultiUsePins", true);
        mConfig.put("MobileAppDeliveriesAndCollections", true);
        mConfig.put("MobileAppRegulars", false);
        mConfig.put("MobileAppRegularsTabHidden", false);
        mConfig.put("MobileAppSOS", false);
        mConfig.put("MobileAppInbox", false);
        mConfig.put("MobileAppScan", false);
        mConfig.put("MobileAppWorkItemList", false);
        mConfig.put("MobileAppVoiceClearanceTab", false);
        mConfig.put("MobileAppSupportTickets", false);
        mConfig.put("MobileAppNFC", false);
        mConfig.put("MobileAppInformationLink", "");
        mConfig.put("MobileAppInformationLinkTabName", "Information");
        mConfig.put("MobileAppAdditionalInformationLink", "");
        mConfig.put("MobileAppAdditionalInformationLinkTabName", "");
        mConfig.put("IsGuard", false);
        mConfig.put("IsSupervisor", false);
        mConfig.put("MobileAppAssetCategories", new ArrayList<>(java.util.Arrays.asList("GolfCart", "Pet")));
        mConfig.put("PossibleLinkedCustomers", true);
        List<Object> linked = new ArrayList<>();
        linked.add(Json.obj("CustomerID", "C14", "CustomerName", "14 Acacia Lane",
                "MaxNumberOfPeople", 4, "MaxNumberOfMinors", 2));
        mConfig.put("LinkedToCustomers", linked);

        lookup("PurposeOfVisit", "Visitor", "Visitor", "MobileAppAdvancedBookings");
        lookup("PurposeOfVisit", "SleepOver", "Sleep over", "MobileAppAdvancedBookings");
        lookup("PurposeOfVisit", "ShortTermRental", "Short-term rental", "MobileAppAdvancedBookings");
        lookup("PurposeOfVisit", "MoveInApplication", "Move in", "MobileAppAdvancedBookings");
        lookup("PurposeOfVisit", "MoveOutApplication", "Move out", "MobileAppAdvancedBookings");
        lookup("PurposeOfVisit", "Delivery", "Delivery", "MobileAppDeliveriesAndCollections");
        lookup("PurposeOfVisit", "Collection", "Collection", "MobileAppDeliveriesAndCollections");
        lookup("PurposeOfVisit", "GatePass", "Gate pass", "MobileAppDeliveriesAndCollections");
        lookup("Companies", "Courier", "Courier Express", "");
        lookup("Companies", "PostOffice", "Post Office", "");
        lookup("SupportTicketType", "Maintenance", "Maintenance", "Estate");
        lookup("SupportTicketType", "Security", "Security", "Estate");
        lookup("SupportTicketType", "AppProblem", "App problem", "App");
        lookup("AssetMajorCategory", "Yamaha", "Yamaha", "GolfCart");
        lookup("AssetMajorCategory", "ClubCar", "Club Car", "GolfCart");
        lookup("AssetMajorCategory", "Dog", "Dog", "Pet");
        lookup("AssetMajorCategory", "Cat", "Cat", "Pet");
        lookup("AssetMajorType", "Electric", "Electric", "GolfCart");
        lookup("AssetMajorType", "Petrol", "Petrol", "GolfCart");
        lookup("AssetMajorType", "Male", "Male", "Pet");
        lookup("AssetMajorType", "Female", "Female", "Pet");
        lookup("AssetMajorColour", "White", "White", "GolfCart").put("Colour", "FFFFFF");
        lookup("AssetMajorColour", "Green", "Green", "GolfCart").put("Colour", "2E7D32");
        lookup("AssetMajorColour", "Brown", "Brown", "Pet").put("Colour", "795548");
        lookup("AssetMajorColour", "Black", "Black", "Pet").put("Colour", "000000");
        lookup("AssetMinorModel", "Drive2", "Drive2", "Yamaha");
        lookup("AssetMinorModel", "Precedent", "Precedent", "Club Car");
        lookup("AssetMinorModel", "Labrador", "Labrador", "Dog");
        lookup("AssetMinorModel", "Siamese", "Siamese", "Cat");
        lookup("AssetMajorDeleteReason", "Sold", "Sold", "GolfCart");
        lookup("AssetMajorDeleteReason", "Scrapped", "Scrapped", "GolfCart");
        lookup("AssetMajorDeleteReason", "Rehomed", "Rehomed", "Pet");
        lookup("AssetMajorDeleteReason", "Deceased", "Deceased", "Pet");

        server.route("Contacts/RequestOTP", false, this::requestOtp);
        server.route("Contacts/Register", false, this::requestOtp);
        server.route("Contacts/SendOTP", false, this::requestOtp);
        server.route("Contacts/Enroll", false, this::enroll);
        server.route("Contacts/GetContactByDeviceToken", true, c -> config(current(c)));
        server.route("Contacts/GetLookupItems", true, c -> {
            Map<String, Object> r = BackendServer.result(200, "");
            r.put("LookupItems", new ArrayList<>(mLookupItems));
            return r;
        });
        server.route("Contacts/Log/PushNotificationToken", false, this::log);
        server.route("api/MaintenanceMessage", false, this::maintenance);
        server.route("Cases/PulseBarcode", true, this::pulse);
    }

    private Map<String, Object> lookup(String group, String code, String name, String major) {
        Map<String, Object> item = Json.obj("LookupItemGuid", BackendServer.newGuid(), "GroupName", group,
                "Code", code, "Name", name, "MajorCode", major, "Action", "", "Colour", "",
                "SortOrder", mLookupItems.size(), "Active", true, "LastEditDate", BackendServer.now());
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
    public Contact resident() {
        return mResident;
    }

    public synchronized Contact contact(String number) {
        return mContacts.get(digits9(number));
    }

    /** The last one-time PIN sent by SMS. */
    public synchronized String lastPin() {
        return mLastPin;
    }

    /** Every SMS text "sent", as "<number>: <text>". */
    public synchronized List<String> smsSent() {
        return new ArrayList<>(mSms);
    }

    /** Sets one of the client config values (feature flag, linked customers, ...) for every contact. */
    public synchronized void setConfig(String key, Object value) {
        mConfig.put(key, value);
    }

    public synchronized Object getConfig(String key) {
        return mConfig.get(key);
    }

    /** The lookup items, live: tests may add or change items. */
    public List<Map<String, Object>> lookupItems() {
        return mLookupItems;
    }

    public synchronized Map<String, Object> addLookupItem(String group, String code, String name, String major) {
        return lookup(group, code, name, major);
    }

    /** Expires the session of the device last enrolled (or of the resident): config answers 702. */
    public synchronized void expireSession() {
        (mCurrent != null ? mCurrent : mResident).expired = true;
    }

    /** The notice the maintenance URL returns with code 200 ("" = none). */
    public synchronized void setMaintenanceNotice(String notice) {
        mMaintenanceNotice = notice == null ? "" : notice;
    }

    /** Puts the server into maintenance with this message (null ends it): code 503. */
    public synchronized void setMaintenance(String message) {
        mMaintenanceDown = message;
    }

    /** Messages posted to Contacts/Log/... ({type, message}). */
    public synchronized List<Map<String, Object>> logs() {
        return new ArrayList<>(mLogs);
    }

    /** Barcodes posted to Cases/PulseBarcode. */
    public synchronized List<Map<String, Object>> pulses() {
        return new ArrayList<>(mPulses);
    }

    /** The contact a call acts for: by DeviceToken, else by member number, else the last enrolled. */
    synchronized Contact current(BackendServer.Call call) {
        String token = call.param("DeviceToken");
        if (!token.isEmpty()) {
            for (Contact c : mContacts.values()) {
                if (token.equals(c.deviceToken)) return c;
            }
        }
        Contact byNumber = mContacts.get(digits9(call.param("membershipNumber", "MemberNumber")));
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
        String number = call.param("ContactNumber", "phoneNumber", "cellphone", "MobileNumber", "PhoneNumber");
        if (digits9(number).length() < 9)
            return BackendServer.result(400, "Please enter a valid cellphone number.");
        Contact c = mContacts.get(digits9(number));
        if (c == null)
            return BackendServer.result(404, "The number " + number + " is not registered with the estate. Please contact the estate office.");
        c.otp = BackendServer.digits(5);
        mLastPin = c.otp;
        String text = "Your one-time PIN is " + c.otp;
        mSms.add(number + ": " + text);
        System.out.println("[backend] SMS to " + number + ": " + text);
        Map<String, Object> r = BackendServer.result(200, "A one-time PIN was sent by SMS to " + number + ".");
        r.put("OTPLength", 5);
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
        mLogs.add(Json.obj("type", call.param("type"), "message", message, "Date", BackendServer.now()));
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
        mPulses.add(Json.obj("membershipNumber", call.param("membershipNumber"), "Barcode", barcode,
                "random", call.param("random"), "transactionid", call.param("transactionid"),
                "accessallowed", Boolean.parseBoolean(call.param("accessallowed")), "Date", BackendServer.now()));
        return BackendServer.result(200, "Pulsed " + barcode);
    }
}
