/*
 * Exercises encrypted backup export and restore through the same screens a user taps, using the
 * AppTest helpers to type, click and answer the document picker. export goes from the dashboard to
 * the backup screen, writes into a temporary file chosen through the picker and comes back. open
 * fills the restore form and leaves the final Restaurar tap to each test. The tests cover
 * restoring into an empty shop, restoring over a shop with data, and the refusals for weak or
 * wrong passwords, foreign files and an open register.
 */
package br.com.zalmevia;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.content.Intent;

import java.io.File;
import java.util.Collections;

import org.junit.Test;

/** Backup export and restore. */
public class BackupTest extends AppTest {
    /**
     * Must start on a screen showing Backup, and uses the administrator password that admin() set;
     * the same secret fills both backup-password fields. pick fails unless a picker was started,
     * so even the too-short secret in backupRules reaches the file chooser, and its refusal is
     * read afterwards with dialog().
     */
    private File export(String secret) throws Exception {
        File file = File.createTempFile("meu-pdv", ".backup");
        click("Backup");
        type("Senha do administrador", "segredo1");
        type("Senha do backup (10 caracteres ou mais)", secret);
        type("Repita a senha do backup", secret);
        click("Exportar");
        // Export must ask to create a new document rather than open an existing one.
        assertEquals(Intent.ACTION_CREATE_DOCUMENT, pick(file).getAction());
        activity.onBackPressed();
        return file;
    }

    /**
     * Leaves the restore form filled but unconfirmed, so the test decides whether to enter
     * administrator credentials before tapping Restaurar.
     */
    private void open(File file, String secret) {
        click("Restaurar backup");
        pick(file);
        type("Senha do backup", secret);
        click("Abrir backup");
    }

    @Test public void exportThenRestoreIntoANewEmptyShop() throws Exception {
        shop();
        click("Empresa");
        click("Escolher logo");
        pick(ShopTest.LOGO);
        activity.onBackPressed();
        // The sale needs an open shift; the shift stays open, yet the restore below succeeds
        // because it targets the new shop, whose register was never opened.
        activity.store.openShift(1, 0);
        activity.store.checkout(1, Collections.singletonMap(1L, 1), "Pix", 0, "t", Collections.singletonMap(1L, 1250L));
        File file = export("senha-do-backup");
        assertEquals("Backup exportado.", dialog());
        shops();
        type("Nome da nova loja", "Nova");
        click("Nova loja");
        click("Nova");
        open(file, "senha-do-backup");
        // The preview counts what the file holds, and it asks for no administrator login because
        // the target shop is empty.
        assertTrue(screen().contains("2 produtos • 1 vendas"));
        assertFalse(screen().contains("Login do administrador"));
        click("Restaurar");
        assertEquals("Backup restaurado.", dialog());
        signIn("ana", "segredo1");
        assertEquals("Nova", activity.getTitle());
        click("Vendas");
        assertTrue(screen().contains("#000001"));
        activity.onBackPressed();
        click("Produtos");
        assertTrue(screen().contains("Café") && screen().contains("Pão"));
        // The logo comes back as a copy inside the app's files directory with the original size,
        // and the restored sale's logo column is rewritten to that new path.
        File logo = new File(activity.store.setting("logo"));
        assertEquals(activity.getFilesDir(), logo.getParentFile());
        assertEquals(ShopTest.LOGO.length(), logo.length());
        assertEquals(logo.getPath(), activity.store.one("SELECT logo FROM sales").s("logo"));
    }

    @Test public void restoreOverAShopWithDataOnceAnAdministratorConfirms() throws Exception {
        shop();
        File file = export("senha-do-backup");
        dialog();
        activity.store.product(0, "Leite", "", 5, 300, 550);
        click("Backup");
        open(file, "senha-do-backup");
        type("Login do administrador", "ana");
        type("Senha do administrador", "errada12");
        click("Restaurar");
        // A wrong administrator password is refused without leaving the form, so only the password
        // is retyped.
        assertEquals("Senha do administrador incorreta.", dialog());
        type("Senha do administrador", "segredo1");
        click("Restaurar");
        assertEquals("Backup restaurado.", dialog());
        signIn("ana", "segredo1");
        // The product added after the export is gone, so restoring replaces the shop's data
        // instead of merging it.
        assertEquals(2, activity.store.scalar("SELECT COUNT(*) FROM products"));
    }

    @Test public void backupRules() throws Exception {
        shop();
        export("curta");
        assertEquals("Use pelo menos 10 caracteres na senha do backup.", dialog());
        File file = export("senha-do-backup");
        dialog();
        click("Backup");
        open(file, "outra-senha-1");
        assertEquals("Senha do backup incorreta ou arquivo danificado.", dialog());
        activity.onBackPressed();
        open(ShopTest.LOGO, "senha-do-backup");
        assertEquals("Este arquivo não é um backup compatível do Meu PDV.", dialog());
        activity.onBackPressed();
        // With the file and both passwords now correct, the open shift is the only remaining
        // reason for refusal.
        activity.store.openShift(1, 0);
        open(file, "senha-do-backup");
        type("Login do administrador", "ana");
        type("Senha do administrador", "segredo1");
        click("Restaurar");
        assertEquals("Feche o caixa atual antes de restaurar um backup.", dialog());
    }
}
