package ru.tornezo.driver;

public final class BuildConfig {
    public static final String APPLICATION_ID = "ru.tornezo.driver";
    public static final String BUILD_TYPE = "release";
    public static final boolean DEBUG = false;
    public static final int VERSION_CODE = 25;
    public static final String VERSION_NAME = "1.18.0";
    public static final String YANDEX_MAPS_JS_KEY = "YOUR_YANDEX_MAPS_JS_KEY";
}
