/*
 * Shows the terms-and-conditions page, whose URL is read from the app settings, in a WebView and
 * sets the activity title from the mode argument. newInstance stores the title and mode, and
 * onCreateView loads the page once the layout is inflated.
 */
package com.callalix.mcc.Fragments;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import com.callalix.mcc.Utils.AppUtils;
import com.talsatix.crs.Models.AppSettings;
import com.talsatix.crs.R;

public class WebViewFragment extends BaseFragment  {
    AppSettings appSettings;
    private WebView webView;
    boolean loadingFinished = false;
    boolean redirect = false;

    public static WebViewFragment newInstance(String title, int current_mode) {
        WebViewFragment myFragment = new WebViewFragment();
        Bundle args = new Bundle();
        args.putString("title", title);
        args.putInt("current_mode", current_mode);
        myFragment.setArguments(args);
        return myFragment;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        super.onCreateView(inflater, container, savedInstanceState);

        View mView = inflater.inflate(R.layout.fragment_web_view, container, false);
        getArguments().getString("title");
        // A missing "current_mode" argument yields 0, which is then passed to getTitle.
        int mode = getArguments().getInt("current_mode");

        getActivity().setTitle(getTitle(mode));
        webView = mView.findViewById(R.id.webview);
        // A plain WebViewClient keeps link navigation inside this WebView instead of handing it to
        // an external browser.
        webView.setWebViewClient(new WebViewClient());
        appSettings = AppUtils.getSettings(getActivity());
        // The settings are read here rather than in onCreate, so the URL comes from the settings
        // at the time the view is created.
        webView.loadUrl(appSettings.getTermsConditionUrl());
        webView.getSettings().setJavaScriptEnabled(true);

        return mView;
    }

}
