/*
 * Stores and updates a card template, which holds a card's size, blueprint, background color,
 * borders, margins, padding, image and metadata group. ORMLite builds a template from a stored
 * row, or the program builds one from a parsed CardTemplateDescriptor. Later JSON arrives through
 * jsonToDescriptor() and is applied by updateWith(), which records each changed property and marks
 * the object as differing from its row. All instances share one lazily created DAO, one lock and a
 * static index counter. distill() fills a DistilledCardTemplate for a matrix and dimension pair
 * and caches it, and hasDistilled() and getDistilled() read that cache.
 */
package com.elretor.destinations.model;

import android.util.DisplayMetrics;

import com.elretor.destinations.articlemodel.Dimension;
import com.elretor.destinations.browseview.utils.CardTemplateDistiller;
import com.elretor.destinations.debug.log.DpsLog;
import com.elretor.destinations.debug.log.DpsLogCategory;
import com.elretor.destinations.model.vo.CardTemplateDescriptor;
import com.elretor.destinations.model.vo.EntityDescriptor;
import com.elretor.destinations.persistence.ModelObjectCache;
import com.elretor.destinations.persistence.PersistenceManager;
import com.elretor.destinations.persistence.Persistent;
import com.elretor.destinations.signal.PropertyChange;
import com.elretor.destinations.utils.EntityDeliveryServiceParser;
import com.elretor.destinations.utils.EntityDeliveryServiceParserException;
import com.elretor.destinations.utils.ModificationKey;
import com.elretor.destinations.utils.PrimitiveUtils;
import com.j256.ormlite.dao.Dao;
import com.j256.ormlite.field.DataType;
import com.j256.ormlite.field.DatabaseField;
import com.j256.ormlite.table.DatabaseTable;

import java.io.InputStream;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.atomic.AtomicBoolean;

import javax.inject.Inject;

/**
 * Class that represents a client-side CardTemplate
 */
@DatabaseTable
public class CardTemplate extends Entity<CardTemplate> implements Persistent {

    /**
     * Side of the card, used as the key of the border, margin and padding maps.
     */
    public static enum Layout {LEFT, RIGHT, TOP, BOTTOM}

    // layout that can be specified in the template file
    public static enum CardBlueprint {
        IMAGE_ON_TOP,
        IMAGE_ON_LEFT,
        IMAGE_ON_RIGHT,
        FULL_IMAGE,
        METADATA_ONLY;

        /**
         * Maps a layout string from the template file to a blueprint, for example "image-left" to
         * IMAGE_ON_LEFT. Any other text is logged and returns null, and the layout must not be
         * null because equals() is called on it.
         */
        public static CardBlueprint parse(String layout) {
            CardBlueprint blueprint = null;
            if (layout.equals("no-image")) {
                blueprint = METADATA_ONLY;
            } else if (layout.equals("full-image")) {
                blueprint = FULL_IMAGE;
            } else if (layout.equals("image-top")) {
                blueprint = IMAGE_ON_TOP;
            } else if (layout.equals("image-left")) {
                blueprint = IMAGE_ON_LEFT;
            } else if (layout.equals("image-right")) {
                blueprint = IMAGE_ON_RIGHT;
            } else {
                DpsLog.e(DpsLogCategory.PARSING, "Invalid Card Template Layout Specified: " + layout);
            }
            return blueprint;
        }
    }

    public static enum TextAlignment {
        LEFT,
        CENTER,
        RIGHT;

        /**
         * Matching is exact and case-sensitive, so "Center" is logged as invalid and returns null.
         */
        public static TextAlignment parse(String align) {
            TextAlignment alignment = null;
            if (align.equals("left")) {
                alignment = LEFT;
            } else if (align.equals("center")) {
                alignment = CENTER;
            } else if (align.equals("right")) {
                alignment = RIGHT;
            } else {
                DpsLog.e(DpsLogCategory.PARSING, "Invalid Card Template Text Alignment: " + align);
            }

            return alignment;
        }
    }

    public static enum GroupAlignment {
        TOP,
        CENTER,
        BOTTOM;

        /**
         * The file's "middle" maps to CENTER, and unknown values are logged and return null.
         */
        public static GroupAlignment parse(String align) {
            GroupAlignment alignment = null;
            if (align.equals("top")) {
                alignment = TOP;
            } else if (align.equals("middle")) {
                alignment = CENTER;
            } else if (align.equals("bottom")) {
                alignment = BOTTOM;
            } else {
                DpsLog.e(DpsLogCategory.PARSING, "Invalid Card Template Metadata Alignment: " + align);
            }

            return alignment;
        }
    }

    /**
     * Shared by every instance and created on first use in getDao().
     */
    static Dao<CardTemplate, String> _dao = null;
    @Inject
    EntityDeliveryServiceParser _entityParser;
    @Inject
    static PersistenceManager _persistenceManager;
    /**
     * -1 means the counter has not been seeded yet. The first getNextIndex() call seeds it from
     * the highest stored index.
     */
    private static int _count = -1;
    // Guards database access for CardTemplate; also returned from getDatabaseLock().
    public static final Object DATABASE_LOCK = new Object();

    /**
     * Builds the DAO once through the persistence manager under the table name "CardTemplate",
     * then returns the same object on later calls.
     */
    public static Dao<CardTemplate, String> getDao() throws SQLException {
        if (_dao == null) {
            _dao = _persistenceManager.createDao(CardTemplate.class, "CardTemplate");
        }
        return _dao;
    }

    /**
     * Hands out values for the unique index column, continuing after the stored rows. For example,
     * with a highest stored index of 4 the first call returns 5 and the next returns 6.
     */
    public static synchronized int getNextIndex() throws SQLException {
        if (_count == -1) {
            // DATABASE_LOCK is taken only around the seeding query, which uses the DAO.
            synchronized (DATABASE_LOCK) {
                // Sorting by index in descending order and taking the first row gives the highest
                // stored index. An empty table seeds the counter at 0.
                CardTemplate last = getDao().queryBuilder().orderBy("index", false).queryForFirst();
                _count = last == null ? 0 : last.getIndex() + 1;
            }
        }
        // The post-increment returns the current value and then advances the counter. Because the
        // method is synchronized, two calls in this process cannot receive the same value.
        return _count++;
    }

    /**
     * Starts false, and only the descriptor constructor sets it to true.
     */
    private AtomicBoolean _hasLoadedPublication = new AtomicBoolean(false);
    /**
     * Key is the matrix hash code, an underscore and the dimension's string form. The cache is not
     * a database field, so a template loaded from a row starts with an empty cache.
     */
    private Map<String, DistilledCardTemplate> _distilledCache = new HashMap<String, DistilledCardTemplate>();

    /**
     * Unique column filled from getNextIndex(), which is why the counter has to continue past the
     * highest stored value.
     */
    @DatabaseField(columnName = "index", unique = true)
    private int _index;

    @DatabaseField(columnName = "width")
    private int _width;

    @DatabaseField(columnName = "height")
    private int _height;

    @DatabaseField(columnName = "cardBlueprint")
    private CardBlueprint _blueprint;

    @DatabaseField(columnName = "backgroundColor")
    private int _backgroundColor;

    /**
     * Stored as one serialized value, so the whole map is written and replaced at once.
     */
    @DatabaseField(columnName = "borders", dataType = DataType.SERIALIZABLE)
    private HashMap<Layout, CardTemplateDescriptor.Border> _borders;

    @DatabaseField(columnName = "margins", dataType = DataType.SERIALIZABLE)
    private HashMap<Layout, String> _margins;

    @DatabaseField(columnName = "padding", dataType = DataType.SERIALIZABLE)
    private HashMap<Layout, String> _padding;

    @DatabaseField(columnName = "image", dataType = DataType.SERIALIZABLE)
    private CardTemplateDescriptor.TemplateImage _image;

    @DatabaseField(columnName = "metadataGroup", dataType = DataType.SERIALIZABLE)
    private CardTemplateDescriptor.MetadataGroup _metadataGroup;

    /**
     * Used when ORMLite builds an instance from a row. That data already exists in the database,
     * so the object starts out marked as persisted.
     */
    public CardTemplate() {
        _persisted.set(true);
    }

    /**
     * Creates a new CardTemplate object from the given descriptor
     *
     * @param desc CardTemplateDescriptor describing the data of the template
     */
    public CardTemplate(CardTemplateDescriptor desc) {
        super(desc);

        // If the index query fails, the error is only logged and _index keeps its default of 0.
        try {
            _index = getNextIndex();
        } catch (SQLException e) {
            DpsLog.e(DpsLogCategory.DATABASE, e, "Failed to generate new unique CardTemplate index");
        }
        _width = PrimitiveUtils.safeAssign(desc.width);
        _height = PrimitiveUtils.safeAssign(desc.height);
        _blueprint = desc.blueprint;
        _backgroundColor = PrimitiveUtils.safeAssign(desc.backgroundColor);
        _borders = desc.borders;
        _margins = desc.margins;
        _padding = desc.padding;
        _image = desc.image;
        _metadataGroup = desc.metadataGroup;

        _hasLoadedPublication.set(true);
    }

    @Override
    public void postConstruct() {
        super.postConstruct();
        // Manually add to the cache.
        try {
            // Puts this instance into the DAO's object cache under its id. If the DAO cannot be
            // obtained, the error is logged and the instance is not cached.
            @SuppressWarnings("rawtypes")
            ModelObjectCache cache = (ModelObjectCache) getDao().getObjectCache();
            cache.silentPut(CardTemplate.class, getId(), this);
        } catch (SQLException e) {
            DpsLog.e(DpsLogCategory.DATABASE, e, "Failed to add a CardTemplate to the ModelObjectCache");
        }
    }

    /**
     * Matches the table name that getDao() passes to the persistence manager.
     */
    @Override
    public String getType() {
        return "CardTemplate";
    }

    @Override
    public EntityDescriptor jsonToDescriptor(InputStream jsonStream) throws EntityDeliveryServiceParserException {
        // Parse failures propagate to the caller as EntityDeliveryServiceParserException.
        return _entityParser.parseCardTemplate(jsonStream);
    }

    @Override
    public List<PropertyChange<CardTemplate>> updateWith(ModificationKey key, Object caller,
                                                         EntityDescriptor desc, boolean suppressUpdateSignal) {
        // Any other descriptor type, including null, is rejected before the write lock is taken.
        if (!(desc instanceof CardTemplateDescriptor)) {
            throw new IllegalArgumentException("You must provide a CardTemplateDescriptor to update a CardTemplate");
        }

        CardTemplateDescriptor ctd = (CardTemplateDescriptor) desc;
        _writeLock.lock();
        List<PropertyChange<CardTemplate>> changeList = new ArrayList<>();
        try {
            // The base class updates the common Entity fields with its own signal suppressed, so
            // that a single combined list can be dispatched below.
            changeList = super.updateWith(key, caller, desc, true);
            // A null descriptor value means "leave unchanged". Otherwise the boxed value is
            // compared with the current int: a width of 300 against a stored 300 adds nothing,
            // while 320 records the change from 300 to 320 and assigns it.
            if (ctd.width != null && !ctd.width.equals(_width)) {
                changeList.add(new PropertyChange<CardTemplate>(this, "width", _width, ctd.width, caller));
                _width = ctd.width;
            }
            if (ctd.height != null && !ctd.height.equals(_height)) {
                changeList.add(new PropertyChange<CardTemplate>(this, "height", _height, ctd.height, caller));
                _height = ctd.height;
            }
            if (ctd.blueprint != null && !ctd.blueprint.equals(_blueprint)) {
                changeList.add(new PropertyChange<CardTemplate>(this, "cardBlueprint", _blueprint, ctd.blueprint, caller));
                _blueprint = ctd.blueprint;
            }
            if (ctd.backgroundColor != null && !ctd.backgroundColor.equals(_backgroundColor)) {
                changeList.add(new PropertyChange<CardTemplate>(this, "backgroundColor", _backgroundColor, ctd.backgroundColor, caller));
                _backgroundColor = ctd.backgroundColor;
            }
            // TODO: Deeper checks on object updates
            if (ctd.borders != null) {
                // These values are not compared, so any non-null map or object counts as a change,
                // even one equal to the current value.
                changeList.add(new PropertyChange<CardTemplate>(this, "borders", _borders, ctd.borders, caller));
                _borders = ctd.borders;
            }
            if (ctd.margins != null) {
                changeList.add(new PropertyChange<CardTemplate>(this, "margins", _margins, ctd.margins, caller));
                _margins = ctd.margins;
            }
            if (ctd.padding != null) {
                changeList.add(new PropertyChange<CardTemplate>(this, "padding", _padding, ctd.padding, caller));
                _padding = ctd.padding;
            }
            if (ctd.image != null) {
                changeList.add(new PropertyChange<CardTemplate>(this, "image", _image, ctd.image, caller));
                _image = ctd.image;
            }
            if (ctd.metadataGroup != null) {
                changeList.add(new PropertyChange<CardTemplate>(this, "metadataGroup", _metadataGroup, ctd.metadataGroup, caller));
                _metadataGroup = ctd.metadataGroup;
            }
            if (!changeList.isEmpty()) {
                // Any recorded change marks the in-memory state as differing from the stored row.
                _persisted.set(false);
            }
        } finally {
            // The lock is released before the dispatch, so listeners run without holding it. With
            // suppressUpdateSignal set to true, the caller gets the list back and nothing is
            // dispatched.
            _writeLock.unlock();
            if (!changeList.isEmpty() && !suppressUpdateSignal) {
                _changedSignal.dispatch(changeList);
            }
        }

        return changeList;
    }

    public int getIndex() {
        return _index;
    }

    public int getWidth() {
        return _width;
    }

    public int getHeight() {
        return _height;
    }

    /**
     * Returns null when the map has no entry for that side.
     */
    public String getMargin(Layout margin) {
        return _margins.get(margin);
    }

    public String getPadding(Layout padding) {
        return _padding.get(padding);
    }

    public CardBlueprint getBlueprint() {
        return _blueprint;
    }

    public int getBackgroundColor() {
        return _backgroundColor;
    }

    /**
     * Like the margin and padding getters, this returns null for a side with no border entry.
     */
    public CardTemplateDescriptor.Border getBorder(Layout boarder) {
        return _borders.get(boarder);
    }

    public CardTemplateDescriptor.TemplateImage getImage() {
        return _image;
    }

    public CardTemplateDescriptor.MetadataGroup getMetadataGroup() {
        return _metadataGroup;
    }

    @Override
    protected Dao<CardTemplate, String> getInternalDao() throws SQLException {
        return getDao();
    }

    @Override
    protected Object getDatabaseLock() {
        return DATABASE_LOCK;
    }

    public boolean hasDistilled(CardMatrix matrix, Dimension dimension) {
        // Builds its key the same way distill() does, so it returns true only after a successful
        // distill() for this matrix hash and dimension.
        return _distilledCache.containsKey(matrix.hashCode() + "_" + dimension);
    }

    public DistilledCardTemplate getDistilled(CardMatrix matrix, Dimension dimension) {
        return _distilledCache.get(matrix.hashCode() + "_" + dimension);
    }

    /**
     * The distiller uses only the width, height, margin, gutter width, column count and metrics.
     * The matrix and dimension only form the cache key. The given object is filled in place and
     * then cached, replacing any earlier entry for that key.
     */
    public void distill(DistilledCardTemplate distilled, int width, int height, int margin,
                        int gutterWidth, int numColumns, final DisplayMetrics dpMetrics, CardMatrix matrix, Dimension dimension) {
        // When isShell() is true, the call is logged and returns without distilling, so nothing is
        // cached for the key.
        if (isShell()) {
            DpsLog.e(DpsLogCategory.BROWSE_VIEW, getName() + " [" + getId() + "] Attempting to distill shell template!");
            return;
        }

        CardTemplateDistiller.distill(distilled, this, width, height, margin, gutterWidth, numColumns, dpMetrics);
        _distilledCache.put(matrix.hashCode() + "_" + dimension, distilled);
    }
}
