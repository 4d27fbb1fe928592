package com.renvavel.bzpaipan.app;

public final class R {
  private R() {}

  public static final class color {
    public static int colorPrimary = 0x7f060036;
    public static int iconBackground = 0x7f060073;
    public static int splashscreen_background = 0x7f0603be;

    private color() {}
  }

  public static final class drawable {
    public static int assets_images_chatbackgroundcustom = 0x7f080077;
    public static int assets_images_darksunrisemountainsv1 = 0x7f080078;
    public static int assets_images_darksunrisemountainsv1web = 0x7f080079;
    public static int assets_images_fatebookcoverartv2 = 0x7f08007a;
    public static int assets_images_fatebookmingcalligraphyv1 = 0x7f08007b;
    public static int assets_images_homecalligraphyherov1 = 0x7f08007c;
    public static int assets_images_iconfinal20261015 = 0x7f08007d;
    public static int assets_images_library_schoolbookdarkcleanv2 = 0x7f08007e;
    public static int assets_images_library_schoolbookdarkcleanv2web = 0x7f08007f;
    public static int assets_images_library_schoolbooklightplumv3 = 0x7f080080;
    public static int assets_images_library_schoolbooklightplumv3web = 0x7f080081;
    public static int assets_images_library_yuchenacademycoverbackgroundv1 = 0x7f080079;
    public static int assets_images_paipansunrisemountainsv1 = 0x7f080082;
    public static int assets_images_privacymountainsv1 = 0x7f080083;
    public static int assets_images_publicsecurityfiling = 0x7f080084;
    public static int assets_images_readingsealsb_seal01 = 0x7f080085;
    public static int assets_images_readingsealsb_seal02 = 0x7f080086;
    public static int assets_images_readingsealsb_seal03 = 0x7f080087;
    public static int assets_images_readingsealsb_seal04 = 0x7f080088;
    public static int assets_images_readingsealsb_seal05 = 0x7f080089;
    public static int assets_images_readingsealsb_seal06 = 0x7f08008a;
    public static int assets_images_readingsealsb_seal07 = 0x7f08008b;
    public static int assets_images_readingsealsb_seal08 = 0x7f08008c;
    public static int assets_images_readingsealsb_seal09 = 0x7f08008d;
    public static int assets_images_splashenterprisev8 = 0x7f080085;
    public static int assets_images_splashenterprisev8background = 0x7f080086;
    public static int assets_images_yuchenaiavatarv1 = 0x7f080087;
    public static int assets_images_yuchenbackgroundsubtle = 0x7f08008e;
    public static int assets_images_yuchensplashmobile20261101 = 0x7f08008f;
    public static int ic_launcher_background = 0x7f080103;
    public static int node_modules_exporouter_assets_arrow_down = 0x7f08019a;
    public static int node_modules_exporouter_assets_arrow_right = 0x7f08019b;
    public static int node_modules_exporouter_assets_checkmark = 0x7f08019c;
    public static int node_modules_exporouter_assets_error = 0x7f08019d;
    public static int node_modules_exporouter_assets_file = 0x7f08019e;
    public static int node_modules_exporouter_assets_forward = 0x7f08019f;
    public static int node_modules_exporouter_assets_pkg = 0x7f0801a0;
    public static int node_modules_exporouter_assets_reactnavigation_elements_backicon = 0x7f0801a1;
    public static int node_modules_exporouter_assets_reactnavigation_elements_backiconmask = 0x7f0801a2;
    public static int node_modules_exporouter_assets_reactnavigation_elements_clearicon = 0x7f0801a3;
    public static int node_modules_exporouter_assets_reactnavigation_elements_closeicon = 0x7f0801a4;
    public static int node_modules_exporouter_assets_reactnavigation_elements_searchicon = 0x7f0801a5;
    public static int node_modules_exporouter_assets_sitemap = 0x7f0801a6;
    public static int node_modules_exporouter_assets_unmatched = 0x7f0801a7;
    public static int rn_edit_text_material = 0x7f0801b9;
    public static int splashscreen_logo = 0x7f0801bb;

    private drawable() {}
  }

  public static final class integer {
    public static int react_native_dev_server_port = 0x7f0b0049;

    private integer() {}
  }

  public static final class mipmap {
    public static int ic_launcher = 0x7f100000;
    public static int ic_launcher_foreground = 0x7f100001;
    public static int ic_launcher_round = 0x7f100002;

    private mipmap() {}
  }

  public static final class raw {
    public static int assets_fonts_compactserif_sourcehanserifcnmedium = 0x7f120000;
    public static int assets_fonts_kai_arphic = 0x7f120000;
    public static int assets_fonts_kai_tw = 0x7f120001;
    public static int assets_sounds_cointoss = 0x7f120002;
    public static int keep = 0x7f120003;
    public static int node_modules_expogooglefonts_materialsymbols_400regular_materialsymbols_400regular = 0x7f120004;

    private raw() {}
  }

  public static final class string {
    public static int app_name = 0x7f13001f;
    public static int expo_splash_screen_resize_mode = 0x7f1300a8;
    public static int expo_system_ui_user_interface_style = 0x7f1300a9;
    public static int react_native_dev_server_ip = 0x7f130191;

    private string() {}
  }

  public static final class style {
    public static int AppTheme = 0x7f14000d;
    public static int Theme_App_SplashScreen = 0x7f14028a;

    private style() {}
  }
}
