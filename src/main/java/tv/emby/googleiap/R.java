package tv.emby.googleiap;

public final class R {
    private R() {}

    public static final class layout {
        public static final int activity_unlock = 2131623964;

        private layout() {}
    }

    public static final class drawable {
        public static final int logob400 = 2131231231;

        private drawable() {}
    }

    public static final class string {
        public static final int app_name = 2131886111;
        public static final int btn_cancel = 2131886112;
        public static final int btn_next = 2131886113;
        public static final int lbl_unlock_app = 2131886291;
        public static final int lbl_unlock_desc = 2131886292;

        private string() {}
    }
}
