/*
 * Covers company data and logo on the receipt, several shops each with separate data, and copying
 * products between shops. Most steps go through the screens. Store calls add products, open a
 * shift, and read settings or rows. importInto fills the import form with the currently active
 * shop as destination, using that shop's administrator.
 */
package br.com.zalmevia;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.content.Intent;

import java.io.File;

import org.junit.Test;

/** Company data and logo, shops, and product import. */
public class ShopTest extends AppTest {
    /**
     * The image handed to the logo picker, read from the project's resource folder.
     */
    static final File LOGO = new File("src/main/res/drawable/zalmevia_logo.png");

    @Test public void companyLinesGoOnTheNextReceiptAndTheLogoIsKeptInsideTheApp() {
        shop();
        click("Empresa");
        type("Nome da empresa", "Padaria Sol");
        type("CNPJ ou CPF", "12.345.678/0001-90");
        type("Rua", "Rua das Flores");
        type("Número", "10");
        type("Telefone", "(11) 5555-0000");
        click("Salvar");
        assertEquals("Dados da empresa salvos.", dialog());
        click("Escolher logo");
        Intent picker = pick(LOGO);
        assertEquals(Intent.ACTION_OPEN_DOCUMENT, picker.getAction());
        assertEquals("image/*", picker.getType());
        String logo = activity.store.setting("logo");
        // The chosen image is copied into the app's files folder, and the setting holds that
        // copy's path; the copy has the same size as the source.
        assertTrue(logo.startsWith(activity.getFilesDir().getAbsolutePath() + File.separator));
        assertEquals(LOGO.length(), new File(logo).length());
        view("Remover logo");
        activity.onBackPressed();
        openRegister("0");
        click("Vender");
        click("Pão");
        type("Valor recebido (dinheiro)", "1");
        click("Finalizar");
        // Each company field prints on its own line above the receipt title, followed by a blank
        // line.
        assertTrue(screen().contains("Padaria Sol\n12.345.678/0001-90\nRua das Flores\n10\n(11) 5555-0000\n\nRECIBO DE VENDA"));
        // The logo path in use at the time of sale is stored on the sale row itself.
        assertEquals(logo, activity.store.one("SELECT logo FROM sales").s("logo"));
        click("PDF");
        activity.onBackPressed();
        activity.onBackPressed();
        click("Empresa");
        click("Remover logo");
        // Removing clears the setting to an empty string and hides the remove button.
        assertEquals("", activity.store.setting("logo"));
        assertFalse(screen().contains("Remover logo"));
    }

    @Test public void shopsAreCreatedAndSwitchedEachWithItsOwnData() {
        shop();
        shops();
        assertTrue(screen().contains("Minha primeira loja (ativa)"));
        type("Nome da nova loja", "Filial");
        click("Nova loja");
        // Selecting the new shop makes it the title and starts at its own first-access screen,
        // where that shop's administrator is created.
        click("Filial");
        assertEquals("Filial", activity.getTitle());
        view("Primeiro acesso");
        firstAdmin("Bia", "bia", "senha123");
        click("Produtos");
        // Products belong to one shop, so the new shop has no Café.
        assertFalse(screen().contains("Café"));
        activity.onBackPressed();
        shops();
        assertTrue(screen().contains("Filial (ativa)"));
        click("Minha primeira loja");
        assertEquals("Minha primeira loja", activity.getTitle());
        // Returning to the first shop requires signing in there again.
        signIn("ana", "segredo1");
        click("Produtos");
        assertTrue(screen().contains("Café"));
    }

    private void importInto(String source, String sourceLogin, String sourcePassword) {
        shops();
        click("Importar produtos");
        click(source);
        type("Login do administrador da origem", sourceLogin);
        type("Senha do administrador da origem", sourcePassword);
        type("Login do administrador desta loja", "bia");
        type("Senha do administrador desta loja", "senha123");
        // performClick ticks the stock-copy option, so imported products bring their stock.
        view("Copiar estoque").performClick();
        click("Importar");
    }

    @Test public void importCopiesTheMissingProductsOnce() throws Exception {
        shop();
        // Adds a lowercase "pão" to the first shop.
        activity.store.product(0, "pão", "", 3, 20, 80);
        shops();
        type("Nome da nova loja", "Filial");
        click("Nova loja");
        click("Filial");
        firstAdmin("Bia", "bia", "senha123");
        // The branch gets its own product with barcode 789 before any import.
        activity.store.product(0, "Café especial", "789", 1, 900, 1900);
        importInto("Filial", "bia", "senha123");
        // A shop cannot import from itself.
        assertEquals("Escolha outra loja.", dialog());
        importInto("Minha primeira loja", "ana", "errada12");
        assertEquals("Senha do administrador incorreta.", dialog());
        importInto("Minha primeira loja", "ana", "segredo1");
        // Only one product is copied. The barcode 789 match keeps the branch price 1900, and the
        // final count of 2 shows the lowercase "pão" was not added beside "Pão". Pão arrives with
        // stock 50 because stock copying was ticked.
        assertEquals("1 produto(s) importado(s).", dialog());
        assertEquals(50, activity.store.scalar("SELECT stock FROM products WHERE name='Pão'"));
        assertEquals(1900, activity.store.scalar("SELECT price FROM products WHERE barcode='789'"));
        click("Importar");
        // Importing again finds nothing missing.
        assertEquals("0 produto(s) importado(s).", dialog());
        activity.store.openShift(1, 0);
        click("Importar");
        // An open register in the destination blocks the import, so the product count stays at 2.
        assertEquals("Feche o caixa da loja de destino antes de importar.", dialog());
        assertEquals(2, activity.store.scalar("SELECT COUNT(*) FROM products"));
    }
}
