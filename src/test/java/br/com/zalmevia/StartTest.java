/*
 * Follows the app's start: the animated intro, the licence screen, the first administrator,
 * sign-out and sign-in, a kept session, and the password visibility toggle. The intro test drives
 * time by hand: it pauses the Choreographer and advances the main looper, so animation progress
 * depends only on the milliseconds passed to frames.
 */
package br.com.zalmevia;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Bundle;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageButton;

import java.time.Duration;
import java.util.ArrayList;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowChoreographer;

/** The app's start: intro, licence gate, first administrator, sign-in and sign-out. */
public class StartTest extends AppTest {
    private IntroView intro() {
        // Casts the first view under the content root to IntroView, so this only works while the
        // intro is on screen.
        return (IntroView) ((ViewGroup) activity.findViewById(android.R.id.content)).getChildAt(0);
    }

    /** With the Choreographer paused, the intro's frames come only as the clock moves on. */
    private static void frames(int millis) {
        // Steps 16 ms at a time using integer division, so 2000 ms is 125 steps and any remainder
        // under 16 ms is dropped.
        for (int i = 0; i < millis / 16; i++) shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(16));
    }

    @Test public void introSurvivesRotationThenShowsLicenceScreen() {
        ShadowChoreographer.setPaused(true);
        ActivityController<MainActivity> controller = Robolectric.buildActivity(MainActivity.class).setup();
        activity = controller.get();
        frames(2000);
        float progress = intro().progress();
        assertTrue("progress " + progress, progress > 0.3f && progress < 0.5f);
        // A rotation rebuilds the Activity from the state it saved.
        Bundle state = new Bundle();
        controller.saveInstanceState(state).pause().stop().destroy();
        // The new Activity is set up from the saved Bundle, and its intro must resume within 0.01
        // of the saved progress rather than restart.
        activity = Robolectric.buildActivity(MainActivity.class).setup(state).get();
        assertEquals(progress, intro().progress(), 0.01f);
        // 3200 more ms (200 steps) finish the intro and show the trial and activation choices,
        // with no sign-in screen.
        frames(3200);
        view("Começar teste de 15 dias");
        view("Ativar");
        assertFalse(screen().contains("Entrar"));
    }

    @Test public void firstAdministratorThenSairThenSignIn() {
        start();
        type("Nome", "Ana");
        type("Login", "ana");
        type("Senha", "segredo1");
        type("Repita a senha", "outra123");
        click("Criar administrador");
        // Mismatched passwords are refused before any account exists.
        assertEquals("As senhas não conferem.", dialog());
        type("Repita a senha", "segredo1");
        click("Criar administrador");
        assertTrue(screen().contains("Minha primeira loja\nUsuário: Ana"));
        click("Sair");
        view("Manter conectado");
        signIn("ana", "errada12");
        // A wrong password gives the same message an unknown login would.
        assertEquals("Login ou senha incorretos.", dialog());
        view("Esqueci a senha");
        // Only the password is retyped, because the login is still in its field.
        type("Senha", "segredo1");
        click("Entrar");
        view("Dashboard");
    }

    @Test public void keptSessionIsRestoredByANewActivity() {
        admin();
        click("Sair");
        type("Login", "ana");
        type("Senha", "segredo1");
        // Ticks "Manter conectado" before signing in, so the fresh Activity from start() opens
        // already signed in.
        view("Manter conectado").performClick();
        click("Entrar");
        start();
        assertTrue(screen().contains("Usuário: Ana"));
        click("Sair");
        // This click turns the option off, and the next start() shows the sign-in form with Login
        // empty, so neither the session nor the login is kept.
        view("Manter conectado").performClick();
        type("Senha", "segredo1");
        click("Entrar");
        start();
        assertEquals("", field("Login").getText().toString());
    }

    @Test public void passwordToggleShowsAndHidesIt() {
        admin();
        click("Sair");
        ArrayList<View> found = new ArrayList<>();
        activity.getWindow().getDecorView().findViewsWithText(found, "Mostrar senha", View.FIND_VIEWS_WITH_CONTENT_DESCRIPTION);
        // The eye button has no text, so it is found by its content description.
        ImageButton eye = (ImageButton) found.get(0);
        assertEquals(R.drawable.ic_eye, shadowOf(eye.getDrawable()).getCreatedFromResId());
        eye.performClick();
        // A null transformation means the password shows as plain text; the description and icon
        // switch to the hide state.
        assertNull(field("Senha").getTransformationMethod());
        assertEquals("Ocultar senha", eye.getContentDescription());
        assertEquals(R.drawable.ic_eye_off, shadowOf(eye.getDrawable()).getCreatedFromResId());
        eye.performClick();
        // A second click restores a transformation, hiding the password again.
        assertNotNull(field("Senha").getTransformationMethod());
    }
}
