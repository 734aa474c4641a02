/*
 * Exports all nine tables, plus the logo files that settings and sales point to, as one JSON
 * document encrypted with AES-GCM under a key derived from a password, and reads such files back.
 * exportBackup reads every row inside one transaction, embeds each logo as Base64, and writes the
 * magic header, salt, IV and ciphertext. inspect decrypts and version-checks the file, then
 * test-imports it into a throwaway database to produce an Archive. restore takes that Archive,
 * writes its images to new files and imports the tables into the live store, so inspect must come
 * before restore.
 */
package br.com.zalmevia;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.graphics.BitmapFactory;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.nio.charset.StandardCharsets;
import java.security.GeneralSecurityException;
import java.security.SecureRandom;
import java.time.LocalDate;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Base64;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;

import javax.crypto.Cipher;
import javax.crypto.SecretKeyFactory;
import javax.crypto.spec.GCMParameterSpec;
import javax.crypto.spec.PBEKeySpec;
import javax.crypto.spec.SecretKeySpec;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/** Serialização autocontida e criptografia autenticada do conjunto relacional inteiro. */
final class BackupManager {
  /**
   * Equals 16 × 1024 × 1024 bytes. It caps the whole file in inspect, and export keeps its
   * plaintext 128 bytes below it so its own files always fit.
   */
  static final int MAX_BYTES = 16_777_216;
  /**
   * Written first in every file and also fed to GCM as additional authenticated data, so changing
   * the header makes decryption fail even though the header itself is not encrypted.
   */
  private static final byte[] MAGIC =
      "ZALMEVIA-BACKUP-1\n".getBytes(StandardCharsets.US_ASCII);
  /**
   * Export and insertion follow this order and deletion runs in reverse; importTables also
   * requires the archive to hold exactly this many tables.
   */
  private static final String[] TABLES = {
    "users", "settings", "products", "shifts", "sales", "sale_items",
    "bills", "reminders", "sale_reversals"
  };

  /**
   * Reads 8 KiB chunks and throws before storing a chunk that would pass max, so exactly max bytes
   * is accepted. Example: with max 2 MiB (2,097,152), 2,090,000 bytes read plus an 8,192-byte
   * chunk gives 2,098,192 and fails. The message uses integer division, so 2 MiB shows as "2 MB".
   */
  static byte[] readLimited(InputStream in, int max) throws IOException {
    if (in == null) throw new IOException("Não foi possível abrir o arquivo.");
    ByteArrayOutputStream out = new ByteArrayOutputStream();
    byte[] b = new byte[8192];
    for (int n; (n = in.read(b)) != -1;) {
      if (out.size() + n > max) {
        throw new IOException("Arquivo acima do limite de " + max / 1024 / 1024 + " MB.");
      }
      out.write(b, 0, n);
    }
    return out.toByteArray();
  }

  /**
   * PBKDF2-HMAC-SHA256 with 600,000 iterations yields 256 bits used as the AES key. The same
   * password and salt always give the same key, which lets inspect rebuild it from the salt stored
   * in the file.
   */
  private static SecretKeySpec key(char[] pass, byte[] salt)
      throws GeneralSecurityException {
    PBEKeySpec spec =
        new PBEKeySpec(pass, salt, 600_000, 256);
    try {
      return new SecretKeySpec(
          SecretKeyFactory.getInstance("PBKDF2WithHmacSHA256")
              .generateSecret(spec).getEncoded(),
          "AES");
    } finally {
      // Clears the spec's internal copy of the password even when derivation throws; the caller's
      // array is left as is.
      spec.clearPassword();
    }
  }

  /**
   * Needs an authenticated admin and a backup password of at least 10 characters. It writes to
   * output and flushes it but does not close it.
   */
  static void exportBackup(
      Context context, Store store, long actor, String actorPassword,
      char[] password, OutputStream output) throws Exception {
    store.requireAdmin(actor, actorPassword);
    Store.require(password.length >= 10, "Use pelo menos 10 caracteres na senha do backup.");
    JSONObject data = new JSONObject();
    JSONObject tables = new JSONObject();
    JSONObject images = new JSONObject();
    SQLiteDatabase db = store.getWritableDatabase();
    // A single transaction makes all nine table reads and the logo queries see one consistent
    // state.
    db.beginTransaction();
    try {
      for (String table : TABLES) {
        JSONArray rows = new JSONArray();
        try (Cursor c = db.rawQuery("SELECT * FROM " + table, null)) {
          while (c.moveToNext()) {
            JSONObject row = new JSONObject();
            for (int i = 0; i < c.getColumnCount(); i++) {
              String column = c.getColumnName(i);
              // NULL becomes JSON null and INTEGER columns become long; every other type is read
              // as a string. This matches importTables, which accepts only Integer/Long for
              // INTEGER columns and String for the rest.
              Object value = c.isNull(i) ? JSONObject.NULL
                  : c.getType(i) == Cursor.FIELD_TYPE_INTEGER ? c.getLong(i) : c.getString(i);
              row.put(column, value);
            }
            rows.put(row);
          }
        }
        tables.put(table, rows);
      }
      int logoBytes = 0;
      // The set removes duplicates when the setting and many sales share one logo, so each file is
      // embedded only once under its original path.
      Set<String> paths = new HashSet<>();
      paths.add(store.setting("logo"));
      for (Store.Row r : store.rows("SELECT DISTINCT logo FROM sales")) paths.add(r.s("logo"));
      for (String path : paths) {
        if (path.isEmpty()) continue;
        File file = new File(path);
        // Canonical paths resolve ".." and symbolic links before the comparison. The added
        // separator rejects a sibling folder whose name only starts with the files directory's
        // name.
        Store.require(
            file.getCanonicalPath().startsWith(context.getFilesDir().getCanonicalPath() + File.separator),
            "Logo fora do armazenamento do aplicativo.");
        try (InputStream in = new FileInputStream(file)) {
          // These are the same limits validateImages applies on import: 2 MiB per image and 8 MiB
          // in total.
          byte[] image = readLimited(in, 2 * 1024 * 1024);
          logoBytes += image.length;
          Store.require(logoBytes <= 8 * 1024 * 1024, "As logos excedem o limite de 8 MB do backup.");
          images.put(path, Base64.getEncoder().encodeToString(image));
        }
      }
      // inspect accepts only format 1 and schema 4, so these values must change together with the
      // reader.
      data.put("format", 1).put("schema", 4).put("created", System.currentTimeMillis())
          .put("tables", tables).put("images", images);
      db.setTransactionSuccessful();
    } finally {
      db.endTransaction();
    }
    byte[] plain = data.toString().getBytes(StandardCharsets.UTF_8);
    // The file adds 62 bytes to the plaintext: an 18-byte header, 16-byte salt, 12-byte IV and
    // 16-byte tag. The 128-byte margin keeps the file within what inspect's readLimited accepts.
    Store.require(plain.length <= MAX_BYTES - 128,
        "O backup excede o limite de 16 MB desta versão.");
    // A fresh random salt and a 12-byte IV for each export mean the same password never reuses a
    // key and nonce pair.
    byte[] salt = new byte[16], iv = new byte[12];
    SecureRandom random = new SecureRandom();
    random.nextBytes(salt);
    random.nextBytes(iv);
    Cipher cipher = Cipher.getInstance("AES/GCM/NoPadding");
    cipher.init(Cipher.ENCRYPT_MODE, key(password, salt), new GCMParameterSpec(128, iv));
    cipher.updateAAD(MAGIC);
    try {
      output.write(MAGIC);
      output.write(salt);
      output.write(iv);
      output.write(cipher.doFinal(plain));
      output.flush();
    } finally {
      // Zeroes the UTF-8 buffer whether or not writing succeeds.
      Arrays.fill(plain, (byte) 0);
    }
  }

  /**
   * Wraps decrypted JSON; inspect builds it only after all of its checks pass.
   */
  static final class Archive {
    final JSONObject data;

    Archive(JSONObject data) {
      this.data = data;
    }

    /**
     * Uses the last settings row with key "company", or "Estabelecimento" when there is none. A
     * missing table throws JSONException, which is why inspect calls this method as a structure
     * check.
     */
    String summary() throws JSONException {
      JSONObject tables = data.getJSONObject("tables");
      JSONArray s = tables.getJSONArray("settings");
      String company = "Estabelecimento";
      for (int i = 0; i < s.length(); i++) {
        if (s.getJSONObject(i).getString("key").equals("company")) {
          company = s.getJSONObject(i).getString("value");
        }
      }
      return company + "\nBackup de " + Store.date(data.getLong("created")) + "\n"
          + tables.getJSONArray("products").length() + " produtos • "
          + tables.getJSONArray("sales").length() + " vendas\n"
          + tables.getJSONArray("bills").length() + " contas • "
          + tables.getJSONArray("sale_reversals").length() + " estornos";
    }
  }

  static Archive inspect(Context context, InputStream input, char[] password) throws Exception {
    byte[] file = readLimited(input, MAX_BYTES);
    // 44 is 16 salt + 12 IV + 16 tag bytes, so a valid file needs more than 62 bytes, leaving at
    // least one byte of ciphertext.
    Store.require(
        file.length > MAGIC.length + 44 && Arrays.equals(MAGIC, Arrays.copyOf(file, MAGIC.length)),
        "Este arquivo não é um backup compatível do Meu PDV.");
    int p = MAGIC.length;
    Cipher cipher = Cipher.getInstance("AES/GCM/NoPadding");
    cipher.init(
        Cipher.DECRYPT_MODE,
        key(password, Arrays.copyOfRange(file, p, p + 16)),
        new GCMParameterSpec(128, Arrays.copyOfRange(file, p + 16, p + 28)));
    cipher.updateAAD(MAGIC);
    byte[] plain;
    try {
      // The tag check rejects a wrong password and a changed file alike, so both give the same
      // message.
      plain = cipher.doFinal(file, p + 28, file.length - p - 28);
    } catch (GeneralSecurityException error) {
      throw new IOException("Senha do backup incorreta ou arquivo danificado.");
    }
    JSONObject data;
    try {
      data = new JSONObject(new String(plain, StandardCharsets.UTF_8));
    } finally {
      Arrays.fill(plain, (byte) 0);
    }
    Store.require(data.getInt("format") == 1 && data.getInt("schema") == 4,
        "Versão de backup incompatível. Atualize o aplicativo.");
    Archive archive = new Archive(data);
    // Its result is discarded; the call only makes missing tables or fields fail here.
    archive.summary();
    // A test import into a randomly named database runs every importTables check without touching
    // live data. finalize is false, so no image paths are mapped and no restore_epoch is written.
    // The database is deleted even when the import fails.
    String name = "backup-check-" + UUID.randomUUID() + ".db";
    try (Store temp = new Store(context, name)) {
      importTables(temp, archive, Collections.emptyMap(), false);
    } finally {
      context.deleteDatabase(name);
    }
    validateImages(archive);
    return archive;
  }

  /**
   * Decodes each image, enforces 2 MiB per image and 8 MiB in total, and reads only the bitmap
   * bounds, so no pixels are allocated. A width or height of 0 or less means the bytes did not
   * decode. It then requires every non-empty logo reference to be a key of the returned map.
   */
  private static Map<String, byte[]> validateImages(Archive archive) throws Exception {
    JSONObject encoded = archive.data.getJSONObject("images");
    Map<String, byte[]> images = new HashMap<>();
    int total = 0;
    for (Iterator<String> it = encoded.keys(); it.hasNext();) {
      String key = it.next();
      byte[] image = Base64.getDecoder().decode(encoded.getString(key));
      total += image.length;
      Store.require(image.length <= 2 * 1024 * 1024 && total <= 8 * 1024 * 1024,
          "Logos excedem o limite do backup.");
      BitmapFactory.Options opts = new BitmapFactory.Options();
      opts.inJustDecodeBounds = true;
      BitmapFactory.decodeByteArray(image, 0, image.length, opts);
      Store.require(opts.outWidth > 0 && opts.outHeight > 0
          && opts.outWidth <= 2048 && opts.outHeight <= 2048, "Logo inválida no backup.");
      images.put(key, image);
    }
    JSONObject tables = archive.data.getJSONObject("tables");
    for (String name : new String[] {"settings", "sales"}) {
      JSONArray rows = tables.getJSONArray(name);
      for (int i = 0; i < rows.length(); i++) {
        JSONObject row = rows.getJSONObject(i);
        // Settings rows whose key is not "logo" yield "" and always pass.
        String logo = name.equals("sales") ? row.getString("logo")
            : row.getString("key").equals("logo") ? row.getString("value") : "";
        Store.require(logo.isEmpty() || images.containsKey(logo),
            "O backup está sem uma logo referenciada.");
      }
    }
    return images;
  }

  static void restore(
      Context context, Store store, Archive archive, long actor, String actorPassword) throws Exception {
    // Credentials are required only when the database already has users, so a fresh install can
    // restore without logging in.
    if (store.scalar("SELECT COUNT(*) FROM users") > 0) store.requireAdmin(actor, actorPassword);
    Store.require(store.openShift() == null, "Feche o caixa atual antes de restaurar um backup.");
    Map<String, byte[]> encoded = validateImages(archive);
    Map<String, String> paths = new HashMap<>();
    List<File> created = new ArrayList<>();
    // The old reminder ids are captured before the import replaces the table, so their scheduled
    // alarms can be cancelled afterwards.
    List<Store.Row> oldReminders = store.rows("SELECT id FROM reminders");
    try {
      for (Map.Entry<String, byte[]> image : encoded.entrySet()) {
        // Each image goes to a new, uniquely named file that is synced before the database points
        // to it. Any failure, including a rolled-back import, deletes every file created here.
        File file = new File(context.getFilesDir(), "restored-" + UUID.randomUUID() + ".png");
        created.add(file);
        try (FileOutputStream out = new FileOutputStream(file)) {
          out.write(image.getValue());
          out.getFD().sync();
        }
        paths.put(image.getKey(), file.getAbsolutePath());
      }
      importTables(store, archive, paths, true);
    } catch (Throwable error) {
      for (File file : created) file.delete();
      throw error;
    }
    // Runs only after a successful import and clears the access preferences tied to this database
    // name.
    context.getSharedPreferences(ShopManager.preference("access", store.databaseName), Context.MODE_PRIVATE)
        .edit().clear().commit();
    // The import is already committed, so scheduling errors are swallowed rather than undoing the
    // restore.
    try {
      for (Store.Row row : oldReminders) {
        ReminderScheduler.cancel(
            ShopManager.scope(context, store.databaseName), row.n("id"));
      }
      ReminderScheduler.reschedule(context);
    } catch (RuntimeException ignored) {
      // Falhas de agendamento não interrompem a restauração.
    }
    context.getSharedPreferences("maintenance", Context.MODE_PRIVATE).edit()
        .putString("restored", store.setting("restore_epoch")).commit();
  }

  private static void importTables(
      Store store, Archive archive, Map<String, String> imageMap, boolean finalize) throws Exception {
    JSONObject tables = archive.data.getJSONObject("tables");
    Store.require(tables.length() == TABLES.length, "Tabelas inválidas no backup.");
    SQLiteDatabase db = store.getWritableDatabase();
    db.beginTransaction();
    try {
      db.delete("sessions", null, null);
      for (int i = TABLES.length - 1; i >= 0; i--) db.delete(TABLES[i], null, null);
      for (String table : TABLES) {
        Map<String, String> schema = new LinkedHashMap<>();
        try (Cursor c = db.rawQuery("PRAGMA table_info(" + table + ")", null)) {
          while (c.moveToNext()) schema.put(c.getString(1), c.getString(2));
        }
        JSONArray rows = tables.getJSONArray(table);
        Store.require(rows.length() <= 100_000, "Muitos registros no backup.");
        for (int i = 0; i < rows.length(); i++) {
          JSONObject row = rows.getJSONObject(i);
          // Matching count plus every name being present means a row must have exactly the
          // schema's columns, with no extras.
          Store.require(row.length() == schema.size(), "Colunas incompatíveis no backup.");
          ContentValues values = new ContentValues();
          for (Map.Entry<String, String> column : schema.entrySet()) {
            String name = column.getKey();
            Store.require(row.has(name), "Coluna ausente no backup.");
            if (row.isNull(name)) values.putNull(name);
            else if (column.getValue().equals("INTEGER")) {
              Object value = row.get(name);
              Store.require(value instanceof Integer || value instanceof Long,
                  "Número inválido no backup.");
              values.put(name, ((Number) value).longValue());
            } else {
              Object value = row.get(name);
              Store.require(value instanceof String, "Texto inválido no backup.");
              values.put(name, (String) value);
            }
          }
          // Only on a real restore are archive logo paths replaced with the newly written files;
          // the test run inserts them unchanged.
          if (finalize && table.equals("sales") && !row.getString("logo").isEmpty()) {
            values.put("logo", imageMap.get(row.getString("logo")));
          }
          if (finalize && table.equals("settings") && row.getString("key").equals("logo")
              && !row.getString("value").isEmpty()) {
            values.put("value", imageMap.get(row.getString("value")));
          }
          db.insertOrThrow(table, null, values);
        }
      }
      // These checks run before commit: at least one admin, no foreign-key violations, valid
      // password fields, parseable due dates, and reversals matching their sale's total and
      // payment.
      Store.require(store.scalar("SELECT COUNT(*) FROM users WHERE admin=1") > 0,
          "O backup não possui administrador.");
      Store.require(store.rows("PRAGMA foreign_key_check").isEmpty(),
          "O backup possui referências inválidas.");
      for (Store.Row row : store.rows("SELECT password FROM users")) {
        try {
          // A stored password must be "salt:hash" with 16 and 32 decoded bytes. Any parsing
          // exception is mapped to the same IOException.
          String[] parts = row.s("password").split(":");
          Store.require(parts.length == 2
              && Base64.getDecoder().decode(parts[0]).length == 16
              && Base64.getDecoder().decode(parts[1]).length == 32,
              "Credencial inválida no backup.");
        } catch (Exception ignored) {
          throw new IOException("Credencial inválida no backup.");
        }
      }
      // LocalDate.parse throws on anything other than an ISO date, which aborts and rolls back the
      // import.
      for (Store.Row row : store.rows("SELECT due FROM bills")) LocalDate.parse(row.s("due"));
      Store.require(store.scalar("SELECT COUNT(*) FROM sale_reversals r JOIN sales s ON s.id=r.sale_id "
          + "WHERE r.amount!=s.total OR r.payment!=s.payment") == 0, "Estorno inconsistente no backup.");
      // The new epoch is committed with the data, and restore later copies it into the maintenance
      // preferences.
      if (finalize) store.settings(Collections.singletonMap("restore_epoch", UUID.randomUUID().toString()));
      db.setTransactionSuccessful();
    } finally {
      db.endTransaction();
    }
  }
}
