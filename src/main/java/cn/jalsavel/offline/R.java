package cn.jalsavel.offline;

public final class R {
  private R() {}

  public static final class string {
    private string() {}
    public static int wallpaper_description = 0x7f090001;
  }

  public static final class xml {
    private xml() {}
    public static int data_extraction_rules = 0x7f0c0000;
    public static int wellness_wallpaper = 0x7f0c0001;
  }

  public static final class drawable {
    private drawable() {}
    public static int ic_launcher_background = 0x7f040000;
    public static int ic_launcher_foreground = 0x7f040001;
    public static int ic_launcher_foreground_round = 0x7f040002;
  }

  public static final class mipmap {
    private mipmap() {}
    public static int ic_launcher = 0x7f080000;
    public static int ic_launcher_round = 0x7f080001;
  }
}
