package com.pelveto.pelveto;

import android.app.DownloadManager;
import android.database.Cursor;
import android.database.CursorWrapper;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowDownloadManager;

/**
 * Robolectric's DownloadManager cursor lacks isAfterLast, which the app's download status loop uses:
 * this shadow (registered in robolectric.properties) answers it from the cursor's position.
 */
@Implements(DownloadManager.class)
public class DownloadManagerShadow extends ShadowDownloadManager {

	@Implementation
	@Override
	protected Cursor query(DownloadManager.Query inQuery) {
		return new CursorWrapper(super.query(inQuery)) {
			@Override
			public boolean isAfterLast() {
				return getCount() == 0 || getPosition() >= getCount();
			}
		};
	}
}
