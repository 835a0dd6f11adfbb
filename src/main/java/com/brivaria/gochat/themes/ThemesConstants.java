/*
 * Integer ids for theme packs and individual themes. The seasonal and pink five-digit theme ids
 * equal the pack id times 100 plus a position, so WINTER_THEME is 100 × 100 + 1 = 10001 and
 * PINK_GRADIENT_THEME is 101 × 100 + 3 = 10103.
 */
package com.brivaria.gochat.themes;

public class ThemesConstants {
	
	/*
	 * 
	 * Themes Groups Definition
	 * 
	 */
	
    public static final int PINK_PACK = 				101;
    /**
     * Pack ids are 100 and 101, which keeps them distinct from every theme id below.
     */
    public static final int SEASONS_PACK =				100;
    
	/*
	 * 
	 * Themes Definition
	 * 
	 */
    
    public static final int YAHOO_THEME =					1;
    public static final int FACEBOOK_THEME =				2;
    
    
    /**
     * The 400-range ids form a separate block from the 500-range ids.
     */
    public static final int ANDROID_THEME = 				400;
    public static final int ANDROID_DEVIL_THEME = 			401;
    public static final int ANDROID_ANGEL_THEME = 			402;
    public static final int XMAS_THEME = 					403;
    public static final int BLACK_STYLISH_THEME = 			404;
    public static final int SAN_VALENTIN_THEME = 			405;

   
    public static final int CLASSIC_THEME =					501;
    public static final int HOLO_THEME =					502;


    public static final int WINTER_THEME = 					10001;
    public static final int SPRING_THEME = 					10002;
    public static final int SUMMER_THEME = 					10003;
    public static final int AUTUMN_THEME = 					10004;
    
    public static final int PINK_BLACK_THEME =				10101;
    public static final int PINK_WHITE_THEME =				10102;
    public static final int PINK_GRADIENT_THEME =			10103;
    public static final int FUCSIA_GRADIENT_THEME =			10104;
    /**
     * PINK_THEME does not follow the pink pack's 101xx pattern, so dividing it by 100 gives 5
     * rather than 101.
     */
    public static final int PINK_THEME =					503;

	
}
