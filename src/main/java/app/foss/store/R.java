package app.foss.store;

public final class R {
    private R() { }

    public static final class color {
        public static int ic_launcher_background = 0x7f020004;

        private color() { }
    }

    public static final class drawable {
        public static int ic_launcher = 0x7f040007;

        public static int ic_launcher_foreground = 0x7f040008;

        public static int icon_browser = 0x7f040009;

        public static int icon_chat = 0x7f04000a;

        public static int icon_drive = 0x7f04000b;

        public static int icon_freetube = 0x7f04000c;

        public static int icon_life = 0x7f04000d;

        public static int icon_mail = 0x7f04000e;

        public static int icon_maps = 0x7f04000f;

        public static int icon_music = 0x7f040010;

        public static int icon_notes = 0x7f040011;

        public static int icon_photos = 0x7f040012;

        public static int icon_store = 0x7f040013;

        public static int icon_vpn = 0x7f040014;

        public static int icon_weather = 0x7f040015;

        private drawable() { }
    }

    public static final class mipmap {
        public static int ic_launcher = 0x7f080000;

        private mipmap() { }
    }

    public static final class string {
        public static int app_name = 0x7f090001;

        private string() { }
    }

    public static final class style {
        public static int Theme_Keep = 0x7f0a000a;

        public static int Theme_Keep_Install = 0x7f0a000b;

        private style() { }
    }

    public static final class xml {
        public static int data_extraction_rules = 0x7f0c0000;

        public static int file_paths = 0x7f0c0001;

        public static int network_security_config = 0x7f0c0002;

        private xml() { }
    }
}
