/*
 * Binds a single DrawerMenuItem to a drawer row: it sets a click action that hands the item to the
 * activity's onDrawerItemSelected, sets the row's text, and applies the highlight that the shared
 * Selector reports. Holders built from a DrawerMenuItemView can repaint their selection colors;
 * holders built from any other view, such as dividers and the logo, only track the flag.
 */
package com.elretor.destinations.collectionview.drawer;

import android.support.v4.content.ContextCompat;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.TextView;

import com.elretor.destinations.MainApplication;
import com.elretor.destinations.R;
import com.elretor.destinations.auth.AuthenticationModel;
import com.elretor.destinations.chrome.DrawerMenuItemView;
import com.elretor.destinations.collectionview.CollectionActivity;
import com.elretor.destinations.model.Article;
import com.elretor.destinations.model.Collection;
import com.elretor.destinations.model.ContentElement;
import com.elretor.destinations.model.joins.CollectionElement;

public class DrawerItemHolder extends RecyclerView.ViewHolder
{
   private CollectionActivity _activity;
   /**
    * Remembers the state last applied, so select and deselect repaint only on a change; it
    * survives recycling, which is why every text case below sets it again.
    */
   private boolean _isSelected = false;
   /**
    * Null for divider and logo holders, which makes select and deselect change only the flag.
    */
   private DrawerMenuItemView _itemView;
   private Runnable _navTo;
   private Selector<CollectionElement> _selector;
   private DrawerMenuItem _menuItem;
   
   public DrawerItemHolder(View view, Selector<CollectionElement> selector, CollectionActivity activity)
   {
      super(view);
      _selector = selector;
      _activity = activity;
      _itemView = null;

      MainApplication.getApplication().getApplicationGraph().inject(this);
   }
   
   public DrawerItemHolder(DrawerMenuItemView view, Selector<CollectionElement> selector, CollectionActivity activity)
   {
      super(view);
      _selector = selector;
      _activity = activity;
      _itemView = view;

      MainApplication.getApplication().getApplicationGraph().inject(this);
   }
   
   /**
    * Setup the holder's handler and interaction depending on the type of menu item
    * @param menuItem the drawer menu item to bind
    */
   public void bindMenuItem(final DrawerMenuItem menuItem)
   {
      _menuItem = menuItem;
      // _navTo captures the item bound here, so a click posted before a rebind still navigates to
      // the tapped item.
      _navTo = new Runnable()
      {
         @Override
         public void run()
         {
            // Navigate to content or activity
            _activity.onDrawerItemSelected(menuItem);
         }
      };
      itemView.setOnClickListener(new View.OnClickListener()
      {
         @Override
         public void onClick(View view)
         {
            // Posted rather than run directly, so navigation happens after the click event has
            // finished dispatching.
            itemView.post(_navTo);
         }
      });
      
      // Text cases cast itemView to TextView; these types map to view type 0, whose holders are
      // built from the menu-item layout.
      switch (menuItem.type)
      {
         case TEST_ACTIVITY:
            ((TextView)itemView).setText("Test Activity");
            deselect();
            break;
         case SETTINGS:
            ((TextView)itemView).setText(itemView.getResources().getText(R.string.menu_settings));
            deselect();
            break;
         case MY_PROJECTS:
            // For now, just deselect...
            deselect();
            break;
         case COLLECTION_ELEMENT:
            CollectionElement element = (CollectionElement)menuItem.extra;
            // With a null element the text and highlight are left as the recycled view last had
            // them.
            if (element != null)
            {
               ((TextView)itemView).setText(getContentElementText(element.getContentElement()));
               if (_selector.isSelected(element))
               {
                  select();
               }
               else
               {
                  deselect();
               }
            }
            break;
         case SIGN_IN:
            AuthenticationModel auth = (AuthenticationModel)menuItem.extra;
            
            // Set state and text based on authentication
            if (auth.isSignedIn())
            {
               ((TextView)itemView).setText(itemView.getResources().getText(R.string.menu_sign_out));
            }
            else
            {
               ((TextView)itemView).setText(itemView.getResources().getText(R.string.menu_sign_in));
            }
   
            deselect();
            break;
         default:
            // setOnClickListener above made the view clickable, so divider and logo rows turn that
            // off again here.
            itemView.setClickable(false);
            break;
      }
   }
   
   /**
    * Utility function to the Collection Element's text
    */
   private String getContentElementText(ContentElement content)
   {
      if (content.getShortTitle() != null && ! content.getShortTitle().isEmpty())
         return content.getShortTitle();
      else if (content.getTitle() != null && ! content.getTitle().isEmpty())
         return content.getTitle();
      else if (content instanceof Article)
         return itemView.getResources().getText(R.string.menu_article_fallback).toString();
      else if (content instanceof Collection)
         return itemView.getResources().getText(R.string.menu_collection_fallback).toString();
      
      return "";
   }
   
   public void select()
   {
      if (!_isSelected)
      {
         _isSelected = true;
         if (_itemView != null)
         {
            // The selected background color is passed in as the default for the item view to use.
            _itemView.setSelectedWithDefault(ContextCompat.getColor(itemView.getContext(), R.color.menu_selected_item_background));
         }
      }
   }
   
   public void deselect()
   {
      if (_isSelected)
      {
         _isSelected = false;
         if (_itemView != null)
         {
            _itemView.setDeselectedWithDefault(ContextCompat.getColor(itemView.getContext(), R.color.menu_background));
         }
      }
   }
}
