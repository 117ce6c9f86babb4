/*
 * Success callback that writes the token from an instance-id lookup to the debug log under
 * FB_INSTANCE_ID.
 */
package com.galdazo.actions.util

import android.util.Log
import com.google.android.gms.tasks.OnSuccessListener
import com.google.firebase.iid.InstanceIdResult

internal object InstanceIdResultListener : OnSuccessListener<InstanceIdResult> {
  override fun onSuccess(result: InstanceIdResult) {
    Log.d("FB_INSTANCE_ID", result.token)
  }
}
