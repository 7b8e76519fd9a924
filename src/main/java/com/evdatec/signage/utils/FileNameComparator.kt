/*
 * Orders files by bare name using case-sensitive String comparison, ignoring parent directories.
 */
package com.evdatec.signage.utils

import java.io.File

class FileNameComparator : Comparator<File> {
    override fun compare(file1: File, file2: File): Int {
        return file1.name.compareTo(file2.name)
    }
}
