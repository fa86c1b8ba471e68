package com.zalvetor.app;

public final class R {
    private R() {}
    public static final class style { public static int NativeTheme = 2131624097; private style() {} }
    public static final class mipmap { public static int ic_launcher = 2131492864; private mipmap() {} }
    public static final class xml { public static int file_paths = 2131755008; private xml() {} }
}
