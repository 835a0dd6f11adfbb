/*
 * Click handler that blocks one friend request, refreshes the request adapter, and closes the
 * adapter's dialog once no pending requests remain.
 */
package com.brivaria.gochat;

import android.view.View;

class BlockFriendRequestListener implements View.OnClickListener
{
	final FriendListActivity.FriendRequestAdapter adapter;
	private final GtokApplication.FriendRequest request;
	
	BlockFriendRequestListener( final FriendListActivity.FriendRequestAdapter adapter,
			final GtokApplication.FriendRequest request)
	{
		this.adapter = adapter;
		this.request = request;
	}
	@Override
	public void onClick(View v) {
		GtokApplication.getInstance().onFriendRequestBlocked(request);
		adapter.notifyDataSetChanged();
		// The count is read after blocking, so the request just handled no longer counts; mDialog
		// is nulled so it is cancelled once.
		if(GtokApplication.getPendingFriendRequests().size() == 0 && adapter.mDialog != null)
		{
			adapter.mDialog.cancel();
			adapter.mDialog = null;
		}
	}
}
