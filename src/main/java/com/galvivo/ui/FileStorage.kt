/*
 * Wraps file existence checks, reads, writes and deletes in one process-wide lock. Any exception
 * becomes a false or null result, and read, write and delete failures are logged locally.
 */
package com.galvivo.ui

import java.io.File

object FileStorage
{
    // A directory counts as absent, so a path to a folder yields false.
    @Synchronized
    fun isExistFile(targetFile: File): Boolean {
        return try {
            targetFile.exists() && !targetFile.isDirectory
        } catch (e: Exception) {
            false
        }
    }

    @Synchronized
    fun read(sourceFile: File): ByteArray? {
        return try {
            sourceFile.readBytes()
        } catch (e: Exception) {
            Logger.wL("FileStorage.read() exception : ${e.message}")
            null
        }
    }

    // Replaces any existing contents rather than appending; true means the bytes were written
    // without an exception.
    @Synchronized
    fun write(targetFile: File, contents: ByteArray): Boolean {
        return try {
            targetFile.writeBytes(contents)
            true
        } catch (e: Exception) {
            Logger.wL("FileStorage.write() exception : ${e.message}")
            false
        }
    }

    @Synchronized
    fun delete(targetFile: File): Boolean {
        return try {
            targetFile.delete()
        } catch (e: Exception) {
            Logger.wL("FileStorage.delete() exception : ${e.message}")
            false
        }
    }
}
