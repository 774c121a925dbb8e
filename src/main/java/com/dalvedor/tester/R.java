package com.dalvedor.tester;

/**
 * Automatically generated file. DO NOT MODIFY
 */
public final class R {
  private R() {}

  public static final class drawable {
    private drawable() {}

    public static int ic_launcher = 0x7f08007e;
  }

  public static final class mipmap {
    private mipmap() {}

    public static int ic_launcher = 0x7f0d0000;
    public static int ic_launcher_round = 0x7f0d0001;
  }

  public static final class string {
    private string() {}

    public static int app_name = 0x7f0e001e;
  }

  public static final class style {
    private style() {}

    public static int AppTheme = 0x7f0f0005;
  }
}
