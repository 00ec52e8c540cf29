package com.sytavel;

public final class R {
  private R() {}

  public static final class drawable {
    private drawable() {}

    public static int rn_edit_text_material = 0x6f070077;
  }

  public static final class integer {
    private integer() {}

    public static int react_native_dev_server_port = 0x6f090004;
  }

  public static final class mipmap {
    private mipmap() {}

    public static int ic_launcher = 0x6f0c000b;

    public static int ic_launcher_round = 0x6f0c000c;
  }

  public static final class string {
    private string() {}

    public static int app_name = 0x6f0d001e;
  }

  public static final class style {
    private style() {}

    public static int AppTheme = 0x6f0e0008;
  }
}
