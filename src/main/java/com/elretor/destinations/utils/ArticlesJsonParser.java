/*
 * Streams a JSON array of article objects into a list of ArticleDescriptor values, using the
 * injected Jackson JsonFactory. parse walks the top-level array and hands each element to
 * parseArticle. parseArticle reads id and rootPath from the object and the flat fields of its
 * nested metadata object, and passes keyword arrays to _parseStringArray. All three methods share
 * one JsonParser cursor, so each must leave it on the closing token of whatever it consumed.
 */
package com.elretor.destinations.utils;

import com.fasterxml.jackson.core.JsonFactory;
import com.fasterxml.jackson.core.JsonParser;
import com.fasterxml.jackson.core.JsonToken;
import com.elretor.destinations.debug.log.DpsLog;
import com.elretor.destinations.debug.log.DpsLogCategory;
import com.elretor.destinations.model.vo.ArticleDescriptor;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.Date;

import javax.inject.Inject;
import javax.inject.Singleton;

/**
 * Parses a JSON directory of articles 
 */
@Singleton
public class ArticlesJsonParser {
	
	/**
	 * The Jackson JsonFactory
	 */
	@Inject
	JsonFactory _jsonFactory;
	
	/**
	 * Constructor
	 */
	@Inject
	public ArticlesJsonParser(){}
	
	/**
	 * Returns null, not an empty list, when the first token is not START_ARRAY. That includes
	 * empty input, where nextToken yields null, while an empty array [] gives an empty list.
	 */
	public ArrayList<ArticleDescriptor> parse(final InputStream in) throws IOException {
		
		ArrayList<ArticleDescriptor> articleDescriptors = new ArrayList<ArticleDescriptor>();
		
		//Start with an array (the list of articles) parsed with the json factory		
		final JsonParser jp = _jsonFactory.createParser(in);		
		JsonToken current = jp.nextToken();
		if(JsonToken.START_ARRAY != current){
			articleDescriptors = null;
			return articleDescriptors;
		}  
		
		//And parse each article
		while(jp.nextToken() != JsonToken.END_ARRAY){
			// nextToken has just stepped onto the element's START_OBJECT. parseArticle consumes up
			// to its matching END_OBJECT, so the next loop call lands on the following element or
			// on END_ARRAY.
			ArticleDescriptor articleDescriptor = parseArticle(jp);		
			articleDescriptors.add(articleDescriptor);
		}		
		
		return articleDescriptors;		
	}
	
	//Parses a JsonParser for article metadata
	private ArticleDescriptor parseArticle(JsonParser jp) {
		ArticleDescriptor articleDescriptor = new ArticleDescriptor();
		
		try {	
			
			while(JsonToken.END_OBJECT != jp.nextToken()) {
					
				String fieldName = jp.getCurrentName();
				jp.nextToken(); // move to value, or START_OBJECT/START_ARRAY
				
				if ("id".equals(fieldName)) { 
					articleDescriptor.entityId = jp.getText();
					continue;
				}
				
				if ("type".equals(fieldName)){
					continue; // the type is not used
				}
																
				if ("rootPath".equals(fieldName)) {
					articleDescriptor.root = new File(jp.getText());
					continue;
				}
				
				if ("metadata".equals(fieldName)){
					while(jp.nextToken() != JsonToken.END_OBJECT) {
						fieldName = jp.getCurrentName();
						jp.nextToken();
						String value = jp.getText();
						// getText returns the text null for a JSON null, so both a JSON null and
						// the literal string "null" leave the field unset.
						if(value == null || "null".equalsIgnoreCase(value)){							
							continue;
						}
						
						if ("entityName".equals(fieldName)){
							articleDescriptor.name = value;
							continue;
						}
						
						if ("title".equals(fieldName)){
							articleDescriptor.title = value;
							continue;
						}
						
						if ("socialShareUrl".equals(fieldName)){
							articleDescriptor.socialShareUrl = value;
							continue;
						}
						
						if ("modified".equals(fieldName)){
							// The Date(String) constructor throws IllegalArgumentException on text
							// it cannot parse; that is not an IOException, so it escapes both
							// parseArticle and parse.
							articleDescriptor.modified = new Date(value);
							continue;
						}
						
						if ("accessState".equals(fieldName)){
							articleDescriptor.accessState = value;
							continue;
						}
						
						if ("abstract".equals(fieldName)){							
							articleDescriptor.longAbstract = value;
							continue;
						}
						
						if ("hideFromBrowsePage".equals(fieldName)){
							// Boolean.valueOf yields true only for "true" in any letter case; any
							// other text, such as "yes" or "1", becomes false.
							articleDescriptor.hideFromBrowsePage = Boolean.valueOf(value);
							continue;
						}
						
						if ("availabilityDate".equals(fieldName)){
							articleDescriptor.availabilityDate = new Date(value);
							continue;
						}
						
						if ("isAd".equals(fieldName)){
							articleDescriptor.isAd = Boolean.valueOf(value);
							continue;
						}
						
						if ("adType".equals(fieldName)){							
							articleDescriptor.adType = value;
							continue;
						}
						
						if ("shortTitle".equals(fieldName)){							
							articleDescriptor.shortTitle = value;
							continue;
						}
						
						if ("adCategory".equals(fieldName)){							
							articleDescriptor.adCategory = value;
							continue;
						}
						
						if ("category".equals(fieldName)){							
							articleDescriptor.category = value;
							continue;
						}
						
						if ("version".equals(fieldName)){							
							articleDescriptor.version = value;
							continue;
						}
						
						if ("shortAbstract".equals(fieldName)){							
							articleDescriptor.shortAbstract = value;
							continue;
						}
						
						if ("authorUrl".equals(fieldName)){							
							articleDescriptor.authorUrl = value;
							continue;
						}
						
						if ("department".equals(fieldName)){							
							articleDescriptor.department = value;
							continue;
						}
						
						if ("advertiser".equals(fieldName)){							
							articleDescriptor.advertiser = value;
							continue;
						}
						
						if ("articleText".equals(fieldName)){							
							articleDescriptor.articleText = value;
							continue;
						}
						
						if ("importance".equals(fieldName)){							
							articleDescriptor.importance = value;
							continue;
						}
						
						if ("published".equals(fieldName)){
							articleDescriptor.published = new Date(value);
							continue;
						}
						
						if ("author".equals(fieldName)){							
							articleDescriptor.author = value;
							continue;
						}
						
						if ("created".equals(fieldName)){							
							articleDescriptor.created = new Date(value);
							continue;
						}
						
						if ("keywords".equals(fieldName)){							
							// The value token here is START_ARRAY, whose text is "[" and so passes
							// the null check above; _parseStringArray then reads up to the
							// matching END_ARRAY.
							articleDescriptor.keywords = _parseStringArray(jp);
							continue;
						}

						DpsLog.w(DpsLogCategory.PARSING, "Unrecognized field '%s'!", fieldName);                    
						// skipChildren passes over a nested object or array value in full and does
						// nothing for a scalar, which keeps the cursor aligned for the next field
						// name.
						jp.skipChildren();                     
					}
				} else {
					// Any other field's value, objects and arrays included, is skipped whole.
					jp.skipChildren();
				}
			}
			
		} catch(IOException ioe){
			// On a read error the descriptor comes back with whatever fields were filled so far,
			// and parse adds it to the list like any other.
			DpsLog.e(DpsLogCategory.PARSING, ioe, "ArticleJsonParser.parseArticle failed");			
		}
						
		return articleDescriptor;
	}
	
    // Helper method to parse a string array: keywords
    private static ArrayList<String> _parseStringArray(JsonParser jp) throws IOException {
        ArrayList<String> stringList = new ArrayList<String>();
        // Each element's text is added as it stands, so a number 42 is stored as "42" and a JSON
        // null as "null".
        while (jp.nextToken() != JsonToken.END_ARRAY) {
            stringList.add(jp.getText());
        }
        return  stringList;
    }
}
