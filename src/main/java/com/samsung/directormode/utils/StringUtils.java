/*
 * Joins values with a delimiter, flattening any argument that is an Object array by one level; for
 * example implode(",", "a", new Object[]{1, 2}) gives "a,1,2".
 */
package com.samsung.directormode.utils;

public class StringUtils {
    public static String implode(String delimiter, Object...objects) {
        StringBuilder sb = new StringBuilder();
        boolean firstPass = true;
        for (Object o : objects) {
            // Only one level is flattened; nested arrays and primitive arrays are appended with
            // their toString, and an empty array adds nothing.
            if (o instanceof Object[]) {
                Object[] oArr = (Object[]) o;
                for (Object inner : oArr) {
                    // firstPass is shared by both branches, so no delimiter precedes the very
                    // first value, whichever branch supplies it.
                    if (firstPass) {
                        firstPass = false;
                    } else {
                        sb.append(delimiter);
                    }

                    sb.append(inner);
                }
            } else {
                if (firstPass) {
                    firstPass = false;
                } else {
                    sb.append(delimiter);
                }

                sb.append(o);
            }
        }

        return sb.toString();
    }
}
