/*
 * Keeps one app-wide JWT, both in memory and in encrypted shared preferences, and decides when API
 * requests may go ahead. getValidToken runs a request at once when its endpoint does not start
 * with "/member" or when the cached token's exp claim is still in the future. Otherwise it queues
 * the request and starts at most one sign-in through User. When that sign-in ends, whether it
 * succeeds or fails, every queued request is posted to the main thread. pendingHandlers and
 * isRefreshing are shared state guarded by lock, and saveToken and clearToken keep the memory and
 * stored copies in step.
 */
package com.peldaria.qummute.model;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.Handler;
import android.os.Looper;
import android.util.Base64;

import androidx.security.crypto.EncryptedSharedPreferences;
import androidx.security.crypto.MasterKeys;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.security.GeneralSecurityException;
import java.util.ArrayList;
import java.util.List;

import org.json.JSONObject;

public class JWTManager {
    private static final String TAG = "QM_WebService: JWTManager";
    private static final String PREFS_NAME =  "com.peldaria.JWTManager.secure";
    private static final String JWT_TOKEN_KEY = "jwtToken";

    /**
     * Volatile so that the double-checked locking in get() never hands out a partly built
     * instance.
     */
    private static volatile JWTManager sJWTManager;

    /**
     * Requests waiting for a refresh. This list and isRefreshing are read and written only while
     * holding lock.
     */
    private final List<Runnable> pendingHandlers = new ArrayList<>();
    private final Object lock = new Object();
    private boolean isRefreshing = false;
    private final Context context;
    private final SharedPreferences securePrefs;
    /**
     * In-memory copy loaded from storage at construction. isExpired reads it without taking the
     * lock.
     */
    private String currentToken;
    private final Handler mainHandler = new Handler(Looper.getMainLooper());

    /**
     * Only the first caller's Context is used. Later calls get the same instance, whatever context
     * they pass.
     */
    public static JWTManager get(Context context) {
        if (sJWTManager == null) {
            synchronized(JWTManager.class) {
                if (sJWTManager == null) {
                    sJWTManager = new JWTManager(context);
                }
            }
        }

        return sJWTManager;
    }

    private JWTManager(Context context) {
        this.context = context.getApplicationContext();
        this.securePrefs = createEncryptedPrefs();
        // Load stored token when initializing
        this.currentToken = loadToken();
    }

    private SharedPreferences createEncryptedPrefs() {
        try  {
            String masterKeyAlias = MasterKeys.getOrCreate(MasterKeys.AES256_GCM_SPEC);

            return EncryptedSharedPreferences.create(
                    PREFS_NAME,
                    masterKeyAlias,
                    context,
                    EncryptedSharedPreferences.PrefKeyEncryptionScheme.AES256_SIV,
                    EncryptedSharedPreferences.PrefValueEncryptionScheme.AES256_GCM
            );
        } catch (GeneralSecurityException | IOException e) {
            // Any key or storage failure aborts construction, so get() throws and no instance is
            // cached.
            throw new RuntimeException("Failed to initialize encrypted preferences", e);
        }
    }

    /**
     * Checks if the given endpoint requires a JWT token.
     */
    public boolean tokenRequired(String endpoint) {
        if (endpoint == null) {
            return false;
        }

        // Case-insensitive prefix test: "/Member/trips" needs a token, while "/public/legal" and
        // "member" without the slash do not.
        return endpoint.toLowerCase().startsWith("/member");
    }

    /**
     * Call this before making an API request using WebService class.
     * Ensures token is valid: either still available, or refreshed.
     * A null endpoint only triggers a token refresh.
     */
    public void getValidToken(String endpoint, Runnable tokenRequest) {
        // The whole decision is made under lock, so two callers cannot both start a sign-in.
        // Requests allowed through at once run on the caller's thread while the lock is still
        // held.
        synchronized (lock) {
            if (endpoint != null) {
                // Token not required? resume now.
                if (!tokenRequired(endpoint)) {
                    tokenRequest.run();
                    return;
                }

                // Token still valid? resume now.
                if (!isExpired()) {
                    tokenRequest.run();
                    return;
                }

                // Otherwise, queue the tokenRequest to be resumed after token refresh
                pendingHandlers.add(tokenRequest);
            }

            // A null endpoint queues nothing, and if a refresh is already running the call does
            // nothing at all.
            if (isRefreshing) {
                return; // Wait until the current refresh completes
            }

            isRefreshing = true;

            // Force new token refresh even if old token still valid
            User.get(context).signInWithEmail(context, null, null, new WebService.SignInListener() {
                @Override
                public void onSignInComplete() {
                    doneSigningIn();
                }

                @Override
                public void onSignInFailed(Exception e) {
                    doneSigningIn();
                }
            });
        }
    }

    private void doneSigningIn() {
        synchronized (lock) {
            isRefreshing = false;
            for (Runnable handler : pendingHandlers) {
                // Posted to the main looper instead of run here, so the handlers execute after the
                // lock is released.
                mainHandler.post(handler);
            }

            pendingHandlers.clear();
        }
    }

    /**
     * Reads the exp claim, in seconds since the epoch, from the middle segment. A null token, a
     * wrong segment count, bad Base64 or JSON, or a missing exp all count as expired.
     */
    private boolean isExpired() {
        String token = currentToken;

        if(token == null) {
            return true;
        }

        try {
            String[] parts = token.split("\\.");
            if (parts.length != 3) return true;

            // Converts the base64url alphabet to standard Base64 before decoding.
            String payloadBase64 = parts[1]
                    .replace('-', '+')
                    .replace('_', '/');

            // Pad Base64 string if needed
            StringBuilder payloadBuilder = new StringBuilder(payloadBase64);
            // Restores stripped padding: a 10-character payload gets "==" appended to reach 12.
            while (payloadBuilder.length() % 4 != 0) {
                payloadBuilder.append("=");
            }

            byte[] payloadBytes = Base64.decode(payloadBuilder.toString(), Base64.DEFAULT);
            String payloadJson = new String(payloadBytes, StandardCharsets.UTF_8);

            JSONObject payload = new JSONObject(payloadJson);
            long exp = payload.getLong("exp");

            long currentTime = System.currentTimeMillis() / 1000;
            // A token whose exp equals the current second already counts as expired.
            return currentTime >= exp;

        } catch (Exception e) {
            return true;
        }
    }

    public void clearToken() {
        currentToken = null;
        securePrefs.edit().remove(JWT_TOKEN_KEY).apply();
    }

    private String loadToken() {
        return securePrefs.getString(JWT_TOKEN_KEY, null);
    }

    /**
     * A null token clears both copies instead of storing null.
     */
    public void saveToken(String token) {
        if (token != null) {
            securePrefs.edit().putString(JWT_TOKEN_KEY, token).apply();
            currentToken = token;
        } else {
            clearToken();
        }
    }

    public String getCurrentToken() {
        return currentToken;
    }
}
