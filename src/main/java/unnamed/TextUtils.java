/*
 * Splits strings into lines. splitByChar cuts at a delimiter character. wrapText fits text to
 * pixel widths with a font, keeps explicit newlines, and lets the first line use a different width
 * from the lines after it. splitLine breaks over-wide text by estimating how many characters fit
 * from the average character width, then backs up to a space, rather than measuring each line.
 */
package unnamed;

import javax.microedition.lcdui.Font;

public final class TextUtils
{
    /**
     * Empty pieces are kept: "a,,b" split on ',' gives "a", "", "b", and a trailing delimiter
     * yields a final empty string. Text with no delimiter is returned as a single element.
     */
    public static String[] splitByChar(final String s, final char c) {
        final char[] charArray = s.toCharArray();
        int n = 0;
        ItemList list = null;
        for (int i = 0; i < charArray.length; ++i) {
            if (charArray[i] == c) {
                if (list == null) {
                    list = new ItemList();
                }
                list.add(new String(charArray, n, i - n));
                n = i + 1;
            }
        }
        if (list == null) {
            return new String[] { s };
        }
        list.add(new String(charArray, n, charArray.length - n));
        return (String[])list.toArray(new String[list.size()]);
    }
    
    /**
     * n is the width of the first line and n2 the width of later lines. A non-positive width
     * returns the text whole. Text that fits n entirely is only split at newlines, without
     * measuring the pieces against n2.
     */
    public static String[] wrapText(final String s, final Font font, int n, final int n2) {
        if (n > 0 && n2 > 0) {
            final boolean b = s.indexOf(10) != -1;
            final int stringWidth = font.stringWidth(s);
            if (stringWidth <= n) {
                if (b) {
                    return splitByChar(s, '\n');
                }
                return new String[] { s };
            }
            else {
                final ItemList list = new ItemList();
                if (!b) {
                    splitLine(s, font, stringWidth, n, n2, list);
                }
                else {
                    final char[] charArray = s.toCharArray();
                    int n3 = 0;
                    for (int i = 0; i < charArray.length; ++i) {
                        // The final segment includes the last character unless it is a newline;
                        // other segments exclude the newline.
                        if (charArray[i] == '\n' || i == charArray.length - 1) {
                            String s2 = null;
                            if (i == charArray.length - 1 && charArray[i] != '\n') {
                                s2 = new String(charArray, n3, i + 1 - n3);
                            }
                            else {
                                s2 = new String(charArray, n3, i - n3);
                            }
                            final int stringWidth2 = font.stringWidth(s2);
                            if (stringWidth2 <= n) {
                                list.add(s2);
                            }
                            else {
                                splitLine(s2, font, stringWidth2, n, n2, list);
                            }
                            n3 = i + 1;
                            // Every segment after the first is measured against the later-line
                            // width n2.
                            n = n2;
                        }
                    }
                }
                return (String[])list.toArray(new String[list.size()]);
            }
        }
        return new String[] { s };
    }
    
    // splits by estimating the characters per line from the average character width
    public static void splitLine(final String s, final Font font, final int n, final int n2, final int n3, final ItemList list) {
        try {
            final char[] charArray = s.toCharArray();
            // n4 is the average character width times 100, kept as an integer. For example, 300
            // pixels over 60 characters gives 500, so a 100-pixel line holds 100 * 100 / 500 = 20
            // characters.
            final int n4 = n * 100 / charArray.length;
            int n5 = 0;
            int n6 = n2;
            while (true) {
                // at least one character per line, however narrow the width
                final int n7 = Math.max(1, n6 * 100 / n4);
                int n8 = n5 + n7;
                if (n8 >= charArray.length) {
                    list.add(new String(charArray, n5, charArray.length - n5));
                    return;
                }
                // Backs up from the estimated end to the last space. If no space lies after the
                // line start, the line is cut at the estimate.
                while (charArray[n8] != ' ') {
                    if (--n8 < n5) {
                        n8 = n5 + n7;
                        break;
                    }
                }
                list.add(new String(charArray, n5, n8 - n5));
                // A space or tab at the break is skipped, so the next line does not start with it.
                if (charArray[n8] == ' ' || charArray[n8] == '\t') {
                    ++n8;
                }
                n6 = n3;
                n5 = n8;
            }
        }
        catch (ArithmeticException ex) {
            System.out.println(new StringBuffer().append("unable to split: ").append(ex).toString());
            ex.printStackTrace();
            System.out.println(new StringBuffer().append("complete width=").append(n).append(" number of chars=").append(s.length()).toString());
        }
    }
    
    public static String plain(final String s) {
        return s;
    }
}
