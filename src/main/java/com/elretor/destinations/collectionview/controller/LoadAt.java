package com.elretor.destinations.collectionview.controller;

import com.elretor.destinations.collectionview.CollectionContext;
import com.elretor.destinations.model.Collection;
import com.elretor.destinations.model.Publication;
import com.elretor.destinations.model.vo.ArticleDescriptor;

import java.io.Serializable;
import java.util.ArrayList;

/* LoadAt instances describe what the user wants to view. The contained data can then be used
 * to convert the LoadAt into a real path into the drawer, or it can be used for lookups that
 * result in one.
 */

public class LoadAt implements Serializable {
   /**
    * The type decides which of the private fields below are meaningful for a request.
    */
   public enum Type {
      LOAD_VIA_TOP_LEVEL_CONTENT,      // Open via top-level content
      LOAD_VIA_ELEMENT_ID_INDIRECT,    // Open by a collection element ID (potentially within a subgroup)
      LOAD_VIA_ELEMENT_ID_DIRECT,      // Open by a collection element ID of a specific smartlist group
      LOAD_VIA_FIND_ELEMENT,           // Open by a search for a collection element ID
      LOAD_VIA_GET_ENTITY,             // Open by a search for an entity ID
      LOAD_VIA_LOCAL_CACHE,            // Open a publication that's in the local cache
      LOAD_VIA_SIDELOADING,            // Open a sideloaded article or magazine
      LOAD_VIA_PHONEGAP_SERVER,        // Open a collection from a PhoneGap server
      LOAD_VIA_SEARCH,                 // Open the search screen
      LOAD_VIA_SEARCH_RESULT           // Open to search result article
   };

   /**
    * LoadAt is Serializable, so its targets must serialize too. Subclass fields must be
    * serializable as well.
    */
   public static class Target implements Serializable {
      public TargetType type;
      public String     name;

      public Target(TargetType type, String name) {
         this.type = type;
         this.name = name;
      }

      @Override
      public String toString() {
         return "[ " + this.getClass().getSimpleName() + ":" + hashCode() + " type="
               + type + ", name=" + name + " ]";
      }
   }

   public enum TargetType {
      VIEW("view"), ARTICLE("article");
      public final String name;

      TargetType(String name) {
         this.name = name;
      }
   }

   public static class ArticleTarget extends Target {
      public String fragment;

      /**
       * The constructor is package-private, so only this package builds article targets.
       */
      ArticleTarget(String name, String fragment) {
         super(TargetType.ARTICLE, name);

         this.fragment = fragment;
      }
   }

   public static class CollectionTarget extends Target {
      public Collection.OpenTo openTo;

      CollectionTarget(String name, Collection.OpenTo openTo) {
         super(TargetType.VIEW, name);

         this.openTo = openTo;
      }
   }

   /**
    * Without a context, the publication ID and top-level IDs stay null.
    */
   public LoadAt(Type type, Integer collectionElementId) {
      this(type, collectionElementId, null, null, null);
   }

   public LoadAt(Type type, Integer collectionElementId, CollectionContext collectionContext) {
      this(type, collectionElementId, null, null, collectionContext);
   }

   public LoadAt(Type type,
                 Integer collectionElementId,
                 CollectionTarget parentTarget,
                 Target childTarget,
                 CollectionContext collectionContext) {
      _type = type;
      _collectionElementId = collectionElementId;
      _parentTarget = parentTarget;
      _childTarget = childTarget;
      // With a context, the IDs are read from its current publication, which must be a
      // Publication, and from its drawer collection and element.
      _publicationId =
            (collectionContext != null ? ((Publication)collectionContext.getPublication().getCurrent()).getId() : null);
      _topLevelCollectionElementId =
            ((collectionContext != null) ? Integer.valueOf(collectionContext.getDrawerCollectionElement().getId()) : null);
      _topLevelCollectionId =
            ((collectionContext != null) ? collectionContext.getDrawerCollection().getId() : null);
      // Sideloading not used in this context.
      _sideloadDirs = null;
      _searchString = null;
      _articleDescriptors = null;
      _phonegapServer = null;
   }

   public LoadAt(Type type, ArrayList<String> sideloadDirs) {
      _type = type;
      // The non-element constructors store -1 rather than null, so getCollectionElementId never
      // returns null for them.
      _collectionElementId = -1;
      _parentTarget = null;
      _childTarget = null;
      _publicationId = null;
      _topLevelCollectionElementId = null;
      _topLevelCollectionId = null;
      // The list is stored by reference, so later changes by the caller are visible here.
      _sideloadDirs = sideloadDirs;
      _searchString = null;
      _articleDescriptors = null;
      _phonegapServer = null;
   }

   public LoadAt(Type type, String phonegapServer, ArrayList<ArticleDescriptor> articleDescriptors) {
      _type = type;
      _collectionElementId = -1;
      _parentTarget = null;
      _childTarget = null;
      _publicationId = null;
      _topLevelCollectionElementId = null;
      _topLevelCollectionId = null;
      _sideloadDirs = null;
      _searchString = null;
      _phonegapServer = phonegapServer;
      _articleDescriptors = articleDescriptors;
   }

   public LoadAt(Type type, String searchString, Target childTarget) {
      _type = type;
      _collectionElementId = -1;
      _parentTarget = null;
      _childTarget = childTarget;
      _publicationId = null;
      _topLevelCollectionElementId = null;
      _topLevelCollectionId = null;
      _sideloadDirs = null;
      _searchString = searchString;
      _articleDescriptors = null;
      _phonegapServer = null;
   }

   public Type getType() {
      return _type;
   }

   /**
    * Most getters are package-private, so only code in this package reads the navigation details.
    */
   Integer getCollectionElementId() {
      return _collectionElementId;
   }

   CollectionTarget getParentTarget() {
      return _parentTarget;
   }

   Target getChildTarget() {
      return _childTarget;
   }

   public String getPublicationId() {
      return _publicationId;
   }

   Integer getTopLevelCollectionElementId() {
      return _topLevelCollectionElementId;
   }

   ArrayList<String> getSideloadDirs() {
      return _sideloadDirs;
   }

   String getPhonegapServer() {
      return _phonegapServer;
   }

   ArrayList<ArticleDescriptor> getArticleDescriptors() {
      return _articleDescriptors;
   }

   String getSearchString() {
      return _searchString;
   }

   // The only mutator; updates the element ID once it is known.
   void setCollectionElementId(Integer newId) {
      _collectionElementId = newId;
   }

   @Override
   public String toString() {
      // This string leaves out the sideload directories, the PhoneGap server and the article
      // descriptors.
      return "[ " + this.getClass().getSimpleName() + ":" + hashCode() + ", type=" + _type +
             ", collectionElementId=" + _collectionElementId +
             ", parentTarget=" + _parentTarget +
             ", childTarget=" + _childTarget +
             ", publicationId=" + _publicationId +
             ", topLevelCollectionId=" + _topLevelCollectionId +
             ", topLevelCollectionElementId=" + _topLevelCollectionElementId +
             ", searchString=" + _searchString + " ]";
   }

   // Private data which is used to define where in the navigation hierarchy we wish to go.
   // Type field used to determine which of the following fields are in use.
   private final Type                        _type;

   // Element or collection ID.
   private Integer                           _collectionElementId;
   /**
    * _collectionElementId is the only field that is not final, because setCollectionElementId
    * changes it.
    */
   private final CollectionTarget            _parentTarget;
   private final Target                      _childTarget;
   private final String                      _publicationId;
   private final Integer                     _topLevelCollectionElementId;
   private final String                      _topLevelCollectionId;
   private final ArrayList<String>           _sideloadDirs;
   private final String                      _searchString;
   private final ArrayList<ArticleDescriptor> _articleDescriptors;
   private final String                      _phonegapServer;
}
