/*
 * Hosts one WebView page behind a privacy gate, gives trusted pages a JSON message bridge, and
 * answers each bridge request with a native job. onCreate builds the root and error views and
 * registers every result launcher, then either starts the shell or shows the privacy dialog.
 * startShell builds the helpers, picks a bridge mode from WebView features, watches connectivity,
 * and loads the config or shows the error page. Page messages go through handleBridgeMessage and
 * dispatch. Replies go back through sendSuccess and sendError, which post to the UI thread. The
 * pending* fields hold the single outstanding selection, permission or dialog request, and
 * cancelPending and clearPending reset them.
 */
package com.yyt.cewei.yyt;

import android.Manifest;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.graphics.Color;
import android.location.Location;
import android.location.LocationManager;
import android.media.MediaScannerConnection;
import android.net.ConnectivityManager;
import android.net.Network;
import android.net.NetworkCapabilities;
import android.net.NetworkRequest;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.provider.CalendarContract;
import android.provider.ContactsContract;
import android.telephony.PhoneNumberUtils;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.CookieManager;
import android.webkit.ValueCallback;
import android.webkit.WebChromeClient;
import android.webkit.WebSettings;
import android.webkit.WebStorage;
import android.webkit.WebView;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import androidx.activity.ComponentActivity;
import androidx.activity.result.ActivityResultLauncher;
import androidx.activity.result.contract.ActivityResultContracts;
import androidx.core.content.ContextCompat;
import androidx.core.content.FileProvider;
import androidx.core.view.ViewCompat;
import androidx.core.view.WindowCompat;
import androidx.webkit.WebMessagePortCompat;
import androidx.webkit.WebViewCompat;
import androidx.webkit.WebViewFeature;

import app.bridge.AsyncTaskRunner;
import app.bridge.BridgeCallTask;
import app.bridge.BridgeChromeClient;
import app.bridge.BridgeInjectCallback;
import app.bridge.BridgeWebViewClient;
import app.bridge.CalendarService;
import app.bridge.CameraPermissionTask;
import app.bridge.CancelListener;
import app.bridge.ConfigResultCallback;
import app.bridge.DebugLog;
import app.bridge.DeferredCallbackRunnable;
import app.bridge.DialogClickListener;
import app.bridge.ErrorReportTask;
import app.bridge.MainActivityActions;
import app.bridge.MainActivityHandler;
import app.bridge.MarketLinkClickListener;
import app.bridge.NativeActionTask;
import app.bridge.NativeEventDispatcher;
import app.bridge.NetworkStateCallback;
import app.bridge.PendingSelection;
import app.bridge.SelectionKind;
import app.bridge.SingleLocationListener;
import app.bridge.TouchFlagListener;
import app.bridge.UiDispatchRunnable;
import app.bridge.ViewClickListener;
import app.bridge.WebResetCallback;
import app.bridge.WechatLaunchTask;
import app.bridge.WechatShareTask;
import app.bridge.WecomShareTask;
import app.pending.PendingRequest;
import app.pending.PendingRequests;
import app.result.SafeLazy;
import app.result.Success;
import app.wecom.share.AudioRecorder;
import app.wecom.share.ScanCompletionListener;
import app.wecom.share.SharedFileStore;
import app.wecom.share.ShellConfig;
import app.wecom.share.WeChatShare;
import app.wecom.share.WeComShareHelper;
import app.wecom.share.WebMessageSupport;
import com.journeyapps.barcodescanner.ScanContract;
import com.tencent.mm.opensdk.constants.ConstantsAPI;
import com.tencent.mm.opensdk.modelbase.BaseResp;
import com.tencent.mm.opensdk.modelbiz.WXLaunchMiniProgram;
import com.tencent.mm.opensdk.modelmsg.SendAuth;
import functions.BridgeCall;
import functions.ValueHandler;
import kotlin.io.FilesKt;
import text.Hosts;

import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.LinkedHashSet;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicReference;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * The shell: a WebView on the configured origin, the native bridge it injects into trusted pages,
 * and the native jobs that answer the bridge.
 */
public class MainActivity extends ComponentActivity {
    /** Preference files that "clear data" wipes. */
    public static final Set<String> SESSION_KEYS =
        Collections.unmodifiableSet(new LinkedHashSet<>(Arrays.asList("calendar.events", "permission.denials")));
    /** The live instance, for the WeChat entry activities. */
    public static MainActivity current;

    /**
     * onCreate skips the privacy dialog only when the "version" stored in the "privacy"
     * preferences equals this string. Changing it makes users whose stored value differs see the
     * dialog again.
     */
    private static final String PRIVACY_VERSION = "2026-10-13";
    /**
     * All four calendar.* actions in dispatch request this same pair of permissions.
     */
    private static final String[] CALENDAR_PERMISSIONS = {Manifest.permission.READ_CALENDAR, Manifest.permission.WRITE_CALENDAR};

    // Views and page state
    public FrameLayout rootView;
    /**
     * Stays null until the first loadUrl. loadUrl, reloadWebView and recreateWebView each branch
     * on it.
     */
    public WebView webView;
    public LinearLayout errorView;
    public Dialog activeDialog;
    public CancelListener cancelCallback;
    /**
     * Ports used by the port-based bridge. closePorts closes each one and empties the list.
     */
    public final ArrayList<WebMessagePortCompat> messagePorts = new ArrayList<>();
    /**
     * Set once in startShell from the WebView features. While it is UNSUPPORTED, the error page
     * adds an update-WebView button.
     */
    public WebMessageSupport bridgeMode = WebMessageSupport.UNSUPPORTED;
    /**
     * A fresh random value for each activity instance. handleBridgeMessage drops messages whose
     * "session" differs, and onWechatResponse ignores pending requests registered under another
     * token.
     */
    public String sessionToken = UUID.randomUUID().toString();
    /**
     * handleStartupMessage accepts a report only when its "navigation" equals this value.
     */
    public String navigationId = UUID.randomUUID().toString();
    public String navigationReason = "startup";
    public boolean startupReported;
    public String currentUrl;
    /**
     * The URL being loaded. loadUrl, createWebView and a non-null showErrorPage url set it, and
     * refreshPageState clears it once pageLoaded is true.
     */
    public String pendingUrl;
    public boolean loadFailed;
    public boolean pageLoaded;
    public String lastError;
    /**
     * refreshPageState reads this flag to decide whether the error view or the WebView is visible.
     */
    public boolean errorPageShown;
    public boolean retryScheduled;
    /**
     * While true, refreshPageState switches to the network error page if it is not already shown.
     */
    public boolean offline;
    public boolean navigating;
    public boolean retrying;
    public long retryDelayMs;
    public long lastReloadAt;
    public boolean clearing;
    public boolean uiReady;
    public boolean bridgeAttached;
    public boolean bridgeReady;
    public boolean injecting;
    /**
     * Counts load attempts. loadUrl on an existing view, createWebView and reloadWebView each add
     * one.
     */
    public long loadCount;
    public long resetAtMillis;
    /**
     * These insets become the root view's top and bottom padding in applySystemBarInsets.
     */
    public int statusBarInset;
    public int navigationBarInset;

    // Config and network
    public boolean configReady;
    public boolean configRequested;
    public boolean configLoading;
    public boolean configFromReconnect;
    public boolean usingFallbackConfig;
    public boolean restartPending;
    public boolean reloadWhenOnline;
    public boolean recoveryStarted;
    public boolean networkAvailable;
    /**
     * A LinkedHashSet keeps networks unique and in arrival order. startShell seeds it with the
     * active network when online.
     */
    public final LinkedHashSet<Network> availableNetworks = new LinkedHashSet<>();
    /**
     * Non-null only between registration in startShell and onDestroy. If the privacy dialog path
     * never reaches startShell, it stays null and onDestroy skips the unregister.
     */
    private NetworkStateCallback networkCallback;

    // Parts
    public SharedFileStore files;
    public AudioRecorder audioRecorder;
    public WeChatShare wechatManager;
    public WeComShareHelper wecomManager;
    public CalendarService calendarService;
    public ShellConfig shellEnvironment;
    /**
     * onDestroy removes location updates for this listener and then nulls it.
     */
    public SingleLocationListener locationListener;
    /**
     * The value is computed on first use. permissionPrefs casts it to SharedPreferences, where the
     * camera denial flag is stored.
     */
    private final SafeLazy permissionDenials = new SafeLazy(new MainActivityActions(this, 4));

    // Pending requests
    public PendingSelection pendingSelection;
    /**
     * Kept as an empty array rather than null, and clearPending resets it to an empty array again.
     */
    public String[] pendingPermissions = new String[0];
    /**
     * The callbackId and action of the request waiting on a permission result. Both are cleared
     * when that result arrives.
     */
    public String pendingPermissionCallbackId;
    public BridgeCall pendingPermissionAction;
    public String pendingDialogRequestId;
    public BridgeCall pendingDialogCallback;
    public boolean cameraPermissionPending;
    public boolean cameraRequested;
    public boolean cameraRationale;
    public boolean pendingChooserCamera;
    /**
     * The chooser photo file and its content URI are set together just before the chooser camera
     * launches.
     */
    public File chooserCameraFile;
    public Uri chooserCameraUri;
    public File capturePhotoFile;
    /**
     * The WebView file chooser callback. clearFileChooser takes it out of the field before
     * answering, so it is answered at most once.
     */
    public ValueCallback<Uri[]> fileChooserCallback;

    // Launchers
    public ActivityResultLauncher<Uri> chooserCameraLauncher;
    public ActivityResultLauncher<String> chooserCameraPermissionLauncher;
    public ActivityResultLauncher<Intent> contactPickerLauncher;
    public ActivityResultLauncher<Uri> takePictureLauncher;
    public ActivityResultLauncher<com.journeyapps.barcodescanner.ScanOptions> scanLauncher;
    public ActivityResultLauncher<String[]> permissionRequester;
    public ActivityResultLauncher<String> contentLauncher;
    public ActivityResultLauncher<String> multipleContentsLauncher;
    public ActivityResultLauncher<Intent> fileChooserLauncher;
    public ActivityResultLauncher<Intent> imageChooserLauncher;
    public ActivityResultLauncher<String> cameraPermissionRequester;

    /**
     * Result launchers are registered here because the Activity Result API requires registration
     * before the activity is started.
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // A static reference for other activities. onDestroy clears it only if it still points to
        // this instance.
        current = this;
        // With decor fitting off, content draws behind the system bars. The insets listener then
        // supplies padding instead.
        WindowCompat.setDecorFitsSystemWindows(getWindow(), false);
        rootView = new FrameLayout(this);
        ViewCompat.setOnApplyWindowInsetsListener(rootView, new MainActivityHandler(this, 5));
        errorView = new LinearLayout(this);
        errorView.setOrientation(LinearLayout.VERTICAL);
        errorView.setGravity(Gravity.CENTER);
        errorView.setBackgroundColor(Color.WHITE);
        errorView.setVisibility(View.GONE);
        // The error view is added first. createWebView later inserts the WebView at index 0, so
        // the error view stays on top when visible.
        rootView.addView(errorView, new FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
        setContentView(rootView);

        // There are two TakePicture launchers with different handlers: this one for the web file
        // chooser, and takePictureLauncher for bridge photo jobs.
        chooserCameraLauncher = registerForActivityResult(new ActivityResultContracts.TakePicture(), new MainActivityHandler(this, 0));
        chooserCameraPermissionLauncher = registerForActivityResult(new ActivityResultContracts.RequestPermission(), new MainActivityHandler(this, 1));
        contactPickerLauncher = registerForActivityResult(new ActivityResultContracts.StartActivityForResult(), new MainActivityHandler(this, 2));
        takePictureLauncher = registerForActivityResult(new ActivityResultContracts.TakePicture(), new MainActivityHandler(this, 3));
        scanLauncher = registerForActivityResult(new ScanContract(), new MainActivityHandler(this, 8));
        permissionRequester = registerForActivityResult(new ActivityResultContracts.RequestMultiplePermissions(), new MainActivityHandler(this, 10));
        contentLauncher = registerForActivityResult(new ActivityResultContracts.GetContent(), new MainActivityHandler(this, 11));
        multipleContentsLauncher = registerForActivityResult(new ActivityResultContracts.GetMultipleContents(), new MainActivityHandler(this, 12));
        fileChooserLauncher = registerForActivityResult(new ActivityResultContracts.StartActivityForResult(), new MainActivityHandler(this, 13));
        imageChooserLauncher = registerForActivityResult(new ActivityResultContracts.StartActivityForResult(), new MainActivityHandler(this, 14));
        // Camera permission results for bridge jobs go to onCameraPermissionResult. The file
        // chooser's camera permission uses chooserCameraPermissionLauncher instead.
        cameraPermissionRequester = registerForActivityResult(new ActivityResultContracts.RequestPermission(), this::onCameraPermissionResult);

        // Comparing from the constant side handles a missing stored value, which is null and so
        // leads to the dialog.
        if (PRIVACY_VERSION.equals(getSharedPreferences("privacy", MODE_PRIVATE).getString("version", null))) {
            startShell();
        } else {
            showPrivacyDialog();
        }
    }

    /**
     * The dialog cannot be cancelled, so it closes only through one of its three buttons. It goes
     * through showDialog so that activeDialog tracks it.
     */
    public void showPrivacyDialog() {
        AlertDialog dialog = new AlertDialog.Builder(this)
            .setTitle("隐私政策")
            .setMessage("欢迎使用。请阅读并同意《隐私政策》后继续。扫码、拍照、录音、通讯录、日历、定位和文件功能只在你使用时申请对应权限。")
            .setNeutralButton("查看隐私政策", new DialogClickListener(0, this))
            .setNegativeButton("不同意", new DialogClickListener(1, this))
            .setPositiveButton("同意", new DialogClickListener(2, this))
            .setCancelable(false)
            .create();
        showDialog(dialog);
    }

    /**
     * Within this method acceptance only clears activeDialog and logs. It neither saves the
     * version nor calls startShell.
     */
    public void onPrivacyAccepted() {
        activeDialog = null;
        DebugLog.INSTANCE.log("privacy.accepted version=" + PRIVACY_VERSION);
    }

    /**
     * The file store is created first because the recorder and both share helpers take it in their
     * constructors.
     */
    public void startShell() {
        files = new SharedFileStore(this);
        files.deleteStale(new ArrayList<>());
        audioRecorder = new AudioRecorder(this, files, new MainActivityHandler(this, 4));
        wechatManager = new WeChatShare(this, files);
        wecomManager = new WeComShareHelper(this, files);
        calendarService = new CalendarService(this);
        shellEnvironment = new ShellConfig(this);
        // Prefers the web message listener. It falls back to message ports only when channel
        // creation and message posting are both supported, and otherwise the bridge is
        // unsupported.
        if (WebViewFeature.isFeatureSupported(WebViewFeature.WEB_MESSAGE_LISTENER)) {
            bridgeMode = WebMessageSupport.WEB_MESSAGE_LISTENER;
        } else if (WebViewFeature.isFeatureSupported(WebViewFeature.CREATE_WEB_MESSAGE_CHANNEL)
            && WebViewFeature.isFeatureSupported(WebViewFeature.POST_WEB_MESSAGE)) {
            bridgeMode = WebMessageSupport.WEB_MESSAGE_PORT;
        } else {
            bridgeMode = WebMessageSupport.UNSUPPORTED;
        }
        ConnectivityManager connectivity = getSystemService(ConnectivityManager.class);
        networkCallback = new NetworkStateCallback(this);
        // The callback receives changes for networks with internet capability until onDestroy
        // unregisters it.
        connectivity.registerNetworkCallback(
            new NetworkRequest.Builder().addCapability(NetworkCapabilities.NET_CAPABILITY_INTERNET).build(), networkCallback);
        Network active = connectivity.getActiveNetwork();
        android.net.NetworkInfo info = connectivity.getActiveNetworkInfo();
        // The shell counts as online only when there is an active network and its NetworkInfo
        // reports connected.
        networkAvailable = active != null && info != null && info.isConnected();
        if (networkAvailable) {
            availableNetworks.add(active);
        }
        DebugLog.INSTANCE.log("shell.start mode=" + bridgeMode + " online=" + networkAvailable);
        // The config loads asynchronously only when online. Offline, the network error page opens
        // at the configured origin, which also sets reloadWhenOnline.
        if (networkAvailable) {
            configRequested = true;
            configLoading = true;
            shellEnvironment.loadConfigAsync(new MainActivityHandler(this, 6));
        } else {
            showErrorPage(shellEnvironment.getEnvConfig().webOrigin, true);
        }
    }

    /**
     * Marks the config as ready. The first call builds the WebView, and later calls reuse it,
     * recording the URL and counting the load.
     */
    public void loadUrl(String url) {
        configReady = true;
        if (webView == null) {
            createWebView(url);
        } else {
            pendingUrl = url;
            loadCount++;
            webView.loadUrl(url);
        }
    }

    /**
     * JavaScript and DOM storage are on, file and content access are off, and mixed content is
     * never allowed.
     */
    public void createWebView(String url) {
        WebView view = new WebView(this);
        WebSettings settings = view.getSettings();
        settings.setJavaScriptEnabled(true);
        settings.setDomStorageEnabled(true);
        settings.setAllowFileAccess(false);
        settings.setAllowContentAccess(false);
        settings.setMixedContentMode(WebSettings.MIXED_CONTENT_NEVER_ALLOW);
        view.setWebViewClient(new BridgeWebViewClient(this));
        view.setWebChromeClient(new BridgeChromeClient(this));
        if (bridgeMode == WebMessageSupport.WEB_MESSAGE_LISTENER) {
            // The allowed-origin set holds only the origin of the URL loaded first. Frames from
            // other origins do not receive the YYTNative or YYTStartup objects.
            Set<String> origins = Collections.singleton(originOf(Uri.parse(url)));
            WebViewCompat.addWebMessageListener(view, "YYTNative", origins,
                (source, message, origin, mainFrame, reply) -> handleBridgeMessage(message.getData() == null ? "" : message.getData()));
            WebViewCompat.addWebMessageListener(view, "YYTStartup", origins,
                (source, message, origin, mainFrame, reply) -> handleStartupMessage(message.getData() == null ? "" : message.getData()));
        }
        webView = view;
        pendingUrl = url;
        // Index 0 places the WebView beneath the error view in the same FrameLayout.
        rootView.addView(view, 0, new FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
        loadCount++;
        view.loadUrl(url);
    }

    /**
     * With no view yet, this loads the configured origin instead. Otherwise it reloads the current
     * page and counts the load.
     */
    public void reloadWebView() {
        if (webView == null) {
            loadUrl(shellEnvironment.getEnvConfig().webOrigin);
            return;
        }
        loadCount++;
        webView.reload();
    }

    /**
     * Ports belong to the old page, so they are closed before that view is removed and destroyed.
     * createWebView then adds fresh listeners to the new view.
     */
    public void recreateWebView() {
        closePorts();
        if (webView != null) {
            rootView.removeView(webView);
            webView.destroy();
            webView = null;
        }
        createWebView(shellEnvironment.getEnvConfig().webOrigin);
    }

    /** Shows the page or the error view, whichever the state calls for. */
    public void refreshPageState() {
        if (offline && !errorPageShown) {
            showErrorPage(currentUrl, true);
            return;
        }
        if (pageLoaded) {
            pendingUrl = null;
        }
        errorView.setVisibility(errorPageShown ? View.VISIBLE : View.GONE);
        if (webView != null) {
            webView.setVisibility(errorPageShown ? View.INVISIBLE : View.VISIBLE);
        }
    }

    /**
     * Records failure state, rebuilds the error view's children from scratch so repeated calls do
     * not stack buttons, and then updates visibility. A null url keeps the previous pendingUrl.
     */
    public void showErrorPage(String url, boolean networkError) {
        DebugLog.INSTANCE.log("error.page network=" + networkError + " url=" + url);
        lastError = networkError ? "network" : "page";
        errorPageShown = true;
        loadFailed = true;
        pageLoaded = false;
        if (url != null) {
            pendingUrl = url;
        }
        // Only network errors arm reloadWhenOnline and reset recoveryStarted. Page errors leave
        // both flags as they were.
        if (networkError) {
            reloadWhenOnline = true;
            recoveryStarted = false;
        }
        errorView.removeAllViews();
        TextView message = new TextView(this);
        message.setText(networkError ? "网络连接不可用，请检查网络后重试" : "页面加载失败，请稍后重试");
        message.setTextColor(Color.DKGRAY);
        message.setGravity(Gravity.CENTER);
        errorView.addView(message);
        addButton(errorView, "重试", new ViewClickListener(0, this));
        addButton(errorView, "在浏览器打开", new MarketLinkClickListener(this, url, 1));
        // Shown only when the WebView lacks both messaging features. The package name passed on
        // may be null.
        if (bridgeMode == WebMessageSupport.UNSUPPORTED) {
            PackageInfo webViewPackage = WebViewCompat.getCurrentWebViewPackage(this);
            addButton(errorView, "更新 WebView", new MarketLinkClickListener(this, webViewPackage != null ? webViewPackage.packageName : null, 0));
        }
        addButton(errorView, "查看日志", new ViewClickListener(1, new MainActivityActions(this, 1)));
        addButton(errorView, "清除数据", new ViewClickListener(1, new MainActivityActions(this, 2)));
        refreshPageState();
    }

    /**
     * Every button gets the same TouchFlagListener besides its click listener.
     */
    private void addButton(LinearLayout parent, String label, View.OnClickListener listener) {
        Button button = new Button(this);
        button.setText(label);
        button.setOnClickListener(listener);
        button.setOnTouchListener(new TouchFlagListener());
        parent.addView(button);
    }

    /**
     * Only top and bottom are padded. Left and right stay 0.
     */
    public void applySystemBarInsets() {
        rootView.setPadding(0, statusBarInset, 0, navigationBarInset);
    }

    /**
     * Requires https and a host equal to, or a subdomain of, one of WeChatShare.TRUSTED_DOMAINS.
     * An http URI is rejected whatever its host.
     */
    public boolean isTrustedUri(Uri uri) {
        if (!"https".equals(uri.getScheme())) {
            return false;
        }
        for (String domain : WeChatShare.TRUSTED_DOMAINS) {
            if (Hosts.isSameOrSubdomainOf(uri.getHost(), domain)) {
                return true;
            }
        }
        return false;
    }

    /** scheme://host[:port] of uri, or null when it has no scheme or host. */
    public static String originOf(Uri uri) {
        if (uri.getScheme() == null || uri.getHost() == null) {
            return null;
        }
        return uri.getScheme() + "://" + uri.getHost() + (uri.getPort() != -1 ? ":" + uri.getPort() : "");
    }

    /**
     * Adds CATEGORY_BROWSABLE to the view intent. A RuntimeException, such as no matching
     * activity, becomes a toast.
     */
    public void openExternalUrl(String url) {
        try {
            startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(url)).addCategory(Intent.CATEGORY_BROWSABLE));
        } catch (RuntimeException e) {
            Toast.makeText(this, "无法打开链接", Toast.LENGTH_SHORT).show();
        }
    }

    /**
     * Each close is wrapped so one failing port does not stop the rest. The list is cleared
     * afterwards.
     */
    public void closePorts() {
        for (WebMessagePortCompat port : messagePorts) {
            try {
                port.close();
            } catch (RuntimeException ignored) {
            }
        }
        messagePorts.clear();
    }

    /** Ends a port injection; a failed one leaves the page without a bridge. */
    public void finishPortInject(String url, boolean ok) {
        injecting = false;
        bridgeAttached = ok;
        if (!ok) {
            closePorts();
            DebugLog.bridgeState = "failed";
        }
        DebugLog.INSTANCE.log("bridge.port.finish ok=" + ok + " url=" + url);
    }

    /** Drops the page's pending bridge requests without answering them. */
    public void clearPending() {
        pendingSelection = null;
        pendingPermissions = new String[0];
        pendingPermissionCallbackId = null;
        pendingPermissionAction = null;
        pendingDialogRequestId = null;
        pendingDialogCallback = null;
        cameraPermissionPending = false;
        capturePhotoFile = null;
    }

    /** Answers the page's pending bridge requests as cancelled, closes the dialog, then clears them. */
    public void cancelPending() {
        LinkedHashSet<String> ids = new LinkedHashSet<>();
        if (pendingSelection != null) ids.add(pendingSelection.requestId);
        if (pendingPermissionCallbackId != null) ids.add(pendingPermissionCallbackId);
        if (pendingDialogRequestId != null) ids.add(pendingDialogRequestId);
        for (String id : ids) {
            sendError(id, "USER_CANCELLED", "用户已取消", false, null);
        }
        cancelCallback = null;
        dismissActiveDialog();
        clearPending();
    }

    /**
     * Answering null reports a cancelled choice. The field is emptied first so a re-entrant call
     * cannot answer twice.
     */
    public void clearFileChooser() {
        ValueCallback<Uri[]> callback = fileChooserCallback;
        fileChooserCallback = null;
        if (callback != null) {
            callback.onReceiveValue(null);
        }
    }

    /**
     * The photo gets a random name in the shared directory. The FileProvider authority is the
     * package name plus ".files".
     */
    public void launchChooserCamera() {
        File file = new File(files.sharedDir, UUID.randomUUID() + ".jpg");
        Uri uri = FileProvider.getUriForFile(this, getPackageName() + ".files", file);
        chooserCameraFile = file;
        chooserCameraUri = uri;
        chooserCameraLauncher.launch(uri);
    }

    /**
     * Casts the lazily created value on each call.
     */
    public SharedPreferences permissionPrefs() {
        return (SharedPreferences) permissionDenials.getValue();
    }

    /**
     * True when the camera may be used now; the selection is then pending. Otherwise the camera
     * permission is asked for (or the settings dialog shown) and the job resumes on grant.
     */
    public boolean ensurePermission(String callbackId, SelectionKind kind) {
        if (ContextCompat.checkSelfPermission(this, Manifest.permission.CAMERA) == PackageManager.PERMISSION_GRANTED) {
            pendingSelection = new PendingSelection(callbackId, kind);
            return true;
        }
        pendingPermissionCallbackId = callbackId;
        pendingPermissionAction = new NativeActionTask(this, callbackId, kind == SelectionKind.SCAN ? 0 : 5);
        if (permissionPrefs().getBoolean(Manifest.permission.CAMERA, false)
            && !shouldShowRequestPermissionRationale(Manifest.permission.CAMERA)) {
            showCameraDialog(callbackId);
            return false;
        }
        cameraPermissionPending = true;
        cameraRequested = true;
        cameraPermissionRequester.launch(Manifest.permission.CAMERA);
        return false;
    }

    /**
     * The cancel listener runs task 6 for callbackId when the user backs out. It is kept in
     * cancelCallback so cancelPending can drop it.
     */
    private void showCameraDialog(String callbackId) {
        LinearLayout content = new LinearLayout(this);
        content.setOrientation(LinearLayout.VERTICAL);
        TextView message = new TextView(this);
        message.setText("相机权限已被拒绝，请在系统设置中开启后重试。");
        content.addView(message);
        addButton(content, "去设置", new ViewClickListener(1, new CameraPermissionTask(true, this)));
        addButton(content, "重试", new ViewClickListener(1, new CameraPermissionTask(false, this)));
        AlertDialog dialog = new AlertDialog.Builder(this).setTitle("需要相机权限").setView(content).create();
        cancelCallback = new CancelListener(this, new NativeActionTask(this, callbackId, 6));
        dialog.setOnCancelListener(cancelCallback);
        showDialog(dialog);
    }

    /**
     * The dismiss listener clears activeDialog only if it still points to this dialog. Closing an
     * older dialog therefore does not forget a newer one.
     */
    private void showDialog(Dialog dialog) {
        dialog.setOnDismissListener(d -> {
            if (activeDialog == d) activeDialog = null;
        });
        activeDialog = dialog;
        dialog.show();
    }

    /**
     * The field is nulled before dismissing, so the dismiss listener sees a mismatch and leaves it
     * alone.
     */
    private void dismissActiveDialog() {
        Dialog dialog = activeDialog;
        activeDialog = null;
        if (dialog != null) {
            dialog.dismiss();
        }
    }

    /**
     * Pending state is cleared before the action runs, so the action can set new pending state of
     * its own. For example, ensurePermission now takes the granted branch and stores the
     * selection.
     */
    public void onCameraPermitted() {
        BridgeCall action = pendingPermissionAction;
        pendingPermissionAction = null;
        pendingPermissionCallbackId = null;
        cameraPermissionPending = false;
        dismissActiveDialog();
        if (action != null) {
            action.call();
        }
    }

    /**
     * Both null and false count as denied. The denial flag is stored, and the job is answered with
     * a retryable PERMISSION_DENIED whose details are {"current":["android.permission.CAMERA"]}.
     */
    private void onCameraPermissionResult(Boolean granted) {
        if (Boolean.TRUE.equals(granted)) {
            onCameraPermitted();
            return;
        }
        cameraPermissionPending = false;
        permissionPrefs().edit().putBoolean(Manifest.permission.CAMERA, true).apply();
        String callbackId = pendingPermissionCallbackId;
        pendingPermissionCallbackId = null;
        pendingPermissionAction = null;
        dismissActiveDialog();
        if (callbackId != null) {
            ArrayList<String> denied = new ArrayList<>(Collections.singletonList(Manifest.permission.CAMERA));
            sendError(callbackId, "PERMISSION_DENIED", "相机权限未授予", true, detailsOf("current", denied, null));
        }
    }

    /**
     * Stores the callbackId and action before handing the permission list to the task. album.save
     * on newer systems passes an empty list.
     */
    public void requestPermissions(String callbackId, String[] permissions, BridgeCall action) {
        pendingPermissionCallbackId = callbackId;
        pendingPermissionAction = action;
        new WecomShareTask(new ArrayList<>(Arrays.asList(permissions)), this, action).call();
    }

    // Bridge

    public void handleBridgeMessage(String raw) {
        JSONObject message;
        try {
            message = new JSONObject(raw);
        } catch (JSONException e) {
            DebugLog.INSTANCE.log("bridge.drop reason=json");
            return;
        }
        String id = message.optString("id");
        if (id.isEmpty()) {
            DebugLog.INSTANCE.log("bridge.drop reason=id");
            return;
        }
        if (!sessionToken.equals(message.optString("session"))) {
            DebugLog.INSTANCE.log("bridge.drop reason=session id=" + id);
            return;
        }
        String action = message.optString("action");
        JSONObject params = message.optJSONObject("params");
        DebugLog.INSTANCE.log("bridge.request action=" + action + " id=" + id);
        try {
            // Missing params become an empty object, so the jobs can call optString without a null
            // check.
            dispatch(id, action, params != null ? params : new JSONObject());
        } catch (Throwable error) {
            sendError(id, "OPERATION_FAILED", messageOf(error), true, null);
        }
    }

    /**
     * Pickers store pendingSelection before launching, so the result handler can find the request
     * id. A second pick before the first returns replaces it. Permission-gated jobs go through
     * requestPermissions. file.read, the share actions and wecom.share run off the UI thread.
     */
    private void dispatch(String id, String action, JSONObject params) throws JSONException {
        switch (action) {
            case "scanner.scan" -> new NativeActionTask(this, id, 0).call();
            case "camera.takePhoto" -> new NativeActionTask(this, id, 5).call();
            case "contacts.pick" -> {
                pendingSelection = new PendingSelection(id, SelectionKind.CONTACT);
                contactPickerLauncher.launch(new Intent(Intent.ACTION_PICK, ContactsContract.CommonDataKinds.Phone.CONTENT_URI));
            }
            case "file.pick" -> {
                pendingSelection = new PendingSelection(id, SelectionKind.FILE);
                contentLauncher.launch(params.optString("accept", "*/*"));
            }
            case "video.pick" -> {
                pendingSelection = new PendingSelection(id, SelectionKind.VIDEO);
                contentLauncher.launch("video/*");
            }
            case "images.pick" -> {
                pendingSelection = new PendingSelection(id, SelectionKind.IMAGES);
                multipleContentsLauncher.launch("image/*");
            }
            case "file.read" -> runInBackground(id, new BridgeCallTask(this, params, 0));
            // WRITE_EXTERNAL_STORAGE is requested only on API 28 and below. Newer systems pass an
            // empty permission list.
            case "album.save" -> requestPermissions(id,
                Build.VERSION.SDK_INT <= Build.VERSION_CODES.P ? new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE} : new String[0],
                new WecomShareTask(this, id, WeComShareHelper.requireString("fileId", params)));
            case "audio.start" -> requestPermissions(id, new String[]{Manifest.permission.RECORD_AUDIO}, new NativeActionTask(this, id, 1));
            // The recorder's return value is sent as the reply data at once.
            case "audio.stop" -> sendSuccess(audioRecorder.stop(), id);
            case "audio.discard" -> sendSuccess(audioRecorder.discard(), id);
            case "audio.status" -> sendSuccess(audioRecorder.toJson(), id);
            case "calendar.requestPermission" -> requestPermissions(id, CALENDAR_PERMISSIONS, new NativeActionTask(this, id, 2));
            case "calendar.save" -> requestPermissions(id, CALENDAR_PERMISSIONS, new WechatShareTask(this, id, params, 5));
            case "calendar.remove" -> requestPermissions(id, CALENDAR_PERMISSIONS, new WechatShareTask(this, id, params, 3));
            case "calendar.get" -> requestPermissions(id, CALENDAR_PERMISSIONS, new WechatShareTask(this, id, params, 4));
            case "contacts.read" -> requestPermissions(id, new String[]{Manifest.permission.READ_CONTACTS}, new NativeActionTask(this, id, 3));
            case "contacts.save" -> requestPermissions(id,
                new String[]{Manifest.permission.READ_CONTACTS, Manifest.permission.WRITE_CONTACTS}, new WechatShareTask(this, id, params, 2));
            case "location.get" -> requestPermissions(id,
                new String[]{Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.ACCESS_COARSE_LOCATION}, new NativeActionTask(this, id, 4));
            case "wechat.share" -> new Thread(new AsyncTaskRunner(this, new WechatShareTask(this, id, params, 0), id, params)).start();
            case "wechat.customerService" -> new Thread(new AsyncTaskRunner(this, new WechatShareTask(this, id, params, 1), id, params)).start();
            // Each of these registers a pending request with its command type, which
            // onWechatResponse later checks. openChannel uses the mini-program command type too.
            case "wechat.login" -> launchWechat(id, ConstantsAPI.COMMAND_SENDAUTH, new MainActivityHandler(this, 9));
            case "wechat.pay" -> launchWechat(id, ConstantsAPI.COMMAND_PAY_BY_WX, new WechatLaunchTask(this, params, 0));
            case "wechat.launchMiniProgram" -> launchWechat(id, ConstantsAPI.COMMAND_LAUNCH_WX_MINIPROGRAM, new WechatLaunchTask(this, params, 1));
            case "wechat.openChannel" -> launchWechat(id, ConstantsAPI.COMMAND_LAUNCH_WX_MINIPROGRAM, new WechatLaunchTask(this, params, 2));
            case "wecom.share" -> new Thread(new UiDispatchRunnable(this, id, params, 0)).start();
            // Success is sent before the action runs. For app.showLog below, the action runs first
            // and the reply follows.
            case "app.reload" -> {
                sendSuccess(Success.INSTANCE, id);
                new MainActivityActions(this, 0).call();
            }
            case "app.offline" -> {
                sendSuccess(Success.INSTANCE, id);
                new MainActivityActions(this, 3).call();
            }
            case "app.showLog" -> {
                new MainActivityActions(this, 1).call();
                sendSuccess(Success.INSTANCE, id);
            }
            // The request id is kept in pendingDialogRequestId until handleDialogAction answers
            // it.
            case "app.clearData" -> {
                pendingDialogRequestId = id;
                new MainActivityActions(this, 2).call();
            }
            case "app.switchEnvironment" -> {
                pendingDialogRequestId = id;
                // optString returns "" for a missing environment, not null. handleDialogAction
                // therefore rejects it as INVALID_ARGUMENT.
                handleDialogAction(params.optString("environment"));
            }
            // Unknown actions get a non-retryable UNSUPPORTED error that names the action.
            default -> sendError(id, "UNSUPPORTED", "不支持的原生能力: " + action, false, null);
        }
    }

    /**
     * Accepts only reports for the current navigationId, marks the UI ready, and stores the
     * reported status, or "unknown", in DebugLog's static fields.
     */
    public void handleStartupMessage(String raw) {
        JSONObject report;
        try {
            report = new JSONObject(raw);
        } catch (JSONException e) {
            DebugLog.INSTANCE.log("startup.drop reason=json");
            return;
        }
        if (!navigationId.equals(report.optString("navigation"))) {
            DebugLog.INSTANCE.log("startup.drop reason=navigation");
            return;
        }
        startupReported = true;
        uiReady = true;
        DebugLog.bridgeState = "reported";
        DebugLog.nativeStatus = report.optString("status", "unknown");
        DebugLog.INSTANCE.log("startup.report status=" + DebugLog.nativeStatus);
    }

    /**
     * Null or Success.INSTANCE becomes an empty data object. Delivery is posted with
     * runOnUiThread, so background threads can call this. Note that callbackId is the second
     * argument here but the first in sendError.
     */
    public void sendSuccess(Object data, String callbackId) {
        try {
            Object value = data == null || data == Success.INSTANCE ? new JSONObject() : data;
            JSONObject payload = new JSONObject().put("id", callbackId).put("success", true).put("data", value);
            runOnUiThread(new NativeEventDispatcher(this, payload, 0));
        } catch (JSONException e) {
            throw new IllegalStateException(e);
        }
    }

    /**
     * A null details becomes JSONObject.NULL, so the "details" key is always present in the error.
     */
    public void sendError(String callbackId, String code, String message, boolean retryable, JSONObject details) {
        try {
            JSONObject error = new JSONObject().put("code", code).put("message", message)
                .put("retryable", retryable).put("details", details != null ? details : JSONObject.NULL);
            JSONObject payload = new JSONObject().put("id", callbackId).put("success", false).put("error", error);
            runOnUiThread(new NativeEventDispatcher(this, payload, 0));
        } catch (JSONException e) {
            throw new IllegalStateException(e);
        }
    }

    /**
     * Builds {"event":name,"data":data} and posts it with dispatcher mode 1, where replies use
     * mode 0.
     */
    public void emitEvent(String name, JSONObject data) {
        try {
            runOnUiThread(new NativeEventDispatcher(this, new JSONObject().put("event", name).put("data", data), 1));
        } catch (JSONException e) {
            throw new IllegalStateException(e);
        }
    }

    public void dispatchEvent(String name) {
        emitEvent(name, new JSONObject());
    }

    /** Runs task on a new thread and answers callbackId with its value or its failure. */
    public void runInBackground(String callbackId, BridgeCall task) {
        new Thread(() -> {
            Object result;
            try {
                result = task.call();
            } catch (Throwable error) {
                sendError(callbackId, "OPERATION_FAILED", messageOf(error), true, null);
                return;
            }
            sendSuccess(result, callbackId);
        }).start();
    }

    /**
     * An exception without a message falls back to its simple class name, for example
     * "NullPointerException".
     */
    private static String messageOf(Throwable error) {
        return error.getMessage() != null ? error.getMessage() : error.getClass().getSimpleName();
    }

    /**
     * Each phone row becomes one entry, so a contact with two numbers appears twice, sorted by
     * display name. Null names and numbers become "", and numbers are normalized. A null cursor
     * yields an empty array.
     */
    public JSONArray readContacts() {
        JSONArray contacts = new JSONArray();
        try (Cursor cursor = getContentResolver().query(ContactsContract.CommonDataKinds.Phone.CONTENT_URI,
                new String[]{"display_name", "data1"}, null, null, "display_name ASC")) {
            while (cursor != null && cursor.moveToNext()) {
                String name = cursor.getString(0);
                String number = cursor.getString(1);
                contacts.put(new JSONObject().put("name", name == null ? "" : name)
                    .put("phone", PhoneNumberUtils.normalizeNumber(number == null ? "" : number)));
            }
        } catch (JSONException e) {
            throw new IllegalStateException(e);
        }
        return contacts;
    }

    /** Finds the event saved for params' businessKey: delete removes it, otherwise it is reported. */
    public JSONObject processCalendar(JSONObject params, boolean delete) {
        try {
            String key = CalendarService.eventKey(WeComShareHelper.requireString("businessKey", params));
            SharedPreferences prefs = calendarService.prefs;
            Long eventId = null;
            try (Cursor cursor = getContentResolver().query(CalendarContract.Events.CONTENT_URI, new String[]{"_id"},
                    "customAppPackage=? AND customAppUri=? AND deleted=0", new String[]{getPackageName(), key}, "_id ASC")) {
                if (cursor != null && cursor.moveToFirst()) {
                    eventId = cursor.getLong(0);
                }
            }
            if (!delete) {
                return new JSONObject().put("exists", eventId != null).put("eventId", eventId != null ? String.valueOf(eventId) : JSONObject.NULL);
            }
            int deleted = 0;
            if (eventId != null) {
                String[] args = {String.valueOf(eventId)};
                getContentResolver().delete(CalendarContract.Reminders.CONTENT_URI, "event_id=?", args);
                deleted = getContentResolver().delete(CalendarContract.Events.CONTENT_URI, "_id=?", args);
            }
            prefs.edit().remove(key).apply();
            return new JSONObject().put("deleted", deleted > 0);
        } catch (Exception e) {
            // Checked exceptions from hashing and JSON are wrapped. Runtime exceptions are
            // rethrown unchanged.
            throw e instanceof RuntimeException ? (RuntimeException) e : new IllegalStateException(e);
        }
    }

    /** Copies a shared file into the public media folder for its type and waits for the media scan. */
    public void saveToAlbum(String callbackId, String fileId) {
        try {
            File source = files.findFile(fileId);
            if (source == null) {
                throw new IllegalArgumentException("文件不存在");
            }
            String mimeType = SharedFileStore.toJson(source, null).getString("mimeType");
            String folder = mimeType.startsWith("video/") ? Environment.DIRECTORY_MOVIES
                : mimeType.startsWith("audio/") ? Environment.DIRECTORY_MUSIC : Environment.DIRECTORY_PICTURES;
            File directory = new File(Environment.getExternalStoragePublicDirectory(folder), "YYT");
            directory.mkdirs();
            File target = FilesKt.copyTo(source, new File(directory, source.getName()), true, 8192);
            AtomicReference<Uri> scanned = new AtomicReference<>();
            CountDownLatch done = new CountDownLatch(1);
            MediaScannerConnection.scanFile(this, new String[]{target.getAbsolutePath()}, new String[]{mimeType},
                new ScanCompletionListener(scanned, done));
            done.await(5, TimeUnit.SECONDS);
            Uri uri = scanned.get() != null ? scanned.get() : Uri.fromFile(target);
            sendSuccess(new JSONObject().put("saved", true).put("name", target.getName()).put("uri", uri.toString()), callbackId);
        } catch (Exception e) {
            // Every failure here, including a missing file, becomes a retryable OPERATION_FAILED
            // reply.
            sendError(callbackId, "OPERATION_FAILED", messageOf(e), true, null);
        }
    }

    /**
     * Only logs the content type and replies {"submitted":true}.
     */
    public void dispatchShare(JSONObject params, String requestId) {
        DebugLog.INSTANCE.log("wechat.share submitted type=" + params.optString("contentType"));
        try {
            sendSuccess(new JSONObject().put("submitted", true), requestId);
        } catch (JSONException e) {
            throw new IllegalStateException(e);
        }
    }

    /**
     * The nonce from the pending registry is passed to the task. If the task throws, the entry is
     * taken back out so a late response cannot match it, and the error is reported for callbackId.
     */
    public void launchWechat(String callbackId, int type, ValueHandler task) {
        String nonce = PendingRequests.DEFAULT.addRequest(callbackId, type, sessionToken);
        try {
            task.invoke(nonce);
        } catch (Throwable error) {
            PendingRequests.DEFAULT.take(nonce);
            new ErrorReportTask(error, this, callbackId, 1).run();
        }
    }

    /**
     * take removes the entry, so each nonce is answered at most once. A missing entry, a different
     * command type or another session is ignored. On success, auth adds code and state, a
     * mini-program adds extMsg, and other types reply with empty data.
     */
    public void onWechatResponse(BaseResp resp) {
        PendingRequest request = PendingRequests.DEFAULT.take(resp.transaction);
        if (request == null || request.type != resp.getType() || !sessionToken.equals(request.session)) {
            DebugLog.INSTANCE.log("wechat.response ignored type=" + resp.getType());
            return;
        }
        try {
            if (resp.errCode == BaseResp.ErrCode.ERR_OK) {
                JSONObject data = new JSONObject();
                if (resp instanceof SendAuth.Resp) {
                    data.put("code", ((SendAuth.Resp) resp).code).put("state", ((SendAuth.Resp) resp).state);
                } else if (resp instanceof WXLaunchMiniProgram.Resp) {
                    data.put("extMsg", ((WXLaunchMiniProgram.Resp) resp).extMsg);
                }
                sendSuccess(data, request.id);
            } else if (resp.errCode == BaseResp.ErrCode.ERR_USER_CANCEL) {
                sendError(request.id, "USER_CANCELLED", "用户已取消", false, null);
            } else {
                // Errors other than cancel are retryable. They carry the SDK's error text or a
                // fallback message that includes the error code.
                sendError(request.id, "SDK_ERROR", resp.errStr != null ? resp.errStr : "微信返回错误 " + resp.errCode, true, null);
            }
        } catch (JSONException e) {
            throw new IllegalStateException(e);
        }
    }

    /** Answers the pending dialog request, wipes local web data and rebuilds the WebView, in environment when given. */
    public void handleDialogAction(String environment) {
        String requestId = pendingDialogRequestId;
        pendingDialogRequestId = null;
        pendingDialogCallback = null;
        try {
            if (environment != null && !environment.equals("production") && !environment.equals("test")) {
                throw new IllegalArgumentException("目标环境无效");
            }
            files.purgeUnlisted(new ArrayList<>());
            if (requestId != null) {
                sendSuccess(environment == null ? new JSONObject().put("cleared", true) : new JSONObject().put("environment", environment), requestId);
            }
        } catch (Exception e) {
            if (requestId != null) {
                sendError(requestId, e instanceof IllegalArgumentException ? "INVALID_ARGUMENT" : "OPERATION_FAILED", messageOf(e), false, null);
            }
            return;
        }
        // Web storage, the WebView cache including disk files, every SESSION_KEYS preference file
        // and all cookies are wiped. The last cookie callback receives the environment and the
        // view.
        clearing = true;
        WebStorage.getInstance().deleteAllData();
        if (webView != null) {
            webView.clearCache(true);
        }
        for (String name : SESSION_KEYS) {
            // commit writes synchronously, so the preference files are empty before cookie removal
            // starts.
            getSharedPreferences(name, MODE_PRIVATE).edit().clear().commit();
        }
        CookieManager cookies = CookieManager.getInstance();
        cookies.removeSessionCookies(new BridgeInjectCallback(0));
        cookies.removeAllCookies(new WebResetCallback(environment, this, webView));
    }

    /**
     * Posts the online event onto the root view's queue. The config reloads only when fallback
     * config is in use and no load is running. Setting configLoading first stops a second restore
     * from starting another load.
     */
    public void onNetworkRestored() {
        String origin = shellEnvironment.getEnvConfig().webOrigin;
        rootView.post(new DeferredCallbackRunnable(this, "network.online", 0));
        if (usingFallbackConfig && !configLoading) {
            configLoading = true;
            shellEnvironment.loadConfigAsync(new ConfigResultCallback(this, origin, 0));
        }
    }

    /**
     * time is Location.getTime in epoch milliseconds, and accuracy is in meters.
     */
    public static JSONObject locationToJson(Location location) {
        try {
            return new JSONObject().put("latitude", location.getLatitude()).put("longitude", location.getLongitude())
                .put("accuracy", location.getAccuracy()).put("provider", location.getProvider()).put("time", location.getTime());
        } catch (JSONException e) {
            throw new IllegalStateException(e);
        }
    }

    /**
     * normalizeNumber keeps digits and a leading plus, so "+1 (555) 123" becomes "+1555123". A
     * value with no digits becomes "" and is rejected.
     */
    public static String extractPhone(JSONObject params) {
        String phone = PhoneNumberUtils.normalizeNumber(WeComShareHelper.requireString("phone", params));
        if (phone.isEmpty()) {
            throw new IllegalStateException("缺少参数 phone");
        }
        return phone;
    }

    /**
     * The given base is changed in place and returned. For example, "current" with [CAMERA] and a
     * null base gives {"current":["android.permission.CAMERA"]}.
     */
    public static JSONObject detailsOf(String key, Collection<String> values, JSONObject base) {
        try {
            return (base != null ? base : new JSONObject()).put(key, new JSONArray(values));
        } catch (JSONException e) {
            throw new IllegalStateException(e);
        }
    }

    /** True when every accept type asks for images only. */
    public static boolean needsCustomPicker(MainActivity activity, String[] acceptTypes) {
        if (acceptTypes == null || acceptTypes.length == 0) {
            return false;
        }
        for (String type : acceptTypes) {
            if (!type.trim().toLowerCase(java.util.Locale.ROOT).startsWith("image/")) {
                return false;
            }
        }
        return true;
    }

    /**
     * With capture enabled, the camera opens directly if permitted. Otherwise pendingChooserCamera
     * is set and permission is requested first. Without capture, an openable image GET_CONTENT
     * picker opens, allowing several images only in MODE_OPEN_MULTIPLE.
     */
    public static void openCustomPicker(MainActivity activity, WebChromeClient.FileChooserParams params) {
        if (params.isCaptureEnabled()) {
            if (ContextCompat.checkSelfPermission(activity, Manifest.permission.CAMERA) == PackageManager.PERMISSION_GRANTED) {
                activity.launchChooserCamera();
            } else {
                activity.pendingChooserCamera = true;
                activity.cameraPermissionPending = true;
                activity.chooserCameraPermissionLauncher.launch(Manifest.permission.CAMERA);
            }
            return;
        }
        Intent intent = new Intent(Intent.ACTION_GET_CONTENT).setType("image/*").addCategory(Intent.CATEGORY_OPENABLE)
            .putExtra(Intent.EXTRA_ALLOW_MULTIPLE, params.getMode() == WebChromeClient.FileChooserParams.MODE_OPEN_MULTIPLE);
        activity.imageChooserLauncher.launch(intent);
    }

    /**
     * Each helper is released only if it was created, since the privacy path may never run
     * startShell.
     */
    @Override
    protected void onDestroy() {
        if (networkCallback != null) {
            getSystemService(ConnectivityManager.class).unregisterNetworkCallback(networkCallback);
            networkCallback = null;
        }
        if (audioRecorder != null) {
            audioRecorder.discard();
        }
        if (locationListener != null) {
            getSystemService(LocationManager.class).removeUpdates(locationListener);
            locationListener = null;
        }
        closePorts();
        // The static field is cleared only if it still points here, so a newer instance that set
        // current keeps its reference.
        if (current == this) {
            current = null;
        }
        super.onDestroy();
    }
}
