package com.belteto.iptv;

public final class R {
  private R() {}

  public static final class color {
    private color() {}

    public static int ic_launcher_background = 2131099744;

    public static int nexo_launcher_background = 2131099774;

    public static int solvia_accent = 2131099792;

    public static int solvia_background = 2131099793;
  }

  public static final class drawable {
    private drawable() {}

    public static int blue_tracks = 2131230799;

    public static int blue_tv_mark = 2131230800;

    public static int ic_launcher_background = 2131231012;

    public static int ic_launcher_foreground = 2131231013;

    public static int nexo_icon = 2131231191;

    public static int nexo_launcher = 2131231192;

    public static int nexo_mark = 2131231193;

    public static int nexo_next = 2131231194;

    public static int nexo_tv_banner = 2131231195;

    public static int solvia_back = 2131231250;

    public static int solvia_foreground = 2131231251;

    public static int solvia_forward = 2131231252;

    public static int solvia_full = 2131231253;

    public static int solvia_icon = 2131231254;

    public static int solvia_mono = 2131231255;

    public static int solvia_more = 2131231256;

    public static int solvia_pause = 2131231257;

    public static int solvia_play = 2131231258;

    public static int solvia_rewind = 2131231259;

    public static int splash = 2131231260;

    public static int tv_banner = 2131231264;
  }

  public static final class id {
    private id() {}

    public static int webview = 2131362190;
  }

  public static final class layout {
    private layout() {}

    public static int activity_main = 2131558428;

    public static int capacitor_bridge_layout_main = 2131558429;
  }

  public static final class mipmap {
    private mipmap() {}

    public static int ic_launcher = 2131623936;

    public static int ic_launcher_foreground = 2131623937;

    public static int ic_launcher_round = 2131623938;

    public static int nexo_launcher = 2131623939;

    public static int solvia = 2131623940;
  }

  public static final class string {
    private string() {}

    public static int app_name = 2131755036;

    public static int custom_url_scheme = 2131755109;

    public static int package_name = 2131755203;

    public static int title_activity_main = 2131755206;
  }

  public static final class style {
    private style() {}

    public static int AppTheme = 2131820549;

    public static int AppTheme_NoActionBar = 2131820550;

    public static int AppTheme_NoActionBarLaunch = 2131820551;

    public static int SolviaCastButton = 2131820778;
  }

  public static final class xml {
    private xml() {}

    public static int config = 2131951616;

    public static int file_paths = 2131951617;
  }
}
