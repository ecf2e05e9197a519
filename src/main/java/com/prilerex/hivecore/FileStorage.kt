package com.prilerex.hivecore

import java.io.File

/**
 * Every method locks this object, so operations through it never overlap.
 */
object FileStorage
{
    @Synchronized
    fun isExistFile(targetFile: File): Boolean {
        return try {
            // A directory does not count as a file, and a failed check counts as absent.
            targetFile.exists() && !targetFile.isDirectory
        } catch (e: Exception) {
            false
        }
    }

    // Returns null on any failure, including a missing file.
    @Synchronized
    fun read(sourceFile: File): ByteArray? {
        return try {
            sourceFile.readBytes()
        } catch (e: Exception) {
            Logger.coreLog("FileStorage.read() exception : ${e.message}", Logger.LogType.Warning)
            null
        }
    }

    @Synchronized
    fun write(targetFile: File, contents: ByteArray): Boolean {
        return try {
            // Replaces the whole file; the parent directory must already exist.
            targetFile.writeBytes(contents)
            true
        } catch (e: Exception) {
            Logger.coreLog("FileStorage.write() exception : ${e.message}", Logger.LogType.Warning)
            false
        }
    }

    @Synchronized
    fun delete(targetFile: File): Boolean {
        return try {
            // Also false when the file did not exist.
            targetFile.delete()
        } catch (e: Exception) {
            Logger.coreLog("FileStorage.delete() exception : ${e.message}", Logger.LogType.Warning)
            false
        }
    }
}
