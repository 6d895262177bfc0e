package com.talsatix.crs.Models;

import java.util.ArrayList;

/**
 * The languages offered to the user, stored as JSON by AppUtils.saveLanguages_list.
 */
public class LanguagesResult {
    ArrayList<LanguageItem> languages;
}
