// Stand-in of the host platform: the word rule of the assistant and model stand-ins.
package kd.bos.gai;

import java.util.LinkedHashSet;
import java.util.Set;

public class Words {
    /** Distinct words in order: lowercase runs of letters/digits, and each CJK character alone. */
    public static Set<String> of(String text) {
        Set<String> words = new LinkedHashSet<>();
        if (text == null) {
            return words;
        }
        StringBuilder run = new StringBuilder();
        int i = 0;
        while (i < text.length()) {
            int cp = text.codePointAt(i);
            i += Character.charCount(cp);
            if (isCjk(cp)) {
                flush(run, words);
                words.add(new String(Character.toChars(cp)));
            } else if (Character.isLetterOrDigit(cp)) {
                run.appendCodePoint(Character.toLowerCase(cp));
            } else {
                flush(run, words);
            }
        }
        flush(run, words);
        return words;
    }

    /** How many distinct words of a are in b. */
    public static int shared(Set<String> a, Set<String> b) {
        int n = 0;
        for (String w : a) {
            if (b.contains(w)) {
                n++;
            }
        }
        return n;
    }

    private static boolean isCjk(int cp) {
        Character.UnicodeScript s = Character.UnicodeScript.of(cp);
        return s == Character.UnicodeScript.HAN || s == Character.UnicodeScript.HIRAGANA
                || s == Character.UnicodeScript.KATAKANA || s == Character.UnicodeScript.HANGUL;
    }

    private static void flush(StringBuilder run, Set<String> words) {
        if (run.length() > 0) {
            words.add(run.toString());
            run.setLength(0);
        }
    }
}
