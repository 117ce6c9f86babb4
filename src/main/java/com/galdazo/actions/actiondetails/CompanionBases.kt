package com.galdazo.actions.actiondetails

// Companion supertypes the sheets name; nothing is called on them.
object DialogCompanion {
    open class Factory
}

object ActionDialogFragment {
    open class Factory
}

object FragmentFactoryInjection {
    open class IBottomSheetFactory
}
