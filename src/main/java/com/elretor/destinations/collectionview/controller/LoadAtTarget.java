package com.elretor.destinations.collectionview.controller;

/**
 * A light-weight pairing of a {@link LoadAt.Type} with a {@link LoadAt.Target}.
 */
public class LoadAtTarget {

   public final LoadAt.Type   type;
   public final LoadAt.Target target;

   /**
    * Neither argument is checked, so either field may be null.
    */
   public LoadAtTarget(LoadAt.Type type, LoadAt.Target target) {
      this.type = type;
      this.target = target;
   }
}
