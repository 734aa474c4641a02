/*
 * Catalogs shop databases in the "shops" preferences: the first shop is built in and later ones
 * are a JSON list with generated file names. A shop is picked either by the "active" preference or
 * by wrapping a Context in Scoped, which database checks first. create seeds a new database before
 * listing it, select only accepts listed shops, and importProducts copies products between two
 * open shop stores in one transaction on the destination.
 */
package br.com.zalmevia;

import android.content.Context;
import android.content.ContextWrapper;
import android.database.sqlite.SQLiteDatabase;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.UUID;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/** Selects and catalogs independent shop databases on the device. */
final class ShopManager {
    /**
     * A catalog entry: the database file name and the name shown to the user.
     */
    static final class Shop {
        final String database; final String name;
        Shop(String database, String name) { this.database = database; this.name = name; }
    }

    /** Context wrapper whose {@link Store} opens this exact database. */
    static final class Scoped extends ContextWrapper {
        final String database;
        Scoped(Context parent, String database) {
            super(parent);
            this.database = database;
        }
    }

    /** Creates a context bound to {@code database}. */
    static Context scope(Context context, String database) {
        return new Scoped(context, database);
    }

    /** Returns the shop associated with a context, or the default when none is active. */
    static String database(Context context) {
        // A Scoped context wins over the active preference, so background work can target a shop
        // other than the selected one.
        if (context instanceof Scoped) return ((Scoped) context).database;
        return context.getSharedPreferences("shops", Context.MODE_PRIVATE)
                .getString("active", "zalmevia.db");
    }

    /** Keeps the original first-shop literal while isolating every later shop's preferences. */
    static String preference(String base, String database) {
        // ("access", "zalmevia.db") gives "access"; ("access", "shop-<uuid>.db") gives
        // "access_shop-<uuid>.db".
        if (database.equals("zalmevia.db")) return base;
        return base + "_" + database;
    }

    /** Lists local shops with the original database first. */
    static List<Shop> list(Context context) {
        List<Shop> shops = new ArrayList<>();
        // The first shop is listed first even when no catalog was ever saved.
        shops.add(new Shop("zalmevia.db", "Minha primeira loja"));
        // A JSON error ends reading at that entry: shops already added are kept, later ones are
        // dropped.
        try {
            JSONArray saved = new JSONArray(context.getSharedPreferences("shops", Context.MODE_PRIVATE)
                    .getString("list", "[]"));
            for (int index = 0; index < saved.length(); index++) {
                JSONObject item = saved.getJSONObject(index);
                String database = item.getString("database");
                // Only names shaped like those create generates are accepted: "shop-", 36
                // lowercase hex digits or hyphens, ".db".
                if (database.matches("shop-[a-f0-9-]{36}\\.db")) {
                    shops.add(new Shop(database, item.getString("name")));
                }
            }
        } catch (JSONException ignored) {}
        return shops;
    }

    /** Returns a displayable shop name. */
    static String name(Context context, String database) {
        for (Shop shop : list(context)) {
            if (shop.database.equals(database)) return shop.name;
        }
        // Unknown databases get a generic label instead of null.
        return "Loja";
    }

    /** Selects an already cataloged shop. */
    static void select(Context context, String database) {
        boolean exists = false;
        for (Shop shop : list(context)) if (shop.database.equals(database)) exists = true;
        Store.require(exists, "Loja não encontrada.");
        // commit is used instead of apply so its boolean result, false when the write fails, can
        // be checked.
        Store.require(context.getSharedPreferences("shops", Context.MODE_PRIVATE)
                .edit().putString("active", database).commit(), "Não foi possível selecionar a loja.");
    }

    /** Creates a new shop database holding the company name and adds it to the catalog. */
    static String create(Context context, String name) throws Exception {
        // The name is trimmed before both checks and storage, so it must have 1 to 60 characters
        // once trimmed.
        Store.require(!name.trim().isEmpty() && name.trim().length() <= 60,
                "Informe um nome de até 60 caracteres.");
        // The catalog is parsed before any database exists, so a corrupt list fails here without
        // creating a file.
        JSONArray existing = new JSONArray(context.getSharedPreferences("shops", Context.MODE_PRIVATE)
                .getString("list", "[]"));
        // A random UUID's text is 36 lowercase hex digits and hyphens, matching the pattern list
        // requires.
        String database = "shop-" + UUID.randomUUID() + ".db";
        // The store is opened only to create the database and save the company name, then closed.
        try (Store store = new Store(context, database)) {
            store.settings(Collections.singletonMap("company", name.trim()));
        }
        existing.put(new JSONObject().put("name", name.trim()).put("database", database));
        Store.require(context.getSharedPreferences("shops", Context.MODE_PRIVATE)
                .edit().putString("list", existing.toString()).commit(),
                "Não foi possível salvar a loja.");
        return database;
    }

    /** Copies missing source products into a destination with a closed cash box. */
    static int importProducts(Store source, Store destination, long sourceUserId,
            String sourcePin, long destinationUserId, String destinationPin, boolean copyStock) {
        Store.require(!source.databaseName.equals(destination.databaseName), "Escolha outra loja.");
        source.requireAdmin(sourceUserId, sourcePin);
        destination.requireAdmin(destinationUserId, destinationPin);
        // Import is allowed only while the destination has no open shift.
        Store.require(destination.openShift() == null,
                "Feche o caixa da loja de destino antes de importar.");
        int imported = 0;
        List<Store.Row> products = source.rows("SELECT * FROM products ORDER BY id");
        SQLiteDatabase db = destination.getWritableDatabase();
        // If an exception escapes, endTransaction runs without setTransactionSuccessful and every
        // insert of this import is rolled back.
        db.beginTransaction();
        try {
            for (Store.Row product : products) {
                // With a barcode, any destination product with that barcode counts as a duplicate;
                // without one, a barcode-less product with the same name ignoring case does, so
                // "Cafe" matches "cafe"; && binds tighter than ||.
                boolean duplicate = !product.s("barcode").isEmpty()
                        && destination.one("SELECT id FROM products WHERE barcode=?",
                        product.s("barcode")) != null
                        || product.s("barcode").isEmpty()
                        && destination.one("SELECT id FROM products WHERE (barcode IS NULL OR barcode='') AND name=? COLLATE NOCASE",
                        product.s("name")) != null;
                if (!duplicate) {
                    // Without copyStock new products start with zero stock.
                    destination.product(0, product.s("name"), product.s("barcode"),
                            copyStock ? (int) product.n("stock") : 0,
                            product.n("cost"), product.n("price"));
                    imported++;
                }
            }
            db.setTransactionSuccessful();
        } finally { db.endTransaction(); }
        // Only inserted products are counted, not skipped duplicates.
        return imported;
    }
}
