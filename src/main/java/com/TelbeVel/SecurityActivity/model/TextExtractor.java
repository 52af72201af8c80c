/*
 * Returns the text between the first occurrence of leftText and the first occurrence of rightText,
 * or "" when either one is absent.
 */
package com.TelbeVel.SecurityActivity.model;

public class TextExtractor {
    public String extractBetween(String fullText, String leftText, String rightText) {
        int leftIndex = fullText.indexOf(leftText);
        int rightIndex = fullText.indexOf(rightText);
        if (leftIndex == -1 || rightIndex == -1) {

            return "";

        }
        // For example, "a[b]c" with "[" and "]" gives "b". If rightText first occurs before the
        // end of leftText, substring throws StringIndexOutOfBoundsException.
        return fullText.substring(leftIndex + leftText.length(), rightIndex);
    }
}
