/*
 * Shows the calendar settings list in a RecyclerView whose adapter is fed by menuItemsSource, and
 * routes every row click through handleItemToggle. Toggling show-events without calendar
 * permission first requests it. It then stores the result and builds a new adapter, so the list is
 * rebuilt from a fresh source. Toggling a calendar row adds or removes its id from the shown set.
 * The open members let subclasses replace the list source, the toggle behaviour and the calendar
 * update.
 */
package com.galdazo.actions.account.form.permission

import android.Manifest
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.Toast
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import com.galdazo.actions.ViewIds
import com.galdazo.actions.calendar.requestCalendarPermission
import com.galdazo.actions.membership.MenuItem
import com.galdazo.actions.membership.SettingsFragment
import com.galdazo.actions.membership.SettingsListAdapter
import com.galdazo.actions.account.form.putPreferenceInt
import com.galdazo.actions.release.R
import com.galdazo.actions.util.getAppContext
import com.galdazo.actions.util.int
import com.vanniktech.rxpermission.Permission
import com.vanniktech.rxpermission.RealRxPermission
import io.reactivex.disposables.CompositeDisposable
import io.reactivex.rxkotlin.addTo

/**
 * This is a getter, so the context is fetched on every use.
 */
private val appContext get() = getAppContext()

open class CalendarSettingsFragment : SettingsFragment() {
    override fun getTitle(): String = getString(R.string.events_title)

    // The request runs only when invoked, and its emissions are handled in onCalendarToggled.
    val permissionRequest = ::requestCalendarPermission

    open val menuItemsSource = ::calendarMenuItemsOnceAndStream

    // The pending permission request, dropped with the view.
    private val disposables = CompositeDisposable()

    // isChecked is the clicked value, 1 for on and 0 for off.
    open val onCalendarToggled: (Int) -> Unit = { isChecked: Int ->
        if (!RealRxPermission.getInstance(appContext).isGranted(Manifest.permission.READ_CALENDAR)) {
            permissionRequest()
                    .subscribe({ permission ->
                        // only the first permission state counts as granted
                        val granted = when (permission.state()) {
                            Permission.State.GRANTED -> true
                            Permission.State.DENIED_NOT_SHOWN -> {
                                // The callback may run off the main thread, and no toast is shown
                                // if the fragment is detached.
                                activity?.runOnUiThread {
                                    Toast
                                            .makeText(appContext,
                                                    "Calendar permission has not been granted. Enable this from phone Settings.",
                                                    Toast.LENGTH_LONG)
                                            .show()
                                }
                                false
                            }
                            else -> false
                        }
                        // A granted request stores the clicked value, while any denial stores 0
                        // whatever was clicked.
                        putPreferenceInt(appContext, showEventsItem.id, granted.int and isChecked)

                        // The list is rebuilt because the menu source checks permission when it is
                        // called. A list built before the grant would lack the calendar rows.
                        requireView().findViewById<RecyclerView>(ViewIds.menu).run {
                            adapter = SettingsListAdapter(resources, menuItemsSource)
                                    .apply {
                                        setItemClickListener { item, isChecked -> handleItemToggle(item, isChecked) }
                                    }
                            layoutManager = LinearLayoutManager(context)
                        }
                    },
                    { it.printStackTrace() })
                    .addTo(disposables)
        } else {
            // With permission already held, the click is stored directly.
            putPreferenceInt(appContext, showEventsItem.id, isChecked)
        }
    }

    private fun handleItemToggle(item: MenuItem, isChecked: Int?) {
        // Clicks without a checked value are ignored.
        isChecked?.let {
            when (item.id) {
                showEventsItem.id -> onCalendarToggled(it)
                else -> if (item.calendar != null) {
                    updateCalendarState(item.calendar.id.toInt(), it)
                }
            }
        }
    }

    override fun onDestroyView() {
        super.onDestroyView()
        // clear, unlike dispose, leaves the container usable for the next view. It drops a pending
        // request so its callback cannot reach a destroyed view.
        disposables.clear()
    }

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?,
                              savedInstanceState: Bundle?): View? = inflater.inflate(R.layout.fragment_settings_events, container, false)

    // position is the checked value: 1 adds the calendar to the shown set, and 0 removes it.
    protected open fun updateCalendarState(id: Int, position: Int) {
        setCalendarShown(id, ChangeType.fromCode(position), appContext)
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)

        // Same setup as after a permission grant, so both paths handle clicks the same way.
        requireView().findViewById<RecyclerView>(ViewIds.menu).run {
            adapter = SettingsListAdapter(resources, menuItemsSource)
                    .apply {
                        setItemClickListener { item, isChecked -> handleItemToggle(item, isChecked) }
                    }
            layoutManager = LinearLayoutManager(context)
        }
    }
}
