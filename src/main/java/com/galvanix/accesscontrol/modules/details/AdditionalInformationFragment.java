/*
 * Builds a fresh WebView on each onCreateView, with JavaScript on, and loads the
 * additional-information link from AppData.
 */
package com.galvanix.accesscontrol.modules.details;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import androidx.fragment.app.Fragment;

import com.galvanix.accesscontrol.config.AppData;

/**
 * Shows the configured link (getMobileAppAdditionalInformationLink) in a WebView.
 */
public class AdditionalInformationFragment extends Fragment {

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        WebView webView = new WebView(inflater.getContext());
        webView.getSettings().setJavaScriptEnabled(true);
        // With a WebViewClient set, links followed in the page load inside this view instead of
        // being handed to another app.
        webView.setWebViewClient(new WebViewClient());
        webView.loadUrl(AppData.getInstance().getMobileAppAdditionalInformationLink());
        return webView;
    }
}
