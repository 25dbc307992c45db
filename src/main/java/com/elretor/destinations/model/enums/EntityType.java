/*
 * Names the kinds of content entity and translates between three forms: the camel-case key each
 * constant carries, a class-style name from toString, and the Java class of an Entity instance.
 * parse(String) matches the stored key exactly and also accepts "collection" for VIEW.
 * toEdsIdString folds filtered collections into "view", while every other type reuses toString.
 */
package com.elretor.destinations.model.enums;

import com.elretor.destinations.model.Article;
import com.elretor.destinations.model.Banner;
import com.elretor.destinations.model.CardTemplate;
import com.elretor.destinations.model.Collection;
import com.elretor.destinations.model.DynamicBanner;
import com.elretor.destinations.model.Entity;
import com.elretor.destinations.model.FilteredCollection;
import com.elretor.destinations.model.Layout;
import com.elretor.destinations.model.Publication;
import com.elretor.destinations.model.SharedResource;

public enum EntityType {
  VIEW("view"),
  CARD_TEMPLATE("cardTemplate"),
  LAYOUT("layout"),
  ARTICLE("article"),
  BANNER("banner"),
  DYNAMIC_BANNER("dynamicBanner"),
  PUBLICATION("publication"),
  SHARED_RESOURCE("sharedResource"),
  FILTERED_COLLECTION("filteredCollection");

  /**
   * Camel-case key that parse(String) matches case-sensitively; toString ignores it and returns
   * the class-style name instead.
   */
  private String _value;

  EntityType(String value) {
    _value = value;
  }

  /**
   * @return the entity type's class-style name
   */
  @Override
  public String toString() {
    // VIEW renders as "Collection", so toString and parse(String) do not round-trip:
    // parse("Collection") returns null because the match is case-sensitive.
    return (this == EntityType.VIEW
        ? "Collection"
        : (this == EntityType.CARD_TEMPLATE
            ? "CardTemplate"
            : (this == EntityType.LAYOUT
                ? "Layout"
                : (this == EntityType.ARTICLE
                    ? "Article"
                    : (this == EntityType.BANNER
                        ? "Banner"
                        : (this == EntityType.DYNAMIC_BANNER
                            ? "DynamicBanner"
                            : (this == EntityType.PUBLICATION
                                ? "Publication"
                                : (this == EntityType.SHARED_RESOURCE
                                    ? "SharedResource"
                                    : (this == EntityType.FILTERED_COLLECTION
                                        ? "FilteredCollection"
                                        : null)))))))));
  }

  /**
   * Collections and filtered collections both map to "view"; all other types use their
   * {@link #toString()} value.
   *
   * @return the entity type string used as the EDS id type
   */
  public String toEdsIdString() {
    // Example: FILTERED_COLLECTION gives "view", and BANNER gives the capitalised "Banner", not
    // its stored key "banner".
    return (this == EntityType.VIEW || this == FILTERED_COLLECTION) ? "view" : this.toString();
  }

  public static EntityType parse(String value) {
    // Constants are scanned in declaration order with a case-sensitive equals, so "Article" or
    // null finds no match here.
    for (EntityType entityType : EntityType.values()) {
      if (entityType._value.equals(value)) {
        return entityType;
      }
    }

    // The alias is checked only after the scan fails, so "collection" maps to VIEW even though
    // VIEW's stored key is "view".
    if ("collection".equals(value)) {
      return VIEW;
    }

    return null;
  }

  /**
   * Fetches the entity type for an entity instance
   *
   * @param entityInstance the entity instance
   * @return the entity type; null if not a recognized type
   */
  public static EntityType parse(Entity entityInstance) {
    // FilteredCollection is tested before Collection, so an instance that passes both checks
    // resolves to FILTERED_COLLECTION; a null instance fails every instanceof and returns null.
    return (entityInstance instanceof Article
        ? ARTICLE
        : (entityInstance instanceof FilteredCollection
            ? FILTERED_COLLECTION
            : (entityInstance instanceof Collection
                ? VIEW
                : (entityInstance instanceof CardTemplate
                    ? CARD_TEMPLATE
                    : (entityInstance instanceof Layout
                        ? LAYOUT
                        : (entityInstance instanceof Banner
                            ? BANNER
                            : (entityInstance instanceof DynamicBanner
                                ? DYNAMIC_BANNER
                                : (entityInstance instanceof Publication
                                    ? PUBLICATION
                                    : (entityInstance instanceof SharedResource
                                        ? SHARED_RESOURCE
                                        : null)))))))));
  }
}
