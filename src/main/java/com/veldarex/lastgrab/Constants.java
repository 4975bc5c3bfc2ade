package com.veldarex.lastgrab;

import android.content.Context;
import android.graphics.Typeface;

/**
 * App-wide values: the fonts loaded at start and the keys that sign and encrypt API calls.
 */
public class Constants {

    public static Typeface TYPE_FACE_FONT_SFU_TEXT_REGULAR;
    public static Typeface TYPE_FACE_FONT_SFU_TEXT_MEDIUM;
    public static Typeface TYPE_FACE_FONT_SFU_TEXT_SEMIBOLD;
    public static Typeface TYPE_FACE_FONT_SFU_TEXT_BOLD;
    public static Typeface TYPE_FACE_FONT_SFU_TEXT_HEAVY;

    // API application id and its HMAC key (Base64), as registered with the API
    public static final String appId = "ef0f7286";
    public static final String apiKey = "qnv/0Ng6bBpZ1kXBQg9I5knfv/kxDIXWqXVCHU60Bk0=";

    // AES-256 key (32 chars) and IV (16 chars) for passwords sent to the API
    public static final String aesKey256 = "1dd8d9a45a91cd95ff68138021440a6e";
    public static final String aesIV256 = "301f934dba72601d";

    public static void loadFonts(Context context) {
        TYPE_FACE_FONT_SFU_TEXT_REGULAR = Typeface.createFromAsset(context.getAssets(), "fonts/SFUIText-Regular.ttf");
        TYPE_FACE_FONT_SFU_TEXT_MEDIUM = Typeface.createFromAsset(context.getAssets(), "fonts/SFUIText-Medium.ttf");
        TYPE_FACE_FONT_SFU_TEXT_SEMIBOLD = Typeface.createFromAsset(context.getAssets(), "fonts/SFUIText-Semibold.ttf");
        TYPE_FACE_FONT_SFU_TEXT_BOLD = Typeface.createFromAsset(context.getAssets(), "fonts/SFUIText-Bold.ttf");
        TYPE_FACE_FONT_SFU_TEXT_HEAVY = Typeface.createFromAsset(context.getAssets(), "fonts/SFUIText-Heavy.ttf");
    }
}
