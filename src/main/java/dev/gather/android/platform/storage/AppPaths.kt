/*
 * Resolves where the app keeps its database files: a "Gather" folder under the no-backup files
 * directory, created on demand. Every file accessor goes through databaseDir, so each call checks
 * again that the folder exists and is a directory, and throws IOException if it is not.
 */
package dev.gather.android.platform.storage

import android.content.Context
import java.io.File
import java.io.IOException

object AppPaths {
  fun databaseDir(context: Context): File {
    val dir = File(context.noBackupFilesDir, "Gather")
    // exists() is also true for a plain file, so a plain file at this path passes this check and
    // is rejected only by the isDirectory test below.
    if (!dir.exists() && !dir.mkdirs()) {
      throw IOException("cannot create database directory: ${dir.absolutePath}")
    }
    if (!dir.isDirectory) {
      throw IOException("database path is not a directory: ${dir.absolutePath}")
    }
    return dir
  }

  fun databaseFile(context: Context): File =
    File(databaseDir(context), DATABASE_FILE_NAME)

  fun testDatabaseFile(context: Context, name: String): File {
    // A blank name would give a file called "test-.db", so blank names fail with
    // IllegalArgumentException before any directory work.
    require(name.isNotBlank()) { "test database name must not be blank" }
    return File(databaseDir(context), "test-$name.db")
  }

  private const val DATABASE_FILE_NAME = "gather.db"
}
