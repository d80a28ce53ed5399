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

import io.realm.Realm;

import org.json.JSONObject;

import java.util.HashMap;
import java.util.Map;

/**
 * One ticket's details: the stored ticket, its history and states from the server, the state the
 * user picked (mTicketChangedState) against the ticket's own (mTicketState), and the reply.
 */
public class TicketDetailViewModel extends ViewModel {

    public SupportTicket mSupportTicket;
    public SupportTicketDetails mTicketDetails;
    public String mTicketState;
    public String mTicketChangedState;
    public int mTicketStateId;
    public Realm mRealm = Realm.getDefaultInstance();

    private final MutableLiveData<SingleEvent<SupportTicket>> mInit = new MutableLiveData<>();
    private final MutableLiveData<SingleEvent<Pair<Throwable, SupportTicketDetails>>> mTicketDetailsEvent = new MutableLiveData<>();
    private final MutableLiveData<SingleEvent<String>> mStateChange = new MutableLiveData<>();
    private final MutableLiveData<SingleEvent<String>> mPostReply = new MutableLiveData<>();

    /**
     * Loads the stored ticket with this GUID. A ticket not stored yet (e.g. opened from a link
     * before the list arrived) is fetched with its details, and shown once they come.
     */
    public void init(String guid) {
        mTicketDetails = null;
        mSupportTicket = mRealm.where(SupportTicket.class).equalTo("TicketGUID", guid).findFirst();
        if (mSupportTicket != null) {
            setTicket(mSupportTicket);
            mInit.setValue(new SingleEvent<>(mSupportTicket));
        } else if (!StringHelper.isNullOrEmpty(guid)) {
            mTicketState = null;
            mTicketChangedState = null;
            requestTicketDetails(guid);
        }
    }

    private void setTicket(SupportTicket ticket) {
        mSupportTicket = ticket;
        mTicketState = ticket.getState();
        mTicketChangedState = ticket.getState();
        mTicketStateId = ticket.getStateId();
    }

    public LiveData<SingleEvent<SupportTicket>> onInit() {
        return mInit;
    }

    public LiveData<SingleEvent<Pair<Throwable, SupportTicketDetails>>> onTicketDetails() {
        return mTicketDetailsEvent;
    }

    public LiveData<SingleEvent<String>> onStateChange() {
        return mStateChange;
    }

    public LiveData<SingleEvent<String>> onPostReply() {
        return mPostReply;
    }

    public void onStateChange(String state) {
        mTicketChangedState = state;
        mStateChange.setValue(new SingleEvent<>(state));
    }

    /**
     * The reply also carries the ticket as the server now has it. It replaces the stored ticket,
     * and the ticket is announced again after the details so the page shows its new state.
     */
    public void requestTicketDetails(String guid) {
        Map<String, String> params = new HashMap<>();
        params.put("TicketGUID", guid);
        HttpClientHelper.POST(APIHelper.getBaseUrlWithPathString(SupportApiPaths.GET_SUPPORT_TICKET_DETAILS),
                APIHelper.appendDefaultParametersMap(params), result -> {
                    Exception failure = SupportApiPaths.failure(result);
                    if (failure != null) {
                        mTicketDetailsEvent.setValue(new SingleEvent<>(new Pair<>(failure, null)));
                        return;
                    }
                    SupportTicketDetails details = new SupportTicketDetails(result.JSONObjectResult);
                    JSONObject ticketJson = result.JSONObjectResult.optJSONObject("SupportTicket");
                    SupportTicket ticket = null;
                    if (ticketJson != null) {
                        ticket = new SupportTicket(ticketJson);
                        final SupportTicket stored = ticket;
                        mRealm.executeTransaction(realm -> realm.copyToRealmOrUpdate(stored));
                        setTicket(ticket);
                    }
                    mTicketDetailsEvent.setValue(new SingleEvent<>(new Pair<>(null, details)));
                    if (ticket != null) {
                        mInit.setValue(new SingleEvent<>(ticket));
                    }
                });
    }

    /**
     * Posts the reply together with the state the ticket should move to; the server records both
     * in one history entry. currentState is the id of that state. onPostReply answers with the
     * error message, or "" once the reply is stored.
     */
    public void postReply(String guid, String currentState, String newState, String reply) {
        Map<String, String> params = new HashMap<>();
        params.put("TicketGUID", guid);
        params.put("Reply", reply);
        params.put("NewState", newState);
        params.put("StateId", currentState);
        HttpClientHelper.POST(APIHelper.getBaseUrlWithPathString(SupportApiPaths.REPLY_TO_SUPPORT_TICKET),
                APIHelper.appendDefaultParametersMap(params), result -> {
                    Exception failure = SupportApiPaths.failure(result);
                    if (failure != null) {
                        mPostReply.setValue(new SingleEvent<>(failure.getMessage() == null ? failure.toString() : failure.getMessage()));
                    } else {
                        mPostReply.setValue(new SingleEvent<>(""));
                    }
                });
    }

    @Override
    protected void onCleared() {
        super.onCleared();
        mRealm.close();
    }
}
