/*
 * Serves WireGuard API requests through ContentProvider.call, which other processes can reach
 * through the provider's authority. A method string picks connect, update or disconnect; the
 * arguments arrive in the extras Bundle under the EXTRA_ keys. Each request runs on a bolts
 * background task while the calling thread blocks until it ends. The reply Bundle holds a result
 * code and either the connect response or the serialized exception. The static wireguardApi must
 * be set before any call, and the query, insert, update and delete paths do no work.
 */
package unified.vpn.sdk;

import android.content.ContentProvider;
import android.content.ContentResolver;
import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.net.Uri;
import android.os.Bundle;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import bolts.Task;

import java.util.Objects;

public class WireguardDataMainProcessContentProvider extends ContentProvider {

    /**
     * Written under EXTRA_RESULT_CODE; success and error replies both carry it, but an interrupted
     * call does not.
     */
    static final int RESULT_CODE_SUCCESS = 0;
    static final int RESULT_CODE_ERROR = 1;
    /**
     * Method names for call(); buildApiTask matches them exactly, and any other string fails with
     * UnsupportedOperationException.
     */
    static final String METHOD_WIREGUARD_UPDATE = "wireguard/update";
    static final String METHOD_WIREGUARD_CONNECT = "wireguard/connect";
    static final String METHOD_WIREGUARD_DISCONNECT = "wireguard/disconnect";
    /**
     * Extras keys. Connect needs the public key, config and custom params; update and disconnect
     * also need the session ID and return params.
     */
    static final String EXTRA_PUBLIC_KEY = "wireguard:public_key";
    static final String EXTRA_SESSION_ID = "wireguard:session_id";
    static final String EXTRA_CUSTOM_PARAMS = "wireguard:custom:params";
    static final String EXTRA_RETURN_PARAMS = "wireguard:return:params";
    static final String EXTRA_CONFIG = "wireguard:config";
    static final String EXTRA_RESPONSE = "wireguard:response";
    static final String EXTRA_RESULT_CODE = "wireguard:result_code";
    static final String EXTRA_EXCEPTION = "wireguard:exception";
    static final Logger LOGGER = Logger.create("WireguardContentProvider");

    /**
     * Static, so it is shared by every instance in the process and must be assigned elsewhere
     * before the first call. Until then call throws IllegalStateException.
     */
    static WireguardApi wireguardApi;

    @NonNull
    static String authority(@NonNull Context context) {
        // For the package "com.example.app" this gives "com.example.app.wireguard.provider".
        return String.format("%s.wireguard.provider", context.getPackageName());
    }

    @NonNull
    public static Uri getContentProviderUri(@NonNull Context context) {
        return new Uri.Builder()
                .scheme(ContentResolver.SCHEME_CONTENT)
                .authority(authority(context))
                .path("credentials")
                .build();
    }

    @Override
    public boolean onCreate() {
        LOGGER.verbose("onCreate wireguard content provider");
        // Reports a successful load; no setup happens here, since wireguardApi is supplied
        // separately.
        return true;
    }

    @Nullable
    @Override
    public Cursor query(
            @NonNull Uri uri,
            @Nullable String[] projection,
            @Nullable String selection,
            @Nullable String[] selectionArgs,
            @Nullable String sortOrder
    ) {
        // leave it blank, nothing to do
        return null;
    }

    @Nullable
    @Override
    public Bundle call(@NonNull String method, @Nullable String arg, @Nullable Bundle extras) {
        // These two checks throw directly to the caller, while all later failures come back as an
        // error Bundle.
        if (wireguardApi == null) {
            throw new IllegalStateException("wireguardApi must not be null");
        }
        if (extras == null) {
            throw new IllegalArgumentException("bundle must not be empty!");
        }
        Task<Bundle> task = buildApiTask(method, extras);
        try {
            // Blocks the calling thread until the background task finishes. On interrupt the empty
            // Bundle has no result code, so the caller cannot tell success from failure.
            task.waitForCompletion();
        } catch (InterruptedException e) {
            LOGGER.warning(e, String.format("wireguard api call %s was interrupted", method));
            return Bundle.EMPTY;
        }
        // Missing extras, an unknown method and errors thrown by wireguardApi all fault the task
        // and end up here as a Serializable exception.
        if (task.isFaulted()) {
            Bundle errBundle = new Bundle();
            errBundle.putInt(EXTRA_RESULT_CODE, RESULT_CODE_ERROR);
            errBundle.putSerializable(EXTRA_EXCEPTION, task.getError());
            LOGGER.warning(task.getError(), String.format("wireguard api call %s finished with an error", method));
            return errBundle;
        } else {
            // On success getResult is never null, because the task body always returns its Bundle.
            // For update and disconnect the logged response is null, since only connect stores
            // one.
            LOGGER.verbose(task.getError(), String.format("wireguard api call %s finished successfully, result = %s", method, Objects.requireNonNull(task.getResult()).getParcelable(EXTRA_RESPONSE)));
            return task.getResult();
        }
    }

    /**
     * All extras are read inside the background task, so a missing key faults the task instead of
     * throwing from call.
     */
    private Task<Bundle> buildApiTask(@NonNull String method, @NonNull Bundle extras) {
        return Task.callInBackground(() -> {
            final Bundle result = new Bundle();
            switch (method) {
                case METHOD_WIREGUARD_CONNECT: {
                    Bundle extrasBundle = getCustomParams(extras);
                    String extraConfig = getConfig(extras);
                    // The nested Bundle is unparceled lazily, so the class loader is set before
                    // wireguardApi reads it, letting values of SDK classes such as
                    // WireguardSettings be rebuilt.
                    extrasBundle.setClassLoader(WireguardSettings.class.getClassLoader());
                    WireguardConnectConfig response = wireguardApi.connect(
                            extraConfig,
                            extrasBundle,
                            getPublicKey(extras)
                    );
                    // Only connect returns a response, a Parcelable WireguardConnectConfig.
                    result.putParcelable(EXTRA_RESPONSE, response);
                    result.putInt(EXTRA_RESULT_CODE, RESULT_CODE_SUCCESS);
                }
                break;
                case METHOD_WIREGUARD_UPDATE: {
                    Bundle extrasBundle = getCustomParams(extras);
                    extrasBundle.setClassLoader(WireguardSettings.class.getClassLoader());
                    Bundle returnBundle = getReturnParams(extras);
                    String extraConfig = getConfig(extras);
                    // Return params and the session ID are checked before the API call, so a
                    // missing one means pingConnectionStatus is never called.
                    wireguardApi.pingConnectionStatus(
                            extraConfig,
                            extrasBundle,
                            returnBundle,
                            getPublicKey(extras),
                            getSessionId(extras)
                    );
                    result.putInt(EXTRA_RESULT_CODE, RESULT_CODE_SUCCESS);
                }
                break;
                case METHOD_WIREGUARD_DISCONNECT: {
                    Bundle extrasBundle = getCustomParams(extras);
                    extrasBundle.setClassLoader(WireguardSettings.class.getClassLoader());
                    String extraConfig = getConfig(extras);
                    Bundle returnBundle = getReturnParams(extras);
                    wireguardApi.disconnect(
                            extraConfig,
                            extrasBundle,
                            returnBundle,
                            getPublicKey(extras),
                            getSessionId(extras)
                    );
                    result.putInt(EXTRA_RESULT_CODE, RESULT_CODE_SUCCESS);
                }
                break;
                default:
                    // Faults the task, so the caller gets RESULT_CODE_ERROR with this exception.
                    throw new UnsupportedOperationException(String.format("method %s not supported", method));
            }
            return result;
        });
    }

    @NonNull
    private Bundle getCustomParams(@NonNull Bundle bundle) {
        // Each getter below throws IllegalArgumentException when its key is missing, which faults
        // the task.
        Bundle customParams = bundle.getBundle(EXTRA_CUSTOM_PARAMS);
        if (customParams == null) {
            throw new IllegalArgumentException("EXTRA_CUSTOM_PARAMS must be provided");
        }
        return customParams;
    }

    @NonNull
    private Bundle getReturnParams(@NonNull Bundle bundle) {
        Bundle returnParams = bundle.getBundle(EXTRA_RETURN_PARAMS);
        if (returnParams == null) {
            throw new IllegalArgumentException("EXTRA_RETURN_PARAMS must be provided");
        }
        return returnParams;
    }

    @NonNull
    private String getConfig(@NonNull Bundle bundle) {
        String config = bundle.getString(EXTRA_CONFIG);
        if (config == null) {
            throw new IllegalArgumentException("EXTRA_CONFIG must be provided");
        }
        return config;
    }

    private String getPublicKey(Bundle extras) {
        String publicKey = extras.getString(EXTRA_PUBLIC_KEY);
        if (publicKey == null){
            throw new IllegalArgumentException("EXTRA_PUBLIC_KEY must be provided");
        }
        return publicKey;
    }

    private String getSessionId(Bundle extras) {
        String sessionId = extras.getString(EXTRA_SESSION_ID);
        if (sessionId == null){
            throw new IllegalArgumentException("EXTRA_SESSION_ID must be provided");
        }
        return sessionId;
    }

    @Nullable
    @Override
    public String getType(@NonNull Uri uri) {
        // leave it blank, nothing to do
        return null;
    }

    @Nullable
    @Override
    public Uri insert(@NonNull Uri uri, @Nullable ContentValues values) {
        // Insert, delete and update always throw; only call does any work.
        throw new UnsupportedOperationException("insert not supported");
    }

    @Override
    public int delete(@NonNull Uri uri, @Nullable String selection, @Nullable String[] selectionArgs) {
        throw new UnsupportedOperationException("delete not supported");
    }

    @Override
    public int update(
            @NonNull Uri uri,
            @Nullable ContentValues values,
            @Nullable String selection,
            @Nullable String[] selectionArgs
    ) {
        throw new UnsupportedOperationException("update not supported");
    }
}
