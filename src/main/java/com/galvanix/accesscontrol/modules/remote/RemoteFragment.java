/*
 * Shows a single status line for the remote tab. Once its view exists it watches the activity's
 * RouterViewModel, claims any unhandled route tagged with this module's tag, and posts that
 * route's url to the server, replacing the line with the reply.
 */
package com.galvanix.accesscontrol.modules.remote;

import android.net.Uri;
import android.os.Bundle;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.fragment.app.Fragment;
import androidx.lifecycle.ViewModelProviders;

import com.galvanix.accesscontrol.R;
import com.galvanix.accesscontrol.models.RouterViewModel;
import com.galvanix.accesscontrol.utils.DeepRoute;
import com.galvanix.openitemsdk.helpers.APIHelper;
import com.galvanix.openitemsdk.helpers.http.HttpClientHelper;

import java.util.HashMap;

/**
 * The remote tab. A pulse route (a scanned or tapped Cases/Pulse link) opens its gate through the
 * server and shows the server's answer.
 */
public class RemoteFragment extends Fragment {

    private TextView mStatus;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        mStatus = new TextView(inflater.getContext());
        mStatus.setGravity(Gravity.CENTER);
        mStatus.setText(RemoteModule.getInstance().getTag(inflater.getContext()));
        return mStatus;
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        ViewModelProviders.of(requireActivity()).get(RouterViewModel.class).onRoute().observe(getViewLifecycleOwner(), event -> {
            DeepRoute route = event.peek();
            // getTag reads the QR flag at each event, so only routes whose tag equals the current
            // title string are claimed; others stay unhandled.
            if (!event.isHandled() && RemoteModule.getInstance().getTag(requireContext()).equals(route.getTag())) {
                // The route is taken with getEvent, not just peeked, before the request starts.
                event.getEvent();
                pulse(route.getDetails().get("url"));
            }
        });
    }

    /**
     * The link's path from Cases/Pulse on, and its query, are sent to this app's server.
     */
    private void pulse(String url) {
        mStatus.setText(R.string.remote_pulse_sent);
        Uri link = Uri.parse(url);
        String path = link.getEncodedPath();
        // Example: a link with path /app/Cases/Pulse/7 and query g=2 becomes the base URL joined
        // with Cases/Pulse/7, then ?g=2; default parameters are appended and an empty form is
        // posted.
        String target = APIHelper.getBaseUrlWithPathString(path.substring(path.indexOf("Cases/Pulse")))
                + (link.getEncodedQuery() == null ? "" : "?" + link.getEncodedQuery());
        HttpClientHelper.volleyPOST(APIHelper.appendDefaultParameters(target), new HashMap<>(), result -> {
            // The reply can arrive after the fragment has left, when getString and the view are no
            // longer usable.
            if (!isAdded())
                return;
            String message = result.getMessage();
            // An empty server message with an error falls back to the error's message, then to the
            // generic failure text.
            if (result.Error != null && message.isEmpty())
                message = result.Error.getMessage() != null ? result.Error.getMessage() : getString(R.string.remote_pulse_failed);
            mStatus.setText(message);
        });
    }
}
