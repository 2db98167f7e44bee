/*
 * String and span helpers for display text: cutting text at a word boundary with an ellipsis, and
 * wrapping text in superscript, subscript or small-size styling.
 */
package com.fenvovex.fhomeradio.common.utils;

import android.text.Html;
import android.text.Spannable;
import android.text.SpannableStringBuilder;
import android.text.style.RelativeSizeSpan;
import android.text.style.SuperscriptSpan;

public class TextUtils {
    /**
     * Regex matching any character outside the set of narrow glyphs; replacing its matches with an
     * empty string leaves only the narrow characters.
     */
    private static final String NON_THIN = "[^iIl1\\.,']";

    private static int textWidth(String str) {
        // Length minus half the number of narrow characters, using integer division. For example,
        // "ill" gives 3 - 3/2 = 2.
        return str.length() - str.replaceAll(NON_THIN, "").length() / 2;
    }

    public static String ellipsize(String input, int maxWidth) {
        final String ellipsis = "...";
        if (input.length() <= maxWidth) {
            return input;
        }
        // The ellipsis and a space take room below maxWidth. With no space at or before cutIndex,
        // the text is cut hard, so maxWidth 10 gives 6 characters plus "..." for a total of 9.
        int cutIndex = maxWidth - 4;
        int index = input.lastIndexOf(' ', cutIndex);
        if (index == -1) {
            return input.substring(0, cutIndex) + ellipsis;
        }
        // extend the cut word by word while the result stays shorter than maxWidth
        while (true) {
            // For example, "hello big world" with maxWidth 12 gives cutIndex 8 and index 5. The
            // next space is at 9, and "hello big..." is 12 characters, which is not below 12, so
            // the result is "hello...".
            int tmp = input.indexOf(' ', index + 1);
            if (tmp == -1) {
                tmp = input.length();
            }
            if ((input.substring(0, tmp) + ellipsis).length() >= maxWidth) {
                return input.substring(0, index) + ellipsis;
            }
            index = tmp;
        }
    }

    public static SpannableStringBuilder addSuperscript(String textToTurnIntoSuperscript) {

        SpannableStringBuilder valueString = new SpannableStringBuilder(textToTurnIntoSuperscript);
        valueString.setSpan(new SuperscriptSpan(), 0, textToTurnIntoSuperscript.length(), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
        // A relative size of 1f keeps the text at full size while it is raised.
        valueString.setSpan(new RelativeSizeSpan(1f), 0, textToTurnIntoSuperscript.length(), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);

        return valueString;
    }

    public static SpannableStringBuilder addSubscript(String textToTurnIntoSubscript) {

        String valueString = "<sub>" + textToTurnIntoSubscript + "</sub>";

        SpannableStringBuilder sb = new SpannableStringBuilder();
        // Html.fromHtml turns the sub tag into a subscript span. The tags themselves produce no
        // characters, so the size span covers the input's length when the input holds no markup.
        sb.append(Html.fromHtml(valueString));
        sb.setSpan(new RelativeSizeSpan(1f), 0, textToTurnIntoSubscript.length(), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);

        return sb;
    }

    public static SpannableStringBuilder addSmallText(String textToTurnIntoSmall) {

        String valueString = "<small>" + textToTurnIntoSmall + "</small>";

        SpannableStringBuilder sb = new SpannableStringBuilder();
        // The small tag renders the text at a reduced relative size; no explicit size span is
        // added.
        sb.append(Html.fromHtml(valueString));

        return sb;
    }
}
