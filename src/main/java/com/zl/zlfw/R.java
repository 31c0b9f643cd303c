package com.zl.zlfw;

public final class R {
  private R() {}

  public static final class color {
    private color() {}

    public static int black = 0x7f040020;
    public static int purple_200 = 0x7f040064;
    public static int purple_500 = 0x7f040065;
    public static int purple_700 = 0x7f040066;
    public static int splash_background = 0x7f04006d;
    public static int splash_navigation = 0x7f04006e;
    public static int teal_200 = 0x7f040075;
    public static int teal_700 = 0x7f040076;
    public static int white = 0x7f040083;
  }

  public static final class drawable {
    private drawable() {}

    public static int ic_launcher_foreground = 0x7f0600c4;
    public static int splash = 0x7f0600ea;
    public static int splash_icon = 0x7f0600eb;
  }

  public static final class mipmap {
    private mipmap() {}

    public static int ic_launcher = 0x7f0c0009;
  }

  public static final class string {
    private string() {}

    public static int app_name = 0x7f0d001c;
  }

  public static final class style {
    private style() {}

    public static int Theme_Zlfw = 0x7f0e011a;
    public static int Theme_Zlfw_Splash = 0x7f0e011b;
    public static int Theme_Zlfw_SplashBase = 0x7f0e011c;
  }

  public static final class xml {
    private xml() {}

    public static int backup_rules = 0x7f100000;
    public static int data_extraction_rules = 0x7f100001;
  }
}
