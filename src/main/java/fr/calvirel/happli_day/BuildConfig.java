package fr.calvirel.happli_day;

public final class BuildConfig {
    public final static boolean DEBUG = false;
}
