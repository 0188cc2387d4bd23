/*
 * Holds one surf's sync reply, keyed by local and watch IDs, and turns the server's action text
 * into a SyncAction.
 */
package com.talviren.search.custom_objects;

public class SurfSyncResponseSummary {
	public enum SyncAction {
		SYNC_ACTION_NO_ACTION_REQUIRED,
		SYNC_ACTION_UPLOAD_REQUIRED
	}
	
	public String localID;
	public String watchSurfID;
	public String action;
	public SyncAction syncAction;
	
	/**
	 * action must not be null; only the exact, case-sensitive "UPLOAD" gives UPLOAD_REQUIRED, and
	 * any other text, such as "upload" or "", gives NO_ACTION_REQUIRED.
	 */
	public SyncAction syncActionForResponse() {
		SyncAction requiredAction;
		if (this.action.equals("UPLOAD")) {
			requiredAction = SyncAction.SYNC_ACTION_UPLOAD_REQUIRED;
		} else {
			requiredAction = SyncAction.SYNC_ACTION_NO_ACTION_REQUIRED;
		}
		return requiredAction;
	}
}
