// Stand-in for Google App Indexing's Thing (not served here): the indexed object's name, description and URL.
package com.google.android.gms.appindexing;

import android.net.Uri;

public class Thing {

	private final String name;
	private final String description;
	private final Uri url;

	private Thing(Builder inBuilder) {
		name = inBuilder.name;
		description = inBuilder.description;
		url = inBuilder.url;
	}

	@Override
	public String toString() {
		return "Thing{name=" + name + ", description=" + description + ", url=" + url + "}";
	}

	public static class Builder {
		private String name;
		private String description;
		private Uri url;

		public Builder setName(String inName) {
			name = inName;
			return this;
		}

		public Builder setDescription(String inDescription) {
			description = inDescription;
			return this;
		}

		public Builder setUrl(Uri inUrl) {
			url = inUrl;
			return this;
		}

		public Thing build() {
			return new Thing(this);
		}
	}
}
