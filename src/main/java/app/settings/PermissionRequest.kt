/*
 * Pairs the permission names to request with the hint text shown for them.
 */
package app.settings

class PermissionRequest(val perimissions: Array<String>, val requestHint: String) {

}
