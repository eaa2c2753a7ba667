/*
 * Holds the state and progress broadcasts shared by the sync engines. A set records which account
 * ids are syncing, through startSync and endSync. syncAccount records the account whose id is
 * attached to progress and finish broadcasts. reportSyncStatus sends a progress broadcast if any
 * id is syncing and a finish broadcast otherwise.
 */
package net.ixsaza.pi3.sync.net;

import android.content.Context;
import android.content.Intent;

import java.util.HashSet;

import net.ixsaza.pi3contract.model.SyncAccount;

public class BaseSyncEngine {

	public Context mCtx;
	public HashSet<Long> mIsSyncing;

	public SyncAccount mAccount;

	public BaseSyncEngine(Context ctx) {
		// Keeps the application context, which stays valid for as long as the engine is cached.
		mCtx = ctx.getApplicationContext();
		mIsSyncing = new HashSet<Long>();
	}

	public void syncAccount(SyncAccount account) {
		mAccount = account;
	}

	public boolean isSyncing() {
		return mIsSyncing.size() != 0;
	}

	public boolean isSyncing(long accountId) {
		return mIsSyncing.contains(accountId);
	}

	public void startSync(long accountId) {
		// A set holds each id once, so starting the same account twice leaves one entry, and a
		// single endSync clears it.
		if(!mIsSyncing.contains(accountId)) mIsSyncing.add(accountId);
	}

	public void endSync(long accountId) {
		if(mIsSyncing.contains(accountId)) mIsSyncing.remove(accountId);
	}

	public void reportSyncStatus() {
		// The check covers any syncing id, not only mAccount's, yet the broadcast always carries
		// mAccount's id with zero message, index and total.
		if(isSyncing()) reportProgress(0,0,0);
		else reportFinish();
	}

	public void reportProgress(int textId, int cur, int max) {
		// Nothing is sent until syncAccount has set an account.
		if(mAccount == null) return;
		Intent intent = new Intent(SyncService.ACTION_REPORT_PROGRESS);
		intent.putExtra("accountId", mAccount.mId);
		intent.putExtra("messageId", textId);
		intent.putExtra("index", cur);
		intent.putExtra("total", max);
		mCtx.sendBroadcast(intent);
	}

	public void reportFinish() {
		if(mAccount == null) return;
		Intent intent = new Intent(SyncService.ACTION_REPORT_FINISH);
		intent.putExtra("accountId", mAccount.mId);
		mCtx.sendBroadcast(intent);
	}

	/**
	 * Unlike the other reports, this one carries no account id and has no account check, so it is
	 * sent even before any account is set.
	 */
	public void reportError(int textId) {
		Intent intent = new Intent(SyncService.ACTION_REPORT_ERROR);
		intent.putExtra("messageId", textId);
		mCtx.sendBroadcast(intent);
	}

}
