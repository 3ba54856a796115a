/*
 * Shows one legal document inside an embedded WebView, or an error panel with an optional retry
 * when the document is unavailable, the page fails, or the renderer is lost. onCreate resolves the
 * document from the launching Intent, binds the toolbar, views and back handling, and then loads
 * the page. Two flags shared by the load, failure and client callbacks coordinate the UI:
 * mainFrameFailed keeps progress updates from hiding the error panel, and terminalFailure blocks
 * any further load. Each navigation is classified by LegalLinkPolicy, so only internal pages
 * render here while external links are handed to another app.
 */
package com.share.anyshare.it;

import android.annotation.SuppressLint;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.view.MenuItem;
import android.view.View;
import android.webkit.RenderProcessGoneDetail;
import android.webkit.WebChromeClient;
import android.webkit.WebResourceError;
import android.webkit.WebResourceRequest;
import android.webkit.WebResourceResponse;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import androidx.activity.OnBackPressedCallback;
import androidx.annotation.NonNull;
import androidx.annotation.RequiresApi;
import androidx.appcompat.app.ActionBar;
import androidx.appcompat.widget.Toolbar;

import com.share.anyshare.it.settings.legal.LegalDocument;
import com.share.anyshare.it.settings.legal.LegalLinkPolicy;

public final class LegalDocumentActivity extends BaseActivity {
	/**
	 * Carries the document key written by newIntent and read back through LegalDocument.fromKey in
	 * onCreate.
	 */
	public static final String EXTRA_DOCUMENT = "com.share.anyshare.it.extra.LEGAL_DOCUMENT";

	private LegalDocument document;
	private WebView webView;
	private ProgressBar progress;
	private View errorPanel;
	private TextView errorTitle;
	private TextView errorMessage;
	private TextView retryAction;
	/**
	 * Set by showFailure and cleared by loadDocument; while it is true, progress and page
	 * callbacks leave the spinner and the error panel alone.
	 */
	private boolean mainFrameFailed;
	/**
	 * True after a non-retryable failure; loadDocument then returns early, so a retry cannot act
	 * on a missing or released WebView.
	 */
	private boolean terminalFailure;

	public static Intent newIntent(Context context, LegalDocument document) {
		return new Intent(context, LegalDocumentActivity.class)
				.putExtra(EXTRA_DOCUMENT, document.key());
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// Must run before bindToolbar, which reads the title from document.
		document = LegalDocument.fromKey(getIntent().getStringExtra(EXTRA_DOCUMENT));
		setContentView(R.layout.legal_document);
		bindToolbar();
		bindViews();
		bindBackNavigation();

		// If the WebView could not be bound, loadDocument returns without loading and the renderer
		// failure panel stays shown.
		if (document.isAvailable()) {
			loadDocument();
		} else {
			showUnavailable();
		}
	}

	@Override
	protected void onResume() {
		super.onResume();
		// webView is null once released, so lifecycle forwarding is skipped after a renderer loss.
		if (webView != null) webView.onResume();
	}

	@Override
	protected void onPause() {
		if (webView != null) webView.onPause();
		super.onPause();
	}

	@Override
	protected void onDestroy() {
		// Also reached after onRenderProcessGone has already released the view; the null check in
		// releaseWebView makes this second call do nothing.
		releaseWebView();
		super.onDestroy();
	}

	@Override
	public boolean onOptionsItemSelected(@NonNull MenuItem item) {
		if (item.getItemId() == android.R.id.home) {
			finish();
			return true;
		}
		return super.onOptionsItemSelected(item);
	}

	private void bindToolbar() {
		Toolbar toolbar = findViewById(R.id.legal_toolbar);
		setSupportActionBar(toolbar);
		ActionBar actionBar = getSupportActionBar();
		if (actionBar != null) {
			actionBar.setDisplayShowHomeEnabled(true);
			actionBar.setDisplayHomeAsUpEnabled(true);
			actionBar.setTitle(document.titleResource());
		}
		toolbar.setNavigationIcon(R.drawable.ic_icon_back);
		toolbar.setNavigationOnClickListener(view -> finish());
	}

	private void bindViews() {
		progress = findViewById(R.id.legal_progress);
		errorPanel = findViewById(R.id.legal_error_panel);
		errorTitle = findViewById(R.id.legal_error_title);
		errorMessage = findViewById(R.id.legal_error_message);
		retryAction = findViewById(R.id.legal_retry);
		retryAction.setOnClickListener(view -> loadDocument());
		findViewById(R.id.legal_back).setOnClickListener(view -> finish());

		// If the lookup throws or yields null, a non-retryable renderer failure is shown and
		// configuration is skipped, so every later use of webView must check for null.
		try {
			webView = findViewById(R.id.legal_webview);
		} catch (RuntimeException e) {
			webView = null;
		}
		if (webView == null) {
			showFailure(getString(R.string.legal_renderer_failed_title),
					getString(R.string.legal_renderer_failed_message), false);
			return;
		}

		configureWebView(webView);
	}

	@SuppressLint("SetJavaScriptEnabled")
	private void configureWebView(WebView webView) {
		webView.setBackgroundColor(Color.WHITE);
		// The hardware layer is set only on Android 11 and newer.
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R) {
			webView.setLayerType(View.LAYER_TYPE_HARDWARE, null);
		}

		WebSettings settings = webView.getSettings();
		// JavaScript is enabled, while saved form data, saved passwords and file or content access
		// are all turned off.
		settings.setJavaScriptEnabled(true);
		settings.setSaveFormData(false);
		settings.setSavePassword(false);
		settings.setAllowFileAccess(false);
		settings.setAllowContentAccess(false);
		settings.setAllowFileAccessFromFileURLs(false);
		settings.setAllowUniversalAccessFromFileURLs(false);

		webView.setWebChromeClient(new WebChromeClient() {
			@Override
			public void onProgressChanged(WebView view, int newProgress) {
				// After a failure the spinner stays hidden; otherwise it shows until progress
				// reaches 100.
				if (mainFrameFailed) return;
				progress.setVisibility(newProgress >= 100 ? View.GONE : View.VISIBLE);
			}
		});
		// onRenderProcessGone exists only from Android 8.0, so the subclass that overrides it is
		// used only there.
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
			webView.setWebViewClient(new Api26LegalWebViewClient());
		} else {
			webView.setWebViewClient(new LegalWebViewClient());
		}
	}

	private void bindBackNavigation() {
		getOnBackPressedDispatcher().addCallback(this, new OnBackPressedCallback(true) {
			@Override
			public void handleOnBackPressed() {
				// Back steps through the WebView history first and closes the screen only when
				// there is no history left.
				if (webView != null && webView.canGoBack()) {
					webView.goBack();
				} else {
					finish();
				}
			}
		});
	}

	private void loadDocument() {
		// The guard also covers retry taps: nothing loads for an unavailable document, for a
		// released view, or after a terminal failure. The flags are then cleared so the new page's
		// callbacks can drive the spinner again.
		if (!document.isAvailable() || webView == null || terminalFailure) return;
		mainFrameFailed = false;
		terminalFailure = false;
		errorPanel.setVisibility(View.GONE);
		webView.setVisibility(View.VISIBLE);
		progress.setVisibility(View.VISIBLE);
		webView.loadUrl(document.url());
	}

	private void showUnavailable() {
		showFailure(getString(R.string.legal_terms_unavailable_title),
				getString(R.string.sl_settings_legal_terms_unavailable_message, "Share Lite"),
				false);
	}

	private void showLoadFailure() {
		showFailure(getString(R.string.legal_load_failed_title),
				getString(R.string.legal_load_failed_message), webView != null);
	}

	/**
	 * retryable sets both the retry button and terminalFailure; only showLoadFailure passes true,
	 * and only while a WebView exists.
	 */
	private void showFailure(CharSequence title, CharSequence message, boolean retryable) {
		mainFrameFailed = true;
		terminalFailure = !retryable;
		progress.setVisibility(View.GONE);
		// INVISIBLE rather than GONE keeps the WebView's layout space while the panel covers it.
		if (webView != null) webView.setVisibility(View.INVISIBLE);
		errorTitle.setText(title);
		errorMessage.setText(message);
		retryAction.setVisibility(retryable ? View.VISIBLE : View.GONE);
		errorPanel.setVisibility(View.VISIBLE);
	}

	private void openExternally(Uri uri) {
		try {
			startActivity(new Intent(Intent.ACTION_VIEW, uri));
		} catch (ActivityNotFoundException | SecurityException ignored) {
			Toast.makeText(this, R.string.legal_link_unavailable, Toast.LENGTH_SHORT).show();
		}
	}

	private void releaseWebView() {
		WebView current = webView;
		if (current == null) return;
		// The field is cleared first so lifecycle, back and load code see no view while it is
		// being torn down.
		webView = null;
		try {
			current.stopLoading();
			current.setWebChromeClient(null);
			// Replacing the clients stops further callbacks from reaching this activity during
			// stopLoading and destroy; runtime errors from an already dead renderer are ignored.
			current.setWebViewClient(new WebViewClient());
			current.removeAllViews();
			current.destroy();
		} catch (RuntimeException ignored) {
		}
	}

	private class LegalWebViewClient extends WebViewClient {
		@Override
		public boolean shouldOverrideUrlLoading(WebView view, WebResourceRequest request) {
			// INTERNAL links stay in the WebView by returning false. Returning true cancels the
			// load, either after an external handoff or after a toast for links with no allowed
			// destination.
			LegalLinkPolicy.Destination destination = LegalLinkPolicy.classify(request.getUrl().toString());
			if (destination == LegalLinkPolicy.Destination.INTERNAL) return false;
			if (destination == LegalLinkPolicy.Destination.EXTERNAL) {
				openExternally(request.getUrl());
			} else {
				Toast.makeText(LegalDocumentActivity.this, R.string.legal_link_unavailable, Toast.LENGTH_SHORT).show();
			}
			return true;
		}

		@Override
		public void onPageStarted(WebView view, String url, Bitmap favicon) {
			// Repeats the classification for loads that do not pass through
			// shouldOverrideUrlLoading, such as the initial loadUrl, and stops them before they
			// render.
			LegalLinkPolicy.Destination destination = LegalLinkPolicy.classify(url);
			if (destination != LegalLinkPolicy.Destination.INTERNAL) {
				view.stopLoading();
				progress.setVisibility(View.GONE);
				if (destination == LegalLinkPolicy.Destination.EXTERNAL) {
					openExternally(Uri.parse(url));
				} else {
					Toast.makeText(LegalDocumentActivity.this, R.string.legal_link_unavailable, Toast.LENGTH_SHORT).show();
				}
				return;
			}
			// An error panel that is already shown is left in place.
			if (!mainFrameFailed) {
				errorPanel.setVisibility(View.GONE);
				progress.setVisibility(View.VISIBLE);
			}
		}

		@Override
		public void onPageFinished(WebView view, String url) {
			if (!mainFrameFailed) progress.setVisibility(View.GONE);
		}

		@Override
		public void onReceivedError(WebView view, WebResourceRequest request, WebResourceError error) {
			// Subresource errors are ignored; only a main-frame failure replaces the page with the
			// retryable panel.
			if (request.isForMainFrame()) showLoadFailure();
		}

		@Override
		public void onReceivedHttpError(WebView view, WebResourceRequest request, WebResourceResponse errorResponse) {
			// Only main-frame responses at 400 or above count, so a 404 page shows the error panel
			// while a 404 image does not.
			if (request.isForMainFrame() && errorResponse.getStatusCode() >= 400) showLoadFailure();
		}
	}

	@RequiresApi(Build.VERSION_CODES.O)
	private final class Api26LegalWebViewClient extends LegalWebViewClient {
		@Override
		public boolean onRenderProcessGone(WebView view, RenderProcessGoneDetail detail) {
			releaseWebView();
			showFailure(getString(R.string.legal_renderer_failed_title),
					getString(R.string.legal_renderer_failed_message), false);
			return true;
		}
	}
}
