/*
 * Logs a remote-config fetch-and-activate outcome: the Boolean task result on success, or a bare
 * error line on failure.
 */
package com.galdazo.actions.util

import android.util.Log
import com.google.android.gms.tasks.OnCompleteListener
import com.google.android.gms.tasks.Task

internal object RemoteConfigFetchListener : OnCompleteListener<Boolean> {
  override fun onComplete(task: Task<Boolean>) {
    if (task.isSuccessful) {
      Log.d("FB_REMOTE_CONFIG", "Config params updated: ${task.result}")
    } else {
      Log.e("FB_REMOTE_CONFIG", "Config params fetch failed")
    }
  }
}
