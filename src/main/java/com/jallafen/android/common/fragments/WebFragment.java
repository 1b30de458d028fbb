/*
 * Shows a web page in a WebView, starting from the URL passed as the "Url" argument, and sends the
 * signed-in user's token header when that URL lies under the configured web base URL.
 * AppWebViewClient decides where each clicked link goes. A RunKeeper callback starts a two-step
 * token exchange on background threads, resource links are downloaded and handed to an outside
 * viewer, outside http links open in another app, and other URLs go to NavigationMediator.
 * AppWebChromeClient opens a file picker and keeps its callback in a field, and onActivityResult
 * answers that callback and then clears it. The lifecycle methods pause, resume and destroy the
 * WebView and move cookies around the pause through FuzzyCookieMonster.
 */
package com.jallafen.android.common.fragments;

import android.content.ActivityNotFoundException;
import android.content.Intent;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.view.View;
import android.webkit.CookieManager;
import android.webkit.CookieSyncManager;
import android.webkit.MimeTypeMap;
import android.webkit.ValueCallback;
import android.webkit.WebChromeClient;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.Toast;

import androidx.core.content.FileProvider;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;
import com.jallafen.android.common.R;
import com.jallafen.android.common.activities.MainActivity;
import com.jallafen.android.common.app.Application;
import com.jallafen.android.common.fragments.settings.SettingsFragment;
import com.jallafen.android.common.models.User;
import com.jallafen.android.common.resources.HttpResourceDownloader;
import com.jallafen.android.common.services.Settings;
import com.jallafen.android.common.utils.FuzzyCookieMonster;
import com.jallafen.android.common.utils.NavigationMediator;
import com.lorretor.android.powerinflater.bundle.PIArg;
import com.lorretor.android.powerinflater.view.PIMethod;
import com.lorretor.android.powerinflater.view.PIView;
import com.lorretor.android.util.FZLog;
import com.google.android.gms.tagmanager.DataLayer;
import com.google.android.gms.tagmanager.TagManager;
import com.google.firebase.crashlytics.FirebaseCrashlytics;

import java.io.File;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.apache.http.HttpEntity;
import org.apache.http.HttpResponse;
import org.apache.http.NameValuePair;
import org.apache.http.client.HttpClient;
import org.apache.http.client.entity.UrlEncodedFormEntity;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.message.BasicNameValuePair;
import org.apache.http.util.EntityUtils;

public class WebFragment extends AppFragment {

    /**
     * Starting page, bound from the "Url" fragment argument and read once, by setupWebView.
     */
    @PIArg(argName = "Url")
    private String url;

    /**
     * Bound from the "RunKeeper" argument and false when that argument does not set it; only when
     * true does shouldOverrideUrlLoading look for the RunKeeper callback URL.
     */
    @PIArg(argName = "RunKeeper")
    private boolean isRunKeeper = false;
    /**
     * Set by authorizeUser after the RunKeeper user id has been fetched; from then on
     * onBackPressed stops stepping back through web history.
     */
    private boolean gotRunkeeperAuthToken = false;

    @PIView
    private WebView webView;

    private static final String TAG = "WebFragment";

    /**
     * Callback from onShowFileChooser, kept until onActivityResult delivers the picked files; null
     * while no picker is open.
     */
    private ValueCallback<Uri[]> filePathCallback;
    /**
     * Request code that ties a picker result back to filePathCallback.
     */
    public final static int REQUEST_SELECT_FILE = 100;

    public void onCreate(Bundle savedInstanceState) {
        // Set before super.onCreate so the setting is already in place while the base class runs
        // its own onCreate.
        setLoadArgs(true);
        super.onCreate(savedInstanceState);
        mLayout = R.layout.fragment_web;
    }

    @Override
    public void onActivityResult(final int requestCode, final int resultCode, final Intent intent) {
        // Results for other request codes are ignored, and so is a result that arrives when no
        // picker is waiting.
        if (requestCode != REQUEST_SELECT_FILE) return;
        if (this.filePathCallback == null) return;
        // parseResult returns null when the picker was cancelled, and passing that null still
        // completes the WebView's pending file request.
        Uri[] results = WebChromeClient.FileChooserParams.parseResult(resultCode, intent);
        this.filePathCallback.onReceiveValue(results);
        // Cleared so that a later result cannot answer the same callback twice.
        this.filePathCallback = null;
    }

    /**
     * Receives the WebView through PIMethod, then configures it, sets up cookies, installs both
     * clients and loads the starting URL; loadUrl depends on the webView field, so this must run
     * first.
     */
    @PIMethod
    private void setupWebView(WebView webView) {
        WebSettings settings = webView.getSettings();
        // Overview mode together with a wide viewport scales pages to fit the screen width, and
        // zoom works by pinch with no on-screen buttons.
        settings.setLoadWithOverviewMode(true);
        settings.setUseWideViewPort(true);
        settings.setBuiltInZoomControls(true);
        settings.setSupportZoom(true);
        settings.setDisplayZoomControls(false);
        settings.setJavaScriptEnabled(true);

        // DOM storage and the database API let the web pages keep their own state between loads.
        settings.setDomStorageEnabled(true);
        settings.setDatabaseEnabled(true);

        CookieSyncManager cookieSyncMngr = CookieSyncManager.createInstance(webView.getContext());

        CookieManager cookieManager = CookieManager.getInstance();
        // From API 21 third-party cookies must be turned on per WebView; earlier versions offer
        // only the global accept switch.
        if (Build.VERSION.SDK_INT >= 21) {
            cookieManager.setAcceptThirdPartyCookies(webView, true);
        } else {
            cookieManager.setAcceptCookie(true);
        }
        // Flushes the cookie settings through CookieSyncManager, which older platforms rely on.
        cookieSyncMngr.sync();

        webView.setWebViewClient(new AppWebViewClient());
        webView.setWebChromeClient(new AppWebChromeClient());
        // The loading indicator stays up until onPageFinished hides it.
        setShowLoad(true);
        loadUrl(this.url);
    }

    public void loadUrl(String url) {
        // A plain prefix test: a URL that begins with the base URL string gets the header, and the
        // same path on any other host does not.
        Boolean isBaseUrl = url.startsWith(Settings.webBaseUrl());
        // the auth token header is only sent to the app's own web pages
        User user = User.currentUser();
        Map<String, String> extraHeaders = new HashMap<>();

        if (isBaseUrl && user != null) {
            extraHeaders.put("API-TOKEN", user.getAuthToken());
        }

        // WebView sends these extra headers only with this request, not with pages that links load
        // later; the map is empty when no header applies.
        webView.loadUrl(url, extraHeaders);
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
    }

    public void onPause() {
        super.onPause();
        webView.onPause();
        // Pairs with asyncToWebview in onResume, so the two calls bracket the time the page is off
        // screen.
        FuzzyCookieMonster.webviewToAsync();
    }

    public void onResume() {
        webView.onResume();
        // The bottom bar is hidden while the web page is on screen.
        getMainActivity().hideBottomBar();
        FuzzyCookieMonster.asyncToWebview();
        super.onResume();

        // Records a screen view under TAG in the Tag Manager data layer and leaves the same name
        // as a Crashlytics breadcrumb.
        TagManager tagManager = TagManager.getInstance(getContext());
        DataLayer dataLayer = tagManager.getDataLayer();
        dataLayer.pushEvent("screenView", DataLayer.mapOf(
                "screenName", TAG
        ));

        FirebaseCrashlytics.getInstance().log(TAG);
    }

    @Override
    public void onDestroy() {
        if (webView != null) {
            // destroy frees the WebView's resources, and the field is cleared so the destroyed
            // view is not used again.
            webView.destroy();
            webView = null;
        }
        super.onDestroy();
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
    }

    /**
     * Returns true when the back press was used to step back in the page history; false lets the
     * activity handle it.
     */
    public boolean onBackPressed() {
        if (!gotRunkeeperAuthToken && webView.canGoBack()) {
            webView.goBack();
            return true;
        }
        return false;
    }

    /**
     * Tests run in a fixed order (RunKeeper callback, resource download, outside http link,
     * NavigationMediator), and the first match wins; returning false lets the WebView load the URL
     * itself.
     */
    private class AppWebViewClient extends WebViewClient {
        @Override
        public boolean shouldOverrideUrlLoading(WebView view, String url) {
            final String webBaseUrl = Settings.webBaseUrl();
            // The "code" query parameter goes to getAccessToken, and returning true keeps the
            // callback page from loading.
            if(isRunKeeper && url.startsWith(getString(R.string.RUNKEEPER_CALLBACK_URL))) {
                String code = Uri.parse(url).getQueryParameter("code");
                getAccessToken(code);
                return true;
            }

            if (url.startsWith(getString(R.string.url_resource_base))) {
                // The file name is the last path segment; a link ending in guides/plan.pdf is
                // saved as plan.pdf.
                final String fileName = Uri.parse(url).getLastPathSegment();
                new HttpResourceDownloader().download(getMainActivity(), url, fileName, new HttpResourceDownloader.Listener() {
                    @Override
                    public void onStartDownloading() {
                        setShowLoad(true);
                    }

                    @Override
                    public void onReceived(String path) {
                        setShowLoad(false);
                        // The download finishes later, so the file is shared only if the fragment
                        // is still attached to an activity.
                        if (getActivity() == null || !isAdded()) return;
                        // A FileProvider content URI, combined with the read-permission flag
                        // below, lets the chosen app read the downloaded file.
                        Uri contentUri = FileProvider.getUriForFile(getContext(), "com.affirmationgym.fatloss.own" + ".provider", new File(path));
                        String url2 = url;
                        // The type is worked out from the link's extension: plan.PDF gives pdf and
                        // then application/pdf, and an unknown extension also falls back to
                        // application/pdf.
                        String extension = MimeTypeMap.getFileExtensionFromUrl(url2).toLowerCase();
                        String mimeType = MimeTypeMap.getSingleton().getMimeTypeFromExtension(extension);
                        if (mimeType == null) mimeType = "application/pdf";

                        Intent intent = new Intent(Intent.ACTION_VIEW);
                        intent.setDataAndType(contentUri, mimeType);
                        // NO_HISTORY keeps the viewer activity out of the back stack once the user
                        // leaves it.
                        intent.setFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION | Intent.FLAG_ACTIVITY_NO_HISTORY);
                        startActivity(Intent.createChooser(intent, getString(R.string.pick_resource_application)));
                    }

                    @Override
                    public void onErrorReceived(Throwable error) {
                        setShowLoad(false);
                        // The error toast appears only while the fragment is attached and an error
                        // object exists.
                        if (getActivity() != null && isAdded() && error != null) {
                            Toast.makeText(getMainActivity(), error.getMessage(), Toast.LENGTH_SHORT).show();
                        }
                    }
                });
                return true;
            }
            else if (url.startsWith("http") && !url.startsWith(webBaseUrl)) {
                Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(url));
                startActivity(intent);
                return true;
            } else if (NavigationMediator.navigate((MainActivity) getActivity(), url, false)) {
                return true;
            }
            return false;
        }

        @Override
        public void onPageFinished(WebView view, String url) {
          // Hides the loading indicator that setupWebView and the download listener turned on.
          setShowLoad(false);
          view.invalidate();
        }
    }

    private class AppWebChromeClient extends WebChromeClient {

        @Override
        public boolean onShowFileChooser(WebView webView, ValueCallback<Uri[]> filePathCallback, WebChromeClient.FileChooserParams fileChooserParams) {

            WebFragment.this.filePathCallback = filePathCallback;

            Intent intent = fileChooserParams.createIntent();
            String[] types = fileChooserParams.getAcceptTypes();
            if (types.length > 1) {
                intent.setType("*/*");
                intent.putExtra(Intent.EXTRA_MIME_TYPES, types);
            }

            try {
                startActivityForResult(intent, WebFragment.REQUEST_SELECT_FILE);
            } catch (ActivityNotFoundException e) {
                WebFragment.this.filePathCallback = null;
                return false;
            }
            return true;
        }
    }

    /**
     * Trades the authorization code for an access token with a form POST on a new thread, stores
     * the token in the settings screen if that screen exists, and then hands the token to
     * authorizeUser.
     */
    private void getAccessToken(final String code) {

        // The code, client id, secret and callback URL go form-encoded in the POST body, not in
        // the URL, so they stay out of logged request lines.
        final String url = "https://runkeeper.com/apps/token";
        final List<NameValuePair> params = Arrays.<NameValuePair>asList(new BasicNameValuePair("grant_type", "authorization_code"), new BasicNameValuePair("code", code),
                new BasicNameValuePair("client_id", getString(R.string.RUNKEEPER_CLIENT_ID)), new BasicNameValuePair("client_secret", getString(R.string.RUNKEEPER_CLIENT_SECRET)), new BasicNameValuePair("redirect_uri", getString(R.string.RUNKEEPER_CALLBACK_URL)));

        new Thread(new Runnable(){
            public void run(){

                try {
                  setShowLoad(true);
                    HttpClient httpclient = new DefaultHttpClient();
                    HttpPost post = new HttpPost(url);
                    // The five parameters are form-encoded as UTF-8.
                    post.setEntity(new UrlEncodedFormEntity(params, "UTF-8"));
                    HttpResponse response = httpclient.execute(post);
                    HttpEntity entity = response.getEntity();

                    String results = EntityUtils.toString(entity);
                    JSONObject jObject = JSON.parseObject(results);
                    String accessToken = jObject.getString("access_token");

                    // The settings screen is found by its tag; if it is gone, the token is not
                    // stored, but authorizeUser still runs.
                    SettingsFragment fragment = (SettingsFragment)getFragmentManager().findFragmentByTag(getString(R.string.tag_settings));
                    if ( fragment != null ) {
                        fragment.setRKAccessToken(accessToken);
                    }

                    authorizeUser(accessToken);
                }
                catch (Exception e) {
                    // Any failure here, whether network, parsing or a missing field, is only
                    // logged, and authorizeUser is not reached.
                    FZLog.e(TAG, e.getMessage());
                }
            }
        }).start();
    }

    /**
     * Fetches the RunKeeper user with the bearer token on a new thread, stores the userID in the
     * settings screen, sets gotRunkeeperAuthToken and then closes this screen on the main thread
     * through handler.
     */
    private void authorizeUser(final String accessToken) {
        new Thread(new Runnable(){
            public void run(){
                try {
                    HttpClient client = new DefaultHttpClient();
                    HttpGet get = new HttpGet(Application.getResourceString(R.string.url_runkeeper_user));
                    get.addHeader("Accept", "application/vnd.com.runkeeper.user+json");
                    get.addHeader("Authorization", "Bearer " + accessToken);

                    HttpResponse response = client.execute(get);
                    HttpEntity entity = response.getEntity();

                    String results = EntityUtils.toString(entity);
                    JSONObject jObject = JSON.parseObject(results);
                    // getInteger gives null when the response has no userID field.
                    final Integer id = jObject.getInteger("userID");

                    SettingsFragment fragment = (SettingsFragment)getFragmentManager().findFragmentByTag(getString(R.string.tag_settings));
                    if ( fragment != null ) {
                        fragment.setRKId(id);
                    }
                    // Set before the back press posted below, so that this fragment's
                    // onBackPressed returns false and the activity's back handling runs instead of
                    // web history.
                    gotRunkeeperAuthToken = true;

                    if (getMainActivity() != null) {
                        // The posts go through handler, and they are skipped when no activity is
                        // attached.
                        handler.post(new Runnable() {
                            @Override
                            public void run() {
                              setShowLoad(false);
                                getMainActivity().onBackPressed();
                            }
                        });
                    }
                }
                catch (Exception e) {
                    FZLog.e(TAG, e.getMessage());
                    if (getMainActivity() != null) {
                        handler.post(new Runnable() {
                            @Override
                            public void run() {
                              setShowLoad(false);
                                // On failure, a generic RunKeeper error dialog replaces the
                                // closing of the screen.
                                getMainActivity().getDialogModule().makeDialog(getString(R.string.alert_runkeeper_error), getString(R.string.alert_generic_error_title), null);
                            }
                        });
                    }
                }
            }
        }).start();
    }
}
