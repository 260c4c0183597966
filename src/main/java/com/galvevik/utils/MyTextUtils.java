/*
 * NFD splits ệ into e plus combining marks, which the regex removes, so "Việt" becomes "Viet".
 */
package com.galvevik.utils;

import java.text.Normalizer;

public class MyTextUtils {

    /**
     * Vietnamese text to plain ASCII letters: the tone and vowel marks are dropped and đ becomes d.
     */
    public String convertString(String s) {
        String plain = Normalizer.normalize(s, Normalizer.Form.NFD).replaceAll("\\p{InCombiningDiacriticalMarks}+", "");
        // đ and Đ do not decompose under NFD, so they are replaced separately.
        return plain.replace('\u0111', 'd').replace('\u0110', 'D');
    }
}
