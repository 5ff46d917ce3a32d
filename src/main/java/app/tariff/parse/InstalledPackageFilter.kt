/*
 * Returns the given package names that the package manager reports as installed, by scanning every
 * installed package against the input list.
 */
package app.tariff.parse

import android.content.pm.PackageManager
import rhen.taxiandroid.ngui.TaxiApplication

object InstalledPackageFilter {

    fun filterInstalled(packageNamesToCheck: List<String>): List<String> {
        // Empty input returns at once, without querying the package manager.
        if (packageNamesToCheck.isEmpty()) return emptyList()
        return try {
            val installed = mutableListOf<String>()
            val packages = TaxiApplication.instance.packageManager
                .getInstalledPackages(PackageManager.GET_META_DATA)
            for (pkg in packages) {
                if (packageNamesToCheck.contains(pkg.packageName)) {
                    installed.add(pkg.packageName)
                }
            }
            installed
        } catch (_: Exception) {
            emptyList()
        }
    }
}
