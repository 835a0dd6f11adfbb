/*
 * Click handler that accepts one friend request, refreshes the request adapter, and closes the
 * adapter's dialog once no pending requests remain.
 */
package com.brivaria.gochat;

import android.view.View;

class AcceptFriendRequestListener implements View.OnClickListener
{
	final FriendListActivity.FriendRequestAdapter adapter;
	private final GtokApplication.FriendRequest request;
	
	AcceptFriendRequestListener( final FriendListActivity.FriendRequestAdapter adapter,
			final GtokApplication.FriendRequest request)
	{
		this.adapter = adapter;
		this.request = request;
	}

	@Override
	public void onClick(View v) {
		GtokApplication.getInstance().onFriendRequestAccepted(request);
		adapter.notifyDataSetChanged();
		// The dialog closes only after the last pending request is handled; nulling mDialog stops
		// a later click from cancelling it again.
		if(GtokApplication.getPendingFriendRequests().size() == 0 && adapter.mDialog != null)
		{
			adapter.mDialog.cancel();
			adapter.mDialog = null;
		}
	}	
}
