package org.freshmarker;

import java.util.List;

import org.freshmarker.printer.TemplatePrinter;

/**
 * Stand-in for FreshMarker: a parsed template as verbatim text and the symbols that a printer may
 * print in either of their two forms.
 */
public class Fragment {

    public enum Symbol {
        LESS_EQUAL("<=", "≤"), GREATER_EQUAL(">=", "≥"), NOT_EQUAL("!=", "≠"), AND("&&", "∧"), OR("||", "∨"),
        SWITCH_CASE("on", "case");

        final String ascii;
        final String unicode;

        Symbol(String ascii, String unicode) {
            this.ascii = ascii;
            this.unicode = unicode;
        }

        public String form(boolean unicode) {
            return unicode ? this.unicode : ascii;
        }
    }

    private final List<Object> parts;

    Fragment(List<Object> parts) {
        this.parts = parts;
    }

    public String accept(TemplatePrinter printer) {
        return printer.print(parts);
    }
}
