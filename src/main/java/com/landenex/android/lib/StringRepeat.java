/*
 * Builds a string of count back-to-back copies of the input. It returns early for the trivial
 * counts and rejects negative counts and results too long for a String before allocating a builder
 * of the exact final size.
 */
package com.landenex.android.lib;

class StringRepeat {

    // 将字符串重复count次
    public static String repeat(String str, int count) {
        if (count < 0) {
            throw new IllegalArgumentException("count is negative: " + count);
        }

        int strSize = str.length();
        if (count == 0 || strSize == 0) {
            return "";
        }

        if (count == 1) {
            return str;
        }

        final int len = strSize * count;
        // The check divides instead of multiplying so the check itself cannot overflow. For
        // example, length 3 with count 1,000,000,000 fails because 3 > 2147483647 / 1000000000 =
        // 2.
        if (str.length() > Integer.MAX_VALUE / count) {
            throw new OutOfMemoryError("Repeating " + str.length() + " bytes String " + count +
                    " times will produce a String exceeding maximum size.");
        }

        StringBuilder nStr = new StringBuilder(len);
        for (int i = 0; i < count; i++) {
            nStr.append(str);
        }

        return nStr.toString();
    }
}
