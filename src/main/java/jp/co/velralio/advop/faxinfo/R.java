package jp.co.velralio.advop.faxinfo;

public final class R {

    public static final class attr {
    }

    public static final class drawable {
        public static final int selector_background = 2130837504;
        public static final int sys_back_widgetfax_n = 2130837505;
        public static final int sys_back_widgetfax_w = 2130837506;
        public static final int sys_icon_homemenu_widgettoner = 2130837507;
        public static final int sys_thumbnail_fax_widget = 2130837508;
    }

    public static final class id {
        public static final int layout_faxinfo = 2131099648;
        public static final int one_message_1st = 2131099650;
        public static final int sys_back_widgetfax = 2131099649;
        public static final int two_message_1st = 2131099651;
        public static final int two_message_2nd = 2131099652;
    }

    public static final class layout {
        public static final int faxinfo = 2130903040;
    }

    public static final class string {
        public static final int WFax_B_app_name = 2131034112;
        public static final int fax_banner_msg_alt_reception = 2131034114;
        public static final int fax_banner_msg_conf_reception = 2131034113;
        public static final int fax_banner_msg_memlock_reception = 2131034115;
        public static final int no_reception_file = 2131034116;
    }

    public static final class xml {
        public static final int faxinfo = 2130968576;
    }
}
