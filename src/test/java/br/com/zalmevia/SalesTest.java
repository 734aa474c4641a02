/*
 * Checks the sales list, reversals and the daily report. Sales are created straight through the
 * store with sell(); the tests then read the screens or call reverseSale and expected on the
 * store. A reversal needs an administrator password and a reason, restores stock, and shows up in
 * the register total and in the report.
 */
package br.com.zalmevia;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.util.Collections;

import org.junit.Test;

/** The sales list, sale reversal and the day's report. */
public class SalesTest extends AppTest {
    /**
     * Pays exactly 1250 cents per unit and builds the token from payment name plus quantity. Each
     * test uses distinct pairs, since repeating a pair would return the earlier sale.
     */
    private long sell(String payment, int quantity) {
        return activity.store.checkout(1, Collections.singletonMap(1L, quantity), payment, 1250L * quantity,
                payment + quantity, Collections.singletonMap(1L, 1250L));
    }

    @Test public void listShowsASaleThenItsReversalWhichRestocks() {
        shop();
        openRegister("0");
        sell("Pix", 2);
        click("Vendas");
        assertTrue(screen().contains("#000001 • "));
        assertTrue(screen().contains(Money.format(2500) + " • Pix"));
        click("#000001");
        click("Estornar");
        type("Login do administrador", "ana");
        type("Senha do administrador", "errada12");
        type("Motivo", "Cliente desistiu");
        click("Confirmar estorno");
        assertEquals("Senha do administrador incorreta.", dialog());
        type("Senha do administrador", "segredo1");
        click("Confirmar estorno");
        // A full reversal turns the receipt into a reversal notice carrying the reason, and
        // removes the Estornar button.
        assertTrue(screen().startsWith("Recibo\nVENDA ESTORNADA INTEGRALMENTE\n"));
        assertTrue(screen().contains("Motivo: Cliente desistiu"));
        assertFalse(screen().contains("Estornar"));
        // The two units sold go back, restoring stock to 10.
        assertEquals(10, activity.store.scalar("SELECT stock FROM products WHERE id=1"));
        activity.onBackPressed();
        assertTrue(screen().contains(" • Pix • ESTORNADA"));
    }

    @Test public void reportNetsARefund() {
        shop();
        openRegister("0");
        sell("Pix", 1);
        long cash = sell("Dinheiro", 2);
        activity.store.reverseSale(cash, 1, "segredo1", "Troca de produto");
        click("Relatório");
        // Gross 1250 + 2500 = 3750 still counts the reversed sale among the two sales. The 2500
        // refund is subtracted, leaving net 1250.
        assertTrue(screen().contains("Vendas: 2\nBruto: " + Money.format(3750) + "\nEstornos: " + Money.format(2500)
                + "\nLíquido: " + Money.format(1250)));
        assertTrue(screen().contains("Pix: " + Money.format(1250)));
        // Per-payment totals are net too, so the refunded cash sale leaves 0.
        assertTrue(screen().contains("Dinheiro: " + Money.format(0)));
    }

    @Test public void reverseSaleRules() {
        shop();
        Store store = activity.store;
        store.openShift(1, 10000);
        long sale = sell("Dinheiro", 2);
        refused("Senha do administrador incorreta.", () -> store.reverseSale(sale, 1, "errada12", "Cliente desistiu"));
        // The reason is trimmed first: "  abc  " leaves three characters, below the minimum of
        // five.
        refused("Informe o motivo do estorno (5 a 500 caracteres).", () -> store.reverseSale(sale, 1, "segredo1", "  abc  "));
        assertEquals(12500, store.expected(1));
        store.reverseSale(sale, 1, "segredo1", "Cliente desistiu");
        // 10000 opening plus the 2500 cash sale gave 12500 expected; the cash refund brings it
        // back to 10000.
        assertEquals(10000, store.expected(1));
        refused("Esta venda já foi estornada.", () -> store.reverseSale(sale, 1, "segredo1", "Cliente desistiu"));
        long other = sell("Pix", 1);
        store.closeShift(1, 10000);
        // Even a Pix sale cannot be reversed once the register is closed.
        refused("Abra o caixa para registrar a devolução.", () -> store.reverseSale(other, 1, "segredo1", "Cliente desistiu"));
    }
}
