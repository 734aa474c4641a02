/*
 * Covers the licence gate, whose service is never reached under the test runner, plus profile
 * editing, user creation, the forgotten-password flow and static checks in LicenseManager. All UI
 * tests except the first go through AppTest.start, which unlocks past the gate. The last two tests
 * call LicenseManager directly with hand-built inputs.
 */
package br.com.zalmevia;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import android.os.Bundle;

import java.nio.charset.StandardCharsets;
import java.security.KeyPair;
import java.security.KeyPairGenerator;
import java.security.Signature;
import java.util.Base64;

import org.junit.Test;
import org.robolectric.Robolectric;

/** The licence screen, profile, users and the forgotten password. */
public class LicenseTest extends AppTest {
    /**
     * Message the tests expect each time the app tries to reach the licence service.
     */
    private static final String FAILURE = "Não foi possível falar com o serviço de licenças. Verifique a internet e tente novamente.";

    @Test public void licenceScreenShowsTheFailureAndStaysClosed() {
        // Built without calling unlocked(), so the activity stays on the licence screen; both
        // attempts fail and the trial button is still shown afterwards.
        activity = Robolectric.buildActivity(MainActivity.class).setup(new Bundle()).get();
        click("Começar teste de 15 dias");
        assertEquals(FAILURE, dialog());
        type("Chave de licença", "ABCD-1234");
        click("Ativar");
        assertEquals(FAILURE, dialog());
        view("Começar teste de 15 dias");
        assertFalse(screen().contains("Dashboard") || screen().contains("Primeiro acesso"));
        assertFalse(new LicenseManager(activity).active());
    }

    @Test public void profileChangeThenSignInWithTheNewPassword() {
        admin();
        click("Meu perfil");
        type("Nome", "Ana Lima");
        type("Login", "analima");
        // A wrong current password refuses the whole form, and the retry reuses the name, login
        // and new password still in the fields.
        type("Senha atual", "errada11");
        type("Nova senha (em branco mantém a atual)", "novasenha1");
        click("Salvar");
        assertEquals("Senha atual incorreta.", dialog());
        type("Senha atual", "segredo1");
        click("Salvar");
        assertTrue(screen().contains("Usuário: Ana Lima"));
        click("Sair");
        signIn("analima", "novasenha1");
        assertTrue(screen().contains("Usuário: Ana Lima"));
    }

    @Test public void userAddedByAnAdministratorSignsIn() {
        admin();
        click("Usuários");
        type("Nome", "Bia");
        type("Login", "bia");
        type("Senha", "senha123");
        click("Adicionar usuário");
        assertTrue(screen().contains("Bia (bia) • Operador"));
        type("Nome", "Outra Bia");
        // Logins clash regardless of case: BIA is refused because bia exists, with the message
        // shared with barcode clashes.
        type("Login", "BIA");
        type("Senha", "senha123");
        click("Adicionar usuário");
        assertEquals("Já existe um cadastro com este login ou código de barras.", dialog());
        activity.onBackPressed();
        click("Sair");
        signIn("bia", "senha123");
        assertTrue(screen().contains("Usuário: Bia"));
        assertFalse(screen().contains("Usuários"));
    }

    @Test public void forgottenPasswordAsksWithThisShopAndRefusesAForgedAuthorization() {
        admin();
        click("Sair");
        click("Esqueci a senha");
        type("Login do administrador", "ninguem");
        click("Pedir autorização");
        assertEquals("Administrador não encontrado.", dialog());
        type("Login do administrador", "ana");
        // Asking for a known login fails on the network but has already stored a recovery id for
        // the shop, 36 characters long like a textual UUID.
        click("Pedir autorização");
        assertEquals(FAILURE, dialog());
        String shop = activity.store.setting("recovery_id");
        assertEquals(36, shop.length());
        // A forged token: claims for this shop encoded the way a licence body is, followed by a
        // four-character signature part.
        String claims = "{\"v\":1,\"product\":\"zalmevia-reset\",\"shop\":\"" + shop + "\",\"login\":\"1\",\"nonce\":\"n\",\"exp\":9999999999}";
        type("Autorização", Base64.getEncoder().encodeToString(claims.getBytes(StandardCharsets.UTF_8)) + ".AAAA");
        type("Nova senha", "roubada123");
        click("Aplicar autorização");
        dialog();
        // The refused authorization changes nothing: the recovery id is kept and the old password
        // still signs in.
        assertEquals(shop, activity.store.setting("recovery_id"));
        assertNotNull(activity.store.login("ana", "segredo1"));
    }

    @Test public void trialClockRules() {
        // With the first argument 2000 and the third 1000, a second argument of 800 passes while
        // 600 and 2000 fail; with the third raised to 2000, 1500 fails too.
        assertTrue(LicenseManager.trialValid(2000, 800, 1000));
        assertFalse(LicenseManager.trialValid(2000, 600, 1000));
        assertFalse(LicenseManager.trialValid(2000, 2000, 1000));
        assertFalse(LicenseManager.trialValid(2000, 1500, 2000));
    }

    @Test public void verifyRefusesBadSignaturesOtherProductsAndOtherDevices() throws Exception {
        KeyPairGenerator generator = KeyPairGenerator.getInstance("EC");
        generator.initialize(256);
        // A fresh P-256 key pair plays the licence server; verify receives its public key in the
        // X.509 encoding that getEncoded returns.
        KeyPair server = generator.generateKeyPair();
        byte[] key = server.getPublic().getEncoded();
        String body = Base64.getEncoder().encodeToString(
                "{\"v\":1,\"product\":\"zalmevia\",\"device\":\"d1\",\"order\":\"7\"}".getBytes(StandardCharsets.UTF_8));
        Signature signer = Signature.getInstance("SHA256withECDSA");
        signer.initSign(server.getPrivate());
        // The signature covers the decoded JSON bytes, not the Base64 text, and the token joins
        // the Base64 body and Base64 signature with a dot.
        signer.update(Base64.getDecoder().decode(body));
        String token = body + "." + Base64.getEncoder().encodeToString(signer.sign());
        assertEquals("7", LicenseManager.verify(token, key, "zalmevia", "d1").getString("order"));
        refused("Licença de outro produto ou aparelho.", token, key, "zalmevia-trial", "d1");
        refused("Licença de outro produto ou aparelho.", token, key, "zalmevia", "d2");
        refused("Assinatura inválida.", token, generator.generateKeyPair().getPublic().getEncoded(), "zalmevia", "d1");
        // A body with no signature part gets its own message, distinct from a bad signature.
        refused("Licença inválida.", body, key, "zalmevia", "d1");
    }

    /**
     * Unlike AppTest.refused, accepts only IllegalArgumentException; any other exception escapes
     * and fails the test.
     */
    private static void refused(String message, String token, byte[] key, String product, String device) throws Exception {
        try {
            LicenseManager.verify(token, key, product, device);
            fail();
        } catch (IllegalArgumentException e) {
            assertEquals(message, e.getMessage());
        }
    }
}
