/*
 * Abstract base for publishable content that adds titles, abstracts, keywords, product ids,
 * department and category, author, ad details, a share URL, a sort value and an availability date
 * to the entity fields; every one of these starts null.
 */
package com.elretor.destinations.model.vo;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;

public abstract class ContentDescriptor extends EntityDescriptor {
    // Native fields
    public String title = null;
    public String shortTitle = null;
    public String longAbstract = null;
    public String shortAbstract = null;
    public ArrayList<String> keywords = null;
    public List<String> productIds = null;
    public String department = null;
    public String category = null;
    public String author = null;
    public String authorUrl = null;
    public Boolean isAd = null;
    public String adType = null;
    public String adCategory = null;
    public String advertiser = null;
    public String importance = null;
    public String socialShareUrl = null;

    public String sortValue = null;
    public Date availabilityDate = null;

}
