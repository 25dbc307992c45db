/*
 * Turns JSON documents from the entity delivery service into descriptor objects. Each public parse
 * method reads the whole stream with readDocument, which uses readValue to build a tree of
 * LinkedHashMaps, lists, strings, Longs, Doubles and Booleans, then hands the root map to the
 * matching to* converter. The converters build on each other: readEntity fills the shared envelope
 * and links, readContent and readDynamicContent add content metadata, and collections, layouts and
 * elements pages recurse into nested elements, layouts, card templates, articles and banners. The
 * get* helpers coerce loosely typed members and turn type mismatches into
 * EntityDeliveryServiceParserException. The only shared state is the injected JsonFactory, which
 * must be set before any parse call.
 */
package com.elretor.destinations.utils;

import com.fasterxml.jackson.core.JsonFactory;
import com.fasterxml.jackson.core.JsonParser;
import com.fasterxml.jackson.core.JsonToken;
import com.elretor.destinations.articlemodel.LayoutType;
import com.elretor.destinations.debug.log.DpsLog;
import com.elretor.destinations.debug.log.DpsLogCategory;
import com.elretor.destinations.model.CardTemplate;
import com.elretor.destinations.model.vo.ArticleDescriptor;
import com.elretor.destinations.model.vo.BannerDescriptor;
import com.elretor.destinations.model.vo.CardTemplateDescriptor;
import com.elretor.destinations.model.vo.CollectionDescriptor;
import com.elretor.destinations.model.vo.ContentDescriptor;
import com.elretor.destinations.model.vo.DownSamplesLinkDescriptor;
import com.elretor.destinations.model.vo.DynamicBannerDescriptor;
import com.elretor.destinations.model.vo.DynamicContentDescriptor;
import com.elretor.destinations.model.vo.ElementsDescriptor;
import com.elretor.destinations.model.vo.EntityDescriptor;
import com.elretor.destinations.model.vo.IslandDescriptor;
import com.elretor.destinations.model.vo.LayoutDescriptor;
import com.elretor.destinations.model.vo.LinkDescriptor;
import com.elretor.destinations.model.vo.PublicationDescriptor;

import java.io.IOException;
import java.io.InputStream;
import java.text.ParseException;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import javax.inject.Inject;
import javax.inject.Singleton;

/**
 * Parses the JSON documents of the entity delivery service (publication, view, elements page,
 * layout, card template, article, banner, dynamic banner, product ids) into the descriptors of
 * model/vo. Every entity document shares one envelope (entityId, entityName, version, dates,
 * content metadata and a "_links" object); the type specific members are read on top of it.
 * <p/>
 * A document that is not JSON, not an object, or holds a value of the wrong kind fails with an
 * {@link EntityDeliveryServiceParserException}. Parsed entities always have a non-null links map.
 */
@Singleton
public class EntityDeliveryServiceParser {

	/**
	 * The Jackson JsonFactory
	 */
	@Inject
	JsonFactory _jsonFactory;

	/**
	 * Constructor
	 */
	@Inject
	public EntityDeliveryServiceParser() {}

	/**
	 * Like the parse methods below, this also fails for a null stream or for any content after the
	 * root object, and wraps stream and syntax errors in the same exception.
	 */
	public PublicationDescriptor parsePublication(InputStream in) throws EntityDeliveryServiceParserException {
		return toPublication(readDocument(in));
	}

	/**
	 * The root is read as a view, so any embedded elements page, layout and card templates are
	 * parsed along with it.
	 */
	public CollectionDescriptor parseCollection(InputStream in) throws EntityDeliveryServiceParserException {
		return toCollection(readDocument(in));
	}

	/**
	 * Fails when the page has no elements array, while elements of an unrecognised type are only
	 * logged and dropped.
	 */
	public ElementsDescriptor parseElements(InputStream in) throws EntityDeliveryServiceParserException {
		return toElements(readDocument(in));
	}

	public LayoutDescriptor parseLayout(InputStream in) throws EntityDeliveryServiceParserException {
		return toLayout(readDocument(in));
	}

	public CardTemplateDescriptor parseCardTemplate(InputStream in) throws EntityDeliveryServiceParserException {
		return toCardTemplate(readDocument(in));
	}

	/**
	 * A layoutPolicy that LayoutType does not know fails the whole parse.
	 */
	public ArticleDescriptor parseArticle(InputStream in) throws EntityDeliveryServiceParserException {
		return toArticle(readDocument(in));
	}

	public BannerDescriptor parseBanner(InputStream in) throws EntityDeliveryServiceParserException {
		return toBanner(readDocument(in));
	}

	public DynamicBannerDescriptor parseDynamicBanner(InputStream in) throws EntityDeliveryServiceParserException {
		return toDynamicBanner(readDocument(in));
	}

	/**
	 * Reads {"productIds": [...]} or a bare array of product ids.
	 */
	public List<String> parseProductIds(InputStream in) throws IOException {
		// Only the first JSON value is read, and errors reach the caller as plain IOException
		// rather than the parser exception.
		final JsonParser jp = _jsonFactory.createParser(in);
		try {
			// An empty stream gives a null first token, which readValue rejects.
			Object value = readValue(jp, jp.nextToken());
			if (value instanceof Map) {
				// For an object only its productIds member counts; if it is missing, value becomes
				// null and the check below fails.
				value = ((Map<?, ?>) value).get("productIds");
			}
			if (!(value instanceof List)) {
				throw new IOException("Product ids response holds no productIds array");
			}
			List<String> productIds = new ArrayList<>();
			for (Object productId : (List<?>) value) {
				// Null entries are skipped, and numbers go through toString, so 12 becomes "12"
				// but 12.0 becomes "12.0".
				if (productId != null) {
					productIds.add(productId.toString());
				}
			}
			return productIds;
		} finally {
			// Closed in finally so the parser is released even when the value is rejected.
			jp.close();
		}
	}

	/**
	 * Builds a shell layout descriptor from a view's "layout" link: the href is its self href, and
	 * the link members entityId, entityName and version identify it.
	 */
	public LayoutDescriptor linkToLayoutDescriptor(LinkDescriptor layoutLink) {
		LayoutDescriptor layoutDescriptor = new LayoutDescriptor();
		// Marked as a shell because only the link's identity members and href are filled; every
		// other layout member keeps its default.
		layoutDescriptor.isShell = true;
		layoutDescriptor.selfHref = layoutLink.href;
		// An empty map keeps the rule that links is never null, which readEntity otherwise
		// provides.
		layoutDescriptor.links = new HashMap<>();
		// Without otherData, the identity fields stay null and only selfHref is set.
		if (layoutLink.otherData != null) {
			layoutDescriptor.entityId = asString(layoutLink.otherData.get("entityId"));
			layoutDescriptor.name = asString(layoutLink.otherData.get("entityName"));
			layoutDescriptor.version = asString(layoutLink.otherData.get("version"));
			// publicationId is copied as well when the link carries it.
			layoutDescriptor.publicationId = asString(layoutLink.otherData.get("publicationId"));
		}
		return layoutDescriptor;
	}

	/**
	 * Turns the edge auth expiry (seconds since the epoch on the server's clock) into a local
	 * timestamp and a duration, both in seconds: the token lives from the request time for as long
	 * as the server says it still has left at the time of its response. Without a response date
	 * the request time stands in for it. A null expiry leaves the descriptor unchanged.
	 */
	public void convertEdgeAuthTokenExpirationToTimestampAndDuration(EntityDescriptor desc, long requestTimestampMillis,
			long responseTimestampMillis) {
		if (desc.edgeAuthTokenExpiration == null) {
			return;
		}

		// Example: expiry 10,000 s, request at 9,000,500 ms and response at 9,400,000 ms give
		// serverNow 9,400 s, timestamp 9,000 s (integer division drops the 500 ms) and duration
		// 600 s. A response time of zero or less counts as missing. An expiry already past gives a
		// negative duration.
		long serverNowSeconds = (responseTimestampMillis > 0 ? responseTimestampMillis : requestTimestampMillis) / 1000;
		desc.edgeAuthTokenTimestamp = requestTimestampMillis / 1000;
		desc.edgeAuthTokenDuration = desc.edgeAuthTokenExpiration - serverNowSeconds;
	}

	// region Document reading

	private Map<String, Object> readDocument(InputStream in) throws EntityDeliveryServiceParserException {
		if (in == null) {
			throw new EntityDeliveryServiceParserException("No JSON document to parse");
		}
		try {
			final JsonParser jp = _jsonFactory.createParser(in);
			try {
				// readValue consumes exactly one complete value, leaving the parser on its last
				// token so the trailing check below can run.
				Object value = readValue(jp, jp.nextToken());
				if (!(value instanceof Map)) {
					throw new EntityDeliveryServiceParserException("The JSON document is not an object");
				}
				// Anything after the root object other than whitespace is rejected; for example,
				// "{}{}" fails here.
				if (jp.nextToken() != null) {
					throw new EntityDeliveryServiceParserException("Unexpected content after the JSON document");
				}
				@SuppressWarnings("unchecked")
				Map<String, Object> document = (Map<String, Object>) value;
				return document;
			} finally {
				jp.close();
			}
		} catch (IOException e) {
			// Stream errors and Jackson syntax errors are both IOExceptions, so callers see either
			// kind only as the parser exception.
			throw new EntityDeliveryServiceParserException(e);
		}
	}

	/**
	 * Reads the value starting at the current token into maps, lists, strings, numbers, booleans
	 * and nulls.
	 */
	private static Object readValue(JsonParser jp, JsonToken token) throws IOException {
		// A null token means the input ended in the middle of a value, or was empty when this is
		// called from readDocument or parseProductIds.
		if (token == null) {
			throw new IOException("Unexpected end of the JSON document");
		}
		switch (token) {
			case START_OBJECT: {
				// LinkedHashMap keeps the document's member order for later iterations, and a
				// repeated name overwrites the earlier one, so the last occurrence wins.
				Map<String, Object> map = new LinkedHashMap<>();
				JsonToken next;
				while ((next = jp.nextToken()) != JsonToken.END_OBJECT) {
					// Every object member must begin with a name. A stream that ends inside an
					// object yields a null token and also fails here.
					if (next != JsonToken.FIELD_NAME) {
						throw new IOException("Expected a field name but found " + next);
					}
					String name = jp.getCurrentName();
					map.put(name, readValue(jp, jp.nextToken()));
				}
				return map;
			}
			case START_ARRAY: {
				List<Object> list = new ArrayList<>();
				JsonToken next;
				// A stream that ends inside an array yields a null token, which the recursive call
				// rejects.
				while ((next = jp.nextToken()) != JsonToken.END_ARRAY) {
					list.add(readValue(jp, next));
				}
				return list;
			}
			case VALUE_STRING:
				return jp.getText();
			case VALUE_NUMBER_INT:
				// Every integer is stored as a Long, which is the type getInteger and getColor
				// test for; any number with a fraction or exponent arrives as a Double.
				return jp.getLongValue();
			case VALUE_NUMBER_FLOAT:
				return jp.getDoubleValue();
			case VALUE_TRUE:
				return Boolean.TRUE;
			case VALUE_FALSE:
				return Boolean.FALSE;
			case VALUE_NULL:
				return null;
			default:
				throw new IOException("Unexpected JSON token " + token);
		}
	}

	// endregion

	// region Entities

	private void readEntity(Map<String, Object> json, EntityDescriptor desc) throws EntityDeliveryServiceParserException {
		// Fills the envelope that every entity shares; each converter calls it first, directly or
		// through readContent, before reading its own members.
		desc.entityId = getString(json, "entityId");
		desc.name = getString(json, "entityName");
		desc.version = getString(json, "version");
		desc.publicationId = getString(json, "publicationId");
		desc.url = getString(json, "url");
		desc.created = getDate(json, "created");
		desc.modified = getDate(json, "modified");
		desc.published = getDate(json, "published");
		Boolean isShell = getBoolean(json, "isShell");
		// A missing isShell defaults to false, so a parsed entity is only a shell when its
		// document says so.
		desc.isShell = isShell != null ? isShell : Boolean.FALSE;
		// readLinks returns an empty map when _links is missing, which keeps links non-null.
		desc.links = readLinks(getMap(json, "_links"));
		LinkDescriptor self = desc.links.get("self");
		// The self link's href identifies the entity; without a self link, selfHref stays null.
		desc.selfHref = self != null ? self.href : null;
	}

	private void readContent(Map<String, Object> json, ContentDescriptor desc) throws EntityDeliveryServiceParserException {
		readEntity(json, desc);
		desc.title = getString(json, "title");
		desc.shortTitle = getString(json, "shortTitle");
		desc.longAbstract = getString(json, "abstract");
		desc.shortAbstract = getString(json, "shortAbstract");
		List<String> keywords = getStringList(json, "keywords");
		desc.keywords = keywords != null ? new ArrayList<>(keywords) : null;
		desc.productIds = getStringList(json, "productIds");
		desc.department = getString(json, "department");
		desc.category = getString(json, "category");
		desc.author = getString(json, "author");
		desc.authorUrl = getString(json, "authorUrl");
		// Boolean members other than isShell stay null when absent, and the strings "true" and
		// "false" are accepted in any letter case.
		desc.isAd = getBoolean(json, "isAd");
		desc.adType = getString(json, "adType");
		desc.adCategory = getString(json, "adCategory");
		desc.advertiser = getString(json, "advertiser");
		desc.importance = getString(json, "importance");
		desc.socialShareUrl = getString(json, "socialShareUrl");
		desc.sortValue = getString(json, "sortValue");
		desc.availabilityDate = getDate(json, "availabilityDate");
	}

	private void readDynamicContent(Map<String, Object> json, DynamicContentDescriptor desc) throws EntityDeliveryServiceParserException {
		readContent(json, desc);
		// isTrustedContent is the only member that dynamic content adds on top of plain content.
		desc.isTrustedContent = getBoolean(json, "isTrustedContent");
	}

	private PublicationDescriptor toPublication(Map<String, Object> json) throws EntityDeliveryServiceParserException {
		PublicationDescriptor desc = new PublicationDescriptor();
		readEntity(json, desc);
		desc.title = getString(json, "title");
		desc.productIds = getStringList(json, "productIds");
		desc.socialSharingEnabled = getBoolean(json, "socialSharingEnabled");
		desc.searchEnabled = getBoolean(json, "searchEnabled");
		desc.searchPreflightEnabled = getBoolean(json, "searchPreflightEnabled");
		desc.searchProductionEnabled = getBoolean(json, "searchProductionEnabled");

		// Embedded top level views, either directly under their key or grouped in a
		// "topLevelContent" object keyed by topLevelContent/topLevelTabletContent/topLevelPhoneContent
		for (String key : new String[] {"topLevelContent", "topLevelTabletContent", "topLevelPhoneContent"}) {
			Map<String, Object> value = getMap(json, key);
			if (value == null) {
				continue;
			}
			// An object that looks like an entity is itself the view for this key. Otherwise each
			// non-null member is a view stored under its own key; for example, {"topLevelContent":
			// {"topLevelPhoneContent": {...}}} files the phone view under topLevelPhoneContent.
			if (isEntityObject(value)) {
				desc.topLevelContent.put(key, toCollection(value));
			} else {
				for (Map.Entry<String, Object> entry : value.entrySet()) {
					if (entry.getValue() != null) {
						// A member that is not an object fails the whole publication.
						desc.topLevelContent.put(entry.getKey(), toCollection(asMap(entry.getValue(), entry.getKey())));
					}
				}
			}
		}
		return desc;
	}

	private CollectionDescriptor toCollection(Map<String, Object> json) throws EntityDeliveryServiceParserException {
		CollectionDescriptor desc = new CollectionDescriptor();
		readContent(json, desc);
		desc.openTo = getString(json, "openTo");
		desc.readingPosition = getString(json, "readingPosition");
		desc.allowDownload = getBoolean(json, "allowDownload");
		desc.isIssue = getBoolean(json, "isIssue");
		// maxSize accepts an integer or a numeric string.
		desc.maxSize = getInteger(json, "maxSize");
		desc.horizontalNavigation = getBoolean(json, "horizontalNavigation");

		Map<String, Object> elements = getMap(json, "elements");
		if (elements != null) {
			// An embedded elements page goes through the same rules as parseElements, so it must
			// carry its own elements array.
			desc.elements = toElements(elements);
		}

		Map<String, Object> layout = getMap(json, "layout");
		if (layout != null) {
			desc.layout = toLayout(layout);
		}

		List<Object> cardTemplates = getList(json, "cardTemplates");
		if (cardTemplates != null) {
			desc.cardTemplates = new ArrayList<>();
			for (Object cardTemplate : cardTemplates) {
				// Each entry must be an object; a null or scalar entry fails through asMap.
				desc.cardTemplates.add(toCardTemplate(asMap(cardTemplate, "cardTemplates")));
			}
		}

		Map<String, Object> restrictedContent = getMap(json, "restrictedContent");
		if (restrictedContent != null) {
			desc.restrictedCollectionMap = new HashMap<>();
			for (Map.Entry<String, Object> entry : restrictedContent.entrySet()) {
				// Values go through asString, so numbers and booleans are stored as their text.
				desc.restrictedCollectionMap.put(entry.getKey(), asString(entry.getValue()));
			}
		}
		return desc;
	}

	private ElementsDescriptor toElements(Map<String, Object> json) throws EntityDeliveryServiceParserException {
		ElementsDescriptor desc = new ElementsDescriptor();
		readEntity(json, desc);
		desc.totalNumberOfItems = getInteger(json, "totalNumberOfItems");
		// The list is created before the check below, so a returned page always has a non-null
		// elements list.
		desc.elements = new ArrayList<>();

		List<Object> elements = getList(json, "elements");
		if (elements == null) {
			// Unlike the other arrays in this parser, a missing elements array here is an error
			// rather than null.
			throw new EntityDeliveryServiceParserException("The elements page has no elements array");
		}

		for (Object element : elements) {
			Map<String, Object> elementJson = asMap(element, "elements");
			String type = getString(elementJson, "entityType");
			if (type == null) {
				// urn:{publication}:{type}:{name}
				String entityId = getString(elementJson, "entityId");
				String[] segments = entityId != null ? entityId.split(":") : new String[0];
				// Example: "urn:pub:article:intro" splits into four segments, so the type is
				// "article". An id with fewer than three segments leaves type null, and the
				// element is then dropped as unknown.
				type = segments.length > 2 ? segments[2] : null;
			}

			// Types are matched without regard to case, and both "view" and "collection" produce a
			// CollectionDescriptor.
			if ("article".equalsIgnoreCase(type)) {
				desc.elements.add(toArticle(elementJson));
			} else if ("view".equalsIgnoreCase(type) || "collection".equalsIgnoreCase(type)) {
				desc.elements.add(toCollection(elementJson));
			} else if ("banner".equalsIgnoreCase(type)) {
				desc.elements.add(toBanner(elementJson));
			} else if ("dynamicBanner".equalsIgnoreCase(type)) {
				desc.elements.add(toDynamicBanner(elementJson));
			} else {
				// Skipping the element means the result can hold fewer entries than the JSON
				// array.
				DpsLog.w(DpsLogCategory.PARSING, "Ignoring element of unknown type '%s'", type);
			}
		}
		return desc;
	}

	private LayoutDescriptor toLayout(Map<String, Object> json) throws EntityDeliveryServiceParserException {
		LayoutDescriptor desc = new LayoutDescriptor();
		readEntity(json, desc);
		desc.layoutType = getString(json, "layoutType");
		desc.cellsPerLine = getInteger(json, "cellsPerLine");
		Double cellAspectRatio = getDouble(json, "cellAspectRatio");
		// The aspect ratio is read as a double and narrowed to float; when absent it stays null.
		desc.cellAspectRatio = cellAspectRatio != null ? cellAspectRatio.floatValue() : null;
		desc.lateralMargin = getString(json, "lateralMargin");
		desc.topMargin = getString(json, "topMargin");
		desc.gutter = getString(json, "gutter");
		desc.backgroundColor = getColor(json, "backgroundColor");
		desc.useBackgroundImage = getBoolean(json, "useBackgroundImage");

		List<Object> islands = getList(json, "islands");
		if (islands != null) {
			desc.islands = new ArrayList<>();
			for (Object island : islands) {
				// Each island must be an object; its top, left and cardType are optional and stay
				// null when missing.
				Map<String, Object> islandJson = asMap(island, "islands");
				IslandDescriptor islandDescriptor = new IslandDescriptor();
				islandDescriptor.top = getInteger(islandJson, "top");
				islandDescriptor.left = getInteger(islandJson, "left");
				islandDescriptor.cardType = getString(islandJson, "cardType");
				desc.islands.add(islandDescriptor);
			}
		}

		// Card templates embedded in the layout document are parsed in full, unlike the shell
		// templates that readLinks can build from the layout's _links.
		List<Object> cardTemplates = getList(json, "cardTemplates");
		if (cardTemplates != null) {
			desc.cardTemplates = new ArrayList<>();
			for (Object cardTemplate : cardTemplates) {
				desc.cardTemplates.add(toCardTemplate(asMap(cardTemplate, "cardTemplates")));
			}
		}
		return desc;
	}

	private CardTemplateDescriptor toCardTemplate(Map<String, Object> json) throws EntityDeliveryServiceParserException {
		CardTemplateDescriptor desc = new CardTemplateDescriptor();
		readEntity(json, desc);
		desc.width = getInteger(json, "width");
		desc.height = getInteger(json, "height");
		String layout = getString(json, "layout");
		// The blueprint is only replaced when the document names a layout; otherwise the
		// descriptor keeps its own value.
		if (layout != null) {
			desc.blueprint = CardTemplate.CardBlueprint.parse(layout);
		}
		Integer backgroundColor = getColor(json, "backgroundColor");
		// Here and below, a colour or other member that is present overrides the descriptor's
		// initial value, and an absent one leaves it in place.
		if (backgroundColor != null) {
			desc.backgroundColor = backgroundColor;
		}

		Map<String, Object> borders = getMap(json, "borders");
		if (borders != null) {
			// Each side is looked up under the lower-case name of its CardTemplate.Layout
			// constant, and a side that is not in the document gets no entry in borders.
			for (CardTemplate.Layout side : CardTemplate.Layout.values()) {
				Map<String, Object> border = getMap(borders, sideName(side));
				if (border != null) {
					CardTemplateDescriptor.Border borderDescriptor = new CardTemplateDescriptor.Border();
					String stroke = getString(border, "stroke");
					if (stroke != null) {
						borderDescriptor.stroke = stroke;
					}
					Integer color = getColor(border, "color");
					if (color != null) {
						borderDescriptor.color = color;
					}
					desc.borders.put(side, borderDescriptor);
				}
			}
		}
		// Margins and padding fill the descriptor's existing maps side by side rather than
		// replacing them.
		readSides(getMap(json, "margins"), desc.margins);
		readSides(getMap(json, "padding"), desc.padding);

		Map<String, Object> image = getMap(json, "image");
		if (image != null) {
			CardTemplateDescriptor.TemplateImage templateImage = new CardTemplateDescriptor.TemplateImage();
			Double aspectRatio = getDouble(image, "aspectRatio");
			if (aspectRatio != null) {
				// aspectRatio accepts a number or a numeric string.
				templateImage.aspectRatio = aspectRatio;
			}
			Integer imageBackgroundColor = getColor(image, "backgroundColor");
			if (imageBackgroundColor != null) {
				templateImage.backgroundColor = imageBackgroundColor;
			}
			Integer overlayColor = getColor(image, "overlayColor");
			if (overlayColor != null) {
				templateImage.overlayColor = overlayColor;
			}
			// source is assigned even when absent, so a missing source becomes null.
			templateImage.source = getString(image, "source");
			readSides(getMap(image, "margins"), templateImage.margins);
			desc.image = templateImage;
		}

		Map<String, Object> metadataGroup = getMap(json, "metadataGroup");
		if (metadataGroup != null) {
			CardTemplateDescriptor.MetadataGroup group = new CardTemplateDescriptor.MetadataGroup();
			String align = getString(metadataGroup, "align");
			if (align != null) {
				// Alignment text is handed to GroupAlignment.parse only when present.
				group.align = CardTemplate.GroupAlignment.parse(align);
			}
			Integer groupBackgroundColor = getColor(metadataGroup, "backgroundColor");
			if (groupBackgroundColor != null) {
				group.backgroundColor = groupBackgroundColor;
			}
			readSides(getMap(metadataGroup, "margins"), group.margins);
			readSides(getMap(metadataGroup, "padding"), group.padding);
			// Each missing field gives null through toTextField.
			group.field1 = toTextField(getMap(metadataGroup, "field1"));
			group.field2 = toTextField(getMap(metadataGroup, "field2"));
			group.field3 = toTextField(getMap(metadataGroup, "field3"));
			desc.metadataGroup = group;
		}
		return desc;
	}

	private CardTemplateDescriptor.TextField toTextField(Map<String, Object> json) throws EntityDeliveryServiceParserException {
		// A missing field gives null rather than an empty TextField.
		if (json == null) {
			return null;
		}
		CardTemplateDescriptor.TextField field = new CardTemplateDescriptor.TextField();
		String text = getString(json, "text");
		if (text != null) {
			field.text = text;
		}
		String align = getString(json, "align");
		if (align != null) {
			field.align = CardTemplate.TextAlignment.parse(align);
		}
		// Unlike the other text members, fontFace is assigned even when absent, so a missing value
		// becomes null.
		field.fontFace = getString(json, "fontFace");
		String fontSize = getString(json, "fontSize");
		if (fontSize != null) {
			field.fontSize = fontSize;
		}
		Integer fontColor = getColor(json, "fontColor");
		if (fontColor != null) {
			field.fontColor = fontColor;
		}
		Integer backgroundColor = getColor(json, "backgroundColor");
		if (backgroundColor != null) {
			field.backgroundColor = backgroundColor;
		}
		String leading = getString(json, "leading");
		if (leading != null) {
			field.leading = leading;
		}
		String letterSpacing = getString(json, "letterSpacing");
		if (letterSpacing != null) {
			field.letterSpacing = letterSpacing;
		}
		readSides(getMap(json, "margins"), field.margins);
		readSides(getMap(json, "padding"), field.padding);
		return field;
	}

	private ArticleDescriptor toArticle(Map<String, Object> json) throws EntityDeliveryServiceParserException {
		ArticleDescriptor desc = new ArticleDescriptor();
		readDynamicContent(json, desc);
		desc.accessState = getString(json, "accessState");
		desc.hideFromBrowsePage = getBoolean(json, "hideFromBrowsePage");
		desc.includeInHome = getBoolean(json, "includeInHome");
		desc.isFitToScreen = getBoolean(json, "isFitToScreen");
		desc.pages = getInteger(json, "pages");
		desc.isSmoothscrolling = getBoolean(json, "isSmoothscrolling");
		desc.articleText = getString(json, "articleText");
		desc.isLegacyFolioFormat = getBoolean(json, "isLegacyFolioFormat");
		desc.isMigrated = getBoolean(json, "isMigrated");
		desc.isServedFromPhoneGap = getBoolean(json, "isServedFromPhoneGap");
		String layoutPolicy = getString(json, "layoutPolicy");
		if (layoutPolicy != null) {
			// An IllegalArgumentException from LayoutType.fromString is turned into the parser
			// exception, with the bad value in its message.
			try {
				desc.layoutPolicy = LayoutType.fromString(layoutPolicy);
			} catch (IllegalArgumentException e) {
				throw new EntityDeliveryServiceParserException("Unknown layoutPolicy '" + layoutPolicy + "'");
			}
		}
		return desc;
	}

	private BannerDescriptor toBanner(Map<String, Object> json) throws EntityDeliveryServiceParserException {
		BannerDescriptor desc = new BannerDescriptor();
		// Banners read plain content metadata, so isTrustedContent is not read for them, and
		// tapAction is their only extra member.
		readContent(json, desc);
		desc.tapAction = getString(json, "tapAction");
		return desc;
	}

	private DynamicBannerDescriptor toDynamicBanner(Map<String, Object> json) throws EntityDeliveryServiceParserException {
		DynamicBannerDescriptor desc = new DynamicBannerDescriptor();
		readDynamicContent(json, desc);
		return desc;
	}

	// endregion

	// region Links

	/**
	 * Reads "_links": each member is a link object, or an array of link objects. Members of a link
	 * other than href and downSamples go into otherData (scalars as strings). The "cardTemplates"
	 * array becomes otherData["cardTemplates"], a list of card template descriptors.
	 */
	private Map<String, LinkDescriptor> readLinks(Map<String, Object> json) throws EntityDeliveryServiceParserException {
		Map<String, LinkDescriptor> links = new HashMap<>();
		if (json == null) {
			return links;
		}

		for (Map.Entry<String, Object> entry : json.entrySet()) {
			String name = entry.getKey();
			Object value = entry.getValue();
			// Null members are skipped, so a link set to null is absent from the map rather than
			// present with null.
			if (value == null) {
				continue;
			}

			if (value instanceof List) {
				// The wrapper for an array has only a name and otherData, with no href and no
				// downSamples.
				LinkDescriptor link = new LinkDescriptor();
				link.name = name;
				link.otherData = new HashMap<>();
				List<Object> items = new ArrayList<>();
				for (Object item : (List<?>) value) {
					Map<String, Object> itemJson = asMap(item, name);
					// Only the array named cardTemplates is turned into card templates; items of
					// any other array become LinkDescriptors.
					if ("cardTemplates".equals(name)) {
						items.add(linkToCardTemplateDescriptor(itemJson));
					} else {
						items.add(readLink(name, itemJson));
					}
				}
				link.otherData.put(name, items);
				links.put(name, link);
			} else {
				// A single link must be an object, or the whole parse fails.
				links.put(name, readLink(name, asMap(value, name)));
			}
		}
		return links;
	}

	private LinkDescriptor readLink(String name, Map<String, Object> json) throws EntityDeliveryServiceParserException {
		LinkDescriptor link = new LinkDescriptor();
		link.name = name;
		link.otherData = new HashMap<>();
		for (Map.Entry<String, Object> member : json.entrySet()) {
			String key = member.getKey();
			Object value = member.getValue();
			if ("href".equals(key)) {
				link.href = asString(value);
			} else if ("downSamples".equals(key)) {
				// downSamples must be an object that maps a size to an href.
				Map<String, Object> downSamples = asMap(value, key);
				link.downSamplesDescriptor = new DownSamplesLinkDescriptor();
				link.downSamplesDescriptor.downSamples = new HashMap<>();
				for (Map.Entry<String, Object> downSample : downSamples.entrySet()) {
					try {
						// Keys are parsed as integer sizes; for example, {"320": "a.jpg"} maps 320
						// to "a.jpg". A key such as "small" fails the parse.
						link.downSamplesDescriptor.downSamples.put(Integer.valueOf(downSample.getKey()),
								asString(downSample.getValue()));
					} catch (NumberFormatException e) {
						throw new EntityDeliveryServiceParserException("Invalid downSamples size '" + downSample.getKey() + "'");
					}
				}
			} else if (value instanceof Map || value instanceof List) {
				// Nested objects and arrays are kept as the raw maps and lists from readValue.
				link.otherData.put(key, value);
			} else {
				// Scalars are stored as text, so version 3 becomes "3" and true becomes "true";
				// linkToLayoutDescriptor reads these strings back.
				link.otherData.put(key, asString(value));
			}
		}
		return link;
	}

	/**
	 * A card template entry of a layout's links: a full template when it carries template
	 * properties, otherwise a shell identified by its href, entityId, entityName and version.
	 */
	private CardTemplateDescriptor linkToCardTemplateDescriptor(Map<String, Object> json) throws EntityDeliveryServiceParserException {
		// A width or layout member marks a full template. An entry with only href, entityId,
		// entityName and version becomes a shell.
		if (json.containsKey("width") || json.containsKey("layout")) {
			CardTemplateDescriptor desc = toCardTemplate(json);
			// A full template that has no self link in its own _links falls back to the entry's
			// href.
			if (desc.selfHref == null) {
				desc.selfHref = getString(json, "href");
			}
			return desc;
		}

		CardTemplateDescriptor desc = new CardTemplateDescriptor();
		desc.isShell = true;
		desc.selfHref = getString(json, "href");
		desc.entityId = getString(json, "entityId");
		desc.name = getString(json, "entityName");
		desc.version = getString(json, "version");
		// An empty map keeps the rule that links is never null.
		desc.links = new HashMap<>();
		return desc;
	}

	// endregion

	// region Values

	private static boolean isEntityObject(Map<String, Object> json) {
		// Any one of entityType, entityId or _links marks the object as an entity, as opposed to a
		// grouping object whose members are entities.
		return json.containsKey("entityType") || json.containsKey("entityId") || json.containsKey("_links");
	}

	private static String sideName(CardTemplate.Layout side) {
		// Locale.US makes the lower-casing independent of the device's default locale, so a
		// constant's name always matches the lower-case JSON key.
		return side.name().toLowerCase(java.util.Locale.US);
	}

	private void readSides(Map<String, Object> json, HashMap<CardTemplate.Layout, String> sides) throws EntityDeliveryServiceParserException {
		// A missing object leaves the target map untouched, keeping whatever it already holds.
		if (json == null) {
			return;
		}
		for (CardTemplate.Layout side : CardTemplate.Layout.values()) {
			String value = getString(json, sideName(side));
			if (value != null) {
				// Only sides present in the document are written; other entries are left as they
				// are.
				sides.put(side, value);
			}
		}
	}

	private static String asString(Object value) {
		if (value == null) {
			return null;
		}
		if (value instanceof Double) {
			double d = (Double) value;
			// Doubles with no fraction print without a decimal part, so 12.0 gives "12" while 12.5
			// stays "12.5". Infinite values are excluded, and NaN fails the equality test and
			// keeps its own text.
			if (d == Math.rint(d) && !Double.isInfinite(d)) {
				return Long.toString((long) d);
			}
		}
		return value.toString();
	}

	@SuppressWarnings("unchecked")
	private static Map<String, Object> asMap(Object value, String name) throws EntityDeliveryServiceParserException {
		if (!(value instanceof Map)) {
			throw new EntityDeliveryServiceParserException("Expected an object for '" + name + "'");
		}
		return (Map<String, Object>) value;
	}

	private static Map<String, Object> getMap(Map<String, Object> json, String name) throws EntityDeliveryServiceParserException {
		Object value = json.get(name);
		// An absent member and a JSON null both give null; any other value that is not an object
		// fails.
		return value == null ? null : asMap(value, name);
	}

	@SuppressWarnings("unchecked")
	private static List<Object> getList(Map<String, Object> json, String name) throws EntityDeliveryServiceParserException {
		Object value = json.get(name);
		if (value == null) {
			return null;
		}
		if (!(value instanceof List)) {
			throw new EntityDeliveryServiceParserException("Expected an array for '" + name + "'");
		}
		return (List<Object>) value;
	}

	private static String getString(Map<String, Object> json, String name) throws EntityDeliveryServiceParserException {
		Object value = json.get(name);
		// Objects and arrays are rejected, while numbers and booleans are accepted and turned into
		// text by asString.
		if (value instanceof Map || value instanceof List) {
			throw new EntityDeliveryServiceParserException("Expected a value for '" + name + "'");
		}
		return asString(value);
	}

	private static List<String> getStringList(Map<String, Object> json, String name) throws EntityDeliveryServiceParserException {
		List<Object> values = getList(json, name);
		if (values == null) {
			return null;
		}
		List<String> strings = new ArrayList<>();
		for (Object value : values) {
			// Nested containers fail and null entries are dropped, so ["a", null, 2] gives ["a",
			// "2"].
			if (value instanceof Map || value instanceof List) {
				throw new EntityDeliveryServiceParserException("Expected strings in '" + name + "'");
			}
			if (value != null) {
				strings.add(asString(value));
			}
		}
		return strings;
	}

	private static Boolean getBoolean(Map<String, Object> json, String name) throws EntityDeliveryServiceParserException {
		Object value = json.get(name);
		if (value == null || value instanceof Boolean) {
			return (Boolean) value;
		}
		// Text such as "TRUE" or "false" is accepted in any case, but numbers such as 1 are not.
		if (value instanceof String && ("true".equalsIgnoreCase((String) value) || "false".equalsIgnoreCase((String) value))) {
			return Boolean.valueOf((String) value);
		}
		throw new EntityDeliveryServiceParserException("Expected a boolean for '" + name + "'");
	}

	private static Double getDouble(Map<String, Object> json, String name) throws EntityDeliveryServiceParserException {
		Object value = json.get(name);
		if (value == null) {
			return null;
		}
		// Both Long and Double values are accepted, and so are numeric strings such as "1.5".
		if (value instanceof Number) {
			return ((Number) value).doubleValue();
		}
		if (value instanceof String) {
			try {
				return Double.valueOf((String) value);
			} catch (NumberFormatException e) {
				// reported below
			}
		}
		throw new EntityDeliveryServiceParserException("Expected a number for '" + name + "'");
	}

	private static Integer getInteger(Map<String, Object> json, String name) throws EntityDeliveryServiceParserException {
		Object value = json.get(name);
		if (value == null) {
			return null;
		}
		if (value instanceof Long) {
			// intValue narrows the Long to 32 bits. A JSON number written with a fraction, such as
			// 2.0, arrives as a Double and is rejected below.
			return ((Long) value).intValue();
		}
		if (value instanceof String) {
			try {
				return Integer.valueOf((String) value);
			} catch (NumberFormatException e) {
				// reported below
			}
		}
		throw new EntityDeliveryServiceParserException("Expected an integer for '" + name + "'");
	}

	private static Date getDate(Map<String, Object> json, String name) throws EntityDeliveryServiceParserException {
		String value = getString(json, name);
		if (value == null) {
			return null;
		}
		try {
			// Parsing is delegated to BaseXmlParser.parseDateString, and its ParseException
			// becomes the parser exception, naming both the value and the member.
			return BaseXmlParser.parseDateString(value);
		} catch (ParseException e) {
			throw new EntityDeliveryServiceParserException("Invalid date '" + value + "' for '" + name + "'");
		}
	}

	/**
	 * Colours are "#RRGGBB" or "#AARRGGBB" strings, or ARGB integers.
	 */
	private static Integer getColor(Map<String, Object> json, String name) throws EntityDeliveryServiceParserException {
		Object value = json.get(name);
		if (value == null) {
			return null;
		}
		if (value instanceof Long) {
			// An integer is used as the ARGB bits after narrowing to int.
			return ((Long) value).intValue();
		}
		if (value instanceof String) {
			// Surrounding whitespace is ignored, so " #336699 " is accepted.
			String color = ((String) value).trim();
			if (color.startsWith("#") && (color.length() == 7 || color.length() == 9)) {
				try {
					// Example: "#336699" has length 7 and parses to 0x336699, and the missing
					// alpha byte is then set to FF, giving 0xFF336699. "#80336699" keeps its alpha
					// of 0x80. Parsing as a long lets 8-digit values above 0x7FFFFFFF fit before
					// the cast to int keeps their bits.
					long argb = Long.parseLong(color.substring(1), 16);
					if (color.length() == 7) {
						argb |= 0xFF000000L;
					}
					return (int) argb;
				} catch (NumberFormatException e) {
					// reported below
				}
			}
		}
		throw new EntityDeliveryServiceParserException("Invalid colour for '" + name + "'");
	}

	// endregion
}
