package com.samsung.ssl.mediarenderer;

public final class R {
	public static final class drawable {
		public static final int contrast = 0x7f020027;
		public static final int danteglow = 0x7f020028;
		public static final int dantemap = 0x7f020029;
		public static final int frame_0 = 0x7f020031;
		public static final int frame_1 = 0x7f020032;
		public static final int frame_2 = 0x7f020033;
		public static final int frame_3 = 0x7f020034;
		public static final int frame_4 = 0x7f020035;
		public static final int frame_5 = 0x7f020036;
		public static final int frame_6 = 0x7f020037;
		public static final int framesample_0 = 0x7f020038;
		public static final int framesample_1 = 0x7f020039;
		public static final int framesample_2 = 0x7f02003a;
		public static final int framesample_3 = 0x7f02003b;
		public static final int framesample_4 = 0x7f02003c;
		public static final int framesample_5 = 0x7f02003d;
		public static final int framesample_6 = 0x7f02003e;
		public static final int ic_launcher = 0x7f02005c;
		public static final int oldmap = 0x7f020071;
		public static final int overlaymap = 0x7f020073;
		public static final int shade = 0x7f02008f;
		public static final int test = 0x7f020090;
		public static final int test2 = 0x7f020091;
		public static final int vintage = 0x7f020095;
		public static final int vintagemap = 0x7f020096;
	}
	public static final class raw {
		public static final int blacknwhite_fragment_shader = 0x7f050000;
		public static final int dante_fragment_shader = 0x7f050001;
		public static final int edge_detect_fragment_shader = 0x7f050002;
		public static final int ffmpeg = 0x7f050005;
		public static final int emboss_fragment_shader = 0x7f050003;
		public static final int emboss_fragment_shader_2 = 0x7f050004;
		public static final int negative_fragment_shader = 0x7f050006;
		public static final int normal_fragment_shader = 0x7f050007;
		public static final int sepia_fragment_shader = 0x7f050008;
		public static final int toon_fragment_shader = 0x7f050009;
		public static final int twirl_fragment_shader = 0x7f05000a;
		public static final int vintage_fragment_shader = 0x7f05000b;
	}
	public static final class string {
		public static final int app_name = 2131165211;
		public static final int normal_filter = 2131165212;
		public static final int bw_filter = 2131165213;
		public static final int sepia_filter = 2131165214;
		public static final int negative_filter = 2131165215;
		public static final int edge_filter = 2131165216;
		public static final int toon_filter = 2131165217;
		public static final int emboss_filter = 2131165218;
		public static final int twirl_filter = 2131165219;
		public static final int emboss_2_filter = 2131165220;
		public static final int dante_filter = 2131165221;
		public static final int vintage_filter = 2131165222;
		public static final int test_filter = 2131165223;
	}
	public static final class style {
    	public static final int AppBaseTheme = 0x7f080007;
    	public static final int AppTheme = 0x7f080008;
	}
}
