/*
 * Part of the stand-in for the maker's backend (see BackendServer): support tickets.
 * SupportTickets/GetSupportTickets -> SupportTickets (own; all for a supervisor), Contacts
 *   [{ContactName, ContactNumber}], Disclaimer, UserManualURL. .../CreateSupportTicket: QueryType,
 *   Description, PhotoData -> OperationIdentity. .../GetSupportTicketDetails: TicketGUID ->
 *   SupportTicket, SupportTicketHistory, SupportTicketStates, FileURL. .../ReplyToSupportTicket:
 *   TicketGUID, NewState, Reply; an owner may only resolve an open ticket or reopen a resolved
 *   one (else 403). PDF/Index?target=/supporttickets/report/<GUID> and Content/SupportManual.pdf
 *   are small PDFs.
 */
package backend;

import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

public class SupportApi {

    /** Ticket states by id: name and colour (hex without '#'). */
    static final String[][] STATES = {{"Logged", "9E9E9E"}, {"Investigating", "1976D2"}, {"Resolved", "388E3C"},
            {"Reopened", "757575"}, {"Closed", "D32F2F"}, {"AwaitingConfirmation", "F57C00"}, {"Escalated", "7B1FA2"}};

    private final BackendServer mServer;
    private final Map<String, Map<String, Object>> mTickets = new LinkedHashMap<>();
    private final Map<String, List<Map<String, Object>>> mHistory = new LinkedHashMap<>();
    private final List<Map<String, Object>> mContacts = new ArrayList<>();

    SupportApi(BackendServer server) {
        mServer = server;
        mContacts.add(Json.obj("ContactName", "Estate office", "ContactNumber", "0115550100"));
        mContacts.add(Json.obj("ContactName", "Support mail", "ContactNumber", "mailto://support@estate.example"));
        mContacts.add(Json.obj("ContactName", "Help pages", "ContactNumber", "https://help.estate.example"));
        server.route("SupportTickets/GetSupportTickets", true, this::list);
        server.route("SupportTickets/CreateSupportTicket", true, this::create);
        server.route("SupportTickets/GetSupportTicketDetails", true, this::details);
        server.route("SupportTickets/ReplyToSupportTicket", true, this::reply);
        server.route("PDF/Index", false, this::report);
        server.route("Content/SupportManual.pdf", false,
                c -> pdf("Support manual", "Raise a ticket with the + button, pick its type and describe the problem."));
    }

    // ---- API for tests and runs ----

    public synchronized List<Map<String, Object>> tickets() {
        return new ArrayList<>(mTickets.values());
    }

    /** Logs a ticket for the contact, as CreateSupportTicket does; returns it. */
    public synchronized Map<String, Object> addTicket(ContactsApi.Contact owner, String queryType, String description) {
        String guid = String.valueOf(10000 + mTickets.size() + 1);
        Map<String, Object> t = Json.obj("TicketGUID", guid, "QueryType", queryType, "Description", description,
                "PhotoGUID", null, "CreationDate", BackendServer.now(), "ContactGuid", owner.get("ContactGuid"),
                "ContactName", owner.get("ContactName"), "CustomerID", owner.get("CustomerID"), "Reply", "");
        setState(t, 0);
        mTickets.put(guid, t);
        mHistory.put(guid, new ArrayList<>());
        return t;
    }

    public synchronized Map<String, Object> ticket(String guid) {
        return mTickets.get(guid);
    }

    public synchronized List<Map<String, Object>> history(String guid) {
        return new ArrayList<>(mHistory.getOrDefault(guid, new ArrayList<>()));
    }

    // ---- handlers ----

    private static int stateId(String state) {
        for (int i = 0; i < STATES.length; i++) {
            if (STATES[i][0].equalsIgnoreCase(state.replace(" ", ""))) return i;
        }
        return -1;
    }

    private static void setState(Map<String, Object> t, int id) {
        t.put("StateId", id);
        t.put("State", STATES[id][0]);
        t.put("StateColor", STATES[id][1]);
    }

    private boolean isSupervisor(ContactsApi.Contact c) {
        Object s = c.fields.containsKey("IsSupervisor") ? c.get("IsSupervisor") : mServer.contacts.getConfig("IsSupervisor");
        return Boolean.TRUE.equals(s) || "true".equalsIgnoreCase(String.valueOf(s));
    }

    private Object list(BackendServer.Call call) {
        ContactsApi.Contact me = mServer.contacts.current(call);
        boolean all = isSupervisor(me);
        List<Object> list = new ArrayList<>();
        for (Map<String, Object> t : mTickets.values()) {
            if (all || String.valueOf(me.get("ContactGuid")).equals(t.get("ContactGuid"))) list.add(t);
        }
        Map<String, Object> r = BackendServer.result(200, "");
        r.put("SupportTickets", list);
        r.put("Contacts", new ArrayList<>(mContacts));
        r.put("Disclaimer", "Support tickets are answered by the estate office during office hours.");
        r.put("UserManualURL", mServer.getBaseUrl() + "Content/SupportManual.pdf");
        return r;
    }

    private Object create(BackendServer.Call call) {
        String type = call.param("QueryType");
        String description = call.param("Description");
        if (type.isEmpty() || description.isEmpty())
            return BackendServer.result(400, "A query type and a description are required.");
        Map<String, Object> t = addTicket(mServer.contacts.current(call), type, description);
        String photo = call.param("PhotoData");
        if (!photo.isEmpty()) t.put("PhotoGUID", mServer.assets.storePhoto(photo));
        String guid = String.valueOf(t.get("TicketGUID"));
        Map<String, Object> r = BackendServer.result(200, "Ticket #" + guid + " was logged.");
        r.put("OperationIdentity", guid);
        r.put("SupportTicket", t);
        return r;
    }

    private Object details(BackendServer.Call call) {
        String guid = call.param("TicketGUID");
        Map<String, Object> t = mTickets.get(guid);
        if (t == null) return BackendServer.result(404, "No such ticket: " + guid);
        List<Object> states = new ArrayList<>();
        for (int i = 0; i < STATES.length; i++)
            states.add(Json.obj("StateId", i, "State", STATES[i][0], "StateColor", STATES[i][1]));
        Map<String, Object> r = BackendServer.result(200, "");
        r.put("SupportTicket", t);
        r.put("SupportTicketHistory", new ArrayList<>(mHistory.get(guid)));
        r.put("SupportTicketStates", states);
        r.put("FileURL", mServer.getBaseUrl() + "PDF/Index?target="
                + URLEncoder.encode("/supporttickets/report/" + guid, StandardCharsets.UTF_8));
        return r;
    }

    private Object reply(BackendServer.Call call) {
        String guid = call.param("TicketGUID");
        Map<String, Object> t = mTickets.get(guid);
        if (t == null) return BackendServer.result(404, "No such ticket: " + guid);
        String text = call.param("Reply");
        String newState = call.param("NewState");
        int from = (Integer) t.get("StateId");
        int to = newState.isEmpty() ? from : stateId(newState);
        if (to < 0) return BackendServer.result(400, "Unknown ticket state: " + newState);
        if (text.isEmpty() && to == from) return BackendServer.result(400, "A reply is required.");
        ContactsApi.Contact me = mServer.contacts.current(call);
        if (to != from && !isSupervisor(me)) {
            // An owner may only resolve an open ticket or reopen a resolved one.
            boolean open = from == 0 || from == 1 || from == 3 || from == 6;
            if (!String.valueOf(me.get("ContactGuid")).equals(t.get("ContactGuid"))
                    || !((open && to == 2) || (from == 2 && to == 3)))
                return BackendServer.result(403, "You may not change this ticket to " + STATES[to][0] + ".");
        }
        mHistory.get(guid).add(Json.obj("SupportTicketHistoryGuid", BackendServer.newGuid(), "TicketGUID", guid,
                "ContactName", me.get("ContactName"), "Reply", text, "PreviousState", STATES[from][0],
                "State", STATES[to][0], "CreationDate", BackendServer.now()));
        setState(t, to);
        if (!text.isEmpty()) t.put("Reply", text);
        t.put("LastEditDate", BackendServer.now());
        return BackendServer.result(200, "Ticket #" + guid + " updated.");
    }

    private Object report(BackendServer.Call call) {
        String target = call.param("target");
        int at = target.toLowerCase().indexOf("/report/");
        String guid = at < 0 ? "" : target.substring(at + 8).replaceFirst("[?&].*$", "");
        Map<String, Object> t = mTickets.get(guid);
        if (t == null) return new BackendServer.Reply(404, "text/plain", ("No such report: " + target).getBytes());
        StringBuilder sb = new StringBuilder(t.get("QueryType") + ": " + t.get("Description") + " [" + t.get("State") + "]");
        for (Map<String, Object> h : mHistory.get(guid)) sb.append(" / ").append(h.get("State")).append(": ").append(h.get("Reply"));
        return pdf("Support Ticket #" + guid, sb.toString());
    }

    /** A one-page PDF with a title and a line of text. */
    static BackendServer.Reply pdf(String title, String text) {
        String content = "BT /F1 16 Tf 50 780 Td (" + esc(title) + ") Tj /F1 10 Tf 0 -24 Td (" + esc(text) + ") Tj ET";
        String[] objs = {"<< /Type /Catalog /Pages 2 0 R >>", "<< /Type /Pages /Kids [3 0 R] /Count 1 >>",
                "<< /Type /Page /Parent 2 0 R /MediaBox [0 0 595 842] /Contents 4 0 R /Resources << /Font << /F1 5 0 R >> >> >>",
                "<< /Length " + content.length() + " >>\nstream\n" + content + "\nendstream",
                "<< /Type /Font /Subtype /Type1 /BaseFont /Helvetica >>"};
        StringBuilder sb = new StringBuilder("%PDF-1.4\n");
        int[] offsets = new int[objs.length];
        for (int i = 0; i < objs.length; i++) {
            offsets[i] = sb.length();
            sb.append(i + 1).append(" 0 obj\n").append(objs[i]).append("\nendobj\n");
        }
        int xref = sb.length();
        sb.append("xref\n0 ").append(objs.length + 1).append("\n0000000000 65535 f \n");
        for (int o : offsets) sb.append(String.format("%010d 00000 n \n", o));
        sb.append("trailer\n<< /Size ").append(objs.length + 1).append(" /Root 1 0 R >>\nstartxref\n").append(xref).append("\n%%EOF\n");
        return new BackendServer.Reply(200, "application/pdf", sb.toString().getBytes(StandardCharsets.ISO_8859_1));
    }

    private static String esc(String s) {
        return s.replaceAll("[^\\x20-\\x7E]", "?").replace("\\", "\\\\").replace("(", "\\(").replace(")", "\\)");
    }
}
