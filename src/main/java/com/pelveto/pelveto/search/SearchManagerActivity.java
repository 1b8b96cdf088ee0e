/*
 * Declares four methods for implementers to provide; no state here.
 */
package com.pelveto.pelveto.search;

public interface SearchManagerActivity {
    void startVoiceSearchIntent();

    void refresh();

    void changeDictionary(final String inDict);

    boolean usingSwiftKey();
}
