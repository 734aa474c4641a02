/*
 * Tests bills, reminders, the dashboard's reminder cards, posted notifications and re-arming after
 * boot, mostly by tapping through the screens. Scheduled alarms are read from Robolectric's shadow
 * AlarmManager and compared, as epoch milliseconds, with times built by at() in the default zone,
 * so each assertion checks both which reminders are armed and when. twoShops builds the two-shop
 * setup shared by the notification and boot tests, while reminderAndBillRules calls Store directly
 * to check the rules behind the forms.
 */
package br.com.zalmevia;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.AlarmManager;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Intent;

import java.time.LocalDate;
import java.time.ZoneId;
import java.time.ZonedDateTime;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.junit.Test;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlarmManager;

/** Bills, reminders, the dashboard and notifications. */
public class ReminderTest extends AppTest {
    /**
     * Fixed when the class loads; due dates and reminder dates built from it lie after today,
     * which the future-time rules require.
     */
    private static final LocalDate TOMORROW = LocalDate.now().plusDays(1);

    private static ShadowAlarmManager alarms() {
        return shadowOf(RuntimeEnvironment.getApplication().getSystemService(AlarmManager.class));
    }

    /**
     * Trigger times in the order the shadow lists them; assertions compare whole lists, so that
     * order matters.
     */
    private static List<Long> times() {
        List<Long> out = new ArrayList<>();
        for (ShadowAlarmManager.ScheduledAlarm alarm : alarms().getScheduledAlarms()) out.add(alarm.getTriggerAtMs());
        return out;
    }

    /**
     * Local wall-clock time in the system zone as epoch milliseconds; at(TOMORROW, 9, 0) is 09:00
     * tomorrow.
     */
    private static long at(LocalDate date, int hour, int minute) {
        return date.atTime(hour, minute).atZone(ZoneId.systemDefault()).toInstant().toEpochMilli();
    }

    /**
     * Saves without checking the result, so callers read a dialog or the screen next. The typed
     * value 150 is expected on screen as Money.format(15000), and the bill is always due tomorrow.
     */
    private void newBill(String title, String reminderDate, String reminderTime) {
        click("Contas");
        click("Nova conta");
        type("Descrição", title);
        type("Fornecedor", "Enel");
        type("Valor", "150");
        type("Vencimento (aaaa-mm-dd)", TOMORROW.toString());
        type("Lembrete: data (aaaa-mm-dd), opcional", reminderDate);
        type("Lembrete: hora (hh:mm)", reminderTime);
        click("Salvar");
    }

    @Test public void billReminderIsArmedAndPayingTheBillRemovesIt() {
        admin();
        newBill("Luz", TOMORROW.toString(), "9:00");
        // The hour needs two digits; after the refusal the form keeps its fields, so only the time
        // is retyped.
        assertEquals("Informe a hora no formato hh:mm.", dialog());
        type("Lembrete: hora (hh:mm)", "09:00");
        click("Salvar");
        assertTrue(screen().contains("Luz • Enel • " + Money.format(15000) + " • vence " + TOMORROW));
        // Exactly one alarm, set at the reminder time rather than at the due date.
        assertEquals(Arrays.asList(at(TOMORROW, 9, 0)), times());
        click("Paga");
        assertTrue(screen().contains(" • PAGA"));
        // Paying cancels the alarm, reopening arms it again, and deleting removes both the alarm
        // and the reminder row.
        assertEquals(0, times().size());
        click("Reabrir");
        assertEquals(Arrays.asList(at(TOMORROW, 9, 0)), times());
        click("Excluir");
        assertEquals(0, times().size());
        assertEquals(0, activity.store.scalar("SELECT COUNT(*) FROM reminders"));
    }

    @Test public void dailyAndDatedRemindersAreArmedAndTurnedOff() {
        admin();
        click("Lembretes");
        click("Novo lembrete diário");
        type("Título", "Abrir a loja");
        type("Mensagem", "Ligar as luzes");
        type("Hora (hh:mm)", "08:30");
        click("Salvar");
        // Saving the first reminder asks for the notification permission.
        assertTrue(Arrays.asList(shadowOf(activity).getLastRequestedPermission().requestedPermissions)
                .contains(Manifest.permission.POST_NOTIFICATIONS));
        click("Novo lembrete com data");
        type("Título", "Inventário");
        type("Mensagem", "Contar o estoque");
        type("Data (aaaa-mm-dd)", LocalDate.now().minusDays(1).toString());
        type("Hora (hh:mm)", "18:00");
        click("Salvar");
        // A dated reminder in the past is refused; fixing only the date is enough on retry.
        assertEquals("Escolha uma data e hora futuras para o lembrete.", dialog());
        type("Data (aaaa-mm-dd)", TOMORROW.toString());
        click("Salvar");
        assertTrue(screen().contains("Abrir a loja • todo dia às 08:30"));
        // The daily alarm's time depends on whether 08:30 has already passed today, so it is
        // computed with ReminderScheduler.next instead of at(); it is listed before the dated
        // alarm.
        long daily = ReminderScheduler.next(8, 30, ZonedDateTime.now());
        assertEquals(Arrays.asList(daily, at(TOMORROW, 18, 0)), times());
        click("Desligar");
        assertTrue(screen().contains("Abrir a loja • todo dia às 08:30 • desligado"));
        // Switching the daily reminder off cancels only its own alarm.
        assertEquals(Arrays.asList(at(TOMORROW, 18, 0)), times());
        click("Inventário");
        type("Hora (hh:mm)", "19:15");
        click("Salvar");
        // Editing the dated reminder replaces its alarm instead of adding a second one.
        assertEquals(Arrays.asList(at(TOMORROW, 19, 15)), times());
    }

    @Test public void dashboardAcknowledgesAndPostponesBillReminders() {
        admin();
        newBill("Aluguel", TOMORROW.toString(), "09:00");
        activity.onBackPressed();
        // Back on the dashboard, the bill's reminder shows as a card with the bill's title, amount
        // and due date.
        assertTrue(screen().contains("Pagar Aluguel\nAluguel • " + Money.format(15000) + " • vence " + TOMORROW));
        click("Adiar");
        type("Data (aaaa-mm-dd)", TOMORROW.plusDays(1).toString());
        type("Hora (hh:mm)", "10:30");
        click("Adiar");
        // Postponing moves both the card's shown time and the single alarm to the new date and
        // time; acknowledging then removes the card and cancels the alarm.
        assertTrue(screen().contains(Store.date(at(TOMORROW.plusDays(1), 10, 30))));
        assertEquals(Arrays.asList(at(TOMORROW.plusDays(1), 10, 30)), times());
        click("Ciente");
        assertFalse(screen().contains("Pagar Aluguel"));
        assertEquals(0, times().size());
    }

    /** A default shop signed in as ana, and a second shop "Filial" whose bia stays signed in. */
    private void twoShops() {
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.POST_NOTIFICATIONS);
        admin();
        shops();
        type("Nome da nova loja", "Filial");
        click("Nova loja");
        click("Filial");
        firstAdmin("Bia", "bia", "senha123");
        click("Sair");
        type("Login", "bia");
        type("Senha", "senha123");
        // Keeping this operator signed in lets the later notification tap open the branch's
        // dashboard without a login form.
        view("Manter conectado").performClick();
        click("Entrar");
        // One bill due today in the branch, whose amount the notification later reports through
        // Money.format(8000).
        activity.store.bill(0, "Água", "Sabesp", 8000, LocalDate.now().toString(), "");
        click("Lembretes");
        click("Novo lembrete diário");
        type("Título", "Contas do dia");
        type("Hora (hh:mm)", "08:00");
        // Ties the daily reminder to payable bills, so its notification reports how many are due
        // and their total.
        view("Sobre as contas a pagar").performClick();
        click("Salvar");
        // Switching back and signing in leaves the default shop active, with the branch's daily
        // reminder as the only scheduled alarm.
        shops();
        click("Minha primeira loja");
        signIn("ana", "segredo1");
    }

    @Test public void dueAlarmNotifiesAndItsTapOpensThatShopsDashboard() {
        twoShops();
        // Firing the only alarm runs the app's handler, and idle() lets the work it sent off the
        // main thread finish before notifications are read.
        alarms().fireAlarm(alarms().getScheduledAlarms().get(0));
        idle();
        List<Notification> posted = shadowOf(activity.getSystemService(NotificationManager.class)).getAllNotifications();
        assertEquals(1, posted.size());
        assertEquals("Contas do dia", posted.get(0).extras.getString(Notification.EXTRA_TITLE));
        assertEquals("1 conta(s) vencida(s) ou com vencimento hoje. Total: " + Money.format(8000) + ". Toque para organizar.",
                posted.get(0).extras.getString(Notification.EXTRA_TEXT));
        Intent tap = shadowOf(posted.get(0).contentIntent).getSavedIntent();
        assertEquals(MainActivity.class.getName(), tap.getComponent().getClassName());
        // Delivering the tap while the default shop is open switches to the branch, whose kept
        // session shows its dashboard directly.
        activity.onNewIntent(tap);
        idle();
        assertEquals("Filial", activity.getTitle());
        assertTrue(screen().contains("Dashboard\nFilial\nUsuário: Bia"));
    }

    @Test public void bootRearmsEveryShopsAlarms() {
        twoShops();
        // Adds a custom daily reminder to the default shop, so each shop has one alarm before all
        // of them are cancelled.
        activity.store.reminder(0, "Fechar", "Contar o caixa", 20, 0, "custom", true);
        for (ShadowAlarmManager.ScheduledAlarm alarm : alarms().getScheduledAlarms())
            activity.getSystemService(AlarmManager.class).cancel(alarm.operation);
        assertEquals(0, times().size());
        // The boot broadcast must re-arm alarms for every shop, each alarm naming its shop's
        // database in the shop extra: one is zalmevia.db and the other starts with shop-.
        activity.sendBroadcast(new Intent(Intent.ACTION_BOOT_COMPLETED));
        idle();
        List<String> shops = new ArrayList<>();
        for (ShadowAlarmManager.ScheduledAlarm alarm : alarms().getScheduledAlarms())
            shops.add(shadowOf(alarm.operation).getSavedIntent().getStringExtra("shop"));
        assertEquals(2, shops.size());
        assertTrue(shops.contains("zalmevia.db"));
        assertTrue(shops.get(0).startsWith("shop-") || shops.get(1).startsWith("shop-"));
    }

    @Test public void reminderAndBillRules() {
        admin();
        Store store = activity.store;
        // Store enforces the future-time rule itself, not only through the form.
        refused("Escolha uma data e hora futuras para o lembrete.",
                () -> store.datedReminder(0, "Passado", "", System.currentTimeMillis() - 1000, 0, true));
        long id = store.datedReminder(0, "Depois", "", at(TOMORROW, 9, 0), 0, true);
        store.reminderEnabled(id, false);
        // Backdates the switched-off reminder in the database so that re-enabling it finds its
        // time already past.
        store.getWritableDatabase().execSQL("UPDATE reminders SET scheduled_at=? WHERE id=?",
                new Object[]{System.currentTimeMillis() - 1000, id});
        refused("Edite o lembrete e escolha uma nova data e hora.", () -> store.reminderEnabled(id, true));
        // bill with id 0 creates a bill and returns its id; passing that id edits it, which is
        // refused once the bill is paid.
        long bill = store.bill(0, "Luz", "Enel", 100, TOMORROW.toString(), "");
        store.billWithReminder(bill, "Luz", "Enel", 100, TOMORROW.toString(), "", at(TOMORROW, 8, 0));
        // A paid bill can be neither edited nor deleted; after reopening it can be deleted, and
        // the reminder attached by billWithReminder goes with it.
        store.billPaid(bill, true);
        refused("A conta já foi paga ou não existe.", () -> store.bill(bill, "Luz", "Enel", 200, TOMORROW.toString(), ""));
        refused("Somente contas em aberto podem ser excluídas.", () -> store.deleteBill(bill));
        store.billPaid(bill, false);
        store.deleteBill(bill);
        assertEquals(0, store.scalar("SELECT COUNT(*) FROM reminders WHERE bill_id IS NOT NULL"));
    }
}
