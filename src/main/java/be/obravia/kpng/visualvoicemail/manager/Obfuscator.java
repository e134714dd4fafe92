/*
 * Encodes strings as Base64 text and decodes them back as UTF-8; PreferencesManager stores the
 * user name and password in this form.
 */
package be.obravia.kpng.visualvoicemail.manager;

import android.util.Base64;

import java.io.UnsupportedEncodingException;

public class Obfuscator {

    public static String obfuscate(String toObfuscate){
        String obfuscated = Base64.encodeToString(toObfuscate.getBytes(), Base64.DEFAULT);
        return obfuscated;
    }


    public static String deObfuscate(String toDeObfuscate){
        //decode stored value and return it
        byte[] data = Base64.decode(toDeObfuscate, Base64.DEFAULT);
        // Stays empty if UTF-8 decoding throws.
        String text = "";
        try {
            text = new String(data, "UTF-8");
        } catch (UnsupportedEncodingException e) { }
        return text;
    }
}
