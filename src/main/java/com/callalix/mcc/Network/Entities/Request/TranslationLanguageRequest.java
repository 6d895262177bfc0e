package com.callalix.mcc.Network.Entities.Request;

/**
 * Asks for the texts of one language, by its name (e.g. "en").
 */
public class TranslationLanguageRequest {

    String languageName;

    public TranslationLanguageRequest(String languageName) {
        this.languageName = languageName;
    }
}
