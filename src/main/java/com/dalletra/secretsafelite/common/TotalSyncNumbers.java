/*
 * Counts the outcome of syncing from a backup: items in it, how many were inserted, updated or
 * untouched, and a limit flag.
 */
package com.dalletra.secretsafelite.common;

public class TotalSyncNumbers {
	public int itemsInBackup;
	public int inserted;
	public int updated;
	public int untouched;
	public boolean limitReached;
	
	public TotalSyncNumbers(int itemsInBackup) {
		this.itemsInBackup = itemsInBackup;
		this.inserted = 0;
		this.updated = 0;
		this.untouched = 0;
		this.limitReached = false;
	}
	
	public int getInsertedAndModified() {
		return this.inserted + this.updated;
	}
}
