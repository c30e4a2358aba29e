/*
 * Sorts files oldest first by modification time; a null entry throws at the !! operator.
 */
package com.brinodex

import java.io.File

object FileModifiedOrder : Comparator<File?> {
	// 自定义比较器，根据文件的最后修改时间进行比较
	override fun compare(file1: File?, file2: File?): Int {
		return file1!!.lastModified().compareTo(file2!!.lastModified())
	}
}
