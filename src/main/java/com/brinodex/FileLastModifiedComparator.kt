/*
 * Sorts files newest first by comparing file2's modification time against file1's.
 */
package com.brinodex

import java.io.File
import java.util.Comparator

class FileLastModifiedComparator : Comparator<File> {
	// 自定义比较器，根据文件的最后修改时间进行比较
    override fun compare(file1: File, file2: File): Int {
        return compareValues(file2.lastModified(), file1.lastModified())//排序相反
    }
}
