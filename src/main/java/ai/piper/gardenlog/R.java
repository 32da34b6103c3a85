package ai.piper.gardenlog;

public final class R {
    private R() {}

    public static final class color {
        private color() {}
        public static int icon_paper = 0x7f020004;
    }

    public static final class drawable {
        private drawable() {}
        public static int btn_add = 0x7f040001;
        public static int btn_care = 0x7f040002;
        public static int btn_flash = 0x7f040003;
        public static int icon_foreground = 0x7f04000a;
        public static int icon_monochrome = 0x7f04000b;
        public static int sprig_icon = 0x7f040019;
    }

    public static final class id {
        private id() {}
        public static int widget_add = 0x7f050059;
        public static int widget_info = 0x7f05005a;
        public static int widget_name = 0x7f05005b;
        public static int widget_photo = 0x7f05005c;
        public static int widget_root = 0x7f05005d;
    }

    public static final class layout {
        private layout() {}
        public static int sprig_widget = 0x7f070009;
    }

    public static final class mipmap {
        private mipmap() {}
        public static int ic_launcher = 0x7f080000;
    }

    public static final class style {
        private style() {}
        public static int Theme_Sprig = 0x7f0a000a;
    }

    public static final class xml {
        private xml() {}
        public static int data_extraction_rules = 0x7f0c0000;
        public static int file_paths = 0x7f0c0001;
        public static int sprig_widget_info = 0x7f0c0002;
    }
}
