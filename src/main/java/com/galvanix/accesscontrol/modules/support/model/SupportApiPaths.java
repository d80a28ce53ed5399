package com.galvanix.accesscontrol.modules.support.model;

import com.galvanix.openitemsdk.helpers.http.HttpResponseResult;

/**
 * The server's support ticket endpoints, relative to the base URL, and how their replies are
 * judged.
 */
final class SupportApiPaths {
    static final String GET_SUPPORT_TICKETS = "SupportTickets/GetSupportTickets";
    static final String CREATE_SUPPORT_TICKET = "SupportTickets/CreateSupportTicket";
    static final String GET_SUPPORT_TICKET_DETAILS = "SupportTickets/GetSupportTicketDetails";
    static final String REPLY_TO_SUPPORT_TICKET = "SupportTickets/ReplyToSupportTicket";

    private SupportApiPaths() {
    }

    /**
     * The failure a reply stands for, or null when it succeeded: the transport error, else a
     * missing reply object or a ReturnCode other than 200, carrying the server's message.
     */
    static Exception failure(HttpResponseResult result) {
        if (result == null) {
            return new Exception("No reply from the server.");
        }
        if (result.Error != null) {
            return result.Error;
        }
        if (result.JSONObjectResult == null) {
            return new Exception("The server's reply could not be read.");
        }
        if (result.getReturnCode() != 200) {
            String message = result.getMessage();
            return new Exception(message.isEmpty() ? "The server answered " + result.getReturnCode() + "." : message);
        }
        return null;
    }
}
