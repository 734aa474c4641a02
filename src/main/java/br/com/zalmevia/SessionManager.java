package br.com.zalmevia;

import android.content.ContentValues;
import android.content.Context;
import android.content.SharedPreferences;

import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.security.SecureRandom;
import java.util.Base64;

final class SessionManager {
    private final SharedPreferences preferences;
    private final Store db;

    /** Binds session preferences to the same shop database as {@code db}. */
    SessionManager(Context context, Store db) {
        // The default shop uses the plain "access" file, and every other shop uses its own
        // suffixed file.
        this.preferences = context.getSharedPreferences(
                ShopManager.preference("access", db.databaseName), Context.MODE_PRIVATE);
        this.db = db;
    }

    /** Hashes a session token; only the hash is kept in the database. */
    static String digest(String value) {
        try {
            // The database holds only this hash. The raw token lives in this shop's preferences.
            return Base64.getEncoder().encodeToString(MessageDigest.getInstance("SHA-256")
                    .digest(value.getBytes(StandardCharsets.UTF_8)));
        } catch (NoSuchAlgorithmException exception) {
            throw new IllegalStateException(exception);
        }
    }

    /** Restores the persisted session, dropping the token when it no longer matches a user. */
    Store.Row restore() {
        String token = preferences.getString("session", "");
        if (token.isEmpty()) return null;
        Store.Row user = db.one("SELECT users.* FROM sessions JOIN users ON users.id=sessions.user_id WHERE token_hash=?",
                digest(token));
        // A stale token is dropped so later launches skip the lookup.
        if (user == null) preferences.edit().remove("session").apply();
        return user;
    }

    /** Replaces the persisted session; stores a fresh token and the login only when asked to keep it. */
    void remember(Store.Row user, boolean keepSession) {
        // Any previous token row is deleted first, so these preferences track at most one
        // remembered session.
        logout();
        if (!keepSession) {
            // Declining to stay signed in also forgets the saved login.
            preferences.edit().remove("login").apply();
            return;
        }
        // 32 random bytes encode to a 44-character Base64 token.
        byte[] random = new byte[32];
        new SecureRandom().nextBytes(random);
        String token = Base64.getEncoder().encodeToString(random);
        ContentValues values = new ContentValues();
        values.put("token_hash", digest(token));
        values.put("user_id", user.n("id"));
        // If the insert throws, preferences are left without a token, so they never point at a
        // missing row.
        db.getWritableDatabase().insertOrThrow("sessions", null, values);
        preferences.edit().putString("session", token).putString("login", user.s("login")).apply();
    }

    /** Returns the last remembered login. */
    String login() { return preferences.getString("login", ""); }

    /** Reports whether this shop has a remember-me session token stored. */
    boolean isRemembered() { return !preferences.getString("session", "").isEmpty(); }

    /** Invalidates the current persistent session. */
    void logout() {
        String token = preferences.getString("session", "");
        if (!token.isEmpty()) {
            db.getWritableDatabase().delete("sessions", "token_hash=?", new String[]{digest(token)});
        }
        // The preference is removed even when no token was stored.
        preferences.edit().remove("session").apply();
    }
}
