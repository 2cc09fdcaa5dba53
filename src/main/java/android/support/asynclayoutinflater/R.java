package android.support.asynclayoutinflater;

public final class R
{
	private R() {}

	public static final class attr
	{
		private attr() {}

		public static int alpha = 2130903083;
		public static int font = 2130903215;
		public static int fontProviderAuthority = 2130903217;
		public static int fontProviderCerts = 2130903218;
		public static int fontProviderFetchStrategy = 2130903219;
		public static int fontProviderFetchTimeout = 2130903220;
		public static int fontProviderPackage = 2130903221;
		public static int fontProviderQuery = 2130903222;
		public static int fontStyle = 2130903223;
		public static int fontVariationSettings = 2130903224;
		public static int fontWeight = 2130903225;
		public static int ttcIndex = 2130903410;
	}

	public static final class color
	{
		private color() {}

		public static int notification_action_color_filter = 2131034196;
		public static int notification_icon_bg_color = 2131034197;
		public static int ripple_material_light = 2131034214;
		public static int secondary_text_default_material_light = 2131034216;
	}

	public static final class dimen
	{
		private dimen() {}

		public static int compat_button_inset_horizontal_material = 2131099754;
		public static int compat_button_inset_vertical_material = 2131099755;
		public static int compat_button_padding_horizontal_material = 2131099756;
		public static int compat_button_padding_vertical_material = 2131099757;
		public static int compat_control_corner_material = 2131099758;
		public static int compat_notification_large_icon_max_height = 2131099759;
		public static int compat_notification_large_icon_max_width = 2131099760;
		public static int notification_action_icon_size = 2131099776;
		public static int notification_action_text_size = 2131099777;
		public static int notification_big_circle_margin = 2131099778;
		public static int notification_content_margin_start = 2131099779;
		public static int notification_large_icon_height = 2131099780;
		public static int notification_large_icon_width = 2131099781;
		public static int notification_main_column_padding_top = 2131099782;
		public static int notification_media_narrow_margin = 2131099783;
		public static int notification_right_icon_size = 2131099784;
		public static int notification_right_side_padding_top = 2131099785;
		public static int notification_small_icon_background_padding = 2131099786;
		public static int notification_small_icon_size_as_large = 2131099787;
		public static int notification_subtext_size = 2131099788;
		public static int notification_top_pad = 2131099789;
		public static int notification_top_pad_large_text = 2131099790;
	}

	public static final class drawable
	{
		private drawable() {}

		public static int notification_action_background = 2131165510;
		public static int notification_bg = 2131165511;
		public static int notification_bg_low = 2131165512;
		public static int notification_bg_low_normal = 2131165513;
		public static int notification_bg_low_pressed = 2131165514;
		public static int notification_bg_normal = 2131165515;
		public static int notification_bg_normal_pressed = 2131165516;
		public static int notification_icon_background = 2131165517;
		public static int notification_template_icon_bg = 2131165518;
		public static int notification_template_icon_low_bg = 2131165519;
		public static int notification_tile_bg = 2131165520;
		public static int notify_panel_notification_icon_bg = 2131165521;
	}

	public static final class id
	{
		private id() {}

		public static int action_container = 2131230734;
		public static int action_divider = 2131230736;
		public static int action_image = 2131230737;
		public static int action_text = 2131230743;
		public static int actions = 2131230744;
		public static int async = 2131230760;
		public static int blocking = 2131230766;
		public static int chronometer = 2131230799;
		public static int forever = 2131230833;
		public static int icon = 2131230845;
		public static int icon_group = 2131230846;
		public static int info = 2131230853;
		public static int italic = 2131230860;
		public static int line1 = 2131230864;
		public static int line3 = 2131230865;
		public static int normal = 2131230906;
		public static int notification_background = 2131230907;
		public static int notification_main_column = 2131230908;
		public static int notification_main_column_container = 2131230909;
		public static int right_icon = 2131230929;
		public static int right_side = 2131230930;
		public static int tag_transition_group = 2131230972;
		public static int tag_unhandled_key_event_manager = 2131230973;
		public static int tag_unhandled_key_listeners = 2131230974;
		public static int text = 2131230977;
		public static int text2 = 2131230979;
		public static int time = 2131230985;
		public static int title = 2131230986;
	}

	public static final class integer
	{
		private integer() {}

		public static int status_bar_notification_info_maxnum = 2131296265;
	}

	public static final class layout
	{
		private layout() {}

		public static int notification_action = 2131427368;
		public static int notification_action_tombstone = 2131427369;
		public static int notification_template_custom_big = 2131427376;
		public static int notification_template_icon_group = 2131427377;
		public static int notification_template_part_chronometer = 2131427381;
		public static int notification_template_part_time = 2131427382;
	}

	public static final class string
	{
		private string() {}

		public static int status_bar_notification_info_overflow = 2131558539;
	}

	public static final class style
	{
		private style() {}

		public static int TextAppearance_Compat_Notification = 2131624180;
		public static int TextAppearance_Compat_Notification_Info = 2131624181;
		public static int TextAppearance_Compat_Notification_Line2 = 2131624183;
		public static int TextAppearance_Compat_Notification_Time = 2131624186;
		public static int TextAppearance_Compat_Notification_Title = 2131624188;
		public static int Widget_Compat_NotificationActionContainer = 2131624309;
		public static int Widget_Compat_NotificationActionText = 2131624310;
	}

	public static final class styleable
	{
		private styleable() {}

		public static int ColorStateListItem_alpha = 2;
		public static int ColorStateListItem_android_alpha = 1;
		public static int ColorStateListItem_android_color;
		public static int FontFamilyFont_android_font;
		public static int FontFamilyFont_android_fontStyle = 2;
		public static int FontFamilyFont_android_fontVariationSettings = 4;
		public static int FontFamilyFont_android_fontWeight = 1;
		public static int FontFamilyFont_android_ttcIndex = 3;
		public static int FontFamilyFont_font = 5;
		public static int FontFamilyFont_fontStyle = 6;
		public static int FontFamilyFont_fontVariationSettings = 7;
		public static int FontFamilyFont_fontWeight = 8;
		public static int FontFamilyFont_ttcIndex = 9;
		public static int FontFamily_fontProviderAuthority;
		public static int FontFamily_fontProviderCerts = 1;
		public static int FontFamily_fontProviderFetchStrategy = 2;
		public static int FontFamily_fontProviderFetchTimeout = 3;
		public static int FontFamily_fontProviderPackage = 4;
		public static int FontFamily_fontProviderQuery = 5;
		public static int GradientColorItem_android_color;
		public static int GradientColorItem_android_offset = 1;
		public static int GradientColor_android_centerColor = 7;
		public static int GradientColor_android_centerX = 3;
		public static int GradientColor_android_centerY = 4;
		public static int GradientColor_android_endColor = 1;
		public static int GradientColor_android_endX = 10;
		public static int GradientColor_android_endY = 11;
		public static int GradientColor_android_gradientRadius = 5;
		public static int GradientColor_android_startColor;
		public static int GradientColor_android_startX = 8;
		public static int GradientColor_android_startY = 9;
		public static int GradientColor_android_tileMode = 6;
		public static int GradientColor_android_type = 2;
		public static int[] ColorStateListItem = { 16843173, 16843551, 2130903083 };
		public static int[] FontFamily = { 2130903217, 2130903218, 2130903219, 2130903220, 2130903221, 2130903222 };
		public static int[] FontFamilyFont = { 16844082, 16844083, 16844095, 16844143, 16844144, 2130903215, 2130903223, 2130903224, 2130903225, 2130903410 };
		public static int[] GradientColor = { 16843165, 16843166, 16843169, 16843170, 16843171, 16843172, 16843265, 16843275, 16844048, 16844049, 16844050, 16844051 };
		public static int[] GradientColorItem = { 16843173, 16844052 };
	}
}
