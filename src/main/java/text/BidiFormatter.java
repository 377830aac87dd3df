/*
 * Works out which way text runs and wraps it so it shows correctly inside a left-to-right or
 * right-to-left context. DirectionalityEstimator steps through the text one code point at a time,
 * using a table for chars below 1792. getEntryDirectionality scans forward and
 * getExitDirectionality backward, both tracking how deep the embedding and override controls nest.
 * unicodeWrap combines a direction heuristic with those two scans to pick the controls and marks
 * it adds around the text. Instances are immutable, and getDefaultInstance hands out one of two
 * shared ones by locale.
 */
package text;

import android.text.SpannableStringBuilder;
import android.text.TextUtils;

import androidx.core.text.TextDirectionHeuristicCompat;
import androidx.core.text.TextDirectionHeuristicsCompat;

import java.util.Locale;

public final class BidiFormatter {
    /**
     * Declared before LTR_INSTANCE and RTL_INSTANCE because they read it during static
     * initialization; DEFAULT_FLAGS is a compile-time constant, so its later place does not
     * matter.
     */
    public static final TextDirectionHeuristicCompat defaultHeuristic = TextDirectionHeuristicsCompat.FIRSTSTRONG_LTR;
    public static final String LRM_STRING = Character.toString('\u200e');
    public static final String RLM_STRING = Character.toString('\u200f');
    public static final BidiFormatter LTR_INSTANCE =
        new BidiFormatter(false, BidiFormatter.DEFAULT_FLAGS, BidiFormatter.defaultHeuristic);
    public static final BidiFormatter RTL_INSTANCE =
        new BidiFormatter(true, BidiFormatter.DEFAULT_FLAGS, BidiFormatter.defaultHeuristic);
    public static final int DEFAULT_FLAGS = 2;


    public final boolean isRtl;
    /**
     * Only bit value 2 is read, in unicodeWrap, where it allows the leading mark.
     */
    public final int flags;
    public final TextDirectionHeuristicCompat textDirectionHeuristic;

    public BidiFormatter(boolean rtlContext, int flags, TextDirectionHeuristicCompat textDirectionHeuristic) {
        this.isRtl = rtlContext;
        this.flags = flags;
        this.textDirectionHeuristic = textDirectionHeuristic;
    }

    public static class DirectionalityEstimator {
        /**
         * Filled once in the static block below for chars 0 to 1791; others are looked up through
         * Character.getDirectionality each time.
         */
        public static final byte[] DIR_TYPE_CACHE = new byte[1792];
        public final CharSequence text;
        public final int length;
        /**
         * Next char index to read: getEntryDirectionality starts it at 0, getExitDirectionality at
         * length.
         */
        public int pos;
        public char lastChar;

        static {
            for (int i = 0; i < 1792; i++) {
                DIR_TYPE_CACHE[i] = Character.getDirectionality(i);
            }
        }

        public DirectionalityEstimator(CharSequence text, boolean isHtml) {
            this.text = text;
            this.length = text.length();
        }

        /**
         * Requires pos > 0. A low surrogate at pos - 1 is read with its high surrogate as one code
         * point and pos moves back by 2; an unpaired one comes back alone and pos moves back by 1.
         */
        public byte previousDirectionality() {
            this.lastChar = this.text.charAt(this.pos - 1);
            if (Character.isLowSurrogate(this.lastChar)) {
                int codePointBefore = Character.codePointBefore(this.text, this.pos);
                this.pos -= Character.charCount(codePointBefore);
                return Character.getDirectionality(codePointBefore);
            }
            this.pos--;
            char c = this.lastChar;
            return c < 1792 ? DIR_TYPE_CACHE[c] : Character.getDirectionality(c);
        }
    }

    /** Direction at the start of the text: -1 for LTR, 1 for RTL, 0 if unknown. */
    public static int getEntryDirectionality(CharSequence charSequence) {
        DirectionalityEstimator directionalityEstimator = new DirectionalityEstimator(charSequence, false);
        directionalityEstimator.pos = 0;
        int firstNonEmptyLevel = 0;
        int embeddingLevelDir = 0;
        int embeddingLevel = 0;
        // The loop ends at the first char inside an embedding that is not BOUNDARY_NEUTRAL or a
        // control, and the switch returns at once on a strong char at depth 0.
        while (directionalityEstimator.pos < directionalityEstimator.length && firstNonEmptyLevel == 0) {
            byte directionality;
            directionalityEstimator.lastChar = directionalityEstimator.text.charAt(directionalityEstimator.pos);
            if (Character.isHighSurrogate(directionalityEstimator.lastChar)) {
                int codePointAt = Character.codePointAt(directionalityEstimator.text, directionalityEstimator.pos);
                directionalityEstimator.pos += Character.charCount(codePointAt);
                directionality = Character.getDirectionality(codePointAt);
            } else {
                directionalityEstimator.pos++;
                char c = directionalityEstimator.lastChar;
                directionality = c < 1792
                        ? DirectionalityEstimator.DIR_TYPE_CACHE[c]
                        : Character.getDirectionality(c);
            }
            // Cases are Character.DIRECTIONALITY values: 0 LEFT_TO_RIGHT, 1 and 2 RIGHT_TO_LEFT
            // and RIGHT_TO_LEFT_ARABIC, 9 BOUNDARY_NEUTRAL, 14 and 15 LTR embedding and override,
            // 16 and 17 RTL embedding and override, 18 POP_DIRECTIONAL_FORMAT.
            switch (directionality) {
                case 0:
                    if (embeddingLevel == 0) {
                        // Example: "abc" returns -1 at 'a'.
                        return -1;
                    }
                    firstNonEmptyLevel = embeddingLevel;
                    break;
                case 1:
                case 2:
                    if (embeddingLevel == 0) {
                        return 1;
                    }
                    firstNonEmptyLevel = embeddingLevel;
                    break;
                case 9:
                    break;
                case 14:
                case 15:
                    embeddingLevel++;
                    embeddingLevelDir = -1;
                    break;
                case 16:
                case 17:
                    embeddingLevel++;
                    embeddingLevelDir = 1;
                    break;
                case 18:
                    embeddingLevel--;
                    embeddingLevelDir = 0;
                    break;
                // Numbers and neutrals at depth 0 leave firstNonEmptyLevel at 0, so the scan goes
                // on past them.
                default:
                    firstNonEmptyLevel = embeddingLevel;
                    break;
            }
        }
        // Empty text, or text with only such chars at depth 0, has no entry direction.
        if (firstNonEmptyLevel == 0) {
            return 0;
        }
        // The last control read was an opener with no PDF after it, so the char that stopped the
        // scan sits at that opener's depth.
        if (embeddingLevelDir != 0) {
            return embeddingLevelDir;
        }
        // A PDF came after the last opener, so walk back to the opener at depth
        // firstNonEmptyLevel. Example: RLE, LRE, PDF, 'x' stops at depth 1; going back, PDF raises
        // depth to 2, LRE lowers it to 1, and RLE at depth 1 returns 1.
        while (directionalityEstimator.pos > 0) {
            switch (directionalityEstimator.previousDirectionality()) {
                case 14:
                case 15:
                    if (firstNonEmptyLevel == embeddingLevel) {
                        return -1;
                    }
                    embeddingLevel--;
                    break;
                case 16:
                case 17:
                    if (firstNonEmptyLevel == embeddingLevel) {
                        return 1;
                    }
                    embeddingLevel--;
                    break;
                case 18:
                    embeddingLevel++;
                    break;
                default:
                    break;
            }
        }
        return 0;
    }

    /** Direction at the end of the text: -1 for LTR, 1 for RTL, 0 if unknown. */
    public static int getExitDirectionality(CharSequence charSequence) {
        DirectionalityEstimator directionalityEstimator = new DirectionalityEstimator(charSequence, false);
        directionalityEstimator.pos = directionalityEstimator.length;
        int lastNonEmptyLevel = 0;
        int embeddingLevel = 0;
        // Reading from the end, a PDF enters an embedding and an opener leaves one;
        // lastNonEmptyLevel keeps the depth of the rightmost char that is not BOUNDARY_NEUTRAL or
        // a control.
        while (directionalityEstimator.pos > 0) {
            switch (directionalityEstimator.previousDirectionality()) {
                case 0:
                    if (embeddingLevel == 0) {
                        return -1;
                    }
                    if (lastNonEmptyLevel == 0) {
                        lastNonEmptyLevel = embeddingLevel;
                    }
                    break;
                case 1:
                case 2:
                    if (embeddingLevel == 0) {
                        return 1;
                    }
                    if (lastNonEmptyLevel == 0) {
                        lastNonEmptyLevel = embeddingLevel;
                    }
                    break;
                case 9:
                    break;
                case 14:
                case 15:
                    // Reaching the opener at that depth means the text ends inside it. Example:
                    // "a", RLE, "b", PDF: PDF sets depth 1, 'b' records 1, and RLE at depth 1
                    // returns 1.
                    if (lastNonEmptyLevel == embeddingLevel) {
                        return -1;
                    }
                    embeddingLevel--;
                    break;
                case 16:
                case 17:
                    if (lastNonEmptyLevel == embeddingLevel) {
                        return 1;
                    }
                    embeddingLevel--;
                    break;
                case 18:
                    embeddingLevel++;
                    break;
                default:
                    if (lastNonEmptyLevel == 0) {
                        lastNonEmptyLevel = embeddingLevel;
                    }
                    break;
            }
        }
        return 0;
    }

    public static BidiFormatter getDefaultInstance() {
        Locale locale = Locale.getDefault();
        // 1 is the RTL layout direction.
        boolean z = TextUtils.getLayoutDirectionFromLocale(locale) == 1;
        TextDirectionHeuristicCompat textDirectionHeuristic = defaultHeuristic;
        // The heuristic is always the default here, so one of the shared instances comes back.
        return textDirectionHeuristic == defaultHeuristic ? z ? RTL_INSTANCE : LTR_INSTANCE : new BidiFormatter(z, DEFAULT_FLAGS, textDirectionHeuristic);
    }

    public CharSequence unicodeWrap(CharSequence charSequence, TextDirectionHeuristicCompat textDirectionHeuristic, boolean isolate) {
        TextDirectionHeuristicCompat textDirectionHeuristic2;
        int length;
        boolean isRtl2;
        if (charSequence == null) {
            return null;
        }
        // The text's own direction.
        boolean isRtl3 = textDirectionHeuristic.isRtl(charSequence, 0, charSequence.length());
        SpannableStringBuilder spannableStringBuilder = new SpannableStringBuilder();
        // The leading mark needs bit value 2 of flags and isolate; the trailing mark below needs
        // only isolate.
        boolean isRtl4 = (this.flags & 2) != 0;
        String str = "";
        if (isRtl4 && isolate) {
            if (isRtl3) {
                textDirectionHeuristic2 = TextDirectionHeuristicsCompat.RTL;
            } else {
                textDirectionHeuristic2 = TextDirectionHeuristicsCompat.LTR;
            }
            int length2 = charSequence.length();
            TextDirectionHeuristicCompat textDirectionHeuristicImpl = textDirectionHeuristic2;
            TextDirectionHeuristicCompat textDirectionHeuristicImpl2 = textDirectionHeuristicImpl;
            // Re-checked with the fixed RTL or LTR heuristic picked from isRtl3.
            boolean isRtl5 = textDirectionHeuristicImpl2.isRtl(charSequence, 0, length2);
            String entryMark = "";
            // Example: in an LTR context, text judged RTL or starting RTL gets LRM in front; in an
            // RTL context, text judged LTR or starting LTR gets RLM.
            if (!this.isRtl && (isRtl5 || getEntryDirectionality(charSequence) == 1)) {
                entryMark = LRM_STRING;
            } else if (this.isRtl && (!isRtl5 || getEntryDirectionality(charSequence) == -1)) {
                entryMark = RLM_STRING;
            }
            spannableStringBuilder.append(entryMark);
        }
        if (isRtl3 != this.isRtl) {
            // Text whose direction differs from the context is wrapped in U+202B RLE or U+202A LRE
            // and closed with U+202C PDF; Hebrew text in an LTR formatter becomes RLE, text, PDF.
            spannableStringBuilder.append(isRtl3 ? (char) 8235 : (char) 8234);
            spannableStringBuilder.append(charSequence);
            spannableStringBuilder.append((char) 8236);
        } else {
            spannableStringBuilder.append(charSequence);
        }
        if (isolate) {
            if (isRtl3) {
                textDirectionHeuristic = TextDirectionHeuristicsCompat.RTL;
            } else {
                textDirectionHeuristic = TextDirectionHeuristicsCompat.LTR;
            }
            length = charSequence.length();
            TextDirectionHeuristicCompat textDirectionHeuristicImpl3 = textDirectionHeuristic;
            isRtl2 = textDirectionHeuristicImpl3.isRtl(charSequence, 0, length);
            // Example: an LTR formatter appends LRM after text judged RTL or ending RTL; an RTL
            // formatter appends RLM after text judged LTR or ending LTR.
            if (!this.isRtl && (isRtl2 || getExitDirectionality(charSequence) == 1)) {
                str = LRM_STRING;
            } else if (this.isRtl && (!isRtl2 || getExitDirectionality(charSequence) == -1)) {
                str = RLM_STRING;
            }
            spannableStringBuilder.append(str);
        }
        return spannableStringBuilder;
    }
}
