package com.google.android.gms.ads.impl;

public final class R {
  private R() {}

  public static final class drawable {
    private drawable() {}

    public static final int admob_close_button_black_circle_white_cross = 2131230860;
    public static final int admob_close_button_white_circle_black_cross = 2131230861;
    public static final int admob_close_button_white_cross = 2131230862;
    public static final int offline_dialog_background = 2131231468;
    public static final int offline_dialog_default_icon_42dp = 2131231469;
  }

  public static final class id {
    private id() {}

    public static final int offline_dialog_advertiser_name = 2131296837;
    public static final int offline_dialog_image = 2131296838;
    public static final int offline_dialog_text = 2131296839;
  }

  public static final class layout {
    private layout() {}

    public static final int offline_ads_dialog = 2131493059;
  }

  public static final class string {
    private string() {}

    public static final int native_body = 2131886462;
    public static final int native_headline = 2131886463;
    public static final int native_media_view = 2131886464;
    public static final int notifications_permission_confirm = 2131886475;
    public static final int notifications_permission_decline = 2131886476;
    public static final int notifications_permission_title = 2131886477;
    public static final int offline_dialog_image_description = 2131886481;
    public static final int offline_dialog_text = 2131886482;
    public static final int offline_notification_title = 2131886483;
    public static final int offline_notification_title_with_advertiser = 2131886484;
    public static final int offline_opt_in_confirm = 2131886485;
    public static final int offline_opt_in_decline = 2131886486;
    public static final int offline_opt_in_message = 2131886487;
    public static final int offline_opt_in_title = 2131886488;
    public static final int s1 = 2131886554;
    public static final int s2 = 2131886555;
    public static final int s3 = 2131886556;
    public static final int s4 = 2131886557;
    public static final int s5 = 2131886558;
    public static final int s6 = 2131886559;
    public static final int s7 = 2131886560;
    public static final int watermark_label_prefix = 2131886760;
  }
}
