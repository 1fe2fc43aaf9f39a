package com.evlavex.deviceagent;

public final class R {
  private R() {
  }

  public static final class drawable {
    public static int app_icon_source = 2130968576;

    private drawable() {
    }
  }

  public static final class mipmap {
    public static int ic_launcher = 2131230720;

    public static int ic_launcher_round = 2131230721;

    private mipmap() {
    }
  }

  public static final class string {
    public static int app_name = 2131296257;

    public static int service_channel_description = 2131296335;

    public static int service_channel_name = 2131296336;

    private string() {
    }
  }

  public static final class style {
    public static int Theme_EvlavexDeviceAgent = 2131361800;

    private style() {
    }
  }

  public static final class xml {
    public static int backup_rules = 2131492864;

    public static int data_extraction_rules = 2131492865;

    private xml() {
    }
  }
}
