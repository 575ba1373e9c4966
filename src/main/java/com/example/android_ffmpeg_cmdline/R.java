package com.example.android_ffmpeg_cmdline;

public final class R {
    public static final class drawable {
        public static final int ic_launcher = 0x7f02005c;
    }
    public static final class raw {
        public static final int ffmpeg = 0x7f050005;
    }
    public static final class string {
        public static final int app_name = 0x7f07001b;
    }
    public static final class style {
        public static final int AppBaseTheme = 0x7f080007;
        public static final int AppTheme = 0x7f080008;
    }
}
