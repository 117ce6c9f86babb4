package com.galdazo.actions.model

/**
 * Basic application information.
 */
data class App(val installDate: Any?)
