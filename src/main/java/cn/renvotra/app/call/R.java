package cn.renvotra.app.call;

public final class R {
  private R() {}

  public static final class anim {
    public static final int alpha_in = 0x7f01000c;

    public static final int alpha_out = 0x7f01000d;

    public static final int bottom_in = 0x7f010020;

    public static final int bottom_out = 0x7f010021;

    public static final int left_in = 0x7f010036;

    public static final int left_out = 0x7f010037;

    public static final int right_in = 0x7f010041;

    public static final int right_out = 0x7f010042;

    public static final int top_in = 0x7f010043;

    public static final int top_out = 0x7f010044;

    private anim() {}
  }

  public static final class attr {
    public static final int onLoadMoreCommand = 0x7f0402ca;

    public static final int onRefreshCommand = 0x7f0402d1;

    public static final int tr_bottomView = 0x7f040435;

    public static final int tr_bottom_height = 0x7f040436;

    public static final int tr_enable_loadmore = 0x7f040437;

    public static final int tr_head_height = 0x7f040438;

    public static final int tr_headerView = 0x7f040439;

    public static final int tr_overscroll_height = 0x7f04043a;

    public static final int tr_pureScrollMode_on = 0x7f04043b;

    public static final int tr_show_overlay_refreshview = 0x7f04043c;

    public static final int tr_wave_height = 0x7f04043d;

    private attr() {}
  }

  public static final class color {
    public static final int black = 0x7f06002e;

    public static final int purple_200 = 0x7f0600dc;

    public static final int purple_500 = 0x7f0600dd;

    public static final int purple_700 = 0x7f0600de;

    public static final int teal_200 = 0x7f0600ec;

    public static final int teal_700 = 0x7f0600ed;

    public static final int white = 0x7f0600f3;

    private color() {}
  }

  public static final class dimen {
    public static final int activity_horizontal_margin = 0x7f070052;

    public static final int activity_vertical_margin = 0x7f070053;

    public static final int dimen_null = 0x7f07009a;

    public static final int fab_margin = 0x7f07009d;

    public static final int nav_header_height = 0x7f0701bb;

    public static final int nav_header_vertical_spacing = 0x7f0701bc;

    public static final int toolbar_height = 0x7f0701dc;

    public static final int video_control_horizontal = 0x7f0701e5;

    public static final int video_control_horizontal_lan = 0x7f0701e6;

    public static final int video_paddingbottom = 0x7f0701e7;

    private dimen() {}
  }

  public static final class drawable {
    public static final int add = 0x7f080071;

    public static final int btn_login = 0x7f080079;

    public static final int btn_login_disabled = 0x7f08007a;

    public static final int btn_primary = 0x7f08007b;

    public static final int btn_shape_circle = 0x7f080080;

    public static final int checked = 0x7f080081;

    public static final int default_thumbnail = 0x7f080083;

    public static final int del_account = 0x7f080084;

    public static final int device_screen = 0x7f08008a;

    public static final int dialog_bg_1 = 0x7f08008b;

    public static final int dropdown = 0x7f08008c;

    public static final int ic_launcher_background = 0x7f080091;

    public static final int ic_launcher_foreground = 0x7f080092;

    public static final int ic_menu_camera = 0x7f080093;

    public static final int ic_menu_gallery = 0x7f080094;

    public static final int ic_menu_slideshow = 0x7f080095;

    public static final int mask_offline = 0x7f08009b;

    public static final int player_retry_rounded_bg = 0x7f0800cb;

    public static final int rounded_bg_1 = 0x7f0800cc;

    public static final int rounded_bg_2 = 0x7f0800cd;

    public static final int rounded_bg_3 = 0x7f0800ce;

    public static final int rounded_bg_4 = 0x7f0800cf;

    public static final int rounded_bg_5 = 0x7f0800d0;

    public static final int side_nav_bar = 0x7f0800d1;

    public static final int unchecked = 0x7f0800d6;

    public static final int user = 0x7f0800d7;

    private drawable() {}
  }

  public static final class id {
    public static final int back = 0x7f090059;

    public static final int back_on_fullscreen = 0x7f09005b;

    public static final int bottom_layout = 0x7f090064;

    public static final int btn_cancel = 0x7f090068;

    public static final int btn_save = 0x7f090069;

    public static final int close_door = 0x7f090087;

    public static final int codeInput = 0x7f090088;

    public static final int cover = 0x7f090092;

    public static final int full_screen = 0x7f0900d5;

    public static final int group_name = 0x7f0900dd;

    public static final int imageView = 0x7f0900ed;

    public static final int ivIcon = 0x7f0900fa;

    public static final int loading = 0x7f09010a;

    public static final int name = 0x7f090163;

    public static final int nav_about = 0x7f090164;

    public static final int nav_accounts = 0x7f090165;

    public static final int nav_ico = 0x7f090168;

    public static final int nav_logout = 0x7f090169;

    public static final int nav_view = 0x7f09016a;

    public static final int notification_large_icon = 0x7f090176;

    public static final int notification_small_icon = 0x7f090179;

    public static final int notification_text = 0x7f09017a;

    public static final int notification_title = 0x7f09017b;

    public static final int open_door = 0x7f090180;

    public static final int phone = 0x7f090190;

    public static final int player_container = 0x7f090194;

    public static final int progressBar = 0x7f090198;

    public static final int projectDropdown = 0x7f09019b;

    public static final int refreshLayout = 0x7f0901a3;

    public static final int right_toolbar = 0x7f0901a9;

    public static final int root = 0x7f0901aa;

    public static final int screen_record = 0x7f0901b2;

    public static final int screen_shot = 0x7f0901b3;

    public static final int screenshot_img = 0x7f0901b4;

    public static final int talkback = 0x7f0901fc;

    public static final int textView1 = 0x7f090208;

    public static final int tips = 0x7f090215;

    public static final int toolbar = 0x7f09021c;

    public static final int tvDialogTitle = 0x7f090229;

    public static final int tvProgress = 0x7f09022a;

    public static final int tv_title = 0x7f090232;

    public static final int user_phone = 0x7f090239;

    public static final int volume = 0x7f090240;

    public static final int webview = 0x7f090243;

    private id() {}
  }

  public static final class layout {
    public static final int activity_about = 0x7f0c002d;

    public static final int activity_accounts = 0x7f0c002e;

    public static final int activity_call = 0x7f0c002f;

    public static final int activity_clause = 0x7f0c0030;

    public static final int activity_device = 0x7f0c0033;

    public static final int activity_deviceinfo = 0x7f0c0034;

    public static final int activity_login = 0x7f0c0037;

    public static final int activity_main = 0x7f0c0038;

    public static final int activity_records = 0x7f0c0039;

    public static final int auto_notification_view = 0x7f0c003d;

    public static final int dialog_agreement = 0x7f0c0051;

    public static final int dialog_editaccount = 0x7f0c0053;

    public static final int dialog_progress = 0x7f0c005c;

    public static final int item_account = 0x7f0c005e;

    public static final int item_bottomsheet_group = 0x7f0c005f;

    public static final int item_device = 0x7f0c0060;

    public static final int item_group = 0x7f0c0061;

    public static final int item_record = 0x7f0c0063;

    public static final int nav_header_main = 0x7f0c00a8;

    private layout() {}
  }

  public static final class menu {
    public static final int activity_main_admin_drawer = 0x7f0d0000;

    public static final int activity_main_drawer = 0x7f0d0001;

    private menu() {}
  }

  public static final class mipmap {
    public static final int bottom_btn_close = 0x7f0e0000;

    public static final int bottom_btn_on = 0x7f0e0001;

    public static final int bottom_btn_open = 0x7f0e0002;

    public static final int btn_answer = 0x7f0e0003;

    public static final int btn_hangup = 0x7f0e0004;

    public static final int edit_ico_off = 0x7f0e0006;

    public static final int edit_ico_open = 0x7f0e0007;

    public static final int edit_ico_photo = 0x7f0e0008;

    public static final int edit_ico_screen = 0x7f0e0009;

    public static final int edit_ico_video_off = 0x7f0e000a;

    public static final int edit_ico_video_on = 0x7f0e000b;

    public static final int edit_ico_volume_off = 0x7f0e000c;

    public static final int edit_ico_volume_on = 0x7f0e000d;

    public static final int edit_voice_off = 0x7f0e000e;

    public static final int edit_voice_off_s = 0x7f0e000f;

    public static final int edit_voice_on = 0x7f0e0010;

    public static final int ic_launcher = 0x7f0e0012;

    public static final int ico_dialing = 0x7f0e0014;

    public static final int ico_exhale = 0x7f0e0015;

    public static final int ico_incall = 0x7f0e0016;

    public static final int img_noequipment = 0x7f0e0017;

    public static final int list_ico_arrow = 0x7f0e0018;

    public static final int list_ico_loading = 0x7f0e0019;

    public static final int list_ico_offline = 0x7f0e001a;

    public static final int list_ico_set = 0x7f0e001b;

    public static final int list_img_logo = 0x7f0e001c;

    public static final int login_ico_password = 0x7f0e001d;

    public static final int login_ico_phone = 0x7f0e001e;

    public static final int ment_ico_quite = 0x7f0e001f;

    public static final int menu_ico_about = 0x7f0e0020;

    public static final int menu_ico_data = 0x7f0e0021;

    public static final int menu_ico_user = 0x7f0e0022;

    public static final int nav_ico_arrow_nor = 0x7f0e0023;

    public static final int nav_ico_back = 0x7f0e0024;

    public static final int nav_ico_back_white = 0x7f0e0025;

    public static final int nav_ico_menu = 0x7f0e0026;

    public static final int nav_ico_refresh = 0x7f0e0027;

    private mipmap() {}
  }

  public static final class raw {
    public static final int agreement = 0x7f100000;

    public static final int privacy = 0x7f100001;

    public static final int umeng_push_notification_default_sound = 0x7f100002;

    public static final int call_notice = 0x7f100003;

    private raw() {}
  }

  public static final class string {
    public static final int agreement = 0x7f11001b;

    public static final int app_name = 0x7f110021;

    private string() {}
  }

  public static final class style {
    public static final int Theme_QianyiCall = 0x7f1201e5;

    public static final int Theme_QianyiCall_Dark = 0x7f1201e6;

    public static final int Theme_QianyiCall_NoActionBar = 0x7f1201e7;

    public static final int Theme_QianyiCall_PopupOverlay = 0x7f1201e8;

    private style() {}
  }

  public static final class styleable {
    public static final int TwinklingRefreshLayout_onLoadMoreCommand = 0;

    public static final int TwinklingRefreshLayout_onRefreshCommand = 1;

    public static final int TwinklingRefreshLayout_tr_bottomView = 2;

    public static final int TwinklingRefreshLayout_tr_bottom_height = 3;

    public static final int TwinklingRefreshLayout_tr_enable_loadmore = 4;

    public static final int TwinklingRefreshLayout_tr_head_height = 5;

    public static final int TwinklingRefreshLayout_tr_headerView = 6;

    public static final int TwinklingRefreshLayout_tr_overscroll_height = 7;

    public static final int TwinklingRefreshLayout_tr_pureScrollMode_on = 8;

    public static final int TwinklingRefreshLayout_tr_show_overlay_refreshview = 9;

    public static final int TwinklingRefreshLayout_tr_wave_height = 10;

    public static final int[] TwinklingRefreshLayout = {
      0x7f0402ca, 0x7f0402d1, 0x7f040435, 0x7f040436,
      0x7f040437, 0x7f040438, 0x7f040439, 0x7f04043a,
      0x7f04043b, 0x7f04043c, 0x7f04043d
    };

    private styleable() {}
  }

  public static final class xml {
    public static final int network_security_config = 0x7f140001;

    private xml() {}
  }
}
