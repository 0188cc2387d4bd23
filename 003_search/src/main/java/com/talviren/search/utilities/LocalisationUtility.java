package com.talviren.search.utilities;

import java.io.UnsupportedEncodingException;
import java.nio.ByteBuffer;
import java.nio.charset.CharacterCodingException;
import java.nio.charset.StandardCharsets;
import java.util.Locale;
import java.util.ResourceBundle;

/**
 * Looks up display strings in the "MessagesBundle" resource bundle for one locale.
 */
public class LocalisationUtility {

    public Locale currentLocale;

    private ResourceBundle messagesBundle;

    private static LocalisationUtility sharedInstance;

    /**
     * Creates the shared instance of the Localisation Utility (singleton)
     *
     */
    public static LocalisationUtility setSharedInstance(String language, String country){
        // Replaces any earlier instance. getSharedInstance returns null until this has been called
        // once.
        sharedInstance = new LocalisationUtility(language, country);
        return getSharedInstance();
    }

    /**
     * Returns the shared instance of the Localisation Utility (singleton)
     *
     * @return The shared instance of this class
     */
    public static LocalisationUtility getSharedInstance() {
        return sharedInstance;
    }

    public LocalisationUtility(String language, String country) {
        setLanguage(language, country);
    }

    /**
     * Sets the language of this utility to the language and/or country selected
     *
     * @param language The two character language string
     * @param country The two character country string
     */
    public void setLanguage(String language, String country){
        currentLocale = new Locale(language, country);
        // Throws MissingResourceException when no MessagesBundle can be found for the locale or
        // its fallbacks.
        messagesBundle = ResourceBundle.getBundle("MessagesBundle", currentLocale);
    }

    public String getLocalisedVersionOfString(String stringToLocalise){
        String localisedString = stringToLocalise;
        // A key missing from the bundle is returned as given, though still re-decoded below. A
        // null key throws from containsKey.
        if (messagesBundle.containsKey(stringToLocalise) && messagesBundle.getString(stringToLocalise) != null){
            localisedString = messagesBundle.getString(stringToLocalise);
        }
        String localisedStringInUTF8 = localisedString;
        try {
            // Bundle text read as ISO-8859-1 is turned back into UTF-8. For example, "é" stored as
            // bytes C3 A9 loads as "Ã©" and comes back as "é". Text already read right (characters
            // outside ISO-8859-1, or bytes that are no UTF-8) is returned as it is.
            if (StandardCharsets.ISO_8859_1.newEncoder().canEncode(localisedString)) {
                localisedStringInUTF8 = StandardCharsets.UTF_8.newDecoder().decode(ByteBuffer.wrap(localisedString.getBytes("ISO-8859-1"))).toString();
            }
        } catch (UnsupportedEncodingException | CharacterCodingException e) {

        }
        return localisedStringInUTF8;
    }
}
