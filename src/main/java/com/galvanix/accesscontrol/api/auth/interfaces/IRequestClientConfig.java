/*
 * Fetches the client config as a result holding either the config or an exception.
 */
package com.galvanix.accesscontrol.api.auth.interfaces;

import com.galvanix.accesscontrol.api.auth.results.RequestClientConfigResult;

import io.reactivex.Single;

public interface IRequestClientConfig {
    Single<RequestClientConfigResult> requestClientConfig();
}
