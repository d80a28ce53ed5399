/*
 * Carries two streams as LiveData, routes and deep-link intents. Each post wraps its value in a
 * new SingleEvent so observers can tell a fresh item from one already handled, since LiveData
 * hands its last value again to each new observer.
 */
package com.galvanix.accesscontrol.models;

import android.content.Intent;

import androidx.lifecycle.LiveData;
import androidx.lifecycle.MutableLiveData;
import androidx.lifecycle.ViewModel;

import com.galvanix.accesscontrol.utils.DeepRoute;
import com.galvanix.accesscontrol.utils.SingleEvent;

/**
 * Activity-scoped router: MainActivity posts deep routes and deep-link intents, the tab modules
 * observe them.
 */
public class RouterViewModel extends ViewModel {

    private final MutableLiveData<SingleEvent<DeepRoute>> mRoute = new MutableLiveData<>();
    private final MutableLiveData<SingleEvent<Intent>> mDeepLink = new MutableLiveData<>();

    public void onRoute(DeepRoute route) {
        // Uses setValue, so posting must happen on the main thread.
        mRoute.setValue(new SingleEvent<>(route));
    }

    public LiveData<SingleEvent<DeepRoute>> onRoute() {
        return mRoute;
    }

    public void onDeepLink(Intent intent) {
        mDeepLink.setValue(new SingleEvent<>(intent));
    }

    public LiveData<SingleEvent<Intent>> onDeepLink() {
        return mDeepLink;
    }
}
