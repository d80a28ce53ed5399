/*
 * Sends one delivery-or-collection booking as a form POST and returns the Single from
 * HttpClientHelper with the raw response. All nine fields are always sent, and value turns a null
 * into an empty string, so the form map holds no nulls.
 */
package com.galvanix.accesscontrol.modules.booking.channels.deliveries;

import com.galvanix.openitemsdk.helpers.APIHelper;
import com.galvanix.openitemsdk.helpers.DateHelper;
import com.galvanix.openitemsdk.helpers.http.HttpClientHelper;
import com.galvanix.openitemsdk.helpers.http.HttpResponseResult;

import io.reactivex.Single;

import java.util.Date;
import java.util.HashMap;
import java.util.Map;

/**
 * Books a delivery, collection, gate pass or other expected arrival with a form POST to
 * Cases/BookDeliveryOrCollection. The reply carries ReturnCode and Message.
 */
public class DeliveriesCollectionsRepository {

    public static Single<HttpResponseResult> BookDeliveryOrCollection(String membershipNumber, String guestComment, String purposeOfVisit,
                                                                      String name, String referenceNumber, Date startDate, Date endDate,
                                                                      String photo, String customerID) {
        String url = APIHelper.getBaseUrlWithPathString("Cases/BookDeliveryOrCollection");

        Map<String, String> params = new HashMap<>();
        params.put("membershipNumber", value(membershipNumber));
        // The guest comment goes out under the key comments.
        params.put("comments", value(guestComment));
        params.put("PurposeOfVisit", value(purposeOfVisit));
        params.put("Name", value(name));
        params.put("ReferenceNumber", value(referenceNumber));
        // Both dates are formatted by DateHelper.getCaseFormattedDate; if it gives back null, the
        // field is sent empty.
        params.put("Date", value(DateHelper.getCaseFormattedDate(startDate)));
        params.put("EndDate", value(DateHelper.getCaseFormattedDate(endDate)));
        params.put("Photo", value(photo));
        params.put("CustomerID", value(customerID));

        return HttpClientHelper.volleyPOSTFormDataWithObservable(url, params, 20000);
    }

    /**
     * null becomes ""; any other string, the empty one included, is passed on as it is.
     */
    private static String value(String value) {
        return value == null ? "" : value;
    }
}
