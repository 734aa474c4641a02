/*
 * Drives the app through the inherited screen helpers: typing into labelled fields, clicking
 * labelled views, and reading the visible text or the dialog message. Some tests also call the
 * store and the money parser directly. Amounts are held in cents, so each expected figure is built
 * with Money.format from a cent value. Every sale that must succeed is preceded by opening the
 * register, either on screen or through the store.
 */
package br.com.zalmevia;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.net.Uri;

import java.io.File;
import java.nio.charset.Charset;
import java.nio.file.Files;
import java.util.Arrays;
import java.util.Collections;
import java.util.Map;

import org.junit.Test;

/** Products, the cash register, sales with their receipt, and the receipt PDF. */
public class SaleTest extends AppTest {
    @Test public void productAddedThenEdited() {
        admin();
        click("Produtos");
        click("Novo produto");
        type("Nome", "Café");
        type("Código de barras", "789");
        type("Estoque", "10");
        type("Custo", "5");
        // "12,5" with a comma decimal becomes 1250 cents, which the list line shows through
        // Money.format(1250).
        type("Preço de venda", "12,5");
        click("Salvar");
        assertTrue(screen().contains("Café\nCódigo: 789 • Estoque: 10 • " + Money.format(1250)));
        click("Café");
        // Reopening the product fills the price back in two-decimal form, so 1250 cents reads
        // "12,50".
        assertEquals("12,50", view("12,50").getText().toString());
        // A thousands dot is refused and the form keeps what was typed, so the next lines only
        // correct the bad fields.
        type("Preço de venda", "1.234,56");
        click("Salvar");
        assertEquals("Informe um valor positivo, como 12,50, sem separador de milhar.", dialog());
        type("Preço de venda", "13");
        // An empty stock field is refused as not a number rather than read as zero.
        type("Estoque", "");
        click("Salvar");
        assertEquals("Informe um número válido.", dialog());
        type("Estoque", "8");
        click("Salvar");
        assertTrue(screen().contains("Estoque: 8 • " + Money.format(1300)));
    }

    @Test public void registerOpensSellsInCashAndClosesWithTheExpectedAmount() {
        shop();
        click("Vender");
        click("Café");
        type("Valor recebido (dinheiro)", "20");
        click("Finalizar");
        assertEquals("Abra o caixa antes de vender.", dialog());
        activity.onBackPressed();
        openRegister("100");
        click("Vender");
        // No product is picked on this visit; the expected 11250 below only adds up if the Café
        // chosen before the register was opened is still in the cart.
        type("Valor recebido (dinheiro)", "20");
        click("Finalizar");
        activity.onBackPressed();
        activity.onBackPressed();
        click("Caixa");
        // 10000 cents opening plus the 1250-cent cash sale gives 11250; the 20 received adds only
        // the sale total, net of its change.
        assertTrue(screen().contains("Esperado em dinheiro: " + Money.format(11250)));
        type("Valor contado", "110");
        click("Fechar caixa");
        // Counting 110,00 against 11250 expected gives 11000 - 11250 = -250.
        assertEquals("Caixa fechado.\nContado: " + Money.format(11000) + "\nEsperado: " + Money.format(11250)
                + "\nDiferença: " + Money.format(-250), dialog());
        view("Abrir caixa");
    }

    @Test public void saleOfTwoProductsGivesChangeAndLowersStock() {
        shop();
        openRegister("0");
        click("Vender");
        // The quantity typed applies to the next item added, so barcode 789 adds two Café and the
        // click on Pão adds four.
        type("Quantidade", "2");
        type("Código de barras", "789");
        click("Adicionar código");
        type("Quantidade", "4");
        click("Pão");
        // Two Café at 1250 make 2500, so the four Pão account for the remaining 300 of the 2800.
        assertTrue(screen().contains("Total: " + Money.format(2800)));
        type("Valor recebido (dinheiro)", "10");
        click("Finalizar");
        assertEquals("O valor recebido é menor que o total.", dialog());
        type("Valor recebido (dinheiro)", "50");
        click("Finalizar");
        String receipt = screen();
        assertTrue(receipt.contains("RECIBO DE VENDA #000001"));
        // Change is 5000 - 2800 = 2200 cents.
        assertTrue(receipt.contains("TOTAL: " + Money.format(2800) + "\nPagamento: Dinheiro\nRecebido: " + Money.format(5000)
                + "\nTroco: " + Money.format(2200)));
        assertEquals(8, activity.store.scalar("SELECT stock FROM products WHERE barcode='789'"));
        assertEquals(46, activity.store.scalar("SELECT stock FROM products WHERE name='Pão'"));
    }

    @Test public void receiptPdfIsSharedThroughTheFileProvider() throws Exception {
        shop();
        openRegister("0");
        click("Vender");
        click("Café");
        ((android.widget.RadioButton) view("Pix")).setChecked(true);
        // With Pix chosen, Finalizar succeeds although no received amount was typed.
        click("Finalizar");
        click("PDF");
        File pdf = new File(activity.getCacheDir(), "recibos/recibo-1.pdf");
        // Decoded as windows-1252 because ShadowPdfDocument writes page text in that charset,
        // which keeps accented letters comparable.
        String text = new String(Files.readAllBytes(pdf.toPath()), Charset.forName("windows-1252"));
        assertTrue(text.startsWith("%PDF"));
        // Drawn text is written inside PDF string parentheses, hence the brackets around each
        // expected line.
        assertTrue(text.contains("(RECIBO DE VENDA #000001)"));
        assertTrue(text.contains("(TOTAL: " + Money.format(1250) + ")"));
        // The share goes out as a chooser whose EXTRA_INTENT holds the real ACTION_SEND intent.
        Intent chooser = shadowOf(activity).getNextStartedActivity();
        Intent send = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals(Intent.ACTION_SEND, send.getAction());
        assertEquals("application/pdf", send.getType());
        Uri uri = send.getParcelableExtra(Intent.EXTRA_STREAM);
        assertEquals("content://br.com.zalmevia.fileprovider/recibos/recibo-1.pdf", uri.toString());
        assertTrue((send.getFlags() & Intent.FLAG_GRANT_READ_URI_PERMISSION) != 0);
        // Reading through the content resolver must give exactly the bytes on disk, so the URI
        // resolves to that file.
        assertArrayEquals(Files.readAllBytes(pdf.toPath()), activity.getContentResolver().openInputStream(uri).readAllBytes());
    }

    @Test public void checkoutRules() {
        shop();
        Store store = activity.store;
        // Maps product id to quantity and to the price in cents the seller saw; a seen price that
        // differs from the stored one is refused.
        Map<Long, Integer> cart = Collections.singletonMap(1L, 2);
        Map<Long, Long> prices = Collections.singletonMap(1L, 1250L);
        refused("Abra o caixa antes de vender.", () -> store.checkout(1, cart, "Pix", 0, "t1", prices));
        store.openShift(1, 0);
        refused("O preço mudou. Remova o produto e adicione novamente.",
                () -> store.checkout(1, cart, "Pix", 0, "t1", Collections.singletonMap(1L, 1000L)));
        // Eleven units exceed the ten in stock, and the message names the product.
        refused("Estoque insuficiente: Café", () -> store.checkout(1, Collections.singletonMap(1L, 11), "Pix", 0, "t1", prices));
        // Two units at 1250 total 2500, so 2499 cents of cash is one cent short while 2500 passes.
        refused("O valor recebido é menor que o total.", () -> store.checkout(1, cart, "Dinheiro", 2499, "t1", prices));
        long sale = store.checkout(1, cart, "Dinheiro", 2500, "t1", prices);
        // Repeating the call with token "t1" returns the first sale's id instead of selling again.
        // There is still one sale and stock fell once, 10 - 2 = 8. The refused calls with that
        // token did not use it up.
        assertEquals(sale, store.checkout(1, cart, "Dinheiro", 2500, "t1", prices));
        assertEquals(1, store.scalar("SELECT COUNT(*) FROM sales"));
        assertEquals(8, store.scalar("SELECT stock FROM products WHERE id=1"));
    }

    @Test public void moneyParseAcceptsPlainAmountsOnly() {
        // Spaces and "R$" are ignored, and a comma or a dot marks the decimals: "12,5" is 1250,
        // "12.34" is 1234 and "0,07" is 7.
        assertEquals(1250, Money.parse(" R$ 12,5 "));
        assertEquals(1234, Money.parse("12.34"));
        assertEquals(7, Money.parse("0,07"));
        // Refused inputs are empty text, a sign, a thousands separator, three decimals, letters,
        // and an amount as large as 10000000.
        for (String bad : Arrays.asList("", "-1", "1.234,56", "12,345", "abc", "10000000"))
            refused(null, () -> Money.parse(bad));
    }
}
