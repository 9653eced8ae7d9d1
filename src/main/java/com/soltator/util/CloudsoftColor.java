/*
 * Immutable-by-convention colour value held as hue, saturation and brightness floats, each
 * normally 0 to 1, built from RGB, HSB or HSV (hue in degrees) input. Named constants and the
 * COLOURS lookup table feed the two string parsers: fromString takes names, "hsb:" or "vary:"
 * text, and parseColor takes "hsb:", "hsv:" or "rgb:" text. Unrecognised text falls back to GRAY
 * with a warning rather than failing. toString writes the "hsb:" form both parsers read back.
 */
package com.soltator.util;

import java.awt.Color;
import java.text.MessageFormat;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.logging.Logger;

public class CloudsoftColor implements Comparable<CloudsoftColor> {
    private static final Logger LOG = Loggers.getLogger(CloudsoftColor.class);
    
    public static final CloudsoftColor BLACK = rgb(0, 0, 0);
    
    public static final CloudsoftColor WHITE = rgb(255, 255, 255);
    
    public static final CloudsoftColor GRAY = rgb(128, 128, 128);
    
    public static final CloudsoftColor RED = rgb(0xff, 0, 0);
    
    public static final CloudsoftColor ORANGE = rgb(0xff, 0x7f, 0x00);
    
    public static final CloudsoftColor YELLOW = rgb(0xff, 0xff, 0x0);
    
    public static final CloudsoftColor GREEN = rgb(0x00, 0xff, 0x0);
    
    public static final CloudsoftColor CYAN = rgb(0x00, 0xff, 0xff);
    
    public static final CloudsoftColor BLUE = rgb(0x00, 0x00, 0xff);
    
    public static final CloudsoftColor VIOLET = rgb(0x7f, 0x00, 0xff);
    
    public static final CloudsoftColor MAGENTA = rgb(0xff, 0x00, 0xff);
    
    /**
     * Ordered map of named colours
     */
    public static final Map<String, CloudsoftColor> COLOURS = new LinkedHashMap<String, CloudsoftColor>();
    static {
        // TODO Support more colours?
        COLOURS.put("Red", RED);
        // Keys must match what StringUtils.toInitialCapOnly returns for the user's text, or
        // fromString misses them; "Purple" and "Pink" map to VIOLET and MAGENTA.
        COLOURS.put("Orange", ORANGE);
        COLOURS.put("Yellow", YELLOW);
        COLOURS.put("Green", GREEN);
        COLOURS.put("Cyan", CYAN);
        COLOURS.put("Blue", BLUE);
        COLOURS.put("Purple", VIOLET);
        COLOURS.put("Pink", MAGENTA);
        COLOURS.put("Gray", GRAY);
        COLOURS.put("Black", BLACK);
        COLOURS.put("White", WHITE);
    }
    
    /**
     * Components are stored as given, with no range check.
     */
    public static CloudsoftColor hsb(float hue, float sat, float b) {
        float[] hsb = new float[] { hue, sat, b };
        return new CloudsoftColor(hsb);
    }
    
    public static CloudsoftColor rgb(int r, int g, int b) {
        float[] hsb = new float[3];
        // RGBtoHSB fills the array with values in 0..1; ORANGE (255,127,0) gives hue about 0.083,
        // saturation 1, brightness 1.
        Color.RGBtoHSB(r, g, b, hsb);
        return new CloudsoftColor(hsb);
    }
    
    private static CloudsoftColor hsv(float hue, float sat, float v) {
        // Hue arrives in degrees and is scaled to 0..1, so 120 becomes about 0.333.
        float[] hsb = new float[] { hue/360, sat, v };
        return new CloudsoftColor(hsb);
    }
    

    /**
     * The array is shared, not copied, and getHSB returns this same array, so writes through it
     * change the colour, including the shared constants.
     */
    float[] hsb;
    
    private CloudsoftColor(float[] hsb) {
        this.hsb = hsb;
    }

    
    @Override
    public int compareTo(CloudsoftColor o) {
        // A null argument makes this colour compare as smaller, so nulls sort after real colours.
        if (o == null) return -1;
        
        // Compares hue first, then saturation, then brightness; hsb(0.2,1,0) sorts before
        // hsb(0.3,0,0) despite lower saturation.
        for (int i = 0; i < 3; i++) {
            if (hsb[i] < o.hsb[i]) return -1;
            else if (hsb[i] > o.hsb[i]) return 1;
        }
        return 0;
    }
    
    public float[] getHSB() {
        return hsb;
    }
    
    public float[] getHSV() {
        float[] hsv = new float[3];
        // Inverse of hsv: hue scaled back to degrees, so 0.25 becomes 90.
        hsv[0] = hsb[0] * 360;
        hsv[1] = hsb[1];
        hsv[2] = hsb[2];
        return hsv;
    }
    
    @Override
    public String toString() {
        return MessageFormat.format("hsb:{0,number,#.#######},{1,number,#.#######},{2,number,#.#######}", hsb[0], hsb[1], hsb[2]);
    }
    
    /**
     * Parses the String value into a {@link CloudsoftColor}, where the format can be one of the following:
     * <ul>
     *   <li>vary: -- <i>note: varies a color in terms of brightness and saturation</i>
     *   <li>hsb: h,s,b  -- <i>floats in range 0 ...1</i>
     *   <li>Name of a colour in {@link CloudsoftColor#COLOURS}
     * <ul>
     */
    public static CloudsoftColor fromString(String value) {
        CloudsoftColor result;
        // The prefix test ignores case; the rest is parsed recursively, then brightness is set
        // randomly in [0.5,1) and saturation in [0,1).
        if (value.toLowerCase().startsWith("vary:")) {
            result = fromString(value.substring("vary:".length())).newWithRandomBrightness(.5, 1).newWithRandomSaturation(0, 1);
        } else if (value.toLowerCase().startsWith("hsb:")) {
            String[] sHsb = value.substring("hsb:".length()).split(",");
            // Fewer than three parts or a bad number throws instead of falling back to gray; only
            // a failed name lookup reaches the gray branch.
            result = hsb(Float.parseFloat(sHsb[0]), Float.parseFloat(sHsb[1]), Float.parseFloat(sHsb[2]));
        } else {
            result = COLOURS.get(StringUtils.toInitialCapOnly(value));
        }
        if (result != null) {
            return result;
        } else {
            LOG.warning("Unsupported color '"+value+"'; using gray");
            return GRAY;
        }
    }
    
    private CloudsoftColor newWithRandomSaturation(double min, double max) {
        // Saturation under 0.01 is kept, so black, white and gray stay colourless instead of
        // gaining a random tint of their hue.
        return new CloudsoftColor(new float[] { hsb[0], hsb[1] < 0.01 ? hsb[1] : (float)(Math.random()*(max-min) + min), hsb[2] });
    }

    private CloudsoftColor newWithRandomBrightness(double min, double max) {
        // Math.random is in [0,1), so the result lies in [min,max).
        return new CloudsoftColor(new float[] { hsb[0], hsb[1], (float)(Math.random()*(max-min) + min) });
    }

    public static CloudsoftColor parseColor(String t) {
        // Prefixes are case-sensitive here, unlike fromString, and names or "vary:" are not
        // accepted.
        if (t.startsWith("hsb:")) {
            String[] split = t.substring("hsb:".length()).split(",");
            return hsb(Float.parseFloat(split[0]), Float.parseFloat(split[1]), Float.parseFloat(split[2]));
        } else if (t.startsWith("hsv:")) {
            String[] split = t.substring("hsv:".length()).split(",");
            return hsv(Float.parseFloat(split[0]), Float.parseFloat(split[1]), Float.parseFloat(split[2]));
        } else if (t.startsWith("rgb:")) {
            String[] split = t.substring("rgb:".length()).split(",");
            // Channels are read as integers, normally 0 to 255, and converted through rgb.
            return rgb(Integer.parseInt(split[0]), Integer.parseInt(split[1]), Integer.parseInt(split[2]));
        }
        LOG.warning("Unreadable Colour Def: "+t+", using GRAY");
        return GRAY;
    }
}
