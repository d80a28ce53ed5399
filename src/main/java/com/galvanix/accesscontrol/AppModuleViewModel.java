package com.galvanix.accesscontrol;

import androidx.lifecycle.LiveData;
import androidx.lifecycle.MutableLiveData;
import androidx.lifecycle.ViewModel;

import com.galvanix.accesscontrol.api.auth.ClientConfigRepository;
import com.galvanix.accesscontrol.api.auth.RequestClientConfig;
import com.galvanix.accesscontrol.config.AppData;
import com.galvanix.accesscontrol.utils.SingleEvent;

import io.reactivex.disposables.CompositeDisposable;

/**
 * The main screen's app-wide state: it fetches the client config when created for a registered
 * user and reports a failure (an expired session arrives as a ServerMessageException with code
 * 702) as a single-use event.
 */
public class AppModuleViewModel extends ViewModel {

    private static final String TAG = "AppModuleViewModel";

    private final MutableLiveData<SingleEvent<Throwable>> mException = new MutableLiveData<>();
    private final CompositeDisposable mDisposable = new CompositeDisposable();
    private final ClientConfigRepository mRepository;

    public AppModuleViewModel() {
        this(new ClientConfigRepository(new RequestClientConfig()));
    }

    public AppModuleViewModel(ClientConfigRepository repository) {
        mRepository = repository;
        if (AppData.getInstance().getIsRegistered()) {
            refreshClientConfig();
        }
    }

    public LiveData<SingleEvent<Throwable>> onException() {
        return mException;
    }

    /**
     * Fetches the client config again; once stored, the application has the main screen rebuild
     * its tabs.
     */
    public void refreshClientConfig() {
        mDisposable.add(mRepository.refreshClientConfig().subscribe(config -> {
            AppModule.debug(TAG, "refreshClientConfig", "Client config updated.");
            AccessControlApplication.onClientConfigUpdated();
        }, throwable -> {
            AppModule.debug(TAG, "refreshClientConfig", "Failed: " + throwable);
            mException.postValue(new SingleEvent<>(throwable));
        }));
    }

    @Override
    protected void onCleared() {
        super.onCleared();
        mDisposable.dispose();
    }
}
