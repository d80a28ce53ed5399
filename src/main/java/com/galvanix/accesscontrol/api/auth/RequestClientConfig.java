/*
 * Asks the server for the client configuration and wraps its reply in a RequestClientConfigResult.
 * An empty form POST goes out through HttpClientHelper, and flatMap turns the HTTP result into a
 * Single. Server outcomes (success, expired session, any other return code) all arrive through
 * onSuccess inside the result object. Transport errors and a null result arrive through onError.
 * Callers therefore have to check both the error channel and the result's contents.
 */
package com.galvanix.accesscontrol.api.auth;

import com.galvanix.accesscontrol.api.auth.exceptions.ExpiredSessionException;
import com.galvanix.accesscontrol.api.auth.interfaces.IRequestClientConfig;
import com.galvanix.accesscontrol.api.auth.results.RequestClientConfigResult;
import com.galvanix.accesscontrol.lib.exceptions.InternalServerException;
import com.galvanix.openitemsdk.helpers.APIHelper;
import com.galvanix.openitemsdk.helpers.http.HttpClientHelper;

import io.reactivex.Single;
import io.reactivex.SingleEmitter;
import io.reactivex.SingleOnSubscribe;

import java.util.HashMap;
import java.util.Map;

public class RequestClientConfig implements IRequestClientConfig {

    private static final String TAG = "RequestClientConfig";

    @Override
    public Single<RequestClientConfigResult> requestClientConfig() {
        // The path is joined onto the base URL that APIHelper holds.
        String url = APIHelper.getBaseUrlWithPathString("/Contacts/GetContactByDeviceToken");
        // No form fields are added, so the POST body is empty.
        Map<String, String> params = new HashMap<>();

        return HttpClientHelper.volleyPOSTFormDataWithObservable(url, params)
                .flatMap(
                        result -> {

                            return Single.create(
                                    new SingleOnSubscribe<RequestClientConfigResult>() {
                                        @Override
                                        public void subscribe(SingleEmitter<RequestClientConfigResult> e) throws Exception {
                                            // A null result becomes an InternalServerException, so
                                            // its fields are never read.
                                            if(result != null) {
                                                if(result.Error == null) {
                                                    int returnCode = result.getReturnCode();
                                                    String serverMessage = result.getMessage();
                                                    // Return code 200 is the only success, and the JSON
                                                    // body is handed to the result.
                                                    if (returnCode == 200) {
                                                        e.onSuccess(new RequestClientConfigResult(result.JSONObjectResult));
                                                    } else if(returnCode == ClientConfigRepository.EXPIRED_SESSION) {
                                                        // 702: session has expired
                                                        e.onSuccess(new RequestClientConfigResult(new ExpiredSessionException(serverMessage)));
                                                    } else {
                                                        // Any other code keeps the server's message in a
                                                        // plain Exception, which is still delivered as a
                                                        // success value rather than as an error.
                                                        e.onSuccess(new RequestClientConfigResult(new Exception(serverMessage)));
                                                    }
                                                } else {
                                                    // Transport-level errors from the HTTP helper are
                                                    // passed on unchanged through the error channel.
                                                    e.onError(result.Error);
                                                }
                                            } else {
                                                e.onError(new InternalServerException("NullResultException"));
                                            }
                                        }
                                    }
                            );
                        }
                );
    }
}
