/*
 * Builds an Article through the application's EntityFactory and checks how
 * ReplacementTokenParser.parseTokenString fills a template from it. Known tokens take the
 * article's values, unknown or unset ones leave nothing, and a null template gives an empty
 * string.
 */
package com.elretor.destinations.browseview.utils;

import static org.junit.Assert.assertEquals;

import com.elretor.destinations.MainApplication;
import com.elretor.destinations.model.Article;
import com.elretor.destinations.model.factory.EntityFactory;
import com.elretor.destinations.model.vo.ArticleDescriptor;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/**
 * The {{token}} text of card template fields, filled from the card's content element.
 */
@RunWith(RobolectricTestRunner.class)
public class ReplacementTokenParserTest {

    @Test
    public void tokensAreReplacedByContentValuesAndUnknownOnesVanish() {
        EntityFactory factory = MainApplication.getApplication().getApplicationGraph().get(EntityFactory.class);
        ArticleDescriptor desc = new ArticleDescriptor();
        desc.selfHref = "/article/tokens";
        desc.name = "tokens";
        desc.version = "7";
        desc.title = "Alpine $ Lakes";
        desc.author = "Ann";
        Article article = factory.getOrCreateArticle(desc);

        // The value's "$" must come through unchanged. "{{ Author }}" must still resolve to the
        // author, so token names are matched regardless of the spaces inside the braces and of
        // their case.
        assertEquals("Alpine $ Lakes by Ann",
                ReplacementTokenParser.parseTokenString("{{title}} by {{ Author }}", article, MainApplication.getAppContext()));
        // ImageCardView feeds this one to Integer.parseInt.
        assertEquals("7", ReplacementTokenParser.parseTokenString("{{version}}", article, MainApplication.getAppContext()));
        // "nope" names no field and category was never set on the descriptor, so both tokens
        // become empty and only the brackets remain.
        assertEquals("[]", ReplacementTokenParser.parseTokenString("[{{nope}}{{category}}]", article, MainApplication.getAppContext()));
        // A null template yields "" rather than null, so callers can use the result directly.
        assertEquals("", ReplacementTokenParser.parseTokenString(null, article, MainApplication.getAppContext()));
    }
}
