package com.galvanix.accesscontrol.modules.support.model;

import android.net.Uri;

import androidx.lifecycle.LiveData;
import androidx.lifecycle.MutableLiveData;
import androidx.lifecycle.ViewModel;

import com.galvanix.accesscontrol.config.AppData;
import com.galvanix.accesscontrol.modules.support.TicketState;
import com.galvanix.openitemsdk.helpers.APIHelper;
import com.galvanix.openitemsdk.helpers.StringHelper;
import com.galvanix.openitemsdk.helpers.communication.LookupItemContract;
import com.galvanix.openitemsdk.helpers.communication.SupportTicket;
import com.galvanix.openitemsdk.helpers.http.HttpClientHelper;
import com.galvanix.openitemsdk.helpers.http.HttpResponseResult;

import io.realm.Realm;
import io.realm.RealmResults;
import io.realm.Sort;

import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * The ticket being created: its query type, description and optional image. The query types
 * are the names of the "SupportTicketType" lookup items; a name may read "group - type".
 */
public class AddTicketViewModel extends ViewModel {

    static final String SUPPORT_TICKET_TYPE_GROUP = "SupportTicketType";
    private static final String GROUP_SEPARATOR = " - ";

    public SupportTicket mTicket = new SupportTicket();

    private final Realm mRealm = Realm.getDefaultInstance();
    private final MutableLiveData<String> mAttachment = new MutableLiveData<>();
    private final MutableLiveData<String> mAttachmentAsPath = new MutableLiveData<>();
    private final MutableLiveData<Uri> mAttachmentAsUri = new MutableLiveData<>();
    private String mAttachmentBase64;

    private RealmResults<LookupItemContract> ticketTypeItems() {
        return mRealm.where(LookupItemContract.class)
                .equalTo("GroupName", SUPPORT_TICKET_TYPE_GROUP)
                .sort("SortOrder", Sort.ASCENDING)
                .findAll();
    }

    public String[] getTicketTypes() {
        List<String> names = new ArrayList<>();
        for (LookupItemContract item : ticketTypeItems()) {
            names.add(item.realmGet$Name());
        }
        return names.toArray(new String[0]);
    }

    /**
     * The distinct groups of the "group - type" names, in list order.
     */
    public String[] getTicketGroups() {
        List<String> groups = new ArrayList<>();
        for (String type : getTicketTypes()) {
            int separator = type.indexOf(GROUP_SEPARATOR);
            if (separator > 0 && !groups.contains(type.substring(0, separator))) {
                groups.add(type.substring(0, separator));
            }
        }
        return groups.toArray(new String[0]);
    }

    /**
     * The types of one group, without the "group" + separator prefix.
     */
    public String[] getTicketTypesByCategory(String group, String separator) {
        List<String> types = new ArrayList<>();
        String prefix = group + separator;
        for (String type : getTicketTypes()) {
            if (type.startsWith(prefix)) {
                types.add(type.substring(prefix.length()));
            }
        }
        return types.toArray(new String[0]);
    }

    public void setQueryType(String queryType) {
        mTicket.setQueryType(queryType);
    }

    public void setQueryDescription(String description) {
        mTicket.setDescription(description);
    }

    public LiveData<String> getAttachment() {
        return mAttachment;
    }

    public LiveData<String> getAttachmentAsPath() {
        return mAttachmentAsPath;
    }

    public LiveData<Uri> getAttachmentAsUri() {
        return mAttachmentAsUri;
    }

    /**
     * A picked image: shown from its Uri; its base64 content follows through setAttachment.
     */
    public void addAttachmentUri(Uri uri) {
        mAttachmentAsUri.setValue(uri);
    }

    public void setAttachment(String base64) {
        mAttachmentBase64 = base64;
    }

    /**
     * A camera thumbnail: kept and shown from its base64 content.
     */
    public void addAttachment(String base64) {
        mAttachmentBase64 = base64;
        mAttachment.setValue(base64);
    }

    /**
     * The code of the lookup item with the chosen name goes to the server, or the name itself
     * when no item has it.
     */
    private String queryTypeCode(String name) {
        LookupItemContract item = mRealm.where(LookupItemContract.class)
                .equalTo("GroupName", SUPPORT_TICKET_TYPE_GROUP)
                .equalTo("Name", name)
                .findFirst();
        return item != null && !StringHelper.isNullOrEmpty(item.realmGet$Code()) ? item.realmGet$Code() : name;
    }

    public LiveData<NetworkResponse<HttpResponseResult>> ticketCreate() {
        MutableLiveData<NetworkResponse<HttpResponseResult>> response = new MutableLiveData<>();
        Map<String, String> params = new HashMap<>();
        params.put("QueryType", queryTypeCode(mTicket.getQueryType()));
        params.put("Description", mTicket.getDescription());
        if (!StringHelper.isNullOrEmpty(mAttachmentBase64)) {
            params.put("PhotoData", mAttachmentBase64);
        }
        HttpClientHelper.POST(APIHelper.getBaseUrlWithPathString(SupportApiPaths.CREATE_SUPPORT_TICKET),
                APIHelper.appendDefaultParametersMap(params), result -> {
                    Exception failure = SupportApiPaths.failure(result);
                    response.setValue(failure == null ? NetworkResponse.success(result) : NetworkResponse.failure(failure));
                });
        return response;
    }

    /**
     * Stores the new ticket under the id the server gave it, as a logged ticket of this member
     * with the logged state's colour, so the list shows it before the next refresh.
     */
    public void ticketInsert(String operationIdentity) {
        SupportTicket ticket = new SupportTicket();
        ticket.setTicketGUID(operationIdentity);
        ticket.setQueryType(queryTypeCode(mTicket.getQueryType()));
        ticket.setDescription(mTicket.getDescription());
        ticket.setCreationDate(new Date());
        ticket.setState(TicketState.Logged.name());
        ticket.setStateId(TicketState.Logged.ordinal());
        ticket.setStateColor("9E9E9E");
        ticket.setContactGuid(AppData.getInstance().getContactGUID());
        ticket.setContactName(AppData.getInstance().getMemberName());
        ticket.setCustomerID(AppData.getInstance().getCustomerID());
        mRealm.executeTransaction(realm -> realm.copyToRealmOrUpdate(ticket));
    }

    @Override
    protected void onCleared() {
        super.onCleared();
        mRealm.close();
    }
}
