/*
 * Owns the alarms and notifications of reminders for each shop. Every alarm is a broadcast to
 * ReminderReceiver whose data URI holds the shop database and reminder id, so one reminder always
 * maps to the same PendingIntent, which schedule replaces and cancel removes, while other
 * reminders and shops stay separate. Notifications use a tag built from the same pair, so a repost
 * replaces the earlier one and cancel finds it. reschedule visits every shop, and notify posts
 * only after permitted confirms notifications can appear.
 */
package br.com.zalmevia;

import android.Manifest;
import android.app.AlarmManager;
import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Build;

import java.time.ZonedDateTime;

/** Owns reminder alarms and local notifications. */
final class ReminderScheduler {
    /**
     * Shared by channel creation, the permission check and the notification builder.
     */
    static final String CHANNEL = "business_reminders";

    /** Creates the channel used by local reminder notifications. */
    static void channel(Context context) {
        // Called before checks and posts; recreating an existing channel keeps the importance the
        // user chose.
        NotificationChannel channel = new NotificationChannel(CHANNEL,
                "Lembretes do estabelecimento", NotificationManager.IMPORTANCE_DEFAULT);
        channel.setDescription("Lembretes configurados por você no Meu PDV");
        context.getSystemService(NotificationManager.class).createNotificationChannel(channel);
    }

    /** Reports notification permission, global setting and the reminder channel state. */
    static boolean permitted(Context context) {
        // The channel is created first so getNotificationChannel below does not return null.
        channel(context);
        NotificationManager manager = context.getSystemService(NotificationManager.class);
        // Before API 33 there is no runtime notification permission, so only the app switch and
        // the channel importance matter.
        return (Build.VERSION.SDK_INT < 33
                || context.checkSelfPermission(Manifest.permission.POST_NOTIFICATIONS)
                == PackageManager.PERMISSION_GRANTED)
                && manager.areNotificationsEnabled()
                && manager.getNotificationChannel(CHANNEL).getImportance()
                != NotificationManager.IMPORTANCE_NONE;
    }

    /** Computes the next daily occurrence of a clock time after {@code now}. */
    static long next(int hour, int minute, ZonedDateTime now) {
        // With now 14:30 and 9:00 asked, today's 9:00 is not after now, so tomorrow's 9:00 is
        // used; an equal time also moves to the next day.
        ZonedDateTime next = now.toLocalDate().atTime(hour, minute).atZone(now.getZone());
        if (!next.isAfter(now)) next = now.toLocalDate().plusDays(1).atTime(hour, minute)
                .atZone(now.getZone());
        return next.toInstant().toEpochMilli();
    }

    /**
     * The request code is always 0; the data URI keeps intents of different shops and reminders
     * distinct, and FLAG_UPDATE_CURRENT refreshes the extras of a matching one.
     */
    private static PendingIntent intent(Context context, long id) {
        return PendingIntent.getBroadcast(context, 0,
                new Intent(context, ReminderReceiver.class).setAction("br.com.zalmevia.REMIND")
                        .setData(Uri.parse("zalmevia://reminder/"
                                + ShopManager.database(context) + "/" + id))
                        .putExtra("reminder", id)
                        .putExtra("shop", ShopManager.database(context)),
                PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);
    }

    /** Cancels the alarm of one reminder and arms it again while it is enabled and still due. */
    static void schedule(Context context, Store.Row row) {
        AlarmManager alarms = context.getSystemService(AlarmManager.class);
        PendingIntent pending = intent(context, row.n("id"));
        // Cancelling first removes any earlier alarm even when the checks below decide not to arm
        // it again.
        alarms.cancel(pending);
        if (row.n("acknowledged_at") > 0) return;
        // A reminder tied to a bill is armed only while that bill is unpaid.
        if (row.n("bill_id") > 0) {
            try (Store store = new Store(context)) {
                Store.Row bill = store.one(
                        "SELECT id FROM bills WHERE id=? AND paid_at IS NULL",
                        "" + row.n("bill_id"));
                if (bill == null) return;
            }
        }
        boolean exact = row.n("scheduled_at") > 0;
        if (exact && row.n("enabled") == 1 && row.n("notified_at") == 0) {
            // A time already passed, for example after a reboot, is set one second ahead so the
            // alarm still fires.
            long when = Math.max(System.currentTimeMillis() + 1000, row.n("scheduled_at"));
            // Allowed to fire while the device is idle, although the system may delay delivery.
            alarms.setAndAllowWhileIdle(AlarmManager.RTC_WAKEUP, when, pending);
        } else if (!exact && row.n("enabled") == 1) {
            alarms.setAndAllowWhileIdle(AlarmManager.RTC_WAKEUP,
                    next((int) row.n("hour"), (int) row.n("minute"), ZonedDateTime.now()), pending);
        }
    }

    /** Cancels a reminder alarm and any visible notification it produced. */
    static void cancel(Context context, long id) {
        // The context must be scoped to the same shop used when scheduling, because the shop is
        // part of the intent and the tag.
        context.getSystemService(AlarmManager.class).cancel(intent(context, id));
        context.getSystemService(NotificationManager.class)
                .cancel("reminder-" + ShopManager.database(context) + "-" + id, 1);
    }

    /** Reloads the alarms of every reminder, shop by shop. */
    static void reschedule(Context context) {
        channel(context);
        // An unscoped context recurses once per cataloged shop; the scoped calls then take the
        // branch below.
        if (!(context instanceof ShopManager.Scoped)) {
            for (ShopManager.Shop shop : ShopManager.list(context)) {
                reschedule(ShopManager.scope(context, shop.database));
            }
            return;
        }
        try (Store store = new Store(context)) {
            // Every row goes through schedule, which also cancels alarms of disabled or finished
            // reminders.
            for (Store.Row row : store.rows("SELECT * FROM reminders")) schedule(context, row);
        }
    }

    /** Publishes one actionable notification for a reminder. */
    static void notify(Context context, String title, String text, long id, boolean bills) {
        // Without permission nothing is posted and no error is raised.
        if (!permitted(context)) return;
        // Tapping opens MainActivity on the dashboard for bill reminders or on the reminder list
        // otherwise; the per-reminder data URI stops these intents from overwriting each other.
        PendingIntent tap = PendingIntent.getActivity(context, 0,
                new Intent(context, MainActivity.class).setAction("br.com.zalmevia.OPEN_REMINDER")
                        .setData(Uri.parse("zalmevia://open/"
                                + ShopManager.database(context) + "/" + id))
                        .putExtra("shop", ShopManager.database(context))
                        .putExtra("destination", bills ? "Dashboard" : "Lembretes")
                        .addFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP
                                | Intent.FLAG_ACTIVITY_CLEAR_TOP),
                PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);
        Notification notification = new Notification.Builder(context, CHANNEL)
                .setSmallIcon(R.drawable.ic_notification)
                .setContentTitle(title)
                .setContentText(text)
                .setStyle(new Notification.BigTextStyle().bigText(text))
                .setContentIntent(tap)
                .setAutoCancel(true)
                .setColor(0xFF1689D8)
                .setVisibility(Notification.VISIBILITY_PRIVATE)
                .setCategory(Notification.CATEGORY_REMINDER)
                .build();
        // The tag plus fixed id 1 identifies one notification per shop and reminder.
        context.getSystemService(NotificationManager.class)
                .notify("reminder-" + ShopManager.database(context) + "-" + id, 1, notification);
    }
}
