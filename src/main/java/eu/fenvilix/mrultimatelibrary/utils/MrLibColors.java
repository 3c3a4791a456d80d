package eu.fenvilix.mrultimatelibrary.utils;

import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Turns the library's colour syntax into section-sign text, which chat and
 * LegacyComponentSerializer.legacySection() both read:
 * "&a" codes, "{#RRGGBB}" hex colours and gradients "{#RRGGBB>}text{#RRGGBB<}".
 */
public class MrLibColors {

    private static final Pattern GRADIENT = Pattern.compile("\\{#([0-9A-Fa-f]{6})>}(.*?)\\{#([0-9A-Fa-f]{6})<}");
    private static final Pattern HEX = Pattern.compile("\\{#([0-9A-Fa-f]{6})}");
    private static final String CODES = "0123456789abcdefklmnorx";
    private static final String FORMATS = "klmnor";

    public static String colorize(String text) {
        Matcher gradient = GRADIENT.matcher(text);
        StringBuilder out = new StringBuilder();
        while (gradient.find()) {
            String coloured = gradient(gradient.group(2), Integer.parseInt(gradient.group(1), 16), Integer.parseInt(gradient.group(3), 16));
            gradient.appendReplacement(out, Matcher.quoteReplacement(coloured));
        }
        gradient.appendTail(out);

        Matcher hex = HEX.matcher(out.toString());
        out = new StringBuilder();
        while (hex.find()) {
            hex.appendReplacement(out, Matcher.quoteReplacement(hex(Integer.parseInt(hex.group(1), 16))));
        }
        hex.appendTail(out);

        // "&" followed by a code letter becomes the section sign; any other "&" stays as typed.
        char[] chars = out.toString().toCharArray();
        for (int i = 0; i < chars.length - 1; i++) {
            if (chars[i] == '&' && CODES.indexOf(Character.toLowerCase(chars[i + 1])) >= 0) {
                chars[i] = '\u00a7';
                chars[i + 1] = Character.toLowerCase(chars[i + 1]);
            }
        }
        return new String(chars);
    }

    /**
     * Gives every visible character its own colour between from and to. A colour code ends the
     * formats before it, so the formats met so far (such as &l) are repeated after each colour.
     */
    private static String gradient(String text, int from, int to) {
        int visible = 0;
        for (int i = 0; i < text.length(); i++) {
            if (isFormat(text, i)) i++;
            else visible++;
        }
        StringBuilder formats = new StringBuilder();
        StringBuilder out = new StringBuilder();
        int index = 0;
        for (int i = 0; i < text.length(); i++) {
            if (isFormat(text, i)) {
                char code = Character.toLowerCase(text.charAt(++i));
                if (code == 'r') formats.setLength(0);
                else formats.append('\u00a7').append(code);
                continue;
            }
            double t = visible > 1 ? (double) index++ / (visible - 1) : 0;
            int rgb = 0;
            for (int shift = 16; shift >= 0; shift -= 8) {
                int a = (from >> shift) & 0xFF;
                int b = (to >> shift) & 0xFF;
                rgb |= (int) Math.round(a + (b - a) * t) << shift;
            }
            out.append(hex(rgb)).append(formats).append(text.charAt(i));
        }
        return out.toString();
    }

    private static boolean isFormat(String text, int i) {
        return text.charAt(i) == '&' && i + 1 < text.length() && FORMATS.indexOf(Character.toLowerCase(text.charAt(i + 1))) >= 0;
    }

    /** The section-sign hex form, e.g. 0x8B5CF6 gives "§x§8§b§5§c§f§6". */
    private static String hex(int rgb) {
        StringBuilder out = new StringBuilder("\u00a7x");
        for (char digit : String.format("%06x", rgb).toCharArray()) {
            out.append('\u00a7').append(digit);
        }
        return out.toString();
    }
}
