/*
 * Contract for a screen with a pop-up row menu: it gets and sets the menu view, its container and
 * the last row clicked.
 */
package com.brivaria.gochat.adapter;

import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageButton;

import com.brivaria.gochat.view.FrameAvatarView;

public interface MenuContainer {

   public View getMenu();

   public ViewGroup getContainer();

   public View getLastViewRowClicked();

   public void setMenu(View layout);

   public void setContainer(ViewGroup layout);

   public void setLastViewRowClicked(View lastRow);

   /**
    * Holds one menu row's avatar and button views, kept together for use as a view tag.
    */
   public static class MenuTag {
      FrameAvatarView avatar;
      ImageButton favorite;
      ImageButton openChat;
      ImageButton edit;
      ImageButton mute;
   }

}
