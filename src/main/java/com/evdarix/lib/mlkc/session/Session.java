/*
 * Core of the kiosk: a worker HandlerThread runs backend calls, refreshes, logins and operations
 * one after another in posting order. A main-thread Handler tells every listener and callback, and
 * a single-thread executor runs release downloads one at a time. call performs each backend POST
 * synchronously, and the refresh methods wrap it in SyncTasks whose store writes the answer into
 * Realm. Shared state lives in concurrent maps and copy-on-write lists because the caller, the
 * worker and the main thread all touch it.
 */
package com.evdarix.lib.mlkc.session;

import android.Manifest;
import android.accounts.Account;
import android.accounts.AccountManager;
import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.os.Handler;
import android.os.HandlerThread;
import android.os.Looper;
import android.support.v4.app.ActivityCompat;
import android.support.v4.content.ContextCompat;
import android.support.v7.app.AlertDialog;

import com.evdarix.lib.mlkc.core.fetchers.KCFetcher;
import com.evdarix.lib.mlkc.core.operations.KCDownloadIssueReleaseOperation;
import com.evdarix.lib.mlkc.core.operations.KCFetchCategoriesOperation;
import com.evdarix.lib.mlkc.core.operations.KCFetchIssuesOperation;
import com.evdarix.lib.mlkc.core.operations.KCFetchRemoteIssuesForVersionOperation;
import com.evdarix.lib.mlkc.core.operations.KCFetchTitlesOperation;
import com.evdarix.lib.mlkc.core.operations.KCFetcherRegistry;
import com.evdarix.lib.mlkc.core.operations.KCOpenIssueReleaseOperation;
import com.evdarix.lib.mlkc.core.operations.KCPurchaseOperation;
import com.evdarix.lib.mlkc.core.operations.KCSyncDeviceAccountOperation;
import com.evdarix.lib.mlkc.core.operations.KCUseConsumableOperation;
import com.evdarix.lib.mlkc.core.operations.ModelMapper;
import com.evdarix.lib.mlkc.core.operations.Operation;
import com.evdarix.lib.mlkc.core.sync.SyncTask;
import com.evdarix.lib.mlkc.model.KCConsumable;
import com.evdarix.lib.mlkc.model.KCIssue;
import com.evdarix.lib.mlkc.model.KCIssueRelease;
import com.evdarix.lib.mlkc.model.KCMember;
import com.evdarix.lib.mlkc.model.KCProduct;
import com.evdarix.lib.mlkc.model.KCSale;
import com.evdarix.lib.mlkc.model.KCTerm;
import com.evdarix.lib.mlkc.model.KCVersion;
import com.evdarix.lib.mlkc.network.base.ApiRequest;
import com.evdarix.lib.mlkc.network.requests.LogoutRequest;
import com.evdarix.lib.mlkc.utilities.billing.PurchaseManager;
import com.evdarix.mlks.AppResources;
import com.evdarix.mlks.config.AppSettings;

import io.realm.Realm;
import io.realm.RealmModel;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.Collection;
import java.util.Collections;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

/**
 * The kiosk core's session: backend calls and operations run on its worker thread, their
 * listeners are told on the main thread; downloads run one at a time on their own thread.
 */
public class Session {

    /**
     * When set, it is asked for the activity on every getActivity and takes precedence over the
     * one given to setActivity.
     */
    public interface ActivityProvider {
        Activity getActivity();
    }

    /** A stable id of this installation, kept in the core's preferences. */
    public static class DeviceIdProvider {
        /**
         * Synchronized so two threads can't each create a different id. The id is made once,
         * written with apply to the kiosk_core preferences, and read back by later calls.
         */
        public synchronized String getDeviceId(Session session) {
            SharedPreferences prefs = session.getContext().getSharedPreferences("kiosk_core", Context.MODE_PRIVATE);
            String id = prefs.getString("device_id", null);
            if (id == null) {
                id = UUID.randomUUID().toString();
                prefs.edit().putString("device_id", id).apply();
            }
            return id;
        }
    }

    /**
     * Request code of the accounts permission request; onRequestPermissionsResult matches it to
     * retry the account link.
     */
    private static final int REQUEST_ACCOUNTS = 4243;

    private final Context context;
    private final AppSettings settings;
    private final HandlerThread worker;
    private final Handler workerHandler;
    private final Handler mainHandler = new Handler(Looper.getMainLooper());
    /**
     * A single thread, so queued downloads run strictly one after another in the order they were
     * handed over.
     */
    private final ExecutorService downloadExecutor = Executors.newSingleThreadExecutor();
    private final DeviceIdProvider deviceIdProvider = new DeviceIdProvider();
    /**
     * Copy-on-write lists let the main thread iterate while other threads add or remove listeners.
     */
    private final List<OperationListener> operationListeners = new CopyOnWriteArrayList<>();
    private final List<SyncTask.Listener> syncListeners = new CopyOnWriteArrayList<>();
    /**
     * Typed Object because a listener may implement either task listener; each task filters by
     * instanceof.
     */
    private final List<Object> taskListeners = new CopyOnWriteArrayList<>();
    /**
     * Version objectId to the start time of its last issue fetch.
     */
    private final Map<String, Long> lastFetchTimes = new ConcurrentHashMap<>();
    /**
     * Version objectIds whose issue fetch is queued or running; each stays here until endFetch.
     */
    private final Set<String> fetchingVersions = Collections.newSetFromMap(new ConcurrentHashMap<String, Boolean>());
    /**
     * Release objectId to its queued or running download operation; keeps a release from being
     * queued twice.
     */
    private final Map<String, KCDownloadIssueReleaseOperation> downloads = new ConcurrentHashMap<>();

    private PurchaseManager purchaseBackend;
    private ActivityProvider activityProvider;
    private Activity activity;
    /**
     * Replaced on the worker by refreshConfiguration and empty until the first answer.
     */
    private JSONObject configuration = new JSONObject();
    private Collection<String> extraContent = Collections.emptyList();

    public Session(Context context, AppSettings settings) {
        // Keeps the application context when there is one, so the session holds no activity.
        this.context = context.getApplicationContext() != null ? context.getApplicationContext() : context;
        this.settings = settings;
        worker = new HandlerThread("KioskCoreWorker");
        // Started before the handler is built, since the looper exists only once the thread runs.
        worker.start();
        workerHandler = new Handler(worker.getLooper());
    }

    public Context getContext() {
        return context;
    }

    public AppSettings getSettings() {
        return settings;
    }

    public HandlerThread getWorker() {
        return worker;
    }

    public Handler getWorkerHandler() {
        return workerHandler;
    }

    public Handler getMainHandler() {
        return mainHandler;
    }

    public DeviceIdProvider getDeviceIdProvider() {
        return deviceIdProvider;
    }

    // ---- Extra content handed by SessionInitializer ----

    public void setExtraContent(Collection<String> extraContent) {
        // Null becomes an empty list, so refreshExtraContent always sends an array.
        this.extraContent = extraContent != null ? extraContent : Collections.<String>emptyList();
    }

    /** The remote configuration of the last catalog/configuration answer. */
    public JSONObject getConfiguration() {
        return configuration;
    }

    // ---- Activity ----

    public void setActivityProvider(ActivityProvider activityProvider) {
        this.activityProvider = activityProvider;
    }

    public void setActivity(Activity activity) {
        this.activity = activity;
    }

    public Activity getActivity() {
        // A provider, when set, wins over the stored activity.
        return activityProvider != null ? activityProvider.getActivity() : activity;
    }

    public void onActivityDestroyed() {
        // Both are cleared so the session no longer refers to the destroyed activity.
        activity = null;
        activityProvider = null;
    }

    public void setPurchaseBackend(PurchaseManager purchaseBackend) {
        this.purchaseBackend = purchaseBackend;
    }

    public PurchaseManager getPurchaseBackend() {
        return purchaseBackend;
    }

    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Results are forwarded only when a purchase backend has been set.
        if (purchaseBackend != null) {
            purchaseBackend.onActivityResult(requestCode, resultCode, data);
        }
    }

    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        // Only a grant for the accounts request retries syncDeviceAccount; a denial or another
        // request code does nothing.
        if (requestCode == REQUEST_ACCOUNTS && grantResults.length > 0
                && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
            syncDeviceAccount();
        }
    }

    // ---- Listeners ----

    public void addOperationListener(OperationListener listener) {
        // Duplicates, compared with equals, are ignored so a listener hears each event once.
        if (!operationListeners.contains(listener)) {
            operationListeners.add(listener);
        }
    }

    public void removeOperationListener(OperationListener listener) {
        operationListeners.remove(listener);
    }

    public void addSyncListener(SyncTask.Listener listener) {
        if (!syncListeners.contains(listener)) {
            syncListeners.add(listener);
        }
    }

    public void removeSyncListener(SyncTask.Listener listener) {
        syncListeners.remove(listener);
    }

    /** Adds a DownloadTask.Listener and/or DistributionTask.Listener; it hears the tasks of all releases. */
    public void addTaskListener(Object listener) {
        if (!taskListeners.contains(listener)) {
            taskListeners.add(listener);
        }
    }

    public List<Object> getTaskListeners() {
        return taskListeners;
    }

    /** Tells the listeners of an operation's event on the main thread. */
    public void notifyOperation(final Operation operation, final int event) {
        mainHandler.post(new Runnable() {
            @Override
            public void run() {
                // Every listener gets the operation's own dispatch with the event. Those
                // implementing Operation.Listener first hear the generic callback, where any event
                // other than STARTED or PROGRESS counts as finished.
                for (OperationListener l : operationListeners) {
                    if (l instanceof Operation.Listener) {
                        Operation.Listener listener = (Operation.Listener) l;
                        if (event == Operation.STARTED) {
                            listener.onOperationStarted(operation);
                        } else if (event == Operation.PROGRESS) {
                            listener.onOperationProgress(operation);
                        } else {
                            listener.onOperationFinished(operation);
                        }
                    }
                    operation.dispatch(l, event);
                }
            }
        });
    }

    /** event: 0 started, 1 updated, 2 finished. */
    public void notifySync(final SyncTask task, final int event) {
        mainHandler.post(new Runnable() {
            @Override
            public void run() {
                for (SyncTask.Listener l : syncListeners) {
                    // Any event other than 0 or 1 is taken as finished.
                    if (event == 0) {
                        l.onStarted(task);
                    } else if (event == 1) {
                        l.onUpdated(task);
                    } else {
                        l.onFinished(task);
                    }
                }
            }
        });
    }

    // ---- Backend ----

    /** Runs the request on the worker; its callback hears the answer on the main thread. */
    public void execute(final ApiRequest request) {
        // The request's call runs on the worker, so requests run one at a time in posting order.
        workerHandler.post(new Runnable() {
            @Override
            public void run() {
                Object response = null;
                ApiRequest.Failure failure = null;
                try {
                    response = request.call();
                } catch (ApiRequest.Failure e) {
                    failure = e;
                }
                answer(request, request.getCallback(), response, failure);
            }
        });
    }

    /** Hands the request's response (or its failure, when not null) to the callback (may be null) on the main thread. */
    @SuppressWarnings("unchecked")
    public void answer(final ApiRequest request, final ApiRequest.Callback callback, final Object response,
                       final ApiRequest.Failure failure) {
        // Without a callback nothing is posted, though the request has still run.
        if (callback == null) {
            return;
        }
        mainHandler.post(new Runnable() {
            @Override
            public void run() {
                // A null failure means success, even when the response itself is null.
                if (failure == null) {
                    callback.onSuccess(request, response);
                } else {
                    callback.onFailure(request, failure);
                }
            }
        });
    }

    /**
     * One backend call on the calling thread: POST of the app's identity and the params as JSON;
     * returns the answer's "data". A non-zero answer code or a transport error (-1) throws.
     */
    public Object call(String service, String method, JSONObject params) throws ApiRequest.Failure {
        HttpURLConnection connection = null;
        try {
            JSONObject body = new JSONObject();
            body.put("app_id", settings.getAppId());
            body.put("api_key", settings.getApiKey());
            body.put("publisher_id", settings.getPublisherId());
            body.put("app_name", settings.getAppName());
            body.put("subscription_provider_id", settings.getSubscriptionProviderId());
            body.put("device_id", deviceIdProvider.getDeviceId(this));
            // member_token is sent only while there is a main authenticated member; otherwise the
            // call goes out without it.
            KCMember member = KCMember.getMainAuthenticatedMember();
            if (member != null) {
                body.put("member_token", member.getToken());
            }
            body.put("params", params);

            // With service "member" and method "login", the POST goes to the API URL plus
            // "/member/login".
            connection = (HttpURLConnection) new URL(settings.getApiUrl() + "/" + service + "/" + method).openConnection();
            connection.setConnectTimeout(15000);
            connection.setReadTimeout(30000);
            connection.setRequestMethod("POST");
            connection.setDoOutput(true);
            connection.setRequestProperty("Content-Type", "application/json; charset=utf-8");
            OutputStream out = connection.getOutputStream();
            out.write(body.toString().getBytes("UTF-8"));
            out.close();

            // Statuses of 400 and up read the error stream, so a backend error body still yields
            // its code and message.
            InputStream in = connection.getResponseCode() < 400 ? connection.getInputStream() : connection.getErrorStream();
            JSONObject answer = new JSONObject(read(in));
            // A missing code counts as -1 and fails. Example: {"code":0,"data":[...]} returns the
            // array, and {"code":7,"message":"x"} throws Failure(7, "x").
            int code = answer.optInt("code", -1);
            if (code != 0) {
                throw new ApiRequest.Failure(code, answer.optString("message"));
            }
            // opt gives null when the answer has no data.
            return answer.opt("data");
        } catch (ApiRequest.Failure f) {
            // Rethrown as is, so the catch below doesn't rewrap it with -1.
            throw f;
        } catch (Exception e) {
            throw new ApiRequest.Failure(-1, e.toString());
        } finally {
            // The connection is released on success and on every failure.
            if (connection != null) {
                connection.disconnect();
            }
        }
    }

    private static String read(InputStream in) throws Exception {
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        byte[] buffer = new byte[8192];
        // Reads to end of stream, closes it and decodes all bytes at once. A multi-byte character
        // split across two buffers is therefore decoded whole.
        for (int n; (n = in.read(buffer)) > 0; ) {
            bytes.write(buffer, 0, n);
        }
        in.close();
        return bytes.toString("UTF-8");
    }

    // ---- Catalog ----

    public void refreshTitles() {
        fetch(KCFetcherRegistry.TITLES, new KCFetchTitlesOperation(this));
    }

    public void refreshCategories() {
        fetch(KCFetcherRegistry.CATEGORIES, new KCFetchCategoriesOperation(this));
    }

    public void refreshIssues() {
        fetch(KCFetcherRegistry.ISSUES, new KCFetchIssuesOperation(this));
    }

    private void fetch(final KCFetcher fetcher, final Operation operation) {
        // The operation is posted only when the fetcher's begin returns true. end runs in finally,
        // so a throwing operation still releases the fetcher.
        if (fetcher.begin()) {
            workerHandler.post(new Runnable() {
                @Override
                public void run() {
                    try {
                        operation.run();
                    } finally {
                        fetcher.end();
                    }
                }
            });
        }
    }

    /** Fetches the issues of one version; the callback (may be null) hears the request's answer. */
    public void fetchIssues(KCVersion version, ApiRequest.Callback callback) {
        String id = version.getObjectId();
        // The version is marked and stamped before posting, so isFetching is true at once. The
        // mark stays until endFetch is called with this id.
        fetchingVersions.add(id);
        lastFetchTimes.put(id, System.currentTimeMillis());
        workerHandler.post(new KCFetchRemoteIssuesForVersionOperation(this, id, callback));
    }

    public void endFetch(String versionObjectId) {
        fetchingVersions.remove(versionObjectId);
    }

    public boolean isFetching(KCVersion version) {
        return version != null && fetchingVersions.contains(version.getObjectId());
    }

    /** Start time (ms) of the version's last issue fetch, 0 when never fetched. */
    public long getLastFetchTime(KCVersion version) {
        // A null version, or one never fetched, gives 0.
        Long time = version != null ? lastFetchTimes.get(version.getObjectId()) : null;
        return time != null ? time : 0L;
    }

    public void refreshConfiguration() {
        workerHandler.post(new SyncTask(this, "catalog", "configuration") {
            @Override
            protected void store(Realm realm, Object data) {
                // A non-object answer leaves an empty configuration rather than the previous one.
                configuration = data instanceof JSONObject ? (JSONObject) data : new JSONObject();
            }
        });
    }

    public void refreshExtraContent() {
        workerHandler.post(new SyncTask(this, "catalog", "extra") {
            @Override
            protected void store(Realm realm, Object data) throws Exception {
                JSONObject o = (JSONObject) data;
                // Products and terms are mapped from the answer's arrays. The request sends the
                // extra content names as its content param.
                ModelMapper.mapAll(realm, KCProduct.class, o.optJSONArray("products"));
                ModelMapper.mapAll(realm, KCTerm.class, o.optJSONArray("terms"));
            }
        }.param("content", new JSONArray(extraContent)));
    }

    // ---- Member ----

    /** The account and all the caller's rights; hasRight is set on exactly those issues. */
    public void refreshAccount() {
        workerHandler.post(new SyncTask(this, "member", "account") {
            @Override
            protected void store(Realm realm, Object data) throws Exception {
                JSONObject o = (JSONObject) data;
                // The member is mapped only when the answer includes one.
                if (o.has("member")) {
                    ModelMapper.map(realm, KCMember.class, o.get("member"));
                }
                Set<String> ids = new HashSet<>();
                JSONArray rights = o.optJSONArray("rights");
                for (int i = 0; rights != null && i < rights.length(); i++) {
                    ids.add(ModelMapper.rightIssueId(rights.get(i)));
                }
                // Rights replace hasRight on every stored issue. With rights for issues A and B
                // and stored issues A, B and C, C ends with hasRight false.
                for (KCIssue issue : realm.where(KCIssue.class).findAll()) {
                    issue.setHasRight(ids.contains(issue.getObjectId()));
                }
            }
        });
    }

    public void refreshPurchases() {
        workerHandler.post(new SyncTask(this, "member", "purchases") {
            @Override
            protected void store(Realm realm, Object data) throws Exception {
                // Unlike refreshAccount, each purchase right is applied in turn and nothing is
                // cleared.
                JSONArray rights = (JSONArray) data;
                for (int i = 0; i < rights.length(); i++) {
                    ModelMapper.applyRight(realm, rights.get(i));
                }
            }
        });
    }

    public void refreshConsumables() {
        workerHandler.post(new SyncTask(this, "member", "consumables") {
            @Override
            protected void store(Realm realm, Object data) throws Exception {
                replaceAll(realm, KCConsumable.class, data);
            }
        });
    }

    public void refreshSales() {
        workerHandler.post(new SyncTask(this, "member", "sales") {
            @Override
            protected void store(Realm realm, Object data) throws Exception {
                replaceAll(realm, KCSale.class, data);
            }
        });
    }

    /** Stores the listed objects and deletes the stored ones the list no longer holds. */
    private static <T extends RealmModel> void replaceAll(Realm realm, Class<T> cls, Object data) throws Exception {
        // Stored objects that aren't in the mapped list are deleted, so an empty list deletes
        // every stored object of the type. The check relies on equality between mapped objects and
        // query results.
        List<T> kept = ModelMapper.mapAll(realm, cls, data);
        for (T next : realm.where(cls).findAll()) {
            if (!kept.contains(next)) {
                io.realm.RealmObject.deleteFromRealm(next);
            }
        }
    }

    /** Signs the member in with its login and password (or the token of a sign-in page); a refusal shows the failure message. */
    public void authenticate(final KCMember member) {
        workerHandler.post(new Runnable() {
            @Override
            public void run() {
                JSONObject params = new JSONObject();
                // org.json drops a key put with a null value, so an absent login, password or
                // token is simply not sent.
                put(params, "login", member.getLogin());
                put(params, "password", member.getPassword());
                put(params, "token", member.getToken());
                try {
                    // Any failure here, including an answer that isn't an object or lacks
                    // objectId, falls to the catch below.
                    final JSONObject data = (JSONObject) call("member", "login", params);
                    ModelMapper.inTransaction(new ModelMapper.Work() {
                        @Override
                        public void run(Realm realm) throws Exception {
                            member.setObjectId(data.getString("objectId"));
                            ModelMapper.map(realm, KCMember.class, data);
                            member.setToken(data.optString("token", null));
                            member.setIsAuthenticated(true);
                        }
                    });
                    // These refreshes are posted from the worker, so they run in order after this
                    // runnable ends.
                    refreshAccount();
                    // The member's credits and sales, without waiting for the next kiosk refresh.
                    refreshConsumables();
                    refreshSales();
                    mainHandler.post(new Runnable() {
                        @Override
                        public void run() {
                            // Run on the main thread because it may request a permission from the
                            // activity.
                            syncDeviceAccount();
                        }
                    });
                } catch (Exception e) {
                    try {
                        // The member is marked unauthenticated. An error in that write is ignored
                        // so the dialog still shows.
                        ModelMapper.inTransaction(new ModelMapper.Work() {
                            @Override
                            public void run(Realm realm) {
                                member.setIsAuthenticated(false);
                            }
                        });
                    } catch (Exception ignored) {
                    }
                    mainHandler.post(new Runnable() {
                        @Override
                        public void run() {
                            Activity activity = getActivity();
                            // No dialog is shown without a live activity.
                            if (activity != null && !activity.isFinishing()) {
                                new AlertDialog.Builder(activity)
                                        .setTitle(AppResources.StringRes.ks_core_popup_error_title)
                                        .setMessage(AppResources.StringRes.ks_core_popup_fail_authentication_text)
                                        .setPositiveButton(android.R.string.ok, null)
                                        .show();
                            }
                        }
                    });
                }
            }
        });
    }

    /** Signs the member out (also on the device when the backend can't be reached), then refreshes the rights. */
    public void logout(final KCMember member, final ApiRequest.Callback<LogoutRequest, LogoutRequest.Response> callback) {
        final LogoutRequest request = new LogoutRequest(this);
        workerHandler.post(new Runnable() {
            @Override
            public void run() {
                LogoutRequest.Response response = null;
                ApiRequest.Failure failure = null;
                try {
                    response = request.call();
                } catch (ApiRequest.Failure e) {
                    failure = e;
                }
                // The local sign-out runs whether or not the backend call failed.
                try {
                    ModelMapper.inTransaction(new ModelMapper.Work() {
                        @Override
                        public void run(Realm realm) {
                            member.setIsAuthenticated(false);
                            member.setToken(null);
                        }
                    });
                } catch (Exception ignored) {
                }
                // Queued behind this runnable, so the callback posted next may run before the
                // rights are refreshed.
                refreshAccount();
                answer(request, callback, response, failure);
            }
        });
    }

    /** Links the device's store (Google) account to the member; asks for the accounts permission first. */
    private void syncDeviceAccount() {
        Activity activity = getActivity();
        // Without the permission it is requested when an activity is available, and a grant brings
        // the call back through onRequestPermissionsResult. With no activity nothing happens.
        if (ContextCompat.checkSelfPermission(context, Manifest.permission.GET_ACCOUNTS) != PackageManager.PERMISSION_GRANTED) {
            if (activity != null) {
                ActivityCompat.requestPermissions(activity, new String[]{Manifest.permission.GET_ACCOUNTS}, REQUEST_ACCOUNTS);
            }
            return;
        }
        Account[] accounts = AccountManager.get(context).getAccountsByType("com.google");
        // Only the first account of that type is linked; with none, nothing is sent.
        if (accounts.length > 0) {
            workerHandler.post(new KCSyncDeviceAccountOperation(this, accounts[0].name));
        }
    }

    // ---- Releases ----

    /** Queues the download and install of the release (an archive already downloaded is installed). */
    public void download(final KCIssueRelease release, boolean autostart) {
        // Built on the calling thread, so the same instance is both the map entry and the executor
        // job.
        final KCDownloadIssueReleaseOperation operation = new KCDownloadIssueReleaseOperation(this, release, autostart);
        // A release already queued or running is not queued twice (its status changes on the worker).
        if (downloads.putIfAbsent(release.getObjectId(), operation) != null) {
            return;
        }
        workerHandler.post(new Runnable() {
            @Override
            public void run() {
                try {
                    // Only a release not yet downloaded is set to QUEUED. A failing status write
                    // is ignored and the job still goes to the executor.
                    if (KCIssueRelease.getStatus(release) != KCIssueRelease.Status.DOWNLOADED) {
                        ModelMapper.inTransaction(new ModelMapper.Work() {
                            @Override
                            public void run(Realm realm) {
                                release.setStatus(KCIssueRelease.Status.QUEUED);
                            }
                        });
                    }
                } catch (Exception ignored) {
                }
                downloadExecutor.execute(operation);
            }
        });
    }

    public void endDownload(KCDownloadIssueReleaseOperation operation) {
        // Removes by value, so the release can be queued again; an entry holding another operation
        // is left alone.
        downloads.values().remove(operation);
    }

    /** The folder of the release archives and contents, under the app's files folder. */
    public File getReleasesFolder() {
        return new File(context.getFilesDir(), "releases");
    }

    /** Stops a running download, deletes the content; the release is downloadable again, the issue out of the library. */
    public void removeContent(final KCIssue issue, final KCIssueRelease release) {
        // A queued or running download is cancelled first; the files are then deleted on the
        // worker.
        KCDownloadIssueReleaseOperation operation = downloads.get(release.getObjectId());
        if (operation != null) {
            operation.cancel();
        }
        workerHandler.post(new Runnable() {
            @Override
            public void run() {
                if (release.getContentPath() != null) {
                    delete(new File(release.getContentPath()));
                }
                // The archive is named after the release objectId with .tar.gz, so a partial
                // archive is removed too.
                delete(new File(getReleasesFolder(), release.getObjectId() + ".tar.gz"));
                try {
                    ModelMapper.inTransaction(new ModelMapper.Work() {
                        @Override
                        public void run(Realm realm) {
                            release.setContentPath(null);
                            release.setStatus(KCIssueRelease.Status.DOWNLOADABLE);
                            issue.setInLibrary(false);
                        }
                    });
                } catch (Exception ignored) {
                }
            }
        });
    }

    public static void delete(File file) {
        // listFiles gives null for a plain or missing file, which ends the recursion. Children go
        // first because a folder must be empty to be deleted.
        File[] children = file.listFiles();
        if (children != null) {
            for (File child : children) {
                delete(child);
            }
        }
        file.delete();
    }

    public void openRelease(KCIssue issue, KCIssueRelease release) {
        workerHandler.post(new KCOpenIssueReleaseOperation(this, issue, release));
    }

    // ---- Purchases ----

    public void purchaseIssue(KCIssue issue) {
        // An issue purchase passes the issue id and no term; purchaseTerm passes the reverse.
        workerHandler.post(new KCPurchaseOperation(this, issue.getObjectId(), null, issue.getProductId()));
    }

    public void purchaseTerm(KCTerm term) {
        workerHandler.post(new KCPurchaseOperation(this, null, term.getObjectId(), term.getProductId()));
    }

    public void useConsumable(KCConsumable consumable, KCIssue issue) {
        workerHandler.post(new KCUseConsumableOperation(this, consumable, issue));
    }

    public static void put(JSONObject params, String key, Object value) {
        try {
            // org.json throws JSONException for a null key or a non-finite number; it becomes
            // unchecked so callers needn't catch it.
            params.put(key, value);
        } catch (JSONException e) {
            throw new IllegalArgumentException(e);
        }
    }
}
