package com.bytedance.metasec;

public final class R {
    private R() {}

    public static final class string {
        private string() {}

        public static final int app_name       = 2131886119;
        public static final int just_now       = 2131886274;
    }
}
