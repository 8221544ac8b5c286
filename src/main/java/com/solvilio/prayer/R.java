package com.solvilio.prayer;

/** Resource ids. */
public final class R {
  private R() {}

  public static final class color {
    private color() {}

    public static int ic_launcher_background = 0x7f050038;
  }

  public static final class drawable {
    private drawable() {}

    public static int ic_launcher_background = 0x7f070060;
    public static int ic_launcher_foreground = 0x7f070061;
    public static int ic_mihrab_next = 0x7f070062;
    public static int ic_mihrab_pause = 0x7f070063;
    public static int ic_mihrab_play = 0x7f070064;
    public static int ic_mihrab_prev = 0x7f070065;
    public static int mihrab_launch_mark = 0x7f070067;
    public static int splash = 0x7f070075;
    public static int widget_bg = 0x7f070079;
  }

  public static final class id {
    private id() {}

    public static int widget_art = 0x7f0800c0;
    public static int widget_canvas = 0x7f0800c1;
    public static int widget_frame_root = 0x7f0800c2;
    public static int widget_root = 0x7f0800c3;
    public static int widget_small_art = 0x7f0800c4;
    public static int widget_small_clock = 0x7f0800c5;
    public static int widget_small_count = 0x7f0800c6;
    public static int widget_small_name = 0x7f0800c7;
    public static int widget_small_root = 0x7f0800c8;
  }

  public static final class layout {
    private layout() {}

    public static int activity_main = 0x7f0b001c;
    public static int widget_frame = 0x7f0b002e;
    public static int widget_prayer = 0x7f0b002f;
    public static int widget_prayer_small = 0x7f0b0030;
  }

  public static final class mipmap {
    private mipmap() {}

    public static int ic_launcher = 0x7f0c0000;
    public static int ic_launcher_foreground = 0x7f0c0001;
    public static int ic_launcher_monochrome = 0x7f0c0002;
    public static int ic_launcher_round = 0x7f0c0003;
  }

  public static final class raw {
    private raw() {}

    public static int adhan = 0x7f0d0000;
    public static int azan3 = 0x7f0d0001;
    public static int azan4 = 0x7f0d0002;
  }

  public static final class string {
    private string() {}

    public static int app_name = 0x7f0e001c;
    public static int custom_url_scheme = 0x7f0e0024;
    public static int package_name = 0x7f0e0026;
    public static int title_activity_main = 0x7f0e0029;
    public static int widget_description = 0x7f0e002a;
    public static int widget_dhikr_description = 0x7f0e002b;
    public static int widget_names_description = 0x7f0e002c;
    public static int widget_times_description = 0x7f0e002d;
    public static int widget_wird_description = 0x7f0e002e;
  }

  public static final class style {
    private style() {}

    public static int AppTheme = 0x7f0f0005;
    public static int AppTheme_NoActionBar = 0x7f0f0006;
    public static int AppTheme_NoActionBarLaunch = 0x7f0f0007;
  }

  public static final class xml {
    private xml() {}

    public static int config = 0x7f110000;
    public static int file_paths = 0x7f110001;
    public static int widget_dhikr_info = 0x7f110002;
    public static int widget_info = 0x7f110003;
    public static int widget_names_info = 0x7f110004;
    public static int widget_times_info = 0x7f110005;
    public static int widget_wird_info = 0x7f110006;
  }
}
