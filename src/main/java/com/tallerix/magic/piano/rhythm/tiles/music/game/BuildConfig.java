package com.tallerix.magic.piano.rhythm.tiles.music.game;

public final class BuildConfig {
    public static final String APPLICATION_ID = "com.tallerix.magic.piano.rhythm.tiles.music.game";
    public static final String BUILD_TYPE = "release";
    public static final int VERSION_CODE = 22;
    public static final String VERSION_NAME = "0.2.0";
    public static final boolean DEBUG = false;
}
