package cn.jalsavel.offline;

public final class BuildConfig {
    public static final String APPLICATION_ID = "com.example.offline";

    public static final String BUILD_TYPE = "release";

    public static final boolean DEBUG = Boolean.parseBoolean("false");

    public static final String ONLINE_ORIGIN = "https://community.example";

    public static final int VERSION_CODE = 43;

    public static final String VERSION_NAME = "0.1.42";
}
