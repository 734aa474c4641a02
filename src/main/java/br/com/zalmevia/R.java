package br.com.zalmevia;

public final class R {
    private R() {}
    public static final class mipmap { private mipmap() {} public static final int ic_launcher = 2131230720; }
    public static final class drawable { private drawable() {} public static final int ic_notification = 2130968584; public static final int ic_store = 2130968585; public static final int zalmevia_logo = 2130968587; public static final int launcher_logo = 2130968586; public static final int ic_eye_off = 2130968583; public static final int ic_eye = 2130968582; }
    public static final class raw { private raw() {} public static final int license_public = 2131296256; }
    public static final class color { private color() {} public static final int logo_background = 2130837508; }
    public static final class xml { private xml() {} public static final int data_extraction_rules = 2131558400; public static final int file_paths = 2131558401; }
    public static final class style { private style() {} public static final int AppTheme = 2131427328; public static final int AppThemeBase = 2131427329; }
}
