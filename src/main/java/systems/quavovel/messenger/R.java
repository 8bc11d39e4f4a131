package systems.quavovel.messenger;

public final class R {
  private R() {}

  public static final class color {
    private color() {}

    public static int call_background = 0x7f050029;
    public static int ic_launcher_background = 0x7f050036;
    public static int notification_accent = 0x7f050043;
    public static int window_background = 0x7f05005e;
  }

  public static final class drawable {
    private drawable() {}

    public static int ic_launcher_foreground = 0x7f07005d;
    public static int ic_notification = 0x7f07005e;
  }

  public static final class mipmap {
    private mipmap() {}

    public static int ic_launcher = 0x7f0c0000;
    public static int ic_launcher_round = 0x7f0c0001;
  }

  public static final class string {
    private string() {}

    public static int app_name = 0x7f0d001c;
    public static int channel_calls = 0x7f0d0024;
    public static int channel_connection = 0x7f0d0025;
    public static int channel_messages = 0x7f0d0026;
  }

  public static final class style {
    private style() {}

    public static int Theme_Messenger = 0x7f0e010f;
    public static int Theme_Messenger_Call = 0x7f0e0110;
  }
}
