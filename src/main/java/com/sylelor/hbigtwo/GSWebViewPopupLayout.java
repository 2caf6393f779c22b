package com.sylelor.hbigtwo;

import android.content.Context;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.Button;
import android.widget.FrameLayout;

/**
 * A popup over the shop: a web view with a close button in its top right corner.
 */
public class GSWebViewPopupLayout extends FrameLayout {
	private final WebView mWebView;
	private final Button mCloseButton;

	public GSWebViewPopupLayout(Context context) {
		super(context);
		mWebView = new WebView(context);
		mWebView.getSettings().setJavaScriptEnabled(true);
		// A plain WebViewClient keeps links loading in this view instead of handing them to a
		// browser.
		mWebView.setWebViewClient(new WebViewClient());
		addView(mWebView, new LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
		mCloseButton = new Button(context);
		mCloseButton.setText("X");
		// Added after the web view, so it draws on top of it.
		addView(mCloseButton, new LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT,
				android.view.Gravity.TOP | android.view.Gravity.RIGHT));
	}

	/** Hands this popup's web view to a page's window.open. */
	public void setWebViewTransport(WebView.WebViewTransport transport, OnClickListener closeListener) {
		// The transport's message must still be sent for window.open to get this view.
		transport.setWebView(mWebView);
		mCloseButton.setOnClickListener(closeListener);
	}

	public void setWebViewURL(String url, OnClickListener closeListener) {
		mWebView.loadUrl(url);
		mCloseButton.setOnClickListener(closeListener);
	}
}
