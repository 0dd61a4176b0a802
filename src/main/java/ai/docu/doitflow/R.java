package ai.docu.doitflow;

public final class R {

    public static final class string {
        public static final int app_name = 2130968579;
        public static final int accessibility_label = 2130968577;
        public static final int accessibility_description = 2130968576;
        public static final int accessibility_summary = 2130968578;
        public static final int share_label = 2130968580;
    }

    public static final class drawable {
        public static final int ic_launcher_foreground = 2130837506;
        public static final int ic_launcher_art = 2130837505;
        public static final int ic_notification = 2130837507;
        public static final int ic_flow = 2130837504;
    }

    public static final class mipmap {
        public static final int ic_launcher = 2130903040;
    }

    public static final class style {
        public static final int Theme_DocuFlow = 2131034112;
        public static final int Theme_DocuFlow_Voice = 2131034113;
    }

    public static final class xml {
        public static final int accessibility_service = 2131099648;
    }

    public static final class color {
        public static final int flow_ink = 2130771970;
        public static final int flow_cream = 2130771968;
        public static final int flow_forest = 2130771969;
        public static final int flow_sage = 2130771971;
    }
}
