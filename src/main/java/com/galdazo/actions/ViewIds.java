/*
 * Defines a fixed table of 750 named int constants whose values run without gaps or repeats from
 * 2131361792 through 2131362541. It holds no state and runs no code; other classes read the fields
 * directly. Values rise by one as the field names go in character-code order, the order
 * String.compareTo uses, so upper-case names come before lower-case ones and an underscore sorts
 * after capitals but before small letters. Each field is a compile-time constant, so javac copies
 * its value into each class that uses it, and a changed value reaches those classes only when they
 * are recompiled.
 */
package com.galdazo.actions;

/**
 * Declared final, so it cannot be subclassed, and it has only static members. Every field can
 * serve as a case label in a switch over an int, and because no two values are equal, a switch
 * naming several of these fields never hits a duplicate-label error; a new field reusing an
 * existing value would make any switch that lists both fail to compile.
 */
public final class ViewIds {
	/**
	 * ALT opens the range at 2131361792, and each field's value is this number plus its zero-based
	 * place in character-code order; SHIFT, eighth in that order, gets 2131361792 + 7 =
	 * 2131361799.
	 */
	public static final int ALT = 2131361792;

	/**
	 * BOTTOM_END comes before BOTTOM_START because 'E' sorts ahead of 'S', which gives them
	 * 2131361793 and 2131361794.
	 */
	public static final int BOTTOM_END = 2131361793;

	public static final int BOTTOM_START = 2131361794;

	/**
	 * The fourteen upper-case names take the first fourteen values, 2131361792 to 2131361805,
	 * ahead of every lower-case name, because capital letters have smaller character codes than
	 * small ones.
	 */
	public static final int CTRL = 2131361795;

	public static final int FUNCTION = 2131361796;

	public static final int META = 2131361797;

	public static final int NO_DEBUG = 2131361798;

	/**
	 * SHIFT sorts ahead of SHOW_ALL because 'I' comes before 'O' at the third character, so SHIFT
	 * holds 2131361799 and SHOW_ALL holds 2131361800.
	 */
	public static final int SHIFT = 2131361799;

	public static final int SHOW_ALL = 2131361800;

	public static final int SHOW_PATH = 2131361801;

	public static final int SHOW_PROGRESS = 2131361802;

	public static final int SYM = 2131361803;

	public static final int TOP_END = 2131361804;

	public static final int TOP_START = 2131361805;

	/**
	 * accelerate is the first lower-case name, so it follows TOP_START (2131361805) directly at
	 * 2131361806.
	 */
	public static final int accelerate = 2131361806;

	public static final int accessibility_action_clickable_span = 2131361807;

	/**
	 * The numbered accessibility_custom_action_ fields are ordered by their suffix as text, not as
	 * a number: _0 is 2131361808 and _1 is 2131361809, then _10 through _19 take 2131361810 to
	 * 2131361819, and _2 only gets 2131361820. Code that needs action N therefore cannot compute
	 * it as the _0 value plus N; it has to name the field.
	 */
	public static final int accessibility_custom_action_0 = 2131361808;

	public static final int accessibility_custom_action_1 = 2131361809;

	public static final int accessibility_custom_action_10 = 2131361810;

	public static final int accessibility_custom_action_11 = 2131361811;

	public static final int accessibility_custom_action_12 = 2131361812;

	public static final int accessibility_custom_action_13 = 2131361813;

	public static final int accessibility_custom_action_14 = 2131361814;

	public static final int accessibility_custom_action_15 = 2131361815;

	public static final int accessibility_custom_action_16 = 2131361816;

	public static final int accessibility_custom_action_17 = 2131361817;

	public static final int accessibility_custom_action_18 = 2131361818;

	public static final int accessibility_custom_action_19 = 2131361819;

	/**
	 * Worked check of the text ordering: with _0 at 2131361808, a numeric scheme would put _2 at
	 * 2131361810, but _10 already holds that value, and _2 sits twelve places after _0.
	 */
	public static final int accessibility_custom_action_2 = 2131361820;

	public static final int accessibility_custom_action_20 = 2131361821;

	public static final int accessibility_custom_action_21 = 2131361822;

	public static final int accessibility_custom_action_22 = 2131361823;

	public static final int accessibility_custom_action_23 = 2131361824;

	public static final int accessibility_custom_action_24 = 2131361825;

	public static final int accessibility_custom_action_25 = 2131361826;

	public static final int accessibility_custom_action_26 = 2131361827;

	public static final int accessibility_custom_action_27 = 2131361828;

	public static final int accessibility_custom_action_28 = 2131361829;

	public static final int accessibility_custom_action_29 = 2131361830;

	/**
	 * _3 follows _29 and precedes _30, so its value 2131361831 is 23 above _0, not 3.
	 */
	public static final int accessibility_custom_action_3 = 2131361831;

	public static final int accessibility_custom_action_30 = 2131361832;

	public static final int accessibility_custom_action_31 = 2131361833;

	/**
	 * After _31 the two-digit suffixes end, so _4 through _9 take 2131361834 to 2131361839 in step
	 * with their digits.
	 */
	public static final int accessibility_custom_action_4 = 2131361834;

	public static final int accessibility_custom_action_5 = 2131361835;

	public static final int accessibility_custom_action_6 = 2131361836;

	public static final int accessibility_custom_action_7 = 2131361837;

	public static final int accessibility_custom_action_8 = 2131361838;

	/**
	 * The 32 numbered fields, _0 to _31, fill 2131361808 through 2131361839 with no other name
	 * between them; action0 picks up right after at 2131361840.
	 */
	public static final int accessibility_custom_action_9 = 2131361839;

	/**
	 * action0 sorts before actionBar because the digit '0' has a smaller code than 'B'; the two
	 * take 2131361840 and 2131361841.
	 */
	public static final int action0 = 2131361840;

	/**
	 * actionBar (2131361841) and action_bar (2131361846) are separate constants. Java names are
	 * case- and underscore-sensitive, so using one in place of the other still compiles but refers
	 * to a different value.
	 */
	public static final int actionBar = 2131361841;

	public static final int actionCardsDescription = 2131361842;

	public static final int actionCardsListsBottomGuideline = 2131361843;

	public static final int actionCardsTextMiddleGuideline = 2131361844;

	public static final int actionCardsTitle = 2131361845;

	/**
	 * action_bar starts a run of seven action_bar-prefixed fields, 2131361846 to 2131361852. The
	 * shared prefix keeps them together after the camel-case action names, since '_' sorts after
	 * every capital.
	 */
	public static final int action_bar = 2131361846;

	public static final int action_bar_activity_content = 2131361847;

	public static final int action_bar_container = 2131361848;

	public static final int action_bar_root = 2131361849;

	public static final int action_bar_spinner = 2131361850;

	public static final int action_bar_subtitle = 2131361851;

	public static final int action_bar_title = 2131361852;

	/**
	 * actionsContainer holds 2131361866, out of step with its neighbours here. Its name sorts
	 * after actionsCardsListGuideline (2131361865), and its value follows that order even though
	 * the declaration sits among the action_ fields. The fields on either side, action_bar_title
	 * at 2131361852 and action_container at 2131361853, are consecutive without it.
	 */
	public static final int actionsContainer = 2131361866;

	/**
	 * From action_container through actionsCardsListGuideline, counting fields down from ALT gives
	 * a number one too high, because actionsContainer is written earlier than its value places it;
	 * read each value from its own field rather than from its position.
	 */
	public static final int action_container = 2131361853;

	public static final int action_context_bar = 2131361854;

	public static final int action_divider = 2131361855;

	public static final int action_image = 2131361856;

	public static final int action_menu_divider = 2131361857;

	public static final int action_menu_presenter = 2131361858;

	public static final int action_mode_bar = 2131361859;

	public static final int action_mode_bar_stub = 2131361860;

	public static final int action_mode_close_button = 2131361861;

	public static final int action_text = 2131361862;

	/**
	 * actions sorts ahead of every longer actions-prefixed name because String.compareTo ranks a
	 * string below any longer string that starts with it, which puts it at 2131361863.
	 */
	public static final int actions = 2131361863;

	public static final int actionsActionBar = 2131361864;

	public static final int actionsCardsListGuideline = 2131361865;

	/**
	 * actionsTrialLogo, at 2131361867, is where counting by source position lines up again: it is
	 * the seventy-sixth field, 75 above ALT.
	 */
	public static final int actionsTrialLogo = 2131361867;

	public static final int activity_chooser_view_content = 2131361868;

	public static final int add = 2131361869;

	public static final int addIcon = 2131361870;

	public static final int adjust_height = 2131361871;

	public static final int adjust_width = 2131361872;

	public static final int alertTitle = 2131361873;

	public static final int all = 2131361874;

	public static final int always = 2131361875;

	public static final int anticipate = 2131361876;

	public static final int appLogo = 2131361877;

	public static final int appRaterFragmentContainer = 2131361878;

	/**
	 * appleSignInButton follows appRaterFragmentContainer because 'R' (82) is smaller than 'l'
	 * (108) at the fourth character, so names that differ only in case at one spot can land apart
	 * from each other.
	 */
	public static final int appleSignInButton = 2131361879;

	public static final int appleSignInButtonOnBoarding = 2131361880;

	public static final int arrowImage = 2131361881;

	public static final int asConfigured = 2131361882;

	public static final int async = 2131361883;

	public static final int authorText = 2131361884;

	public static final int auto = 2131361885;

	public static final int automatic = 2131361886;

	public static final int background = 2131361887;

	public static final int barrier = 2131361888;

	public static final int beginning = 2131361889;

	public static final int blocking = 2131361890;

	public static final int bottom = 2131361891;

	public static final int bottomGuideline = 2131361892;

	public static final int bounce = 2131361893;

	public static final int box_count = 2131361894;

	public static final int browser_actions_header_text = 2131361895;

	public static final int browser_actions_menu_item_icon = 2131361896;

	public static final int browser_actions_menu_item_text = 2131361897;

	public static final int browser_actions_menu_items = 2131361898;

	public static final int browser_actions_menu_view = 2131361899;

	/**
	 * button comes first among the button-prefixed names; buttonComplete through
	 * buttonUserQuestions follow at 2131361901 to 2131361906 because each one extends it.
	 */
	public static final int button = 2131361900;

	public static final int buttonComplete = 2131361901;

	public static final int buttonDelete = 2131361902;

	public static final int buttonDown = 2131361903;

	public static final int buttonList = 2131361904;

	public static final int buttonPanel = 2131361905;

	public static final int buttonUserQuestions = 2131361906;

	public static final int calendarActionBar = 2131361907;

	public static final int calendarColorIndicator = 2131361908;

	public static final int calendarEmail = 2131361909;

	public static final int calendarTitle = 2131361910;

	public static final int calendarView = 2131361911;

	/**
	 * cancelText (2131361912) comes before the cancel_ fields because 'T' sorts ahead of '_'; the
	 * three cancel_ names take the next values, 2131361913 to 2131361915.
	 */
	public static final int cancelText = 2131361912;

	public static final int cancel_action = 2131361913;

	public static final int cancel_button = 2131361914;

	public static final int cancel_rating = 2131361915;

	public static final int card = 2131361916;

	public static final int cardLayout = 2131361917;

	public static final int cardView = 2131361918;

	public static final int cardViewStartTrial = 2131361919;

	public static final int center = 2131361920;

	public static final int center_horizontal = 2131361921;

	public static final int center_vertical = 2131361922;

	public static final int chains = 2131361923;

	public static final int changeListColorButton = 2131361924;

	/**
	 * checkBoxEmailConsent, checkbox and checked are three distinct constants, 2131361925 to
	 * 2131361927. The capital 'B' is what places the first one ahead of checkbox, and 'b' before
	 * 'e' orders the other two.
	 */
	public static final int checkBoxEmailConsent = 2131361925;

	public static final int checkbox = 2131361926;

	public static final int checked = 2131361927;

	/**
	 * chip, chip1 to chip3 and chip_group run from 2131361928 to 2131361932; digits sort before
	 * '_', so chip_group comes last.
	 */
	public static final int chip = 2131361928;

	public static final int chip1 = 2131361929;

	public static final int chip2 = 2131361930;

	public static final int chip3 = 2131361931;

	public static final int chip_group = 2131361932;

	public static final int chooseColorContent = 2131361933;

	public static final int chooseColorTitle = 2131361934;

	public static final int chooseColorTitleGuideline = 2131361935;

	public static final int chronometer = 2131361936;

	public static final int clear_text = 2131361937;

	public static final int clip_horizontal = 2131361938;

	public static final int clip_vertical = 2131361939;

	public static final int collapseActionView = 2131361940;

	public static final int colorSelectorAnimationView = 2131361941;

	/**
	 * The ten fields sharing this com_ prefix end at 2131361951 and come before
	 * completingContainer because '_' (95) is lower than 'p' (112) after the shared letters "com".
	 */
	public static final int com_facebook_body_frame = 2131361942;

	public static final int com_facebook_button_xout = 2131361943;

	public static final int com_facebook_device_auth_instructions = 2131361944;

	public static final int com_facebook_fragment_container = 2131361945;

	public static final int com_facebook_login_fragment_progress_bar = 2131361946;

	public static final int com_facebook_smart_instructions_0 = 2131361947;

	public static final int com_facebook_smart_instructions_or = 2131361948;

	public static final int com_facebook_tooltip_bubble_view_bottom_pointer = 2131361949;

	public static final int com_facebook_tooltip_bubble_view_text_body = 2131361950;

	public static final int com_facebook_tooltip_bubble_view_top_pointer = 2131361951;

	public static final int completingContainer = 2131361952;

	public static final int completingDescription = 2131361953;

	public static final int completingTextMiddleGuideline = 2131361954;

	public static final int completingTitle = 2131361955;

	public static final int confirm_button = 2131361956;

	public static final int confirmation_code = 2131361957;

	public static final int constraintLayout = 2131361958;

	public static final int contact_support = 2131361959;

	public static final int container = 2131361960;

	public static final int content = 2131361961;

	public static final int contentPanel = 2131361962;

	public static final int continueButton = 2131361963;

	public static final int coordinator = 2131361964;

	public static final int copyrightText = 2131361965;

	public static final int cos = 2131361966;

	public static final int create = 2131361967;

	public static final int createButton = 2131361968;

	public static final int createContainer = 2131361969;

	public static final int createEmptySpace = 2131361970;

	public static final int custom = 2131361971;

	/**
	 * customBeforeHandButtonDown and customBeforeHandTitle, with a capital H, come before
	 * customBeforehandNumberPicker at 2131361974. The spellings differ only in case, so a
	 * reference must match the exact form.
	 */
	public static final int customBeforeHandButtonDown = 2131361972;

	public static final int customBeforeHandTitle = 2131361973;

	public static final int customBeforehandNumberPicker = 2131361974;

	public static final int customListsColorSelector = 2131361975;

	public static final int customPanel = 2131361976;

	public static final int cut = 2131361977;

	public static final int dark = 2131361978;

	public static final int darkModeButton = 2131361979;

	public static final int date_picker_actions = 2131361980;

	public static final int daysPicker = 2131361981;

	public static final int decelerate = 2131361982;

	/**
	 * decor_content_parent sorts before decorated_disabled because '_' (95) is below 'a' (97),
	 * which gives them 2131361983 and 2131361984.
	 */
	public static final int decor_content_parent = 2131361983;

	public static final int decorated_disabled = 2131361984;

	public static final int default_activity_button = 2131361985;

	public static final int defaults = 2131361986;

	public static final int deltaRelative = 2131361987;

	public static final int descriptionTextView = 2131361988;

	public static final int design_bottom_sheet = 2131361989;

	public static final int design_menu_item_action_area = 2131361990;

	public static final int design_menu_item_action_area_stub = 2131361991;

	public static final int design_menu_item_text = 2131361992;

	public static final int design_navigation_view = 2131361993;

	public static final int dialogHeader = 2131361994;

	public static final int dialog_button = 2131361995;

	public static final int dimensions = 2131361996;

	public static final int direct = 2131361997;

	public static final int disableHome = 2131361998;

	public static final int disclaimerTextView = 2131361999;

	public static final int disclaimerTextViewRegister = 2131362000;

	public static final int disclaimerTextViewSignIn = 2131362001;

	public static final int display_always = 2131362002;

	public static final int done_button = 2131362003;

	public static final int dragDown = 2131362004;

	public static final int dragLeft = 2131362005;

	public static final int dragRight = 2131362006;

	public static final int dragUp = 2131362007;

	public static final int dropdown_menu = 2131362008;

	public static final int easeIn = 2131362009;

	public static final int easeInOut = 2131362010;

	public static final int easeOut = 2131362011;

	public static final int editTextActionTitle = 2131362012;

	public static final int editTextListTitle = 2131362013;

	public static final int editTextNotes = 2131362014;

	public static final int editTextNotesPlaceholder = 2131362015;

	public static final int edit_query = 2131362016;

	/**
	 * emailEditText, emailEditTextPassword, emailEditTextRegister and emailEditTextSignIn hold
	 * 2131362017 to 2131362020. The suffixes keep them apart, so code covering all four must name
	 * each one. email_text follows at 2131362021 because '_' sorts after the capitals.
	 */
	public static final int emailEditText = 2131362017;

	public static final int emailEditTextPassword = 2131362018;

	public static final int emailEditTextRegister = 2131362019;

	public static final int emailEditTextSignIn = 2131362020;

	public static final int email_text = 2131362021;

	/**
	 * end is a prefix of endGuideline, end_padder and endsOnDateText, so it comes first at
	 * 2131362022; among the others, 'G' < '_' < 's' fixes the order.
	 */
	public static final int end = 2131362022;

	public static final int endGuideline = 2131362023;

	public static final int end_padder = 2131362024;

	public static final int endsOnDateText = 2131362025;

	public static final int endsOptions = 2131362026;

	public static final int endsTitle = 2131362027;

	public static final int enterAlways = 2131362028;

	public static final int enterAlwaysCollapsed = 2131362029;

	public static final int eventEndsArrow = 2131362030;

	public static final int eventIndicator = 2131362031;

	public static final int eventTime = 2131362032;

	public static final int eventTimeEnd = 2131362033;

	public static final int eventTitle = 2131362034;

	public static final int exitEditListsButton = 2131362035;

	public static final int exitUntilCollapsed = 2131362036;

	public static final int expand_activities_button = 2131362037;

	public static final int expanded_menu = 2131362038;

	public static final int facebookSignInButton = 2131362039;

	public static final int facebookSignInButtonOnBoarding = 2131362040;

	public static final int fade = 2131362041;

	public static final int faqTextView = 2131362042;

	public static final int faq_button = 2131362043;

	public static final int faq_text = 2131362044;

	public static final int featureRequestTextView = 2131362045;

	/**
	 * fill, fill_horizontal, fill_parent and fill_vertical take 2131362046 to 2131362049, and
	 * filled comes after them at 2131362050 because '_' is below 'e'.
	 */
	public static final int fill = 2131362046;

	public static final int fill_horizontal = 2131362047;

	/**
	 * fill_parent (2131362048) and match_parent (2131362169) are separate constants with different
	 * values, so an int compared against one does not match the other.
	 */
	public static final int fill_parent = 2131362048;

	public static final int fill_vertical = 2131362049;

	public static final int filled = 2131362050;

	public static final int filterBar = 2131362051;

	/**
	 * Each filter button has a Parent twin placed right after it: All is 2131362052 and AllParent
	 * 2131362053, and the same holds for Completed and Incomplete up to 2131362057.
	 */
	public static final int filterButtonAll = 2131362052;

	public static final int filterButtonAllParent = 2131362053;

	public static final int filterButtonCompleted = 2131362054;

	public static final int filterButtonCompletedParent = 2131362055;

	public static final int filterButtonIncomplete = 2131362056;

	public static final int filterButtonIncompleteParent = 2131362057;

	public static final int fitToContents = 2131362058;

	public static final int fixed = 2131362059;

	public static final int flip = 2131362060;

	public static final int forever = 2131362061;

	/**
	 * forgotPasswordButton (2131362062) and forgotPasswordButtonPassword (2131362063) are distinct
	 * values, one apart because the second extends the first.
	 */
	public static final int forgotPasswordButton = 2131362062;

	public static final int forgotPasswordButtonPassword = 2131362063;

	public static final int format = 2131362064;

	public static final int fragment_container_view_tag = 2131362065;

	public static final int frequency = 2131362066;

	public static final int frequencyOptions = 2131362067;

	public static final int frequencyTitle = 2131362068;

	public static final int friday = 2131362069;

	public static final int fullNameEditText = 2131362070;

	public static final int fullNameEditTextRegister = 2131362071;

	public static final int generalActionBar = 2131362072;

	public static final int ghost_view = 2131362073;

	public static final int ghost_view_holder = 2131362074;

	public static final int goToGooglePlay = 2131362075;

	public static final int gone = 2131362076;

	public static final int googleSignInButton = 2131362077;

	public static final int googleSignInButtonOnBoarding = 2131362078;

	public static final int group_divider = 2131362079;

	public static final int groups = 2131362080;

	/**
	 * The guideline names split into Left and Right sets, each with plain, Password, Register and
	 * SignIn forms, at 2131362082 to 2131362085 and 2131362086 to 2131362089. guidelineSearchList
	 * and guidelineTop follow because 'S' and 'T' come after 'R'.
	 */
	public static final int guidelineActionBar = 2131362081;

	public static final int guidelineLeft = 2131362082;

	public static final int guidelineLeftPassword = 2131362083;

	public static final int guidelineLeftRegister = 2131362084;

	public static final int guidelineLeftSignIn = 2131362085;

	public static final int guidelineRight = 2131362086;

	public static final int guidelineRightPassword = 2131362087;

	public static final int guidelineRightRegister = 2131362088;

	public static final int guidelineRightSignIn = 2131362089;

	public static final int guidelineSearchList = 2131362090;

	public static final int guidelineTop = 2131362091;

	public static final int helpButton = 2131362092;

	public static final int helpButtonPassword = 2131362093;

	public static final int helpButtonRegister = 2131362094;

	public static final int helpButtonSignIn = 2131362095;

	public static final int hideable = 2131362096;

	/**
	 * home is a prefix of homeAsUp (2131362098) and the other home-prefixed names through
	 * homeViewPager (2131362103), so it comes first at 2131362097.
	 */
	public static final int home = 2131362097;

	public static final int homeAsUp = 2131362098;

	public static final int homeContainer = 2131362099;

	public static final int homeContent = 2131362100;

	public static final int homeSettingsGuideline = 2131362101;

	public static final int homeTabLayout = 2131362102;

	public static final int homeViewPager = 2131362103;

	public static final int horizontal = 2131362104;

	public static final int icon = 2131362105;

	public static final int icon_group = 2131362106;

	public static final int icon_only = 2131362107;

	public static final int ifRoom = 2131362108;

	public static final int image = 2131362109;

	public static final int imageHappyComputer = 2131362110;

	public static final int image_view_smiley = 2131362111;

	public static final int info = 2131362112;

	public static final int infoTextView = 2131362113;

	public static final int inline = 2131362114;

	public static final int intervalOptions = 2131362115;

	public static final int intervalTitle = 2131362116;

	public static final int invisible = 2131362117;

	public static final int invisibleButton = 2131362118;

	public static final int italic = 2131362119;

	public static final int itemExtraTextView = 2131362120;

	public static final int itemLayout = 2131362121;

	public static final int itemStepper = 2131362122;

	public static final int itemText = 2131362123;

	public static final int itemTextView = 2131362124;

	public static final int itemTickImage = 2131362125;

	/**
	 * item_touch_helper_previous_elevation closes the item block at 2131362126. Each camel-case
	 * item name before it has a capital as its fifth character, and capitals sort ahead of '_'.
	 */
	public static final int item_touch_helper_previous_elevation = 2131362126;

	public static final int jumpToEnd = 2131362127;

	public static final int jumpToStart = 2131362128;

	public static final int labelBarrier = 2131362129;

	public static final int labeled = 2131362130;

	public static final int large = 2131362131;

	public static final int largeLabel = 2131362132;

	public static final int layoutCard = 2131362133;

	public static final int left = 2131362134;

	public static final int leftIcon = 2131362135;

	public static final int light = 2131362136;

	/**
	 * line1 and line3 sort ahead of lineScroller and linear because digits (48 to 57) are below
	 * capitals (65 to 90), and capitals are below small letters.
	 */
	public static final int line1 = 2131362137;

	public static final int line3 = 2131362138;

	public static final int lineScroller = 2131362139;

	public static final int linear = 2131362140;

	/**
	 * list opens the largest shared-prefix block: list, the camel-case list names, list_item and
	 * list_item_add_action, then lists and its camel-case names, and finally
	 * listview_background_shape, covering 2131362141 to 2131362165.
	 */
	public static final int list = 2131362141;

	public static final int listAddButton = 2131362142;

	public static final int listAddLayout = 2131362143;

	public static final int listButton = 2131362144;

	public static final int listCardView = 2131362145;

	public static final int listDeleteButton = 2131362146;

	public static final int listDeleteParent = 2131362147;

	public static final int listDetailsButton = 2131362148;

	public static final int listFullScreenButton = 2131362149;

	public static final int listItemEvent = 2131362150;

	public static final int listLabel = 2131362151;

	public static final int listLayout = 2131362152;

	public static final int listMode = 2131362153;

	public static final int listParent = 2131362154;

	public static final int listSelectColorContainer = 2131362155;

	/**
	 * list_item (2131362156) and lists (2131362158) are separate values. lists sorts after
	 * list_item_add_action because 's' (115) is above '_' (95).
	 */
	public static final int list_item = 2131362156;

	public static final int list_item_add_action = 2131362157;

	public static final int lists = 2131362158;

	public static final int listsContent = 2131362159;

	public static final int listsDescription = 2131362160;

	public static final int listsEditButton = 2131362161;

	public static final int listsExitFullScreenButton = 2131362162;

	public static final int listsRecyclerView = 2131362163;

	public static final int listsTitle = 2131362164;

	public static final int listview_background_shape = 2131362165;

	public static final int mainOptions = 2131362166;

	public static final int manageSubscriptionsButton = 2131362167;

	public static final int masked = 2131362168;

	public static final int match_parent = 2131362169;

	public static final int mcv_pager = 2131362170;

	public static final int mdsLogo = 2131362171;

	public static final int media_actions = 2131362172;

	public static final int memberSignInContainer = 2131362173;

	public static final int membershipActionBar = 2131362174;

	public static final int membershipActionBarPassword = 2131362175;

	public static final int membershipActionBarRegister = 2131362176;

	public static final int membershipActionBarSignIn = 2131362177;

	public static final int membershipContainer = 2131362178;

	public static final int membershipOptionsLayout = 2131362179;

	public static final int membershipTextView = 2131362180;

	public static final int menu = 2131362181;

	public static final int message = 2131362182;

	public static final int middle = 2131362183;

	public static final int midpoint = 2131362184;

	public static final int midpoint_y = 2131362185;

	public static final int mini = 2131362186;

	public static final int minusButton = 2131362187;

	/**
	 * The weekday names are not consecutive: monday is 2131362188, tuesday 2131362507 and
	 * wednesday 2131362528. Each sits wherever its spelling falls, so no day's value can be
	 * derived from another by adding a day count.
	 */
	public static final int monday = 2131362188;

	/**
	 * month is a prefix of month_grid, the month_navigation_ names and month_title, so it comes
	 * first at 2131362189, and those follow through 2131362195.
	 */
	public static final int month = 2131362189;

	public static final int month_grid = 2131362190;

	public static final int month_navigation_bar = 2131362191;

	public static final int month_navigation_fragment_toggle = 2131362192;

	public static final int month_navigation_next = 2131362193;

	public static final int month_navigation_previous = 2131362194;

	public static final int month_title = 2131362195;

	public static final int moreInformation = 2131362196;

	public static final int moreInformationHeader = 2131362197;

	/**
	 * The mtrl_ fields from 2131362198 to 2131362217 group by their next word: eight calendar
	 * names, then card, child and internal, then nine picker names.
	 */
	public static final int mtrl_calendar_day_selector_frame = 2131362198;

	public static final int mtrl_calendar_days_of_week = 2131362199;

	public static final int mtrl_calendar_frame = 2131362200;

	public static final int mtrl_calendar_main_pane = 2131362201;

	public static final int mtrl_calendar_months = 2131362202;

	public static final int mtrl_calendar_selection_frame = 2131362203;

	public static final int mtrl_calendar_text_input_frame = 2131362204;

	public static final int mtrl_calendar_year_selector_frame = 2131362205;

	public static final int mtrl_card_checked_layer_id = 2131362206;

	public static final int mtrl_child_content_container = 2131362207;

	public static final int mtrl_internal_children_alpha_tag = 2131362208;

	public static final int mtrl_picker_fullscreen = 2131362209;

	public static final int mtrl_picker_header = 2131362210;

	public static final int mtrl_picker_header_selection_text = 2131362211;

	public static final int mtrl_picker_header_title_and_selection = 2131362212;

	public static final int mtrl_picker_header_toggle = 2131362213;

	public static final int mtrl_picker_text_input_date = 2131362214;

	public static final int mtrl_picker_text_input_range_end = 2131362215;

	public static final int mtrl_picker_text_input_range_start = 2131362216;

	public static final int mtrl_picker_title_text = 2131362217;

	public static final int multiply = 2131362218;

	public static final int navigation_header_container = 2131362219;

	public static final int networkDescription = 2131362220;

	public static final int networkTitle = 2131362221;

	public static final int never = 2131362222;

	public static final int never_display = 2131362223;

	public static final int newAction = 2131362224;

	public static final int newActionTitle = 2131362225;

	/**
	 * nextButton and its Password, Register and SignIn forms take 2131362226 to 2131362229.
	 * nextPage comes after them at 2131362230 because 'P' follows 'B' at the fifth character.
	 */
	public static final int nextButton = 2131362226;

	public static final int nextButtonPassword = 2131362227;

	public static final int nextButtonRegister = 2131362228;

	public static final int nextButtonSignIn = 2131362229;

	public static final int nextPage = 2131362230;

	public static final int nextPageDummy = 2131362231;

	/**
	 * noActionsAddButton, noActionsParent, noDataText and noScroll precede none because the
	 * capital after "no" sorts ahead of the small 'n' in none.
	 */
	public static final int noActionsAddButton = 2131362232;

	public static final int noActionsParent = 2131362233;

	public static final int noDataText = 2131362234;

	public static final int noScroll = 2131362235;

	public static final int none = 2131362236;

	public static final int normal = 2131362237;

	public static final int notesIcon = 2131362238;

	public static final int notesLayout = 2131362239;

	public static final int notification_background = 2131362240;

	public static final int notification_main_column = 2131362241;

	public static final int notification_main_column_container = 2131362242;

	public static final int off = 2131362243;

	public static final int offscreenGuideline = 2131362244;

	public static final int offscreenSpacing = 2131362245;

	public static final int on = 2131362246;

	public static final int onBoardingContainer = 2131362247;

	public static final int onBoardingFragmentContainer = 2131362248;

	public static final int onBoardingGuideline = 2131362249;

	public static final int open_graph = 2131362250;

	public static final int optionsRecyclerView = 2131362251;

	public static final int other_months = 2131362252;

	public static final int out_of_range = 2131362253;

	public static final int outline = 2131362254;

	public static final int packed = 2131362255;

	public static final int page = 2131362256;

	public static final int parallax = 2131362257;

	/**
	 * parent, parentPanel, parentRelative and parent_matrix run from 2131362258 to 2131362261;
	 * parent_matrix is last because '_' follows the capitals P and R.
	 */
	public static final int parent = 2131362258;

	public static final int parentPanel = 2131362259;

	public static final int parentRelative = 2131362260;

	public static final int parent_matrix = 2131362261;

	public static final int passwordContainer = 2131362262;

	public static final int passwordEditText = 2131362263;

	public static final int passwordEditTextPassword = 2131362264;

	public static final int passwordEditTextRegister = 2131362265;

	public static final int password_toggle = 2131362266;

	public static final int path = 2131362267;

	public static final int pathRelative = 2131362268;

	public static final int peekHeight = 2131362269;

	public static final int people_said = 2131362270;

	public static final int percent = 2131362271;

	public static final int periodsDay = 2131362272;

	public static final int pin = 2131362273;

	public static final int plusButton = 2131362274;

	public static final int position = 2131362275;

	public static final int preferencesActionBar = 2131362276;

	public static final int price = 2131362277;

	public static final int priceBottomGuide = 2131362278;

	public static final int privacyButton = 2131362279;

	/**
	 * progressBar (2131362280) and progress_bar (2131362284) are distinct constants with three
	 * fields between them: the Password, Register and SignIn variants of progressBar at 2131362281
	 * to 2131362283.
	 */
	public static final int progressBar = 2131362280;

	public static final int progressBarPassword = 2131362281;

	public static final int progressBarRegister = 2131362282;

	public static final int progressBarSignIn = 2131362283;

	public static final int progress_bar = 2131362284;

	public static final int progress_circular = 2131362285;

	public static final int progress_horizontal = 2131362286;

	public static final int pulsatingView = 2131362287;

	public static final int radio = 2131362288;

	public static final int radioGroup = 2131362289;

	public static final int ratingButton = 2131362290;

	public static final int ratingButtonAbout = 2131362291;

	public static final int ratingParentContainer = 2131362292;

	public static final int ratio = 2131362293;

	public static final int rectangles = 2131362294;

	public static final int registerContainer = 2131362295;

	public static final int reloadButton = 2131362296;

	/**
	 * reminderBeforehandTitle through reminderOnTheDayTitle (2131362297 to 2131362301) come before
	 * remindersGraph at 2131362302 because the capital after "reminder" sorts below 's'.
	 */
	public static final int reminderBeforehandTitle = 2131362297;

	public static final int reminderButton = 2131362298;

	public static final int reminderLabel = 2131362299;

	public static final int reminderOnOffSwitch = 2131362300;

	public static final int reminderOnTheDayTitle = 2131362301;

	public static final int remindersGraph = 2131362302;

	public static final int remindersIcon = 2131362303;

	public static final int remindersLayout = 2131362304;

	public static final int renewsTextView = 2131362305;

	public static final int repeatOnBarrier = 2131362306;

	public static final int repeatOnMonthOptions = 2131362307;

	public static final int repeatOnTitle = 2131362308;

	/**
	 * repeatOnWeekdaySelector (2131362309) and weekdaySelector (2131362531) are different
	 * constants even though they share an ending, so one cannot stand in for the other.
	 */
	public static final int repeatOnWeekdaySelector = 2131362309;

	public static final int repeatsHeader = 2131362310;

	public static final int repeatsLayout = 2131362311;

	public static final int repeatsRecyclerView = 2131362312;

	public static final int resetButton = 2131362313;

	public static final int restorePurchaseButton = 2131362314;

	public static final int reverseSawtooth = 2131362315;

	public static final int reviewText = 2131362316;

	public static final int review_item = 2131362317;

	public static final int reviews_list = 2131362318;

	/**
	 * right, rightIcon, right_icon and right_side take 2131362319 to 2131362322; rightIcon and
	 * right_icon differ only by case and an underscore, yet they hold different values.
	 */
	public static final int right = 2131362319;

	public static final int rightIcon = 2131362320;

	public static final int right_icon = 2131362321;

	public static final int right_side = 2131362322;

	public static final int rootLayout = 2131362323;

	public static final int rounded = 2131362324;

	public static final int saturday = 2131362325;

	public static final int save_non_transition_alpha = 2131362326;

	public static final int save_overlay_view = 2131362327;

	public static final int sawtooth = 2131362328;

	public static final int scale = 2131362329;

	/**
	 * The schedule-prefixed names run unbroken from scheduleButton at 2131362330 to scheduleTitle
	 * at 2131362341, twelve values in all.
	 */
	public static final int scheduleButton = 2131362330;

	public static final int scheduleContainer = 2131362331;

	public static final int scheduleDescription = 2131362332;

	public static final int scheduleHeader = 2131362333;

	public static final int scheduleIcon = 2131362334;

	public static final int scheduleLabel = 2131362335;

	public static final int scheduleLayout = 2131362336;

	public static final int scheduleListCardView = 2131362337;

	public static final int scheduleListView = 2131362338;

	public static final int scheduleListsBottomGuideline = 2131362339;

	public static final int scheduleTextMiddleGuideline = 2131362340;

	public static final int scheduleTitle = 2131362341;

	public static final int screen = 2131362342;

	/**
	 * scroll precedes scrollIndicatorDown, scrollIndicatorUp, scrollView and scrollViewContainer,
	 * whose next letters are capitals. scrollable comes last at 2131362348 because 'a' is above
	 * every capital.
	 */
	public static final int scroll = 2131362343;

	public static final int scrollIndicatorDown = 2131362344;

	public static final int scrollIndicatorUp = 2131362345;

	public static final int scrollView = 2131362346;

	public static final int scrollViewContainer = 2131362347;

	public static final int scrollable = 2131362348;

	/**
	 * searchActionsEditText and searchInstructions come before the twelve search_ names, which run
	 * from 2131362351 to 2131362362.
	 */
	public static final int searchActionsEditText = 2131362349;

	public static final int searchInstructions = 2131362350;

	public static final int search_badge = 2131362351;

	public static final int search_bar = 2131362352;

	public static final int search_bar_divider = 2131362353;

	public static final int search_button = 2131362354;

	public static final int search_close_btn = 2131362355;

	public static final int search_container = 2131362356;

	public static final int search_edit_frame = 2131362357;

	public static final int search_go_btn = 2131362358;

	public static final int search_mag_icon = 2131362359;

	public static final int search_plate = 2131362360;

	public static final int search_src_text = 2131362361;

	public static final int search_voice_btn = 2131362362;

	public static final int section_header = 2131362363;

	public static final int select_dialog_listview = 2131362364;

	public static final int selected = 2131362365;

	/**
	 * settingsActionBar through settingsPageHeader span 2131362366 to 2131362379, and the
	 * BackButton group keeps its plain, Password, Register and SignIn order within that span.
	 */
	public static final int settingsActionBar = 2131362366;

	public static final int settingsBackButton = 2131362367;

	public static final int settingsBackButtonPassword = 2131362368;

	public static final int settingsBackButtonRegister = 2131362369;

	public static final int settingsBackButtonSignIn = 2131362370;

	public static final int settingsButton = 2131362371;

	public static final int settingsCalendarCheckbox = 2131362372;

	public static final int settingsCheckbox = 2131362373;

	public static final int settingsColorButton = 2131362374;

	public static final int settingsContainer = 2131362375;

	public static final int settingsContent = 2131362376;

	public static final int settingsGuidelineTemporary = 2131362377;

	public static final int settingsMenuButton = 2131362378;

	public static final int settingsPageHeader = 2131362379;

	public static final int shortcut = 2131362380;

	public static final int showCustom = 2131362381;

	public static final int showHome = 2131362382;

	public static final int showTitle = 2131362383;

	public static final int signInContainer = 2131362384;

	public static final int sin = 2131362385;

	public static final int skipCollapsed = 2131362386;

	public static final int slide = 2131362387;

	public static final int slide_description = 2131362388;

	public static final int small = 2131362389;

	public static final int smallLabel = 2131362390;

	public static final int snackbar_action = 2131362391;

	public static final int snackbar_text = 2131362392;

	public static final int snap = 2131362393;

	public static final int snapMargins = 2131362394;

	public static final int space = 2131362395;

	public static final int spacer = 2131362396;

	public static final int spacerViewMiddle = 2131362397;

	public static final int spacerViewTop = 2131362398;

	public static final int spline = 2131362399;

	public static final int split_action_bar = 2131362400;

	public static final int spread = 2131362401;

	public static final int spread_inside = 2131362402;

	public static final int square = 2131362403;

	public static final int src_atop = 2131362404;

	public static final int src_in = 2131362405;

	public static final int src_over = 2131362406;

	public static final int standard = 2131362407;

	public static final int stars = 2131362408;

	/**
	 * start is followed by startHorizontal, the startTrial names and startVertical, since 'H' <
	 * 'T' < 'V'. status_bar_latest_event_content then comes at 2131362418 because 'r' sorts before
	 * 't' at the fourth character.
	 */
	public static final int start = 2131362409;

	public static final int startHorizontal = 2131362410;

	public static final int startTrialButton = 2131362411;

	public static final int startTrialButtonLeftGuideline = 2131362412;

	public static final int startTrialButtonRightGuideline = 2131362413;

	public static final int startTrialContainer = 2131362414;

	public static final int startTrialLogoLeftGuideline = 2131362415;

	public static final int startTrialLogoRightGuideline = 2131362416;

	public static final int startVertical = 2131362417;

	public static final int status_bar_latest_event_content = 2131362418;

	public static final int stepperContainer = 2131362419;

	public static final int stretch = 2131362420;

	public static final int submenuarrow = 2131362421;

	public static final int submitRating = 2131362422;

	public static final int submit_area = 2131362423;

	public static final int subtitle = 2131362424;

	public static final int sunday = 2131362425;

	public static final int supportTextView = 2131362426;

	public static final int tabIcon = 2131362427;

	public static final int tabLayoutContainer = 2131362428;

	public static final int tabMode = 2131362429;

	/**
	 * The eight tag_ names, 2131362430 to 2131362437, follow tabMode because 'g' is above 'b' at
	 * the third character.
	 */
	public static final int tag_accessibility_actions = 2131362430;

	public static final int tag_accessibility_clickable_spans = 2131362431;

	public static final int tag_accessibility_heading = 2131362432;

	public static final int tag_accessibility_pane_title = 2131362433;

	public static final int tag_screen_reader_focusable = 2131362434;

	public static final int tag_transition_group = 2131362435;

	public static final int tag_unhandled_key_event_manager = 2131362436;

	public static final int tag_unhandled_key_listeners = 2131362437;

	public static final int tapToAddTextView = 2131362438;

	public static final int termsButton = 2131362439;

	/**
	 * test_checkbox_android_button_tint comes before test_checkbox_app_button_tint because 'n'
	 * (110) is below 'p' (112) after the shared "test_checkbox_a".
	 */
	public static final int test_checkbox_android_button_tint = 2131362440;

	public static final int test_checkbox_app_button_tint = 2131362441;

	/**
	 * text opens a block that ends with textinput_suffix_text at 2131362466. text2 comes first,
	 * then the camel-case text names, then text_input_, then textinput_, following the order '2' <
	 * capitals < '_' < 'i'.
	 */
	public static final int text = 2131362442;

	public static final int text2 = 2131362443;

	public static final int textAddNewAction = 2131362444;

	public static final int textAfternoon = 2131362445;

	public static final int textBarrier = 2131362446;

	public static final int textEnd = 2131362447;

	public static final int textEndsAfterSpacer = 2131362448;

	public static final int textEvening = 2131362449;

	public static final int textIntervalSpacer = 2131362450;

	public static final int textMorning = 2131362451;

	public static final int textNoActions = 2131362452;

	public static final int textSpacerNoButtons = 2131362453;

	public static final int textSpacerNoTitle = 2131362454;

	public static final int textStart = 2131362455;

	public static final int textViewEmailConsentTitle = 2131362456;

	public static final int textViewEmailExplanation = 2131362457;

	public static final int textViewReminders = 2131362458;

	public static final int textViewSchedule = 2131362459;

	public static final int text_input_end_icon = 2131362460;

	public static final int text_input_start_icon = 2131362461;

	public static final int textinput_counter = 2131362462;

	public static final int textinput_error = 2131362463;

	public static final int textinput_helper_text = 2131362464;

	public static final int textinput_prefix_text = 2131362465;

	public static final int textinput_suffix_text = 2131362466;

	/**
	 * thankYouContainer, thankYouTextGuideline and thankYouTitle come before thanks and
	 * thanks_message because 'Y' (89) is below 's' (115).
	 */
	public static final int thankYouContainer = 2131362467;

	public static final int thankYouTextGuideline = 2131362468;

	public static final int thankYouTitle = 2131362469;

	public static final int thanks = 2131362470;

	public static final int thanks_message = 2131362471;

	public static final int themeColorFragmentContainer = 2131362472;

	public static final int thursday = 2131362473;

	public static final int tickImage = 2131362474;

	public static final int time = 2131362475;

	public static final int timeDecrease = 2131362476;

	public static final int timeIncrease = 2131362477;

	public static final int timeLayout = 2131362478;

	public static final int timeTextView = 2131362479;

	/**
	 * title, its camel-case variants and title_template run from 2131362480 to 2131362485.
	 * titlePassword, titleRegister and titleSignIn differ only in their suffix and hold 2131362482
	 * to 2131362484.
	 */
	public static final int title = 2131362480;

	public static final int titleDividerNoCustom = 2131362481;

	public static final int titlePassword = 2131362482;

	public static final int titleRegister = 2131362483;

	public static final int titleSignIn = 2131362484;

	public static final int title_template = 2131362485;

	public static final int toggle = 2131362486;

	public static final int toolbar = 2131362487;

	public static final int top = 2131362488;

	public static final int topLayout = 2131362489;

	public static final int topPanel = 2131362490;

	public static final int touch_outside = 2131362491;

	public static final int transitionToEnd = 2131362492;

	public static final int transitionToStart = 2131362493;

	/**
	 * transitionToEnd and transitionToStart come before the five transition_ names, which end at
	 * 2131362498.
	 */
	public static final int transition_current_scene = 2131362494;

	public static final int transition_layout_save = 2131362495;

	public static final int transition_position = 2131362496;

	public static final int transition_scene_layoutid_cache = 2131362497;

	public static final int transition_transform = 2131362498;

	public static final int trialAlreadyMember = 2131362499;

	public static final int trialAlreadySignIn = 2131362500;

	public static final int trialCharge = 2131362501;

	public static final int trialDescriptionGuideline = 2131362502;

	public static final int trialIntroductoryDescription = 2131362503;

	public static final int trialLogoGuideline = 2131362504;

	public static final int trialMoreInfo = 2131362505;

	public static final int triangle = 2131362506;

	public static final int tuesday = 2131362507;

	public static final int twitterBubble = 2131362508;

	public static final int unchecked = 2131362509;

	public static final int undoButton = 2131362510;

	public static final int undoImage = 2131362511;

	public static final int undoLayout = 2131362512;

	public static final int uniform = 2131362513;

	public static final int unknown = 2131362514;

	public static final int unlabeled = 2131362515;

	public static final int up = 2131362516;

	public static final int useLogo = 2131362517;

	public static final int userInput = 2131362518;

	public static final int versionTextView = 2131362519;

	public static final int vertical = 2131362520;

	public static final int verticalMiddleGuideline = 2131362521;

	public static final int viewCenterGuideline = 2131362522;

	/**
	 * view_faq and view_offset_helper follow viewCenterGuideline because 'C' is below '_'.
	 */
	public static final int view_faq = 2131362523;

	public static final int view_offset_helper = 2131362524;

	public static final int visible = 2131362525;

	public static final int visible_removing_fragment_view_tag = 2131362526;

	public static final int webView = 2131362527;

	public static final int wednesday = 2131362528;

	/**
	 * week is a prefix of weekdayButton and weekdaySelector, so it takes 2131362529 just before
	 * them; its value has no arithmetic link to month at 2131362189.
	 */
	public static final int week = 2131362529;

	public static final int weekdayButton = 2131362530;

	public static final int weekdaySelector = 2131362531;

	public static final int welcomeBackground = 2131362532;

	public static final int welcomeContainer = 2131362533;

	public static final int welcomeContainerMiddleGuideline = 2131362534;

	public static final int welcomeDescription = 2131362535;

	public static final int welcomeTitle = 2131362536;

	public static final int wide = 2131362537;

	public static final int windowedGuideline = 2131362538;

	public static final int withText = 2131362539;

	public static final int wrap = 2131362540;

	/**
	 * wrap_content closes the range at 2131362541, which is 749 above ALT's 2131361792. Every
	 * value from ALT to here is taken, so a new field that must not equal an existing one needs a
	 * value outside this range; the headroom above it to Integer.MAX_VALUE (2147483647) is
	 * 16121106.
	 */
	public static final int wrap_content = 2131362541;
}
