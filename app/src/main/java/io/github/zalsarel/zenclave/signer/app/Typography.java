package io.github.zalsarel.zenclave.signer.app;

import com.formdev.flatlaf.FlatLaf;

import java.awt.Font;

import javax.swing.UIManager;

/**
 * Tamanho de texto de toda a janela, aplicado pela fonte {@code defaultFont}
 * de que o FlatLaf deriva as fontes dos componentes.
 */
final class Typography {

    enum TextSize {
        NORMAL("Normal", 3), LARGE("Grande", 5), LARGER("Maior", 8);

        final String label;
        final int extra;

        TextSize(String label, int extra) {
            this.label = label;
            this.extra = extra;
        }

        @Override
        public String toString() {
            return label;
        }
    }

    private static Font base;

    private Typography() {}

    static void apply(TextSize size) {
        // The original font is captured once, so sizes do not compound. With a base of 13, LARGE
        // gives 18 each time it is applied, not 18 and then 23.
        if (base == null) {
            base = UIManager.getFont("defaultFont");
        }
        // extra is the number of points added to the base size.
        UIManager.put("defaultFont", base.deriveFont(base.getSize2D() + size.extra));
    }

    /** Aplica o tamanho e faz a própria FlatLaf redistribuir a fonte. */
    static void applyAndRefresh(TextSize size) {
        apply(size);
        FlatLaf.updateUI();
    }

    static int em() {
        return UIManager.getFont("defaultFont").getSize();
    }
}
