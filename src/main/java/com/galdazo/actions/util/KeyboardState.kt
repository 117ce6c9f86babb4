/*
 * Two states, OPEN and CLOSED, emitted by KeyboardStateListener from layout height checks.
 */
package com.galdazo.actions.util

enum class KeyboardState {
  OPEN, CLOSED
}
