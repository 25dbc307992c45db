package com.elretor.destinations.collectionview.drawer;

/**
 * One drawer row: a type plus an optional payload that the adapter and holders read.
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
   /**
    * A CollectionElement for COLLECTION_ELEMENT, the AuthenticationModel for SIGN_IN, the logo
    * href for BRANDING_IMAGE, and null for the other types.
    */
   public final Object extra;

   public DrawerMenuItem(ItemType type, Object extra)
   {
      this.type = type;
      this.extra = extra;
   }

   public DrawerMenuItem(ItemType type)
   {
      this.type = type;
      extra = null;
   }
}
