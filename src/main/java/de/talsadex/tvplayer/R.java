package de.talsadex.tvplayer;

public final class R {
  private R() {}

  public static final class color {
    private color() {}

    public static int black = 0x7f030002;
    public static int ic_bg = 0x7f03000c;
    public static int ms_gray_900 = 0x7f03000d;
    public static int ms_gray_950 = 0x7f03000e;
    public static int ms_red = 0x7f03000f;
  }

  public static final class drawable {
    private drawable() {}

    public static int ic_delete = 0x7f050067;
    public static int ic_launcher_foreground = 0x7f050058;
    public static int tv_banner = 0x7f050066;
  }

  public static final class mipmap {
    private mipmap() {}

    public static int ic_launcher = 0x7f0a0000;
  }

  public static final class string {
    private string() {}

    public static int app_name = 0x7f0c0001;
  }

  public static final class style {
    private style() {}

    public static int Theme_MSTV = 0x7f0d002f;
    public static int Theme_MSTV_Player = 0x7f0d0030;
  }

  public static final class xml {
    private xml() {}

    public static int file_paths = 0x7f0f0000;
  }
}
