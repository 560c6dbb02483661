/*
 * Orders files by the integer before the first underscore in their names, so 002_x.STO sorts after
 * 001_y.STO. A name with no prefix, or one that does not parse, counts as 0 and sorts before
 * positive prefixes. The raw compare(Object, Object) casts both arguments to File.
 */
package com.dormerex.nga.legacy;

import java.io.File;
import java.util.Comparator;

class LegacyFileComparator implements Comparator {

    final LegacyImporter importer;

    LegacyFileComparator(LegacyImporter importer) {
        this.importer = importer;
    }

    public int compare(File file1, File file2) {
        int keyNum1 = parsePrefix(file1);
        int keyNum2 = parsePrefix(file2);
        return (keyNum1 - keyNum2);
    }

    private int parsePrefix(File file) {
        String name = file.getName();
        int pos = name.indexOf('_');
        // pos > 0 also rejects a leading underscore, so "_5.STO" yields 0.
        if (pos > 0) {
            try {
                return Integer.parseInt(name.substring(0, pos));
            } catch (NumberFormatException ex) {
                return 0;
            }
        }

        return 0;
    }

    public int compare(Object o1, Object o2) {
        return compare((File) o1, (File) o2);
    }

}
