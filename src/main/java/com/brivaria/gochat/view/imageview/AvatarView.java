/*
 * Image view that shows a person's avatar, optionally with rounded corners, and refreshes it as
 * the person reports changes through java.util Observer; for a group, its members report changes
 * too. setOwner registers the view as an observer and starts a load, and reset unregisters it.
 * load uses the host's in-memory avatar when present and otherwise asks the application's avatar
 * helper to fetch one on a thread for this view. Observer updates either carry a ready bitmap or
 * trigger a reload.
 */
package com.brivaria.gochat.view.imageview;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;
import android.widget.ImageView;

import com.brivaria.gochat.GtokApplication;
import com.brivaria.gochat.R;
import com.brivaria.gochat.contact.Group;
import com.brivaria.gochat.contact.Person;
import com.brivaria.gochat.update.GroupUpdate;
import com.brivaria.tools.ImageHelper;

import java.util.Observable;
import java.util.Observer;

public class AvatarView extends ImageView implements Observer {
	private boolean mRounded;
	public Person owner;

	public AvatarView(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	public AvatarView(Context context) {
		super(context);
	}

	public void setOwner(Person person, boolean rounded) {
		if (person == null) {
			reset();
		} else {
			mRounded = rounded;
			// A different previous owner is unregistered first. The same owner returns early so
			// observers are not added twice, although the rounded flag has already been updated.
			if (owner != person && owner != null) {
				reset();
			} else if (owner == person) {
				return;
			}

			owner = person;

			if (owner instanceof Group) {
				((Group) owner).startObserve(this);
				((Group) owner).startObserveMembers(this);
			}

			owner.addObserver(this);

			load();
		}

	}

	public void load(Person person) {
		if (person != null) {
			if (person.isHost()) {
				Bitmap avatar = person.getAvatar();
				if (avatar != null) {
					setImageBitmap(avatar);
					return;
				}
			}
			try {
				GtokApplication.getInstance().avatarHelper.fetchDrawableOnThread(person, this);
			} catch (Exception e) {
				e.printStackTrace();
			}
		}
	}

	public void load() {
		load(owner);
	}

	public void update(Observable observable, Object data) {
		if (data != null) {
			if (data instanceof Bitmap) {
				setImageBitmap((Bitmap) data);
				return;
			} else if (data instanceof GroupUpdate){
				GroupUpdate update = (GroupUpdate) data;
				if(update.event == GroupUpdate.REMOVE){
					update.contact.deleteObserver(this);
				}else {
					update.contact.addObserver(this);
				}
			}
		}
		load();
	}

	public void reset() {
		if (owner != null) {
			owner.deleteObserver(this);
			if (owner instanceof Group) {
				Group group = (Group) owner;
				group.stopObserveMembers(this);
				group.stopObserve(this);
			}
			owner = null;
		}
	}

	/**
	 * Both this and setImageDrawable apply the rounding, so bitmaps and drawables set either way
	 * honour mRounded.
	 */
	public void setImageBitmap(Bitmap bm) {
		super.setImageBitmap(mRounded ? ImageHelper.getRoundedCornerBitmap(bm, getResources()
				.getDimensionPixelOffset(R.dimen.corner_radius_avatar_options)) : bm);
	}

	public void setImageDrawable(Drawable drawable) {
		if (mRounded) {
			// When rounded, assumes a BitmapDrawable; any other drawable type makes this cast
			// throw.
			Bitmap bm = ((BitmapDrawable) drawable).getBitmap();
			bm = ImageHelper.getRoundedCornerBitmap(bm, getResources()
					.getDimensionPixelOffset(R.dimen.corner_radius_avatar_options));
			drawable = new BitmapDrawable(getResources(), bm);
		}

		super.setImageDrawable(drawable);
	}
}
