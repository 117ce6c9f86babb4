/*
 * Shows the theme colours as a selectable five-column grid and reports the pick. Once the view
 * exists, it builds the adapter from the colour map and preselects the entry that matches the
 * current theme. A click saves the key and forwards it to a listening host. View lookups go
 * through a cache that is cleared when the view is destroyed.
 */
package com.galdazo.actions.ui.settings

import android.content.Context
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import androidx.fragment.app.Fragment
import androidx.recyclerview.widget.GridLayoutManager
import androidx.recyclerview.widget.RecyclerView
import com.galdazo.actions.model.DEFAULT_THEME
import com.galdazo.actions.model.THEME_COLOR_MAP
import com.galdazo.actions.model.Theme
import com.galdazo.actions.release.R
import com.galdazo.actions.sync.ThemePreferences
import com.galdazo.actions.ui.lists.colours.ColourAdapter
import com.galdazo.actions.ui.lists.colours.ColourItem
import com.galdazo.actions.util.SoundEffect
import com.galdazo.actions.util.SoundPlayer

internal class ThemeColorFragment : Fragment() {

  /**
   * Maps a view id to its found view. It is emptied on onDestroyView so that views from a
   * destroyed layout are not reused.
   */
  private var viewCache : HashMap<Int, View?>? = null

  interface ThemeColorListener {
    fun onColorSelected(colourKey: String)
  }

  private var listener: ThemeColorListener? = null

  override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {
    return inflater.inflate(R.layout.fragment_theme_color, container, false)
  }

  override fun onAttach(context: Context) {
    super.onAttach(context)
    // The listener is set only when the host implements the interface. Otherwise clicks still save
    // the colour but notify no one.
    if (context is ThemeColorListener) {
      listener = context
    }
  }

  /**
   * Populates the theme colors.
   */
  private fun populateThemeColors() {
    val map = THEME_COLOR_MAP
    val listItems =
      map.entries.mapTo(ArrayList(map.size)) { ColourItem(it.key, it.value.backgroundColor) }

    val adapter = ColourAdapter(listItems, true)
    // On each click, the click sound plays, the key is stored as the light theme colour, and then
    // the host is told.
    adapter.setOnItemClick {
      SoundPlayer.playSound(SoundEffect.ColorScreenBubbleSelect)
      ThemePreferences.setLightThemeColor(context!!, it)
      listener?.onColorSelected(it)
    }
    // Without a context, the default theme decides which entry is preselected.
    val theme: Theme = context?.let { ThemePreferences.getDarkModeThemeResolver().invoke(it) } ?: DEFAULT_THEME
    // Picks the first key whose background colour equals the theme's. If nothing matches, nothing
    // is selected.
    map
      .filterValues { it.backgroundColor == theme.backgroundColor }
      .keys
      .firstOrNull()
      ?.let { adapter.select(it) }

    (findCachedView(R.id.themeColorSelector) as RecyclerView).adapter = adapter
    (findCachedView(R.id.themeColorSelector) as RecyclerView).layoutManager =
      object : GridLayoutManager(context, 5) {
        // Forcing left-to-right keeps the grid order the same in right-to-left locales.
        override fun isLayoutRTL() = false
      }
  }

  override fun onDestroyView() {
    super.onDestroyView()
    clearViewCache()
  }

  override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
    super.onViewCreated(view, savedInstanceState)
    SoundPlayer.playSound(SoundEffect.ColorScreenTransitionShow)
    // This must run here and not earlier, because findCachedView needs getView to be non-null.
    populateThemeColors()
  }

  /**
   * Looks up a view of this fragment by id, caching the result.
   */
  fun findCachedView(id: Int) : View? {
    if (viewCache == null) viewCache = HashMap()
    var view = viewCache!![id]
    if (view == null) {
      // Before the view exists, the lookup returns null and caches nothing.
      val fragmentView = getView() ?: return null
      view = fragmentView.findViewById(id)
      // A missing id is stored as null, so the next call searches again.
      viewCache!![id] = view
    }

    return view
  }

  /**
   * Clears the internal view cache of the fragment.
   */
  fun clearViewCache() {
    viewCache?.clear()
  }
}
