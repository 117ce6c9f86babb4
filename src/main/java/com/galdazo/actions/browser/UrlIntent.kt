/*
 * Lets a fragment open a URL through an ACTION_VIEW intent.
 */
package com.galdazo.actions.browser

import android.content.Intent
import android.net.Uri
import androidx.fragment.app.Fragment

internal fun Fragment.openUrl(url: String): Unit {
    startActivity(Intent(Intent.ACTION_VIEW, Uri.parse(url)))
}
