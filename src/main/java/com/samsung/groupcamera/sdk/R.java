package com.samsung.groupcamera.sdk;

public final class R {

    public static final class attr {
        public static final int labelAutohide = 2130771981;
        public static final int labelAutohideDelay = 2130771982;
        public static final int labelVisible = 2130771980;
        public static final int userIconBackground = 2130771979;
        public static final int userIconSize = 2130771978;
    }

    public static final class color {
        public static final int user_item_background = 2131296259;
        public static final int user_item_icon_background = 2131296260;
        public static final int user_item_text = 2131296261;
    }

    public static final class dimen {
        public static final int user_item_height = 2131361796;
        public static final int user_item_icon_size = 2131361795;
        public static final int user_item_layout_width = 2131361797;
        public static final int user_item_padding = 2131361798;
        public static final int user_item_text_size = 2131361799;
    }

    public static final class drawable {
        public static final int ic_user_icon = 2130837608;
    }

    public static final class id {
        public static final int group_user_list_container = 2131099667;
        public static final int user_list = 2131099668;
        public static final int user_view = 2131099692;
    }

    public static final class integer {
        public static final int user_list_columns = 2131427328;
    }

    public static final class layout {
        public static final int camera_user_list_item = 2130903045;
        public static final int group_user_list = 2130903053;
    }

    public static final class string {
        public static final int anonymous = 2131165187;
        public static final int camera_user_default = 2131165207;
        public static final int gc_disconnected = 2131165210;
        public static final int gc_network_service_stopped = 2131165209;
        public static final int gc_service_killed = 2131165208;
        public static final int user_started_recording = 2131165206;
        public static final int user_stopped_recording = 2131165205;
    }

    public static final class styleable {
        public static final int[] PreviewUserView = {16842901, 16842904, 16842927, 16843033, 16843087, 2130771978, 2130771979, 2130771980, 2130771981, 2130771982};
        public static final int PreviewUserView_userIconSize = 5;
        public static final int PreviewUserView_userIconBackground = 6;
        public static final int PreviewUserView_labelVisible = 7;
        public static final int PreviewUserView_labelAutohide = 8;
        public static final int PreviewUserView_labelAutohideDelay = 9;
        public static final int PreviewUserView_android_textSize = 0;
        public static final int PreviewUserView_android_textColor = 1;
        public static final int PreviewUserView_android_gravity = 2;
        public static final int PreviewUserView_android_src = 3;
        public static final int PreviewUserView_android_text = 4;
    }
}
