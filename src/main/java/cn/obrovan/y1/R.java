package cn.obrovan.y1;

public final class R {
    private R() {
    }

    public static final class drawable {
        public static int reader = 2130771968;
        public static int support_alipay = 2130771969;
        public static int support_wechat = 2130771970;

        private drawable() {
        }
    }

    public static final class style {
        public static int AppTheme = 2130837504;

        private style() {
        }
    }
}
