/*
 * Builds the list of map and navigation apps able to show the current order's pickup point,
 * displays them as icon-and-title rows, and launches the one chosen. fromSession fills the list
 * through three PackageManager lookups and tags each entry with a launch mode. navigate picks an
 * app from the saved package preference or a single installed entry; otherwise it shows a chooser
 * dialog backed by this adapter, which may save the choice. launchNavigation then turns the
 * entry's launch mode and the coordinates into the matching intent.
 */
package app.resources

import android.app.Activity
import android.app.Dialog
import android.content.ComponentName
import android.content.Context
import android.content.Intent
import android.content.pm.PackageInfo
import android.content.pm.PackageManager
import android.net.Uri
import android.view.View
import android.view.ViewGroup
import android.widget.BaseAdapter
import android.widget.CheckBox
import android.widget.ImageView
import android.widget.ListView
import android.widget.TextView
import android.widget.Toast
import app.settings.AppInfo
import app.settings.AppSettings
import rhen.taxiandroid.comm.Session

/**
 * Lists installed map and navigation apps. AppInfo's last argument (launchMode) selects the launch
 * mode: 1 for a generic geo: handler, 2 for the com.navitel packages, 3 for ru.yandex.yandexnavi.
 */
class NavigationAppAdapter(private val activity: Activity) : BaseAdapter() {

  /**
   * Assigned only by fromSession, after the three package lookups have run.
   */
  private var items: List<AppInfo> = ArrayList()

  /**
   * Linear scan that returns the first entry with that package name, or null when none matches.
   */
  fun findByPackage(packName: String): AppInfo? {
    for (app in items) {
      if (app.packageName == packName) {
        return app
      }
    }
    return null
  }

  override fun getItem(position: Int): AppInfo {
    return items.get(position)
  }

  fun getItems(): List<AppInfo> {
    return items
  }

  override fun getCount(): Int {
    return items.size
  }

  /**
   * Every row reports id 0, so the ids carry no meaning; BaseAdapter's default of no stable ids
   * keeps this harmless.
   */
  override fun getItemId(position: Int): Long {
    return 0
  }

  override fun getView(position: Int, convertView: View?, parent: ViewGroup): View {
    var convertView: View? = convertView
    if (convertView == null) {
      val vi = activity.layoutInflater
      // A row is inflated only when no recycled view is supplied. Icon and title are then rebound
      // for every position.
      convertView = vi.inflate(LayoutRes.geoappitem, null)
    }

    val app = getItem(position)
    val icon = convertView!!.findViewById<ImageView>(ViewIds.app_icon)
    icon.setImageDrawable(app.icon)
    val caption = convertView.findViewById<TextView>(ViewIds.app_title)
    caption.text = app.title
    return convertView!!
    }

  companion object NavigationApps {

      /**
       * Without a session, the coordinates stay 0,0 and the label stays empty, so the geo: query
       * is still well formed.
       */
      fun fromSession(act: Activity, session: Session?): NavigationAppAdapter {
      val intent = Intent(
        Intent.ACTION_VIEW
      )

        var name: String = ""
        var latitude: Number = 0
        var longitude: Number = 0

      if (session != null) {
          name = session.clientState.order.from
          latitude = session.clientState.order.latitude
          longitude = session.clientState.order.longitude
      }
      val latLongString = "$latitude,$longitude"
      val addressString = "$latLongString($name)"
      // For example, latitude 55.7 and longitude 37.6 with origin "Main St" give
      // geo:55.7,37.6?q=55.7%2C37.6(Main%20St). Uri.encode escapes the comma and the space but
      // keeps the parentheses.
      val encodedUrl = "geo:$latLongString?q=" + Uri.encode(addressString)
      intent.data = Uri.parse(encodedUrl)
      val packageManager: PackageManager = act.getPackageManager()
      // MATCH_DEFAULT_ONLY limits the result to activities that accept a default-category geo:
      // VIEW intent.
      var activities = packageManager.queryIntentActivities(
        intent, PackageManager.MATCH_DEFAULT_ONLY
      )

      var res = ArrayList<AppInfo>()

          if (activities != null && activities.size > 0) {
            for (resolveInfo in activities) {
                // These packages are skipped here. Navitel and Yandex Navigator are added below
                // with their own launch modes, and com.ubercab is left out entirely.
                if (resolveInfo.activityInfo.packageName != "com.navitel" && resolveInfo.activityInfo.packageName != "com.navitelnavigator" &&
                    resolveInfo.activityInfo.packageName != "ru.yandex.yandexnavi" && resolveInfo.activityInfo.packageName != "com.ubercab") {

                        val packName = resolveInfo.activityInfo.packageName
                        val intentName = resolveInfo.loadLabel(packageManager).toString()
                        val icon = resolveInfo.loadIcon(packageManager)

                        res.add(AppInfo(packName, intentName, icon, 1))
                }
            }
          }

          // At most one Navitel entry is added: com.navitel when it is installed, otherwise
          // com.navitelnavigator.
          var pi = getPackageInfoOrNull("com.navitel", act)
          if (pi != null) {
              val packName = pi.packageName
              val intentName = pi.applicationInfo.loadLabel(packageManager).toString()
              val icon = pi.applicationInfo.loadIcon(packageManager)

              res.add(AppInfo(packName, intentName, icon, 2))
          } else {
              pi = getPackageInfoOrNull("com.navitelnavigator", act)
              if (pi != null) {
                  val packName = pi.packageName
                  val intentName = pi.applicationInfo.loadLabel(packageManager).toString()
                  val icon = pi.applicationInfo.loadIcon(packageManager)

                  res.add(AppInfo(packName, intentName, icon, 2))
              }
          }

          // Yandex Navigator is detected by resolving its build-route action within its own
          // package. Each activity that resolves adds one mode-3 entry.
          val intentYandexNavi = Intent("ru.yandex.yandexnavi.action.BUILD_ROUTE_ON_MAP")
                  .setPackage("ru.yandex.yandexnavi")

          activities = packageManager.queryIntentActivities(intentYandexNavi, PackageManager.MATCH_DEFAULT_ONLY)

          if (activities != null && activities.size > 0) {
              for (resolveInfo in activities) {

                  val packName = resolveInfo.activityInfo.packageName
                  val intentName = resolveInfo.loadLabel(packageManager).toString()
                  val icon = resolveInfo.loadIcon(packageManager)

                  res.add(AppInfo(packName, intentName, icon, 3))
              }
          }

      val adapter = NavigationAppAdapter(act)
      adapter.items = res

      return adapter
    }

    /**
     * Returns null when the package is not installed, because getPackageInfo reports that by
     * throwing NameNotFoundException.
     */
    fun getPackageInfoOrNull(packagename: String, context: Context): PackageInfo? {
      val packman: PackageManager = context.getPackageManager()
      val pi: PackageInfo?
      try {
        pi = packman.getPackageInfo(packagename, PackageManager.GET_ACTIVITIES)
      } catch (e: PackageManager.NameNotFoundException) {
        return null
      }
      return pi
    }

    fun launchNavigation(
      act: Activity, app: AppInfo, label: String, latitude: Double,
      longitude: Double, finishAfter: Boolean, buildRoute: Boolean
    ) {
      if (app.launchMode == 1) {
        val launchIntent: Intent?
        if (latitude == 0.0 || longitude == 0.0) {
          launchIntent = act.packageManager.getLaunchIntentForPackage(app.packageName)
        } else {
          val addressString: String
          // Google packages asked to build a route get a turn-by-turn URI; for 55.7, 37.6 that is
          // google.navigation:q=55.7,37.6. Every other case gets the same labelled geo: URI that
          // fromSession builds.
          addressString = if (buildRoute &&
            app.packageName.contains("google")
          ) {
            "google.navigation:q=$latitude,$longitude"
          } else {
            val latLongString = "$latitude,$longitude"
            "geo:$latLongString?q=" + Uri.encode("$latLongString($label)")
          }
          launchIntent = Intent(Intent.ACTION_VIEW)
          launchIntent.setPackage(app.packageName)
          launchIntent.setData(Uri.parse(addressString))
        }
        act.startActivity(launchIntent)
      } else if (app.launchMode == 2) {
        // Without coordinates, the two Navitel main activities are tried in order by explicit
        // component. The toast appears only if both launches throw.
        if (latitude == 0.0 || longitude == 0.0) {
          try {
            val intent = Intent()
            intent.setComponent(ComponentName("com.navitel", "com.navitel.Navitel"))
            act.startActivity(intent)
          } catch (e: Exception) {
            try {
              val intent = Intent()
              intent.setComponent(
                ComponentName(
                  "com.navitelnavigator",
                  "com.navitelnavigator.Navitel"
                )
              )
              act.startActivity(intent)
            } catch (ee: Exception) {
              Toast.makeText(act, "Навител не установлен...", Toast.LENGTH_LONG).show()
            }
          }
        } else {
          // With coordinates, the entry's own package is targeted, and a toast shows if it does
          // not start.
          try {
            // Navitel is sent a google.navigation URI with an ll parameter rather than a geo: URI.
            val temp =
              Uri.parse("google.navigation:ll=$latitude,$longitude")
            val intent = Intent(Intent.ACTION_VIEW, temp).setPackage(app.packageName)
            act.startActivity(intent)
          } catch (ee: Exception) {
            Toast.makeText(act, "Навител не установлен...", Toast.LENGTH_LONG).show()
          }
        }
      } else if (app.launchMode == 3) {
        val launchIntent: Intent?
        if (latitude == 0.0 || longitude == 0.0) {
          launchIntent = act.packageManager.getLaunchIntentForPackage(app.packageName)
        } else if (buildRoute) {
          launchIntent = Intent("ru.yandex.yandexnavi.action.BUILD_ROUTE_ON_MAP")
            .setPackage(app.packageName)
            .putExtra("lat_to", latitude)
            .putExtra("lon_to", longitude)
        } else {
          launchIntent = Intent("ru.yandex.yandexnavi.action.SHOW_POINT_ON_MAP")
            .setPackage(app.packageName)
            .putExtra("lat", latitude)
            .putExtra("lon", longitude)
            .putExtra("zoom", 13)
        }
        act.startActivity(launchIntent)
      }
      // This runs after every branch, including when launchMode matched none of them and nothing
      // was started.
      if (finishAfter) {
        act.finish()
      }
    }

    fun navigate(
      act: Activity,
      adapter: NavigationAppAdapter?,
      prefs: AppSettings,
      label: String,
      latitude: Double,
      longitude: Double,
      finishAfter: Boolean,
      buildRoute: Boolean
    ) {
      // An empty list stops here with a toast. When the adapter is null, this check is skipped.
      if (adapter != null &&
        adapter.getItems().size == 0
      ) {
        Toast.makeText(
          act, "Не установлено ни одной программы карт или навигации",
          Toast.LENGTH_SHORT
        ).show()
        return
      }
      var app: AppInfo? = null
      // The loop runs only when a package is saved or exactly one app exists. With a single app,
      // that app is taken whatever the preference says, and the dialog never appears.
      if (prefs.getMapAppPackageNameOrEmpty() != "" ||
        adapter!!.getItems().size == 1
      ) {
        // find pref app
        for (candidate in adapter!!.getItems()) {
          if (candidate.packageName == prefs.getMapAppPackageNameOrEmpty() ||
            adapter.getItems().size == 1
          ) {
            app = candidate
          }
        }
        // A saved package that is no longer in the list, for example an uninstalled app, is
        // cleared so the dialog below asks again.
        if (app == null) {
          prefs.setMapAppPackageName(null)
        }
      }

      if (app == null) {
        val listDialog = Dialog(act)
        listDialog.setContentView(LayoutRes.app_chooser_dialog)
        listDialog.setTitle("Выберите программу")
        val list = listDialog.findViewById<ListView>(ViewIds.app_list)
        list.setAdapter(adapter)
        // Ticking the checkbox saves the chosen package, and leaving it unticked clears any saved
        // one. The dialog is dismissed before the launch, so finishAfter never finishes an
        // activity that still has a dialog showing.
        list.setOnItemClickListener { _, _, position, _ ->
          val chosenApp = adapter!!.getItem(position)
          val remember = listDialog.findViewById<CheckBox>(ViewIds.remember_choice)
          if (remember.isChecked) {
            prefs.setMapAppPackageName(chosenApp.packageName)
          } else {
            prefs.setMapAppPackageName(null)
          }
          listDialog.dismiss()
          launchNavigation(
            act, chosenApp, label, latitude, longitude, finishAfter,
            buildRoute
          )
        }
        listDialog.show()
      } else {
        launchNavigation(act, app, label, latitude, longitude, finishAfter, buildRoute)
      }
    }
  }

}
