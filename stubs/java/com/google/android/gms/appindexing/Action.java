// Stand-in for Google App Indexing's Action (not served here): an action type on an object with a status.
package com.google.android.gms.appindexing;

public class Action {

	private final String type;
	private final Thing object;
	private final String actionStatus;

	private Action(Builder inBuilder) {
		type = inBuilder.type;
		object = inBuilder.object;
		actionStatus = inBuilder.actionStatus;
	}

	@Override
	public String toString() {
		return "Action{type=" + type + ", object=" + object + ", status=" + actionStatus + "}";
	}

	public static class Builder {
		private final String type;
		private Thing object;
		private String actionStatus;

		public Builder(String inType) {
			type = inType;
		}

		public Builder setObject(Thing inObject) {
			object = inObject;
			return this;
		}

		public Builder setActionStatus(String inActionStatus) {
			actionStatus = inActionStatus;
			return this;
		}

		public Action build() {
			return new Action(this);
		}
	}
}
