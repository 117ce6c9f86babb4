/*
 * Fragment properties for the email communications screen's root layout, questions button, next
 * button and consent checkbox. Their declared non-null types make a missing id fail at the read
 * itself.
 */
package kotlinx.android.synthetic.main.fragment_email_communications

import android.view.View
import android.view.ViewGroup
import android.widget.CheckBox
import androidx.fragment.app.Fragment
import com.galdazo.actions.release.R

val Fragment.rootLayout: ViewGroup get() = requireView().findViewById(R.id.rootLayout)
val Fragment.buttonUserQuestions: View get() = requireView().findViewById(R.id.buttonUserQuestions)
val Fragment.nextButton: View get() = requireView().findViewById(R.id.nextButton)
val Fragment.checkBoxEmailConsent: CheckBox get() = requireView().findViewById(R.id.checkBoxEmailConsent)
