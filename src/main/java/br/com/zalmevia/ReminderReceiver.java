/*
 * Handles two kinds of broadcast: system events after which every shop's alarms are rebuilt, and
 * an alarm for one reminder of one shop. For a reminder it checks that the shop is still
 * cataloged, loads the enabled reminder, decides whether it is really due, builds the text and
 * posts it through ReminderScheduler. One-shot reminders are then marked as notified, while daily
 * ones are re-armed before any text is built.
 */
package br.com.zalmevia;

import android.content.BroadcastReceiver;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;

import java.time.LocalDate;
import java.time.format.DateTimeFormatter;

/** Reschedules alarms and presents due reminders. */
public class ReminderReceiver extends BroadcastReceiver {
    @Override public void onReceive(Context context, Intent intent) {
        // Boot, clock and time-zone changes and app updates can clear or shift alarms, so all of
        // them are rebuilt instead of handling a single reminder.
        if (Intent.ACTION_BOOT_COMPLETED.equals(intent.getAction())
                || Intent.ACTION_TIMEZONE_CHANGED.equals(intent.getAction())
                || Intent.ACTION_TIME_CHANGED.equals(intent.getAction())
                || Intent.ACTION_MY_PACKAGE_REPLACED.equals(intent.getAction())) {
            ReminderScheduler.reschedule(context);
            return;
        }
        String shop = intent.getStringExtra("shop");
        // A missing extra falls back to the first shop's database name.
        if (shop == null) shop = "zalmevia.db";
        if (shop != null) {
            boolean exists = false;
            for (ShopManager.Shop item : ShopManager.list(context)) {
                if (item.database.equals(shop)) exists = true;
            }
            // Shops no longer listed are ignored; scoping the context makes Store and
            // ReminderScheduler work on that shop.
            if (!exists) return;
            context = ShopManager.scope(context, shop);
        }
        long id = intent.getLongExtra("reminder", 0);
        if (id <= 0) return;
        try (Store store = new Store(context)) {
            Store.Row reminder = store.one("SELECT * FROM reminders WHERE id=? AND enabled=1", "" + id);
            // An acknowledged reminder shows nothing.
            if (reminder == null || reminder.n("acknowledged_at") > 0) return;
            // A positive scheduled_at marks a one-shot reminder; otherwise it repeats daily at its
            // hour and minute.
            boolean exact = reminder.n("scheduled_at") > 0;
            if (exact && reminder.n("notified_at") > 0) return;
            // Fired early, for example after a clock change, so it is armed again for its real
            // time instead of shown.
            if (exact && reminder.n("scheduled_at") > System.currentTimeMillis()) {
                ReminderScheduler.schedule(context, reminder);
                return;
            }
            // The next daily alarm is set before the early returns below, so the daily chain
            // continues even on days with nothing to show.
            if (!exact) ReminderScheduler.schedule(context, reminder);
            String body = reminder.s("message");
            boolean bills = reminder.s("kind").equals("bills");
            // A reminder tied to a bill describes that bill and shows nothing once it is paid or
            // gone.
            if (bills && reminder.n("bill_id") > 0) {
                Store.Row bill = store.one(
                        "SELECT * FROM bills WHERE id=? AND paid_at IS NULL", "" + reminder.n("bill_id"));
                if (bill == null) return;
                body = bill.s("title") + " • " + Money.format(bill.n("amount"))
                        + ". Vencimento: " + LocalDate.parse(bill.s("due"))
                        .format(DateTimeFormatter.ofPattern("dd/MM/yyyy"))
                        + ". Toque para ver o lembrete.";
            } else if (bills) {
                // One-shot reminders count every unpaid bill, since the far-future bound matches
                // any due date; daily ones count only bills due today or earlier, and ISO date
                // text compares in date order.
                Store.Row totals = store.one("SELECT COUNT(*) count,COALESCE(SUM(amount),0) total FROM bills WHERE paid_at IS NULL AND due<=?",
                        exact ? "9999-12-31" : LocalDate.now().toString());
                if (totals.n("count") == 0) return;
                body = totals.n("count") + (exact ? " conta(s) em aberto. Total: "
                        : " conta(s) vencida(s) ou com vencimento hoje. Total: ")
                        + Money.format(totals.n("total"))
                        + ". Toque para organizar.";
            }
            ReminderScheduler.notify(context, reminder.s("title"), body, id, bills);
            // notified_at is written only when notifications could be shown, so a blocked one-shot
            // reminder stays unmarked and schedule will arm it again.
            if (exact && ReminderScheduler.permitted(context)) {
                ContentValues update = new ContentValues();
                update.put("notified_at", System.currentTimeMillis());
                store.getWritableDatabase().update(
                        "reminders", update, "id=?", new String[]{"" + id});
            }
        }
    }
}
