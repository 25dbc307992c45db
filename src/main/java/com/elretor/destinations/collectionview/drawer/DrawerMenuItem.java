package com.elretor.destinations.collectionview.drawer;

/**
 * Immutable row descriptor. extra holds a CollectionElement, an AuthenticationModel or the logo
 * href, depending on type, and is null otherwise.
 */
public class DrawerMenuItem
{
   public enum ItemType
   {
      BRANDING_IMAGE,
      COLLECTION_ELEMENT,
      SIGN_IN,
      SETTINGS,
      MY_PROJECTS,
      DIVIDER,
      TEST_ACTIVITY,
   }

   public final ItemType type;
   public final Object extra;

   public DrawerMenuItem(ItemType t, Object e)
   {
      type = t;
      extra = e;
   }

   public DrawerMenuItem(ItemType t)
   {
      type = t;
      extra = null;
   }
}
