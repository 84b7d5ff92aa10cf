// Stand-in for the engine's kinds of autofill suggestions.
package com.teamdev.jxbrowser.suggestions;

/**
 * What an autofill pop-up suggests.
 */
public enum SuggestionsPopupType {
    AUTOCOMPLETE,
    PASSWORDS,
    ADDRESSES,
    CREDIT_CARDS
}
