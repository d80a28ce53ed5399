/*
 * Part of the stand-in for the maker's backend (see BackendServer): bookings, each with a PIN and
 * TransactionID; the reply's Message is built from what was booked. Cases/CreatePIN: cellphone,
 * symptom, comments, Date, EndDate, permanent, CustomerID, PurposeOfVisit, TotalAdults, ...
 * Cases/createGroupJSON?symptom=..&Date=..: {"visitors": [{ContactName, ContactNumber}...]}.
 * Cases/BookDeliveryOrCollection: PurposeOfVisit, comments, Name, ReferenceNumber, Date, EndDate,
 * Photo, CustomerID. Cases/GetActivePINs -> ActivePINs (the bookings not yet ended, as cases).
 * Cases/GetPINMessage: TransactionID (else the member's latest of EventType), ValidUntil ->
 * Message, ContactNumber, Subject.
 */
package backend;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

public class BookingApi {

    private final BackendServer mServer;
    private final List<Map<String, Object>> mBookings = new ArrayList<>();

    BookingApi(BackendServer server) {
        mServer = server;
        server.route("Cases/CreatePIN", true, this::createPin);
        server.route("Cases/createGroupJSON", true, this::createGroup);
        server.route("Cases/BookDeliveryOrCollection", true, this::deliveryOrCollection);
        server.route("Cases/GetPINMessage", true, this::pinMessage);
        server.route("Cases/GetActivePINs", true, this::activePins);
    }

    /** Every booking stored, oldest first (one per visitor of a group). */
    public synchronized List<Map<String, Object>> bookings() { return new ArrayList<>(mBookings); }

    private Map<String, Object> store(BackendServer.Call call, String type, String name, String number, String date, String endDate) {
        ContactsApi.Contact member = mServer.contacts.current(call);
        Map<String, Object> b = Json.obj("TransactionID", BackendServer.newGuid(), "PIN", BackendServer.digits(5),
                "Type", type, "MembershipNumber", call.param("membershipNumber"),
                "MemberName", member.get("ContactName"),
                "CustomerID", call.param("CustomerID").isEmpty() ? member.get("CustomerID") : call.param("CustomerID"),
                "VisitorName", name, "VisitorNumber", number, "Date", date, "EndDate", endDate,
                "PurposeOfVisit", call.param("PurposeOfVisit"),
                "Permanent", Boolean.parseBoolean(call.param("permanent")),
                "TotalAdults", call.param("TotalAdults"), "TotalMinors", call.param("TotalMinors"),
                "EventTime", call.param("EventTime"), "CreationDate", BackendServer.now());
        b.put("Message", message(b, ""));
        mBookings.add(b);
        return b;
    }

    private static String message(Map<String, Object> b, String validUntil) {
        StringBuilder sb = new StringBuilder();
        String name = String.valueOf(b.get("VisitorName"));
        sb.append("Hi").append(name.isEmpty() ? "" : " " + name).append(", ").append(b.get("MemberName"))
                .append(" has booked your ").append(b.get("Type")).append(" at ").append(b.get("CustomerID"))
                .append(". Your ").append(Boolean.TRUE.equals(b.get("Permanent")) ? "multi-use " : "")
                .append("PIN is ").append(b.get("PIN"));
        String from = String.valueOf(b.get("Date"));
        String to = validUntil.isEmpty() ? String.valueOf(b.get("EndDate")) : validUntil;
        if (!from.isEmpty()) sb.append(", valid from ").append(from);
        if (!to.isEmpty()) sb.append(from.isEmpty() ? ", valid" : "").append(" until ").append(to);
        return sb.append('.').toString();
    }

    private static Map<String, Object> reply(Map<String, Object> b) {
        Map<String, Object> r = BackendServer.result(200, String.valueOf(b.get("Message")));
        r.put("PIN", b.get("PIN"));
        r.put("TransactionID", b.get("TransactionID"));
        return r;
    }

    private Object createPin(BackendServer.Call call) {
        String number = call.param("cellphone");
        if (ContactsApi.digits9(number).length() < 9)
            return BackendServer.result(400, "A valid cellphone number is required for the visitor.");
        if (call.param("symptom").isEmpty())
            return BackendServer.result(400, "The type of booking is required.");
        return reply(store(call, call.param("symptom"), call.param("comments"), number,
                call.param("Date"), call.param("EndDate")));
    }

    private Object createGroup(BackendServer.Call call) {
        Object visitors = call.json instanceof Map ? ((Map<?, ?>) call.json).get("visitors") : null;
        if (!(visitors instanceof List) || ((List<?>) visitors).isEmpty())
            return BackendServer.result(400, "");
        List<Map<String, Object>> booked = new ArrayList<>();
        for (Object o : (List<?>) visitors) {
            Map<?, ?> v = o instanceof Map ? (Map<?, ?>) o : Json.obj();
            String number = String.valueOf(v.get("ContactNumber"));
            if (ContactsApi.digits9(number).length() < 9) continue;
            if (v.get("CustomerID") != null) call.params.put("CustomerID", String.valueOf(v.get("CustomerID")));
            booked.add(store(call, call.param("symptom"), String.valueOf(v.get("ContactName")), number, call.param("Date"), ""));
        }
        if (booked.isEmpty()) return BackendServer.result(400, "");
        StringBuilder sb = new StringBuilder("PINs booked for " + call.param("Date") + ":");
        for (Map<String, Object> b : booked) sb.append("\n").append(b.get("VisitorName")).append(": ").append(b.get("PIN"));
        return BackendServer.result(200, sb.toString());
    }

    private Object deliveryOrCollection(BackendServer.Call call) {
        String date = call.param("Date");
        if (date.isEmpty()) return BackendServer.result(400, "A start date is required.");
        String type = call.param("PurposeOfVisit", "symptom");
        // Without a purpose of visit the comments start with the type of service.
        if (type.isEmpty()) type = call.param("comments").trim().split(" ")[0];
        Map<String, Object> b = store(call, type.isEmpty() ? "Delivery" : type,
                call.param("Name", "CompanyName", "PersonName"), "", date, call.param("EndDate"));
        b.put("Comments", call.param("comments", "guestComment", "Description"));
        b.put("ReferenceNumber", call.param("ReferenceNumber"));
        String photo = call.param("Photo");
        b.put("PhotoGuid", photo.isEmpty() ? "" : mServer.assets.storePhoto(photo));
        String ref = call.param("ReferenceNumber");
        b.put("Message", b.get("Type") + " booked for " + date + (ref.isEmpty() ? "" : ", reference " + ref)
                + ". Gate PIN: " + b.get("PIN") + ".");
        return reply(b);
    }

    private Object pinMessage(BackendServer.Call call) {
        String tx = call.param("TransactionID");
        String member = ContactsApi.digits9(mServer.contacts.current(call).number());
        String type = call.param("EventType");
        Map<String, Object> found = null;
        // Without a TransactionID: the member's latest booking (of the event type, if given).
        for (Map<String, Object> b : mBookings) {
            if (tx.isEmpty() ? member.equals(ContactsApi.digits9(String.valueOf(b.get("MembershipNumber"))))
                    && (type.isEmpty() || type.equalsIgnoreCase(String.valueOf(b.get("Type"))))
                    : tx.equalsIgnoreCase(String.valueOf(b.get("TransactionID")))) found = b;
        }
        if (found == null) return BackendServer.result(404, "No booking was found for that PIN.");
        Map<String, Object> r = reply(found);
        r.put("Message", message(found, call.param("ValidUntil")));
        r.put("ContactNumber", found.get("VisitorNumber"));
        r.put("Subject", "Your " + found.get("Type") + " PIN");
        return r;
    }

    private Object activePins(BackendServer.Call call) {
        List<Object> pins = new ArrayList<>();
        String now = BackendServer.now().replace('T', ' ');
        for (Map<String, Object> b : mBookings) {
            String end = String.valueOf(b.get("EndDate")).replace('T', ' ');
            if (end.isEmpty() && String.valueOf(b.get("Date")).length() >= 10)
                end = String.valueOf(b.get("Date")).substring(0, 10);
            if (end.length() == 10) end += " 23:59:59";
            // Dates are "yyyy-MM-dd[ HH:mm:ss]"; an unreadable or missing end never ends.
            if (!Boolean.TRUE.equals(b.get("Permanent")) && end.matches("\\d{4}-\\d\\d-\\d\\d.*") && end.compareTo(now) < 0)
                continue;
            pins.add(Json.obj("CaseGuid", b.get("TransactionID"), "PIN", b.get("PIN"), "Symptom", b.get("Type"),
                    "CustomerID", b.get("CustomerID"), "Comments", b.get("VisitorName"), "Date", b.get("Date"),
                    "EndDate", b.get("EndDate"), "Permanent", b.get("Permanent"), "PlannedEventPersons",
                    List.of(Json.obj("PersonIdentifier", b.get("VisitorNumber"), "PersonName", b.get("VisitorName")))));
        }
        Map<String, Object> r = BackendServer.result(200, "");
        r.put("ActivePINs", pins);
        return r;
    }
}
