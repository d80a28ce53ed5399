package com.galvanix.accesscontrol.modules.support.model;

import android.util.Pair;

import androidx.lifecycle.LiveData;
import androidx.lifecycle.MutableLiveData;
import androidx.lifecycle.ViewModel;

import com.galvanix.accesscontrol.utils.SingleEvent;
import com.galvanix.openitemsdk.helpers.APIHelper;
import com.galvanix.openitemsdk.helpers.StringHelper;
import com.galvanix.openitemsdk.helpers.communication.SupportTicket;
import com.galvanix.openitemsdk.helpers.http.HttpClientHelper;

import io.realm.Case;
import io.realm.OrderedRealmCollection;
import io.realm.Realm;
import io.realm.RealmQuery;
import io.realm.Sort;

import java.util.HashMap;

/**
 * The ticket list: the member's tickets are fetched from the server and kept in Realm, and the
 * list reads them back as a live collection, newest first, narrowed by the search filter.
 */
public class SupportViewModel extends ViewModel {

    public String mManual;
    public String mDisclaimer;

    private final Realm mRealm = Realm.getDefaultInstance();
    private final MutableLiveData<SingleEvent<Pair<Throwable, RequestTicketResponse>>> mRequestTickets = new MutableLiveData<>();
    private final MutableLiveData<String> mFilter = new MutableLiveData<>();

    public OrderedRealmCollection<SupportTicket> getSupportTickets() {
        return getSupportTickets(mFilter.getValue());
    }

    /**
     * An empty filter gives every ticket. Otherwise a ticket is kept when its number, description,
     * query type, state or contact name contains the filter, ignoring case.
     */
    public OrderedRealmCollection<SupportTicket> getSupportTickets(String filter) {
        RealmQuery<SupportTicket> query = mRealm.where(SupportTicket.class);
        if (!StringHelper.isNullOrEmpty(filter)) {
            String text = filter.trim();
            query.beginGroup()
                    .contains("TicketGUID", text, Case.INSENSITIVE)
                    .or().contains("Description", text, Case.INSENSITIVE)
                    .or().contains("QueryType", text, Case.INSENSITIVE)
                    .or().contains("State", text, Case.INSENSITIVE)
                    .or().contains("ContactName", text, Case.INSENSITIVE)
                    .endGroup();
        }
        return query.sort("CreationDate", Sort.DESCENDING).findAll();
    }

    public LiveData<String> onFilterChange() {
        return mFilter;
    }

    public void setFilter(String filter) {
        mFilter.setValue(filter);
    }

    public LiveData<SingleEvent<Pair<Throwable, RequestTicketResponse>>> onRequestTickets() {
        return mRequestTickets;
    }

    /**
     * The server's list replaces the stored tickets, so tickets gone from the server leave the
     * list. A failure leaves the stored tickets as they are.
     */
    public void RequestSupportTickets() {
        String url = APIHelper.getBaseUrlWithPathString(SupportApiPaths.GET_SUPPORT_TICKETS);
        HttpClientHelper.POST(url, APIHelper.appendDefaultParametersMap(new HashMap<>()), result -> {
            Exception failure = SupportApiPaths.failure(result);
            if (failure != null) {
                mRequestTickets.setValue(new SingleEvent<>(new Pair<>(failure, null)));
                return;
            }
            RequestTicketResponse response = new RequestTicketResponse(result.JSONObjectResult);
            mRealm.executeTransaction(realm -> {
                realm.delete(SupportTicket.class);
                realm.copyToRealmOrUpdate(response.mTickets);
            });
            mRequestTickets.setValue(new SingleEvent<>(new Pair<>(null, response)));
        });
    }

    @Override
    protected void onCleared() {
        super.onCleared();
        mRealm.close();
    }
}
