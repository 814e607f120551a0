package org.dralano.ondacut;

public final class R {
    private R() {
    }

    public static final class mipmap {
        public static int ic_launcher = 2131361792;

        private mipmap() {
        }
    }

    public static final class raw {
        public static int keep = 2131492864;
        public static int reggae = 2131492865;
        public static int relax = 2131492866;
        public static int rock = 2131492867;

        private raw() {
        }
    }

    public static final class string {
        public static int app_name = 2131558401;

        private string() {
        }
    }

    public static final class xml {
        public static int file_paths = 2131755008;

        private xml() {
        }
    }
}
