package wang.chitu.mobile.lab;

public final class R {

	public static final class color {
		public static int colorPrimary = 2131034161;
		public static int iconBackground = 2131034221;
		public static int splashscreen_background = 2131035063;
		private color() {}
	}

	public static final class drawable {
		public static int assets_activity_curiousv1 = 2131165303;
		public static int assets_activity_marathonv1 = 2131165304;
		public static int assets_activity_pawv1 = 2131165305;
		public static int assets_activity_puzzlev1 = 2131165306;
		public static int assets_activity_readyv1 = 2131165307;
		public static int assets_activity_relayv1 = 2131165308;
		public static int assets_activity_reviewv1 = 2131165309;
		public static int assets_activity_stargazev1 = 2131165310;
		public static int assets_activity_threadv1 = 2131165311;
		public static int assets_activity_typingv1 = 2131165312;
		public static int assets_chitucatphonetransparent = 2131165313;
		public static int assets_employees_aishortfilmdirectorportrait = 2131165314;
		public static int assets_employees_aishortfilmdirectorscene = 2131165315;
		public static int assets_employees_articlelayoutportrait = 2131165316;
		public static int assets_employees_articlelayoutscene = 2131165317;
		public static int assets_employees_contentplannerportrait = 2131165318;
		public static int assets_employees_contentplannerscene = 2131165319;
		public static int assets_employees_directorpromptportrait = 2131165320;
		public static int assets_employees_directorpromptscene = 2131165321;
		public static int assets_employees_filepdfportrait = 2131165322;
		public static int assets_employees_filepdfscene = 2131165323;
		public static int assets_employees_infinitecanvasdesignerportrait = 2131165324;
		public static int assets_employees_infinitecanvasdesignerscene = 2131165325;
		public static int assets_employees_internetresearcherportrait = 2131165326;
		public static int assets_employees_internetresearcherscene = 2131165327;
		public static int assets_employees_managerportrait = 2131165328;
		public static int assets_employees_managerscene = 2131165329;
		public static int assets_employees_meetingnotesportrait = 2131165330;
		public static int assets_employees_meetingnotesscene = 2131165331;
		public static int assets_employees_motionvideoportrait = 2131165332;
		public static int assets_employees_motionvideoscene = 2131165333;
		public static int assets_employees_phoneoperatorportrait = 2131165334;
		public static int assets_employees_phoneoperatorscene = 2131165335;
		public static int assets_employees_presentationdesignportrait = 2131165336;
		public static int assets_employees_presentationdesignscene = 2131165337;
		public static int assets_employees_programmingengineerportrait = 2131165338;
		public static int assets_employees_programmingengineerscene = 2131165339;
		public static int assets_employees_socialpublisherportrait = 2131165340;
		public static int assets_employees_socialpublisherscene = 2131165341;
		public static int assets_employees_talkingheadportrait = 2131165342;
		public static int assets_employees_talkingheadscene = 2131165343;
		public static int assets_employees_videoreplicationportrait = 2131165344;
		public static int assets_employees_videoreplicationscene = 2131165345;
		public static int assets_employees_visualcontentportrait = 2131165346;
		public static int assets_employees_visualcontentscene = 2131165347;
		public static int assets_employees_wecomassistantportrait = 2131165348;
		public static int assets_employees_wecomassistantscene = 2131165349;
		public static int assets_ui_cats_back = 2131165350;
		public static int assets_ui_cats_camera = 2131165351;
		public static int assets_ui_cats_check = 2131165352;
		public static int assets_ui_cats_checkcircle = 2131165353;
		public static int assets_ui_cats_chevron = 2131165354;
		public static int assets_ui_cats_clock = 2131165355;
		public static int assets_ui_cats_close = 2131165356;
		public static int assets_ui_cats_copy = 2131165357;
		public static int assets_ui_cats_desktop = 2131165358;
		public static int assets_ui_cats_document = 2131165359;
		public static int assets_ui_cats_down = 2131165360;
		public static int assets_ui_cats_download = 2131165361;
		public static int assets_ui_cats_edit = 2131165362;
		public static int assets_ui_cats_grid = 2131165363;
		public static int assets_ui_cats_history = 2131165364;
		public static int assets_ui_cats_image = 2131165365;
		public static int assets_ui_cats_link = 2131165366;
		public static int assets_ui_cats_menu = 2131165367;
		public static int assets_ui_cats_message = 2131165368;
		public static int assets_ui_cats_microphone = 2131165369;
		public static int assets_ui_cats_more = 2131165370;
		public static int assets_ui_cats_palette = 2131165371;
		public static int assets_ui_cats_phone = 2131165372;
		public static int assets_ui_cats_plus = 2131165373;
		public static int assets_ui_cats_question = 2131165374;
		public static int assets_ui_cats_refresh = 2131165375;
		public static int assets_ui_cats_scan = 2131165376;
		public static int assets_ui_cats_search = 2131165377;
		public static int assets_ui_cats_send = 2131165378;
		public static int assets_ui_cats_settings = 2131165379;
		public static int assets_ui_cats_share = 2131165380;
		public static int assets_ui_cats_sparkles = 2131165381;
		public static int assets_ui_cats_stop = 2131165382;
		public static int assets_ui_cats_user = 2131165383;
		public static int assets_ui_cats_video = 2131165384;
		public static int assets_ui_cats_volume = 2131165385;
		public static int ic_launcher_background = 2131165436;
		public static int rn_edit_text_material = 2131165525;
		public static int splashscreen_logo = 2131165526;
		private drawable() {}
	}

	public static final class integer {
		public static int react_native_dev_server_port = 2131296326;
		private integer() {}
	}

	public static final class mipmap {
		public static int ic_launcher = 2131558400;
		public static int ic_launcher_foreground = 2131558401;
		public static int ic_launcher_monochrome = 2131558402;
		public static int ic_launcher_round = 2131558403;
		private mipmap() {}
	}

	public static final class raw {
		public static int keep = 2131689472;
		private raw() {}
	}

	public static final class string {
		public static int app_name = 2131755037;
		public static int chitu_phone_observer_description = 2131755091;
		public static int chitu_phone_observer_label = 2131755092;
		public static int expo_system_ui_user_interface_style = 2131755115;
		public static int react_native_dev_server_ip = 2131755243;
		private string() {}
	}

	public static final class style {
		public static int AppTheme = 2131820557;
		public static int Theme_App_SplashScreen = 2131821146;
		private style() {}
	}

	public static final class xml {
		public static int chitu_artifact_paths = 2131951616;
		public static int chitu_phone_observer = 2131951617;
		private xml() {}
	}

	private R() {}
}
