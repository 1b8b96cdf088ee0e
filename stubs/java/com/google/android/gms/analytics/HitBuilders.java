// Stand-in for Google Analytics' HitBuilders (not served here): builds the hit as a parameter map.
package com.google.android.gms.analytics;

import java.util.HashMap;
import java.util.Map;

public class HitBuilders {

	public static class ScreenViewBuilder {
		public Map<String, String> build() {
			Map<String, String> theHit = new HashMap<>();
			// These keys lack the leading & of the Google Analytics keys ("&t", "&ec", "&ea").
			theHit.put("t", "screenview");
			return theHit;
		}
	}

	public static class EventBuilder {
		private final Map<String, String> hit = new HashMap<>();

		public EventBuilder setCategory(String inCategory) {
			hit.put("ec", inCategory);
			return this;
		}

		public EventBuilder setAction(String inAction) {
			hit.put("ea", inAction);
			return this;
		}

		public Map<String, String> build() {
			Map<String, String> theHit = new HashMap<>(hit);
			theHit.put("t", "event");
			return theHit;
		}
	}
}
