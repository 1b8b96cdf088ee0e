package com.pelveto.pelveto.httpRequests;

/**
 * Klasse beinhaltet alle moeglichen in einer URL vorkommenden Komponenten,
 * daher muessen evtl. nicht alle gesetzt werden.
 */
public class UrlComponents {

	public String language1;
	public String language2;
    public String dictionary;
	public String word;
	public String wordType;
	public String host;
	public Boolean autoCompletion;
	public String mainWord;

	/**
	 * The argument order differs from the field order: the dictionary comes sixth, after the host.
	 */
	public UrlComponents(String inLanguage1,
						 String inLanguage2,
						 String inWord,
						 String inWordType,
						 String inHost,
						 String inDictionary,
						 Boolean inAutoCompletion,
						 String inMainWord) {
		language1 = inLanguage1;
		language2 = inLanguage2;
        dictionary = inDictionary;
		word = inWord;
		wordType = inWordType;
		host = inHost;
		autoCompletion = inAutoCompletion;
		mainWord = inMainWord;
	}

	/**
	 * Tests, if Host is set to "127.0.0.1" or "localhost"
	 * @return Boolean true or false
	 */
	public Boolean isLocal() {
		// A missing host counts as local.
		if(host == null) {
			return true;
		}
		else if (host.equalsIgnoreCase("127.0.0.1")|host.equalsIgnoreCase("localhost")) {
			return true;
		}
		return false;
	}
}
