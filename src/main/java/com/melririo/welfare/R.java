package com.melririo.welfare;

public final class R {
  private R() {}

  public static final class mipmap {
    public static int ic_launcher = 0x7f090000;

    public static int ic_launcher_foreground = 0x7f090001;

    public static int ic_launcher_round = 0x7f090002;

    private mipmap() {}
  }

  public static final class color {
    public static int paper = 0x7f020006;

    private color() {}
  }

  public static final class xml {
    public static int data_extraction_rules = 0x7f0d0000;

    private xml() {}
  }

  public static final class font {
    public static int fraunces_var = 0x7f050000;

    public static int manrope_var = 0x7f050001;

    private font() {}
  }

  public static final class style {
    public static int Theme_MelririoWelfare = 0x7f0b0009;

    public static int Theme_MelririoWelfare_Base = 0x7f0b000a;

    private style() {}
  }

  public static final class drawable {
    public static int melririo_mark = 0x7f040000;

    public static int ic_launcher_background = 0x7f040007;

    private drawable() {}
  }

  public static final class string {
    public static int app_name = 0x7f0a0003;

    private string() {}
  }
}
