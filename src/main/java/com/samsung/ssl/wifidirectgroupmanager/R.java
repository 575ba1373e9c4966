package com.samsung.ssl.wifidirectgroupmanager;

public final class R {
    public static final class dimen {
        public static final int activity_horizontal_margin=0x7f0a0000;
        public static final int activity_vertical_margin=0x7f0a0001;
        public static final int triangle_size=0x7f0a0002;
    }
    public static final class string {
        public static final int action_settings=0x7f070002;
        public static final int anonymous=0x7f070003;
        public static final int cancel_join=0x7f070011;
        public static final int connected=0x7f070004;
        public static final int connected_to_ap=0x7f07000c;
        public static final int connecting_timeout=0x7f070009;
        public static final int group_owner=0x7f070005;
        public static final int host_group=0x7f07000f;
        public static final int hosting=0x7f07000e;
        public static final int in_a_group=0x7f070007;
        public static final int join=0x7f07000d;
        public static final int leave_group=0x7f070010;
        public static final int local_group=0x7f07000b;
        public static final int matchmaker_app_name=0x7f070001;
        public static final int not_connected=0x7f070008;
        public static final int this_device=0x7f070006;
        public static final int wifi_ap=0x7f07000a;
        public static final int wifi_p2p_had_an_error=0x7f070014;
        public static final int wifi_p2p_is_busy=0x7f070013;
        public static final int wifi_p2p_is_unsupported=0x7f070012;
    }
    public static final class drawable {
        public static final int button_back=0x7f020008;
        public static final int button_back_flat=0x7f020009;
        public static final int holo_rounded_rect=0x7f020044;
        public static final int ic_action_cancel=0x7f020045;
        public static final int ic_action_host=0x7f02004c;
        public static final int ic_action_leave=0x7f02004d;
        public static final int ic_action_refresh=0x7f020053;
        public static final int ic_action_wifi=0x7f020058;
        public static final int ic_action_wifi_direct=0x7f020059;
        public static final int ic_action_wifi_direct_dark=0x7f02005a;
        public static final int ic_launcher=0x7f02005c;
        public static final int ic_user_icon=0x7f020068;
        public static final int ic_wifi_ap=0x7f02006d;
        public static final int rounded_rect=0x7f02007a;
        public static final int rounded_rect_button=0x7f02007b;
        public static final int rounded_rect_button_focused=0x7f02007c;
        public static final int rounded_rect_button_normal=0x7f02007d;
        public static final int rounded_rect_button_pressed=0x7f02007e;
        public static final int triangle_right=0x7f020092;
    }
    public static final class color {
        public static final int dropdown_color=0x7f090000;
        public static final int dropdown_color_border=0x7f090001;
        public static final int transparent=0x7f090002;
    }
    public static final class id {
        public static final int action_settings=0x7f06008f;
        public static final int cancel=0x7f060026;
        public static final int connected_layout=0x7f060085;
        public static final int email=0x7f060032;
        public static final int group_container=0x7f060030;
        public static final int group_icon=0x7f060031;
        public static final int groups=0x7f060086;
        public static final int host=0x7f060083;
        public static final int host_container=0x7f060082;
        public static final int icon=0x7f06002f;
        public static final int leave=0x7f060084;
        public static final int name=0x7f060025;
        public static final int popup_contents=0x7f060064;
        public static final int popup_root_container=0x7f060063;
        public static final int progress=0x7f060061;
        public static final int root=0x7f060006;
        public static final int triangle=0x7f060065;
    }
    public static final class layout {
        public static final int activity_main=0x7f030002;
        public static final int details_layout=0x7f030007;
        public static final int styled_popup_layout=0x7f030017;
        public static final int wifi_direct_device_list=0x7f03001a;
    }
    public static final class menu {
        public static final int main=0x7f0c0002;
    }
    public static final class style {
        public static final int AppBaseTheme=0x7f080007;
        public static final int AppTheme=0x7f080008;
    }
}
