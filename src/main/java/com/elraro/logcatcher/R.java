package com.elraro.logcatcher;

public final class R {
    public static final class attr {
    }
    public static final class string {
        public static final int app_name = 2130968576;
        public static final int btn_catch = 2130968577;
    }
    public static final class drawable {
        public static final int ic_launcher = 2130837504;
    }
    public static final class color {
        public static final int blue = 2130903040;
        public static final int black = 2130903041;
        public static final int white = 2130903042;
    }
    public static final class style {
        public static final int AppBaseTheme = 2131034112;
        public static final int AppTheme = 2131034113;
    }
}
