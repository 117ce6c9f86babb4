/*
 * Names each UI event that may carry a sound, grouped by screen with region comments.
 * SoundPlayer.playSound matches each constant by name, not by position, to a raw clip, and a
 * constant with no branch there plays nothing.
 */
package com.galdazo.actions.util

enum class SoundEffect {
    /**
     * NO_SOUND has no branch in playSound, so passing it plays nothing.
     */
    NO_SOUND,
    /**
     * REM1 to REM8 likewise have no branch in playSound and are silent.
     */
    REM1,
    REM2,
    REM3,
    REM4,
    REM5,
    REM6,
    REM7,
    REM8,

    // region Master list sounds
    GeneralListUndoTapped,
    GeneralBackButtonTap,
    MasterListSlideLeft,
    MasterListSlideRight,
    MasterListBarButtonDown,
    MasterListAddTouchDown,
    UserListSlideUp,
    UserListSlideDown,
    UserListSlideLeft,
    UserListSlideRight,
    UserListZoomIn,
    UserListZoomOut,
    UserListShowDelete,
    UserListReleaseSnapDown,
    UserListBarButtonDown,
    UserListOpenFilter,
    UserListCloseFilter,
    UserListNewListTap,
    UserListDockExpand,
    UserListDockCollapse,
    UserListDockChangeValue,
    // endregion

    // region cell actions
    ListCellFoldToUnfold,
    /**
     * No branch in playSound maps this value, so it plays nothing.
     */
    ListCellFoldToGone,
    ListCellSlideToTick,
    ListCellSlideToDelete,
    ListCellSlideToPin,
    ListCellSlideToSchedule,
    ListCellReleaseAsDone,
    ListCellReleaseAsDelete,
    ListCellReleaseAsPin,
    ListCellReleaseAsSchedule,
    ListCellTouchDown,
    // endregion

    // region transitions
    SettingsTransitionEnterSettings,
    SettingsTransitionReturnFromSettings,
    ColorScreenTransitionShow,
    ColorScreenTransitionExit,
    ColorScreenBubbleCollisionFast,
    ColorScreenBubbleCollisionSlow,
    ColorScreenCancelButtonDown,
    ColorScreenBubbleSelect,
    AddScreenTransitionShow,
    /**
     * AddScreenTransitionExit and AddScreenCreateActionThreshold have no branch in playSound and
     * are silent.
     */
    AddScreenTransitionExit,
    AddScreenActionWasCreated,
    AddScreenCreateActionThreshold,
    SettingsPushed,
    SettingsPopped,
    FadeScalePush,
    FadeScalePop,

    ButtonTap,

    // region settings screen
    SettingsTurnOn,
    SettingsTurnOff,
    SettingsTap,
    SettingsTextSizeIncrease,
    SettingsTextSizeDecrease,
    ActionDetailTransitionShow,
    ActionDetailTransitionExit,
    // endregion

    TimePickerIncrementUp,
    TimePickerIncrementDown,

    // region SFX
    SFXCleanupShred,
    SFXCleanupComplete,
    SFXCleanupRescheduleSlide,
    SFXCleanupRescheduleSelect
    // endregion
}
