package beltavel.apps.supersan;

public final class R {
    private R() {}

    public static final class color {
        public static final int black = 2131034145;

        public static final int blue_200 = 2131034146;

        public static final int blue_500 = 2131034147;

        public static final int blue_700 = 2131034148;

        public static final int purple_200 = 2131034693;

        public static final int purple_500 = 2131034694;

        public static final int purple_700 = 2131034695;

        public static final int teal_200 = 2131034709;

        public static final int teal_700 = 2131034710;

        public static final int white = 2131034716;

        public static final int yellow = 2131034717;

        private color() {}
    }

    public static final class drawable {
        public static final int ic_launcher_background = 2131165287;

        public static final int ic_launcher_foreground = 2131165288;

        public static final int japainlogo = 2131165296;

        public static final int notificon = 2131165337;

        public static final int notificonaccept = 2131165338;

        public static final int notificonreject = 2131165339;

        public static final int policeface = 2131165341;

        public static final int supersan = 2131165342;

        public static final int supersan1 = 2131165343;

        private drawable() {}
    }

    public static final class id {
        public static final int btn_Minimize = 2131230818;

        public static final int iv_Logo1 = 2131230957;

        public static final int iv_Logo2 = 2131230958;

        public static final int textView1 = 2131231164;

        public static final int tv_VersionName = 2131231190;

        private id() {}
    }

    public static final class layout {
        public static final int activity_main = 2131427356;

        public static final int activity_preferences = 2131427357;

        public static final int notifresult = 2131427428;

        private layout() {}
    }

    public static final class mipmap {
        public static final int ic_launcher = 2131558400;

        public static final int ic_launcher_round = 2131558401;

        private mipmap() {}
    }

    public static final class string {
        public static final int accept = 2131689499;

        public static final int app_name = 2131689501;

        public static final int document = 2131689510;

        public static final int errorinremoterequest = 2131689512;

        public static final int intervrequest = 2131689518;

        public static final int logo = 2131689521;

        public static final int minimize = 2131689557;

        public static final int nom = 2131689594;

        public static final int okm = 2131689595;

        public static final int okreqaccepted = 2131689596;

        public static final int operationaccepted = 2131689597;

        public static final int permnotgranted = 2131689603;

        public static final int preferences = 2131689604;

        public static final int reject = 2131689605;

        public static final int reqignored = 2131689606;

        public static final int reqrejected = 2131689607;

        public static final int serverport = 2131689609;

        public static final int serverporthlp = 2131689610;

        public static final int supauth = 2131689612;

        public static final int supervisor = 2131689613;

        public static final int yesm = 2131689614;

        private string() {}
    }

    public static final class style {
        public static final int Theme_SuperSan = 2131755613;

        private style() {}
    }

    public static final class xml {
        public static final int preferencias = 2131886080;

        private xml() {}
    }
}
