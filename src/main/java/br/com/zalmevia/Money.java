package br.com.zalmevia;

import java.math.BigDecimal;
import java.math.RoundingMode;
import java.text.NumberFormat;
import java.util.Locale;

/** Parses user-entered BRL amounts as integer cents; never uses binary floating-point math. */
public final class Money {
    private Money() {}

    public static long parse(String input) {
        String value = input.trim().replace("R$", "").replace("\u00a0", "").replace(" ", "");
        // Up to two decimals with either separator are accepted: "12,5" becomes 1250, while
        // "1.234,56" is rejected.
        if (!value.matches("\\d+([.,]\\d{1,2})?"))
            throw new IllegalArgumentException("Informe um valor positivo, como 12,50, sem separador de milhar.");
        BigDecimal normalized = new BigDecimal(value.replace(',', '.'));
        // UNNECESSARY never throws here, because the pattern allows at most two decimals.
        normalized = normalized.setScale(2, RoundingMode.UNNECESSARY);
        // Very long digit strings are capped just past the limit, so the check below names them.
        long cents = normalized.movePointRight(2).min(BigDecimal.valueOf(1000000000L)).longValueExact();
        if (cents > 999999999L)
            throw new IllegalArgumentException("Valor acima do limite de R$ 9.999.999,99.");
        return cents;
    }

    public static String format(long cents) {
        return NumberFormat.getCurrencyInstance(new Locale("pt", "BR"))
                .format(BigDecimal.valueOf(cents, 2));
    }

    public static String input(long cents) {
        // 1250 becomes "12,50", the form parse accepts.
        return BigDecimal.valueOf(cents, 2).toPlainString().replace('.', ',');
    }
}
