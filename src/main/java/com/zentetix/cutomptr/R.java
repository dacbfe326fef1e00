package com.zentetix.cutomptr;

/** Automatically generated file. DO NOT MODIFY */
public final class R {
    public static final class anim {
        public static final int down_from_top=0x7f040000;
        public static final int loader_rotation=0x7f040004;
        public static final int top_from_down=0x7f040019;
    }
    public static final class dimen {
        public static final int activity_horizontal_margin=0x7f090015;
        public static final int activity_vertical_margin=0x7f090016;
    }
    public static final class drawable {
        public static final int ic_launcher=0x7f0203a7;
    }
    public static final class id {
        public static final int container=0x7f0a006b;
    }
    public static final class layout {
        public static final int activity_main=0x7f030004;
        public static final int fragment_main=0x7f030058;
    }
    public static final class string {
        public static final int action_settings=0x7f0b009c;
        public static final int app_name=0x7f0b009a;
        public static final int hello_world=0x7f0b009b;
        public static final int ptr_loading_text=0x7f0b009d;
    }
}
