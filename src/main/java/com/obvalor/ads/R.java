package com.obvalor.ads;

public final class R {
    private R() {}
    public static final class color {
        private color() {}
        public static int ic_launcher_background = 0x7f060066;
        public static int white = 0x7f0602f0;
        public static int black = 0x7f060021;
    }
    public static final class drawable {
        private drawable() {}
        public static int ic_launcher_background = 0x7f0800da;
        public static int ic_launcher_foreground = 0x7f0800db;
    }
    public static final class id {
        private id() {}
        public static int ad_badge = 0x7f0a0047;
        public static int ad_image = 0x7f0a0048;
        public static int bannerContainer = 0x7f0a005a;
        public static int shimmer_view = 0x7f0a01d0;
        public static int rewardAdSlot = 0x7f0a01ae;
        public static int crashLayout = 0x7f0a008b;
        public static int crashRetryBtn = 0x7f0a008c;
        public static int expiredLayout = 0x7f0a00ef;
        public static int interstitialAdSlot = 0x7f0a011c;
        public static int interstitialRoot = 0x7f0a011d;
        public static int noInternetLayout = 0x7f0a0177;
        public static int progressBar = 0x7f0a01a5;
        public static int retryBtn = 0x7f0a01ac;
        public static int rewardRoot = 0x7f0a01af;
        public static int rootLayout = 0x7f0a01b4;
        public static int closeRewardBtn = 0x7f0a007c;
        public static int webView = 0x7f0a0236;
    }
    public static final class layout {
        private layout() {}
        public static int activity_main = 0x7f0d001c;
        public static int obvalor_banner = 0x7f0d007d;
        public static int obvalor_interstitial = 0x7f0d007e;
        public static int obvalor_reward = 0x7f0d007f;
    }
    public static final class mipmap {
        private mipmap() {}
        public static int ic_launcher = 0x7f0f0000;
        public static int ic_launcher_foreground = 0x7f0f0001;
        public static int ic_launcher_round = 0x7f0f0002;
    }
    public static final class string {
        private string() {}
        public static int app_name = 0x7f11001c;
    }
    public static final class style {
        private style() {}
        public static int Theme_MyApplication = 0x7f120297;
        public static int Base_Theme_MyApplication = 0x7f120078;
    }
    public static final class xml {
        private xml() {}
        public static int backup_rules = 0x7f140000;
        public static int data_extraction_rules = 0x7f140001;
        public static int provider_paths = 0x7f140002;
    }
}
