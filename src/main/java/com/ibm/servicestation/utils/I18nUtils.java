/*
 * Maps a Locale's language to a default language-country Locale, builds localized properties file
 * names, and turns status or job strings into message label keys. Both locale methods read the
 * shared static defaultLanguages table, which the static initializer fills once; the label method
 * stands alone.
 */
package com.ibm.servicestation.utils;

import java.util.HashMap;
import java.util.Locale;
import java.util.Map;

public class I18nUtils {

    static final String COPYRIGHT = "Example Corp Confidential\nTechnical Support Appliance Version 2 Release 11 Modification 0\n(C) Copyright Example Corp. 2011, 2022";

    // default Language/Country pair
    public static final String DEFAULT_LANGUAGE = "en-US";

    // default resource properties file based on default language/country pair
    public static final String DEFAULT_RESOURCE_FILE = "messages_en_US.properties";

    /**
     * Language code to default language tag. The "zh" entry is non-null, so Chinese counts as
     * known to the null checks below.
     */
    private static final Map<String, String> defaultLanguages = new HashMap<String, String>();
    static {
        defaultLanguages.put("en", "en-US"); // English
        defaultLanguages.put("de", "de-DE"); // German
        defaultLanguages.put("fr", "fr-FR"); // French
        defaultLanguages.put("it", "it-IT"); // Italian
        defaultLanguages.put("es", "es-ES"); // Spanish
        defaultLanguages.put("ja", "ja-JP"); // Japanese
        defaultLanguages.put("pt", "pt-BR"); // Portuguese(Brazilian)
        defaultLanguages.put("zh", ""); // Chinese(Simplified/Traditional)
    }

    /**
     * Any null or unlisted locale yields en-US; a listed language yields its table tag. For
     * example, fr-CA gives fr-FR and ko-KR gives en-US.
     */
    public static Locale getDefaultLocaleByLanguage(Locale locale) {
        Locale result = Locale.forLanguageTag(DEFAULT_LANGUAGE);
        if (locale != null && defaultLanguages.get(locale.getLanguage()) != null) {
            // zh_CN and zh_TW are returned as given; every other Chinese locale goes through the
            // table entry.
            if (locale.equals(Locale.CHINA) || locale.equals(Locale.TAIWAN)) {
                result = locale;
            } else {
                result = Locale.forLanguageTag(defaultLanguages.get(locale.getLanguage()));
            }
        }
        return result;
    }

    /**
     * Unlike getDefaultLocaleByLanguage, a null locale returns null, an unlisted language is
     * returned unchanged (ko-KR stays ko-KR), and China and Taiwan get no special case. A listed
     * language takes its table tag, so de-AT gives de-DE.
     */
    public static Locale resolveCountryByLanguage(Locale locale) {
        if (locale == null) {
            return null;
        }
        Locale result = locale;
        if (defaultLanguages.get(locale.getLanguage()) != null) {
            result = Locale.forLanguageTag(defaultLanguages.get(locale.getLanguage()));
        }
        return result;
    }

    /**
     * ("messages", de-DE) gives "messages_de_DE.properties". A locale with no country gives
     * "messages_de_.properties", and a null locale throws NullPointerException.
     */
    public static String resolveNameProperties(String filename, Locale locale) {
        return filename + "_" + locale.getLanguage() + "_" + locale.getCountry() + ".properties";
    }

    /**
     * Null returns null. Text that matches no case is returned as given, untrimmed.
     */
    public static String resolveI18nLabelByMessage(String originalMessage) {
        if (originalMessage == null) {
            return null;
        }
        String result = originalMessage;
        // The key is trimmed, stripped of every space and lowercased, so " Full Discovery "
        // matches "fulldiscovery".
        switch (originalMessage.trim().replace(" ", "").toLowerCase()) {
        case "ok":
            result = "labelStatusHealthOk";
            break;
        case "idle":
            result = "labelStateIdle";
            break;
        case "running":
            result = "labelStateRunning";
            break;
        case "waiting":
            result = "labelStateWaiting";
            break;
        case "aborted":
            result = "labelStateIdle";
            break;
        case "unavailable":
            result = "labelStateUnavailable";
            break;
        case "error":
            result = "labelStatusHealthError";
            break;
        case "transmission":
            result = "labelAdminJobNameTransmission";
            break;
        case "inventorycleanup":
            result = "labelAdminJobNameInventoryCleanup";
            break;
        case "scheduledmaintenance":
            result = "labelAdminJobNameScheduledMaintenance";
            break;
        case "inventorysummary":
            result = "labelAdminJobNameInventoryCleanup";
            break;
        case "discoveryschedulemigration":
            result = "labelAdminJobNameDiscoveryScheduleMigration";
            break;
        case "fulldiscovery":
            result = "labelAdminJobNameFullDiscovery";
            break;
        case "canceled":
            result = "labelStatusCanceled";
            break;
        case "unknown":
            result = "labelStatusUnknown";
            break;
        case "active":
            result = "labelOsgiBundleStateActive";
            break;
        case "resolved":
            result = "labelOsgiBundleStateResolved";
            break;
        case "starting":
            result = "labelOsgiBundleStateStarting";
            break;
        }
        return result;
    }

}
