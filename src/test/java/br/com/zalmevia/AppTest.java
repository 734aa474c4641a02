package br.com.zalmevia;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.os.Looper;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.TextView;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.fakes.RoboMenu;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowAlertDialog;

/** Drives MainActivity as a user does: reads its screen, types into fields, taps by label. */
@RunWith(RobolectricTestRunner.class)
public abstract class AppTest {
    MainActivity activity;

    /** Starts the app with its intro already seen; tests begin behind the licence gate. */
    MainActivity start() {
        activity = Robolectric.buildActivity(MainActivity.class).setup(new Bundle()).get();
        activity.unlocked();
        return activity;
    }

    /** Starts the app on an empty shop and signs in its first administrator, ana / segredo1. */
    void admin() {
        start();
        firstAdmin("Ana", "ana", "segredo1");
    }

    void firstAdmin(String name, String login, String password) {
        type("Nome", name);
        type("Login", login);
        type("Senha", password);
        type("Repita a senha", password);
        click("Criar administrador");
    }

    void signIn(String login, String password) {
        type("Login", login);
        type("Senha", password);
        click("Entrar");
    }

    private static void collect(View view, List<TextView> out) {
        if (view instanceof TextView) out.add((TextView) view);
        if (view instanceof ViewGroup)
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) collect(((ViewGroup) view).getChildAt(i), out);
    }

    List<TextView> views() {
        List<TextView> out = new ArrayList<>();
        collect(activity.findViewById(android.R.id.content), out);
        return out;
    }

    /** The view whose text is exactly this, else the first whose text holds it. */
    TextView view(String text) {
        return view(text, false);
    }

    private TextView view(String text, boolean clickable) {
        for (TextView view : views())
            if (view.getText().toString().equals(text) && (!clickable || view.isClickable())) return view;
        for (TextView view : views())
            if (view.getText().toString().contains(text) && (!clickable || view.isClickable())) return view;
        throw new AssertionError("Not on screen: " + text + "\n" + screen());
    }

    void click(String text) {
        view(text, true).performClick();
        idle();
    }

    EditText field(String hint) {
        for (TextView view : views())
            if (view instanceof EditText && hint.equals(String.valueOf(view.getHint()))) return (EditText) view;
        throw new AssertionError("No field: " + hint + "\n" + screen());
    }

    void type(String hint, String value) {
        field(hint).setText(value);
    }

    String screen() {
        StringBuilder out = new StringBuilder();
        for (TextView view : views()) out.append(view.getText()).append('\n');
        return out.toString();
    }

    /** Waits for the work sent off the main thread, then runs what it handed back. */
    void idle() {
        try {
            for (int i = 0; i < 3; i++) {
                activity.worker.submit(() -> {}).get();
                shadowOf(Looper.getMainLooper()).idle();
            }
        } catch (Exception e) {
            throw new AssertionError(e);
        }
    }

    /** The message of the latest dialog, which is then closed. */
    String dialog() {
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        assertNotNull("No dialog", dialog);
        String message = String.valueOf(shadowOf(dialog).getMessage());
        dialog.dismiss();
        ShadowAlertDialog.reset();
        return message;
    }

    /** A signed-in administrator, Café (789, R$ 12,50, 10 in stock) and Pão (R$ 0,75, 50 in stock). */
    void shop() {
        admin();
        activity.store.product(0, "Café", "789", 10, 500, 1250);
        activity.store.product(0, "Pão", "", 50, 20, 75);
    }

    void openRegister(String amount) {
        click("Caixa");
        type("Valor de abertura", amount);
        click("Abrir caixa");
        activity.onBackPressed();
    }

    /** Runs an action that a rule must refuse, with this message unless it is null. */
    static void refused(String message, MainActivity.Task action) {
        try {
            action.run();
            fail("accepted");
        } catch (Exception e) {
            if (message != null) assertEquals(message, e.getMessage());
        }
    }

    /** Taps the action bar's shop switcher. */
    void shops() {
        RoboMenu menu = new RoboMenu(activity);
        activity.onCreateOptionsMenu(menu);
        MenuItem item = menu.getItem(0);
        assertEquals("Lojas", item.getTitle());
        assertNotNull(item.getIcon());
        activity.onOptionsItemSelected(item);
    }

    /** Answers the document picker the app opened last with this file; returns the picker's intent. */
    Intent pick(File file) {
        ShadowActivity.IntentForResult picker = shadowOf(activity).getNextStartedActivityForResult();
        shadowOf(activity).receiveResult(picker.intent, Activity.RESULT_OK, new Intent().setData(Uri.fromFile(file)));
        idle();
        return picker.intent;
    }
}
