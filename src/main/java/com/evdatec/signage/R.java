package com.evdatec.signage;

public final class R {
  private R() {}

  public static final class anim {
    private anim() {}

    public static int bounce = 2130771980;

    public static int fade_in = 2130771997;

    public static int fade_out = 2130771998;

    public static int fade_zoom_in = 2130771999;

    public static int rotate_in = 2130772016;

    public static int rotate_out = 2130772017;

    public static int scale_down = 2130772018;

    public static int scale_up = 2130772019;

    public static int slide_in_left = 2130772020;

    public static int slide_in_right = 2130772021;

    public static int slide_in_top = 2130772022;

    public static int slide_out_bottom = 2130772023;

    public static int slide_out_left = 2130772024;

    public static int slide_out_right = 2130772025;

    public static int zoom_in = 2130772026;

    public static int zoom_out = 2130772027;
  }

  public static final class color {
    private color() {}

    public static int black = 2131099681;

    public static int dirt_blue = 2131099749;

    public static int dirt_maroon = 2131099750;

    public static int eds_red = 2131099751;

    public static int ic_launcher_acute_background = 2131099765;

    public static int ic_launcher_background = 2131099766;

    public static int light_maroon = 2131099767;

    public static int maroon = 2131100203;

    public static int purple_200 = 2131100434;

    public static int purple_500 = 2131100435;

    public static int purple_700 = 2131100436;

    public static int semi_blue = 2131100443;

    public static int teal_200 = 2131100450;

    public static int teal_700 = 2131100451;

    public static int white = 2131100454;
  }

  public static final class drawable {
    private drawable() {}

    public static int baseline_refresh_24 = 2131230842;

    public static int eds_logo = 2131230875;

    public static int ic_launcher_background = 2131230969;

    public static int ic_launcher_foreground = 2131230970;

    public static int widget_bg = 2131231055;
  }

  public static final class id {
    private id() {}

    public static int apiCallBtn = 2131361876;

    public static int btnAccept = 2131361897;

    public static int btnDecline = 2131361898;

    public static int btn_copy_media = 2131361899;

    public static int btn_load_media = 2131361900;

    public static int btn_play_media = 2131361901;

    public static int cbAgree = 2131361908;

    public static int clockContainer = 2131361924;

    public static int code = 2131361927;

    public static int content_layout = 2131361935;

    public static int digitalClock = 2131361960;

    public static int drawer_layout = 2131361976;

    public static int durationSlider = 2131361978;

    public static int durationText = 2131361979;

    public static int imageView = 2131362092;

    public static int imageView2 = 2131362093;

    public static int iv_logo = 2131362103;

    public static int main = 2131362118;

    public static int nav_about = 2131362179;

    public static int nav_settings = 2131362180;

    public static int navigation_view = 2131362188;

    public static int playerContainer = 2131362233;

    public static int playerView = 2131362234;

    public static int playerView2 = 2131362235;

    public static int progress_bar = 2131362240;

    public static int progress_text = 2131362243;

    public static int refresh = 2131362247;

    public static int registration_code = 2131362248;

    public static int rootLayout = 2131362255;

    public static int rootView = 2131362256;

    public static int shuffleSwitch = 2131362288;

    public static int shuffleText = 2131362289;

    public static int tickerContainer = 2131362356;

    public static int tickerText = 2131362357;

    public static int toolbar = 2131362363;

    public static int tvDeclaration = 2131362378;

    public static int webView = 2131362396;

    public static int webView2 = 2131362397;

    public static int zone3 = 2131362409;
  }

  public static final class layout {
    private layout() {}

    public static int activity_declaration = 2131558428;

    public static int activity_default_compostion_player = 2131558429;

    public static int activity_home = 2131558430;

    public static int activity_kiosk = 2131558431;

    public static int activity_kiosk_usb = 2131558432;

    public static int activity_quick_play = 2131558433;

    public static int activity_registration = 2131558434;

    public static int activity_settings = 2131558435;

    public static int activity_splash = 2131558436;
  }

  public static final class menu {
    private menu() {}

    public static int drawer_menu = 2131689472;
  }

  public static final class mipmap {
    private mipmap() {}

    public static int ic_launcher = 2131755008;

    public static int ic_launcher_acute = 2131755009;

    public static int ic_launcher_acute_foreground = 2131755010;

    public static int ic_launcher_acute_round = 2131755011;

    public static int ic_launcher_foreground = 2131755012;

    public static int ic_launcher_round = 2131755013;
  }

  public static final class string {
    private string() {}

    public static int app_name = 2131951644;

    public static int close_drawer = 2131951664;

    public static int description = 2131951683;

    public static int gcm_defaultSenderId = 2131951742;

    public static int google_api_key = 2131951743;

    public static int google_app_id = 2131951744;

    public static int google_crash_reporting_api_key = 2131951745;

    public static int google_storage_bucket = 2131951746;

    public static int open_drawer = 2131951852;

    public static int project_id = 2131951859;

    public static int ticker = 2131951868;
  }

  public static final class style {
    private style() {}

    public static int Theme_AppCompat_NoActionBar = 2132017733;

    public static int Theme_EvdaTecSignage = 2132017740;

    public static int Theme_EvdaTecSignage_NoActionBar = 2132017741;
  }

  public static final class xml {
    private xml() {}

    public static int admin = 2132148224;

    public static int backup_rules = 2132148225;

    public static int data_extraction_rules = 2132148226;
  }
}
