package app.storage

import android.content.Context
import android.os.Build
import java.io.File

object StorageDirs {

    /**
     * Returns the "Storage" or "No backup" storage directory
     */
    @JvmStatic
    fun getStorageDir(context: Context): File =
        if (isNoBackupSupported()) {
            context.noBackupFilesDir
        } else {
            context.filesDir
        }

    /**
     * Whether [Context.getNoBackupFilesDir] method is supported
     */
    @JvmStatic
    fun isNoBackupSupported(): Boolean =
        (Build.VERSION.SDK_INT >= 21)
}
