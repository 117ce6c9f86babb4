/*
 * View properties for one dialog option row: its tick and arrow images and its main and extra
 * texts, each found inside the given row view on every read.
 */
package kotlinx.android.synthetic.main.list_item_dialog_option.view

import android.view.View
import android.widget.ImageView
import android.widget.TextView
import com.galdazo.actions.release.R

val View.tickImage get() = findViewById<ImageView>(R.id.tickImage)
val View.arrowImage get() = findViewById<ImageView>(R.id.arrowImage)
val View.itemTextView get() = findViewById<TextView>(R.id.itemTextView)
val View.itemExtraTextView get() = findViewById<TextView>(R.id.itemExtraTextView)
