package com.selravo.notfall.alarm;

/**
 * Receives the migration result. DatabaseMigrator always passes null as reason.
 */
public interface MigrationCallback {
	
	/**
	 * Gets notified when the migration process has finished.
	 * 
	 * @param success true if migration has been success, false if not
	 * @param reason a failure code
	 */
	public void onMigrationFinished(boolean success, Integer reason);
}
