package com.fenrevel.colorvideoeffects;

/**
 * The shared state of an export, read and written by the service, its grabbing thread and the
 * progress screen, and the FFmpeg filter graphs of the colour effects.
 */
public class AppFlags {

    public static volatile boolean isVideoConversionProgress = false;
    public static volatile boolean isVideoDeleteConversionProgress = false;
    /**
     * 0 while video frames are written, 1 during the sound pass.
     */
    public static volatile int vidProcess = 0;
    public static volatile int progressVal = 0;
    public static String strVidPath;
    /**
     * The path of the file being exported.
     */
    public static String strname;
    public static float frameValue = 24;

    /**
     * Gives the FFmpeg filter graph of an effect name; an unknown name passes frames through.
     */
    public String colorEffect(String effectName) {
        switch (effectName.toLowerCase()) {
            case "gray":
                return "hue=s=0";
            case "sepia":
                return "colorchannelmixer=.393:.769:.189:0:.349:.686:.168:0:.272:.534:.131";
            case "negative":
                return "negate";
            case "vintage":
                return "curves=preset=vintage";
            default:
                return "null";
        }
    }
}
