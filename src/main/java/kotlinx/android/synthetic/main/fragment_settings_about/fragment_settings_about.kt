/*
 * Fragment properties for the about settings page: the mdsLogo image, the privacy and terms text
 * buttons and the rating button, typed non-null so a missing id fails when read.
 */
package kotlinx.android.synthetic.main.fragment_settings_about

import android.view.View
import android.widget.ImageView
import android.widget.TextView
import androidx.fragment.app.Fragment
import com.galdazo.actions.release.R

val Fragment.mdsLogo: ImageView get() = requireView().findViewById(R.id.mdsLogo)
val Fragment.privacyButton: TextView get() = requireView().findViewById(R.id.privacyButton)
val Fragment.termsButton: TextView get() = requireView().findViewById(R.id.termsButton)
val Fragment.ratingButtonAbout: View get() = requireView().findViewById(R.id.ratingButtonAbout)
