package dev.teldavan.demo.rider;

/** Application resources for the demo. */
public final class R {

  private R() {}

  public static final class color {
    public static int colorPrimary = 0x7f060036;
    public static int colorPrimaryDark = 0x7f060037;
    public static int iconBackground = 0x7f06008e;
    public static int notification_icon_color = 0x7f06030f;
    public static int splashscreen_background = 0x7f06031f;

    private color() {}
  }

  public static final class drawable {
    public static int assets_brand_logomark = 0x7f080078;
    public static int ic_launcher_background = 0x7f0800b6;
    public static int node_modules_exporouter_assets_arrow_down = 0x7f080100;
    public static int node_modules_exporouter_assets_error = 0x7f080101;
    public static int node_modules_exporouter_assets_file = 0x7f080102;
    public static int node_modules_exporouter_assets_forward = 0x7f080103;
    public static int node_modules_exporouter_assets_pkg = 0x7f080104;
    public static int node_modules_exporouter_assets_sitemap = 0x7f080105;
    public static int node_modules_exporouter_assets_unmatched = 0x7f080106;
    public static int node_modules_reactnavigation_elements_lib_module_assets_backicon = 0x7f080107;
    public static int node_modules_reactnavigation_elements_lib_module_assets_backiconmask = 0x7f080108;
    public static int node_modules_reactnavigation_elements_lib_module_assets_clearicon = 0x7f080109;
    public static int node_modules_reactnavigation_elements_lib_module_assets_closeicon = 0x7f08010a;
    public static int node_modules_reactnavigation_elements_lib_module_assets_searchicon = 0x7f08010b;
    public static int notification_icon = 0x7f080113;
    public static int rn_edit_text_material = 0x7f080123;
    public static int splashscreen_logo = 0x7f080128;

    private drawable() {}
  }

  public static final class integer {
    public static int react_native_dev_server_port = 0x7f0b0043;

    private integer() {}
  }

  public static final class mipmap {
    public static int ic_launcher = 0x7f100000;
    public static int ic_launcher_foreground = 0x7f100001;
    public static int ic_launcher_round = 0x7f100002;

    private mipmap() {}
  }

  public static final class raw {
    public static int keep = 0x7f120001;
    public static int node_modules_expogooglefonts_cairo_200extralight_cairo_200extralight = 0x7f120002;
    public static int node_modules_expogooglefonts_cairo_300light_cairo_300light = 0x7f120003;
    public static int node_modules_expogooglefonts_cairo_400regular_cairo_400regular = 0x7f120004;
    public static int node_modules_expogooglefonts_cairo_500medium_cairo_500medium = 0x7f120005;
    public static int node_modules_expogooglefonts_cairo_600semibold_cairo_600semibold = 0x7f120006;
    public static int node_modules_expogooglefonts_cairo_700bold_cairo_700bold = 0x7f120007;
    public static int node_modules_expogooglefonts_cairo_800extrabold_cairo_800extrabold = 0x7f120008;
    public static int node_modules_expogooglefonts_cairo_900black_cairo_900black = 0x7f120009;
    public static int node_modules_expogooglefonts_inter_100thin_inter_100thin = 0x7f12000a;
    public static int node_modules_expogooglefonts_inter_100thin_italic_inter_100thin_italic = 0x7f12000b;
    public static int node_modules_expogooglefonts_inter_200extralight_inter_200extralight = 0x7f12000c;
    public static int node_modules_expogooglefonts_inter_200extralight_italic_inter_200extralight_italic = 0x7f12000d;
    public static int node_modules_expogooglefonts_inter_300light_inter_300light = 0x7f12000e;
    public static int node_modules_expogooglefonts_inter_300light_italic_inter_300light_italic = 0x7f12000f;
    public static int node_modules_expogooglefonts_inter_400regular_inter_400regular = 0x7f120010;
    public static int node_modules_expogooglefonts_inter_400regular_italic_inter_400regular_italic = 0x7f120011;
    public static int node_modules_expogooglefonts_inter_500medium_inter_500medium = 0x7f120012;
    public static int node_modules_expogooglefonts_inter_500medium_italic_inter_500medium_italic = 0x7f120013;
    public static int node_modules_expogooglefonts_inter_600semibold_inter_600semibold = 0x7f120014;
    public static int node_modules_expogooglefonts_inter_600semibold_italic_inter_600semibold_italic = 0x7f120015;
    public static int node_modules_expogooglefonts_inter_700bold_inter_700bold = 0x7f120016;
    public static int node_modules_expogooglefonts_inter_700bold_italic_inter_700bold_italic = 0x7f120017;
    public static int node_modules_expogooglefonts_inter_800extrabold_inter_800extrabold = 0x7f120018;
    public static int node_modules_expogooglefonts_inter_800extrabold_italic_inter_800extrabold_italic = 0x7f120019;
    public static int node_modules_expogooglefonts_inter_900black_inter_900black = 0x7f12001a;
    public static int node_modules_expogooglefonts_inter_900black_italic_inter_900black_italic = 0x7f12001b;
    public static int node_modules_expogooglefonts_spacegrotesk_300light_spacegrotesk_300light = 0x7f12001c;
    public static int node_modules_expogooglefonts_spacegrotesk_400regular_spacegrotesk_400regular = 0x7f12001d;
    public static int node_modules_expogooglefonts_spacegrotesk_500medium_spacegrotesk_500medium = 0x7f12001e;
    public static int node_modules_expogooglefonts_spacegrotesk_600semibold_spacegrotesk_600semibold = 0x7f12001f;
    public static int node_modules_expogooglefonts_spacegrotesk_700bold_spacegrotesk_700bold = 0x7f120020;

    private raw() {}
  }

  public static final class string {
    public static int app_name = 0x7f13001f;
    public static int expo_splash_screen_resize_mode = 0x7f130071;
    public static int expo_splash_screen_status_bar_translucent = 0x7f130072;
    public static int gcm_defaultSenderId = 0x7f130081;
    public static int google_api_key = 0x7f130085;
    public static int google_app_id = 0x7f130086;
    public static int google_crash_reporting_api_key = 0x7f130087;
    public static int google_storage_bucket = 0x7f130088;
    public static int project_id = 0x7f130109;
    public static int react_native_dev_server_ip = 0x7f13010d;

    private string() {}
  }

  public static final class style {
    public static int AppTheme = 0x7f14000d;
    public static int Theme_App_SplashScreen = 0x7f14021d;

    private style() {}
  }
}
