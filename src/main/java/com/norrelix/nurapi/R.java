package com.norrelix.nurapi;

public final class R {
  private R() {}

  public static final class id {
    public static final int title_devices = 2131362278;

    public static final int address = 2131361857;

    public static final int btn_cancel = 2131361874;

    public static final int name = 2131362061;

    public static final int new_devices = 2131362068;

    public static final int paired = 2131362079;

    public static final int rssi = 2131362110;

    public static final int scan_progress = 2131362119;

    private id() {}
  }

  public static final class layout {
    public static final int device_element = 2131558461;

    public static final int device_list = 2131558462;

    private layout() {}
  }

  public static final class string {
    public static final int app_name = 2131886107;

    public static final int ble_not_supported = 2131886112;

    public static final int select_device = 2131886179;

    public static final int text_paired = 2131886188;

    public static final int text_scanning = 2131886190;

    public static final int text_scan = 2131886189;

    public static final int text_cancel = 2131886186;

    public static final int text_location_not_on = 2131886187;

    public static final int text_bt_not_on = 2131886185;

    private string() {}
  }
}
