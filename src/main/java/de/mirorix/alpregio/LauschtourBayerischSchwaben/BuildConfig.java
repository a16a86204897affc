package de.mirorix.alpregio.LauschtourBayerischSchwaben;

/** Automatically generated file. DO NOT MODIFY */
public final class BuildConfig {
    public final static boolean DEBUG = Boolean.parseBoolean(null);
}
