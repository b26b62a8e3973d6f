package com.evtalio.app;

public final class R {
    private R() {}

    public static final class drawable {
        private drawable() {}
        public static int ic_stat_radar = 0x7f050006;
    }

    public static final class style {
        private style() {}
        public static int Theme_EvtaLio = 0x7f0a000a;
    }

    public static final class xml {
        private xml() {}
        public static int file_paths = 0x7f0c0000;
    }
}
