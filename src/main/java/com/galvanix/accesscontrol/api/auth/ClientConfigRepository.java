package com.galvanix.accesscontrol.api.auth;

import com.galvanix.accesscontrol.api.auth.exceptions.ExpiredSessionException;
import com.galvanix.accesscontrol.api.auth.interfaces.IRequestClientConfig;
import com.galvanix.accesscontrol.config.AppData;
import com.galvanix.accesscontrol.lib.exceptions.ServerMessageException;

import io.reactivex.Single;

import org.json.JSONObject;

/**
 * Fetches the client config and keeps it in AppData. An expired session becomes a
 * ServerMessageException with code 702, any other refusal is passed on as it is.
 */
public class ClientConfigRepository {

    public static final int EXPIRED_SESSION = 702;

    private final IRequestClientConfig mRequest;

    public ClientConfigRepository(IRequestClientConfig request) {
        mRequest = request;
    }

    public Single<JSONObject> refreshClientConfig() {
        return mRequest.requestClientConfig().flatMap(result -> {
            Throwable exception = result.getException();
            if (exception instanceof ExpiredSessionException)
                return Single.error(new ServerMessageException(EXPIRED_SESSION, exception.getMessage()));
            if (exception != null)
                return Single.error(exception);
            JSONObject config = result.getClientConfig();
            AppData.getInstance().setContactByDeviceTokenResult(config);
            return Single.just(config);
        });
    }
}
