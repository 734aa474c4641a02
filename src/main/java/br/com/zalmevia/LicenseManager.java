/*
 * Keeps the app's paid-license and trial state for this device. An EC key pair in AndroidKeyStore
 * identifies the installation, and the SHA-256 hex of its public key is the device id that signed
 * tokens must name. startTrial and activate send the public key and a signed proof through post,
 * check the returned token against a bundled public key, and write it with AtomicFile. paid,
 * trialDays and active check the stored token again on every call. A revoked flag and trial clock
 * values live in SharedPreferences. Until ensureIdentity has run once, the key lookups fail, and
 * paid and trialDays catch that and report false and 0.
 */
package br.com.zalmevia;

import android.content.ContentValues;
import android.content.Context;
import android.content.SharedPreferences;
import android.database.sqlite.SQLiteDatabase;
import android.os.SystemClock;
import android.provider.Settings;
import android.security.keystore.KeyGenParameterSpec;
import android.security.keystore.KeyProperties;
import android.util.AtomicFile;

import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.security.KeyFactory;
import java.security.KeyPairGenerator;
import java.security.KeyStore;
import java.security.MessageDigest;
import java.security.PrivateKey;
import java.security.Signature;
import java.security.spec.ECGenParameterSpec;
import java.security.spec.X509EncodedKeySpec;
import java.util.Base64;
import java.util.Collections;
import java.util.Locale;

import javax.net.ssl.HttpsURLConnection;

import org.json.JSONObject;

final class LicenseManager {
    static final String BASE = "https://licencas.example";
    private static final String ALIAS = "zalmevia.installation.v1";
    private final Context context;
    private final AtomicFile file;

    LicenseManager(Context context) {
        this.context = context;
        // The no-backup directory keeps the token out of automatic backups; the token is tied to
        // this device's key.
        file = new AtomicFile(new File(context.getNoBackupFilesDir(), "license.v1"));
    }

    private KeyStore store() throws Exception {
        KeyStore store = KeyStore.getInstance("AndroidKeyStore");
        // AndroidKeyStore must be loaded, here with a null parameter, before any alias can be
        // used.
        store.load(null);
        return store;
    }

    private void ensureIdentity() throws Exception {
        // The key pair is created only once, so later calls keep the same device id.
        if (store().containsAlias(ALIAS)) return;
        KeyPairGenerator g = KeyPairGenerator.getInstance(
                KeyProperties.KEY_ALGORITHM_EC, "AndroidKeyStore");
        g.initialize(new KeyGenParameterSpec.Builder(ALIAS,
                KeyProperties.PURPOSE_SIGN | KeyProperties.PURPOSE_VERIFY).
                setAlgorithmParameterSpec(new ECGenParameterSpec("secp256r1"))
                .setDigests(KeyProperties.DIGEST_SHA256).build());
        g.generateKeyPair();
    }

    private byte[] publicBytes() throws Exception {
        // This is the X.509 SubjectPublicKeyInfo encoding, the format that verify parses with
        // X509EncodedKeySpec.
        return store().getCertificate(ALIAS).getPublicKey().getEncoded();
    }

    private String sign(String value) throws Exception {
        Signature s = Signature.getInstance("SHA256withECDSA");
        s.initSign((PrivateKey) store().getKey(ALIAS, null));
        s.update(value.getBytes(StandardCharsets.UTF_8));
        return Base64.getEncoder().encodeToString(s.sign());
    }

    /**
     * Returns 64 lowercase hex characters. %02x formats each byte as two digits, so a negative
     * byte such as −1 becomes ff.
     */
    String device() throws Exception {
        StringBuilder out = new StringBuilder();
        for (byte b : MessageDigest.getInstance("SHA-256").digest(publicBytes()))
            out.append(String.format(Locale.ROOT, "%02x", b));
        return out.toString();
    }

    /**
     * The token is base64(body) + "." + base64(signature), capped at 8192 characters. The
     * signature must cover the raw body bytes, and the JSON claims must have v 1 and the expected
     * product and device.
     */
    static JSONObject verify(String token, byte[] publicKey, String product, String device) throws Exception {
        Store.require(token.length() <= 8192, "Resposta de licença inválida.");
        String[] parts = token.split("\\.");
        Store.require(parts.length == 2, "Licença inválida.");
        byte[] body = Base64.getDecoder().decode(parts[0]);
        Signature s = Signature.getInstance("SHA256withECDSA");
        s.initVerify(KeyFactory.getInstance("EC").generatePublic(new X509EncodedKeySpec(publicKey)));
        s.update(body);
        Store.require(s.verify(Base64.getDecoder().decode(parts[1])), "Assinatura inválida.");
        JSONObject claims = new JSONObject(new String(body, StandardCharsets.UTF_8));
        Store.require(claims.getInt("v") == 1
                && product.equals(claims.getString("product"))
                && device.equals(claims.getString("device")), "Licença de outro produto ou aparelho.");
        return claims;
    }

    /**
     * Checks against the bundled public key, read with a 16384-byte cap, and against this device's
     * id.
     */
    private JSONObject verified(String token, String product) throws Exception {
        try (InputStream in = context.getResources().openRawResource(R.raw.license_public)) {
            return verify(token, BackupManager.readLimited(in, 16384), product, device());
        }
    }

    String token() throws Exception {
        return new String(file.readFully(), StandardCharsets.UTF_8);
    }

    /**
     * True only if the license is not flagged revoked and the stored token verifies as product
     * zalmevia with an order claim. A missing file, a missing key or a bad signature all give
     * false.
     */
    boolean paid() {
        try {
            return !context.getSharedPreferences("license", Context.MODE_PRIVATE)
                    .getBoolean("revoked", false)
                    && verified(token(), "zalmevia").has("order");
        } catch (Exception e) { return false; }
    }

    private AtomicFile trialFile() {
        return new AtomicFile(new File(context.getNoBackupFilesDir(), "trial.v1"));
    }

    /**
     * now may trail the last seen time by at most 300 s, and the later of the two must be before
     * expiry. For example, seen 1000 and now 600 fails, because 600 < 700.
     */
    static boolean trialValid(long expires, long now, long seen) {
        return now >= seen - 300 && Math.max(now, seen) < expires;
    }

    int trialDays() {
        try {
            JSONObject claims = verified(new String(trialFile().readFully(),
                    StandardCharsets.UTF_8), "zalmevia-trial");
            SharedPreferences preferences = context.getSharedPreferences("trial", Context.MODE_PRIVATE);
            long now = System.currentTimeMillis() / 1000;
            long seen = preferences.getLong("seen", claims.getLong("server"));
            long uptime = SystemClock.elapsedRealtime() / 1000;
            long lastUptime = preferences.getLong("elapsed", uptime);
            // The monotonic estimate is anchor plus the uptime gained since elapsed was stored.
            // For example, anchor 1000, elapsed 50 and uptime 350 give 1300. If uptime went
            // backwards, as after a reboot, the estimate falls back to seen.
            long elapsedNow = uptime >= lastUptime
                    ? preferences.getLong("anchor", seen) + uptime - lastUptime : seen;
            long reference = Math.max(now, elapsedNow);
            long expires = claims.getLong("exp");
            if (!trialValid(expires, now, seen) || reference >= expires) return 0;
            // seen only moves forward, so a later backwards clock change is caught by trialValid.
            preferences.edit().putLong("seen", Math.max(reference, seen)).apply();
            // Days are rounded up. For example, 86401 s left gives (86401 + 86399) / 86400 = 2,
            // and 1 s left gives 1.
            return (int) ((expires - reference + 86399) / 86400);
        } catch (Exception e) { return 0; }
    }

    boolean active() { return paid() || trialDays() > 0; }

    void startTrial() throws Exception {
        ensureIdentity();
        // ANDROID_ID is hashed with a fixed prefix to make the fingerprint sent as aparelho.
        String android = Settings.Secure.getString(context.getContentResolver(),
                Settings.Secure.ANDROID_ID);
        Store.require(android != null && !android.isEmpty(),
                "Não foi possível identificar este aparelho.");
        StringBuilder fingerprint = new StringBuilder();
        for (byte b : MessageDigest.getInstance("SHA-256").digest(
                ("zalmevia:" + android).getBytes(StandardCharsets.UTF_8)))
            fingerprint.append(String.format(Locale.ROOT, "%02x", b));
        String key = Base64.getEncoder().encodeToString(publicBytes());
        // The proof signs a fixed tag, the fingerprint and the public key joined by newlines,
        // which shows the caller holds the matching private key.
        JSONObject response = post("/api/v1/teste", new JSONObject()
                .put("aparelho", fingerprint.toString()).put("publica", key)
                .put("prova", sign("ZALMEVIA-TRIAL-1\n" + fingerprint + "\n" + key)));
        String token = response.getString("teste");
        JSONObject claims = verified(token, "zalmevia-trial");
        long now = System.currentTimeMillis() / 1000;
        // The phone's clock must be within 300 s of the server's time at issue.
        Store.require(Math.abs(now - claims.getLong("server")) <= 300,
                "Ajuste a data e hora automáticas do Android e tente novamente.");
        AtomicFile tokenFile = trialFile();
        // finishWrite commits the new file. failWrite discards the partial one and keeps the
        // previous token.
        FileOutputStream out = tokenFile.startWrite();
        try {
            out.write(token.getBytes(StandardCharsets.UTF_8));
            tokenFile.finishWrite(out);
        } catch (Exception e) {
            tokenFile.failWrite(out);
            throw e;
        }
        // commit writes these synchronously, and they seed seen, anchor and elapsed before the
        // final trialDays check.
        context.getSharedPreferences("trial", Context.MODE_PRIVATE).edit()
                .putLong("seen", claims.getLong("server"))
                .putLong("anchor", claims.getLong("server"))
                .putLong("elapsed", SystemClock.elapsedRealtime() / 1000).commit();
        // A token that verifies but has already expired ends up here.
        Store.require(trialDays() > 0, "Os 15 dias de teste deste aparelho terminaram. Ative sua licença para continuar.");
    }

    /**
     * Sends a JSON POST with 10 s connect and 15 s read timeouts and no redirects, and reads at
     * most 32768 bytes back. A non-200 status reads the error stream and passes its erro text, or
     * a default message, to Store.require.
     */
    JSONObject post(String path, JSONObject body) throws Exception {
        HttpsURLConnection connection = (HttpsURLConnection) new URL(BASE + path).openConnection();
        try {
            connection.setConnectTimeout(10000);
            connection.setReadTimeout(15000);
            connection.setRequestMethod("POST");
            connection.setDoOutput(true);
            connection.setInstanceFollowRedirects(false);
            connection.setRequestProperty("Content-Type", "application/json");
            try (OutputStream out = connection.getOutputStream()) {
                out.write(body.toString().getBytes(StandardCharsets.UTF_8));
            }
            int status = connection.getResponseCode();
            try (InputStream in = status == 200 ? connection.getInputStream() : connection.getErrorStream()) {
                JSONObject response = new JSONObject(new String(
                        BackupManager.readLimited(in, 32768), StandardCharsets.UTF_8));
                Store.require(status == 200,
                        response.optString("erro", "Serviço indisponível. Tente novamente."));
                return response;
            }
        } finally { connection.disconnect(); }
    }

    void activate(String license) throws Exception {
        ensureIdentity();
        // Surrounding spaces and letter case are normalised, so the same key always produces the
        // same request and proof.
        license = license.trim().toUpperCase(Locale.ROOT);
        String key = Base64.getEncoder().encodeToString(publicBytes());
        JSONObject response = post("/api/v1/ativar", new JSONObject()
                .put("chave", license).put("publica", key)
                .put("prova", sign("ZALMEVIA-ACTIVATE-1\n" + license + "\n" + key)));
        String token = response.getString("licenca");
        // The token is checked before writing, so a token that fails never replaces the stored
        // license.
        verified(token, "zalmevia");
        FileOutputStream out = file.startWrite();
        try {
            out.write(token.getBytes(StandardCharsets.UTF_8));
            file.finishWrite(out);
        } catch (Exception e) {
            file.failWrite(out);
            throw e;
        }
        context.getSharedPreferences("license", Context.MODE_PRIVATE).edit()
                .putBoolean("revoked", false).commit();
    }

    /**
     * Runs only while paid. It sets revoked only when the server reports transferida for this
     * token's order and this device, so a reply about any other order or device changes nothing.
     */
    boolean checkRevocation() throws Exception {
        if (!paid()) return false;
        JSONObject claims = verified(token(), "zalmevia");
        JSONObject response = post("/api/v1/situacao", new JSONObject().put("licenca", token()));
        if ("transferida".equals(response.optString("situacao"))
                && claims.getString("order").equals(response.optString("pedido"))
                && device().equals(response.optString("dispositivo"))) {
            context.getSharedPreferences("license", Context.MODE_PRIVATE).edit()
                    .putBoolean("revoked", true).commit();
            return true;
        }
        return false;
    }

    JSONObject recovery(JSONObject data) throws Exception {
        Store.require(!context.getSharedPreferences("license", Context.MODE_PRIVATE)
                .getBoolean("revoked", false), "Ative uma licença válida.");
        verified(token(), "zalmevia");
        // The timestamp is added before serialising, so the signed text is exactly the dados
        // string sent.
        data.put("tempo", System.currentTimeMillis() / 1000);
        String value = data.toString();
        return post("/api/v1/recuperacao", new JSONObject().put("licenca", token())
                .put("publica", Base64.getEncoder().encodeToString(publicBytes()))
                .put("dados", value).put("prova", sign("ZALMEVIA-REQUEST-1\n" + value)));
    }

    /**
     * The reset token must be product zalmevia-reset, unexpired, and issued for this shop's
     * recovery_id. Inside one transaction, the nonce must not match the last used one and the
     * login must be an admin.
     */
    void reset(Store s, String token, String password) throws Exception {
        JSONObject claims = verified(token, "zalmevia-reset");
        Store.require(claims.getLong("exp") >= System.currentTimeMillis() / 1000
                && s.setting("recovery_id").equals(claims.getString("shop")),
                "Autorização expirada ou de outra loja.");
        Store.require(password.length() >= 8, "Use pelo menos 8 caracteres na nova senha.");
        SQLiteDatabase db = s.getWritableDatabase();
        db.beginTransaction();
        try {
            Store.require(!s.setting("recovery_used").equals(claims.getString("nonce")),
                    "Autorização já utilizada.");
            Store.Row admin = s.one("SELECT id FROM users WHERE id=? AND admin=1", claims.getString("login"));
            Store.require(admin != null, "Administrador vinculado não encontrado nesta loja.");
            ContentValues values = new ContentValues();
            values.put("password", Passwords.hash(password));
            // The new hash, the removal of every session and the recording of the nonce commit
            // together, or roll back together if any step fails.
            db.update("users", values, "id=?", new String[]{admin.s("id")});
            db.delete("sessions", null, null);
            s.settings(Collections.singletonMap("recovery_used", claims.getString("nonce")));
            db.setTransactionSuccessful();
        } finally { db.endTransaction(); }
        // After the commit, the access preferences for this store's database are cleared.
        context.getSharedPreferences(ShopManager.preference("access", s.databaseName),
                Context.MODE_PRIVATE).edit().clear().commit();
    }
}
