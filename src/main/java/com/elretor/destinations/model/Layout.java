/*
 * Persisted layout entity, stored through ORMLite, holding grid settings and joins to card
 * templates. A Layout built from a parsed LayoutDescriptor takes its templates from the
 * descriptor, and postConstruct persists them in the background. One made with the no-argument
 * constructor leaves the loaded flag false, so getCardTemplates queries the joins on first use.
 * updateWith merges a newer descriptor under the write lock and signals the changes after
 * releasing it. The getters read under the read lock, and refresh reuses a refresh operation
 * already in progress.
 */
package com.elretor.destinations.model;

import com.elretor.destinations.debug.log.DpsLog;
import com.elretor.destinations.debug.log.DpsLogCategory;
import com.elretor.destinations.model.factory.EntityFactory;
import com.elretor.destinations.model.joins.LayoutCardTemplate;
import com.elretor.destinations.model.vo.CardTemplateDescriptor;
import com.elretor.destinations.model.vo.EntityDescriptor;
import com.elretor.destinations.model.vo.LayoutDescriptor;
import com.elretor.destinations.operation.Operation;
import com.elretor.destinations.operation.refresh.EntityRefreshOperation;
import com.elretor.destinations.operation.refresh.LayoutRefreshOperation;
import com.elretor.destinations.persistence.ModelObjectCache;
import com.elretor.destinations.persistence.PersistenceManager;
import com.elretor.destinations.persistence.Persistent;
import com.elretor.destinations.signal.PropertyChange;
import com.elretor.destinations.signal.Signal;
import com.elretor.destinations.signal.SignalFactory;
import com.elretor.destinations.utils.EntityDeliveryServiceParser;
import com.elretor.destinations.utils.EntityDeliveryServiceParserException;
import com.elretor.destinations.utils.ModificationKey;
import com.elretor.destinations.utils.PrimitiveUtils;
import com.j256.ormlite.dao.Dao;
import com.j256.ormlite.field.DatabaseField;
import com.j256.ormlite.table.DatabaseTable;

import java.io.InputStream;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.atomic.AtomicBoolean;

import javax.inject.Inject;

@DatabaseTable()
public class Layout extends Entity<Layout> implements Persistent {

    /**
     * Assigned by Layout$$StaticInjection; it has to be set before the first getDao call.
     */
    static @Inject PersistenceManager _persistenceManager;
    /**
     * Created by getDao on first use and shared by every Layout.
     */
    static Dao<Layout, String> _dao = null;
    /**
     * Returned by getDatabaseLock for the Entity base class; getCardTemplates takes CardTemplate's
     * lock instead.
     */
    public static final Object DATABASE_LOCK = new Object();

    /**
     * Creates the DAO on the first call and hands back the same one afterwards.
     */
    public static Dao<Layout, String> getDao()
            throws SQLException {
        if (_dao == null) {
            _dao = _persistenceManager.createDao(Layout.class, "Layout");
        }

        return _dao;
    }

    @Inject EntityDeliveryServiceParser _entityParser;

    @Inject EntityFactory  _entityFactory;
    /**
     * Created in postConstruct, so getInvalidateSignal returns null and invalidate throws until
     * postConstruct has run.
     */
    private SignalFactory.SignalImpl<Void> _invalidateSignal;
    @Inject SignalFactory    _signalFactory;

    /**
     * Card template joins, read under the inherited read lock and filled from a descriptor in
     * postConstruct, by updateWith, or from the database in getCardTemplates.
     */
    private final List<LayoutCardTemplate>                  _templates = new ArrayList<LayoutCardTemplate> ();
    /**
     * Descriptors kept from construction until postConstruct turns them into joins; null for a
     * Layout made with the no-argument constructor.
     */
    private List<CardTemplateDescriptor>                  _cardTemplateDescriptors = null;
    private final AtomicBoolean                         _hasLoadedPublication = new AtomicBoolean (false);
    private final AtomicBoolean                         _hasLoadedTemplates = new AtomicBoolean (false);

    @DatabaseField (columnName = "layoutType")
    private String                             _layoutType;
    @DatabaseField (columnName = "cellsPerRow")
    private int                                _cellsPerRow;
    @DatabaseField (columnName = "lateralMargin")
    private String                             _lateralMargin;
    @DatabaseField (columnName = "topMargin")
    private String                             _topMargin;
    @DatabaseField (columnName = "gutter")
    private String                             _gutter;
    @DatabaseField (columnName = "cellAspectRatio")
    private float                              _cellAspectRatio;
    @DatabaseField (columnName = "backgroundColor")
    private int                                _backgroundColor;
    @DatabaseField (columnName = "useBackgroundImage")
    private boolean                            _useBackgroundImage;

    public Layout () {
        // Required for serialization
    }

    /**
     * Copies the descriptor's settings into the persisted fields; a missing background color
     * becomes 0.
     */
    public Layout (LayoutDescriptor layoutDescriptor) {
        super(layoutDescriptor);
        _layoutType = layoutDescriptor.layoutType;
        _cellsPerRow = PrimitiveUtils.safeAssign(layoutDescriptor.cellsPerLine);
        _lateralMargin = layoutDescriptor.lateralMargin;
        _topMargin = layoutDescriptor.topMargin;
        _gutter = layoutDescriptor.gutter;
        _cellAspectRatio = PrimitiveUtils.safeAssign(layoutDescriptor.cellAspectRatio);
        _backgroundColor = layoutDescriptor.backgroundColor != null ? layoutDescriptor.backgroundColor.intValue() : 0;
        _useBackgroundImage = PrimitiveUtils.safeAssign(layoutDescriptor.useBackgroundImage);

        // Inline templates take precedence; otherwise the list comes from the "cardTemplates"
        // link's otherData, and with neither the descriptors stay null and no joins are built.
        if (layoutDescriptor.cardTemplates != null) {
            _cardTemplateDescriptors = layoutDescriptor.cardTemplates;
        } else if (layoutDescriptor.links.get("cardTemplates") != null) {
            _cardTemplateDescriptors = (List<CardTemplateDescriptor>) layoutDescriptor.links.get("cardTemplates").otherData
                    .get("cardTemplates");
        }

        // The templates came from the descriptor, so getCardTemplates must not replace them with a
        // database query for this object.
        _hasLoadedTemplates.set(true);
        _hasLoadedPublication.set(true);
    }

    @Override
    public void postConstruct () {
        super.postConstruct();

        // Created here rather than in the constructor because _signalFactory is an injected field,
        // set after the constructor runs.
        _invalidateSignal = _signalFactory.createSignal();

        // we have to make sure we silently put this object into the model object cache so we never
        // have two Layouts with the same ID
        try {
            ((ModelObjectCache) getDao().getObjectCache()).silentPut(Layout.class, getId(), this);
        } catch (SQLException e) {
            DpsLog.e(DpsLogCategory.DATABASE, e, "Failed to add a Layout to the ModelObjectCache");
        }

        // Joins are built only for a Layout not yet persisted that carries descriptors; saving
        // them is left to the executor.
        if (!_persisted.get() && _cardTemplateDescriptors != null) {
            for (CardTemplateDescriptor ctd : _cardTemplateDescriptors) {
                CardTemplate cardTemplate = _entityFactory.getOrCreateCardTemplate(ctd);
                LayoutCardTemplate join = _entityFactory.getOrCreateLayoutCardTemplate(this, cardTemplate);
                _templates.add(join);
            }

            // The background task works on a snapshot taken under the read lock, so later changes
            // to _templates do not alter what it saves.
            final List<LayoutCardTemplate> joins;
            _readLock.lock();
            try {
                joins = new ArrayList<LayoutCardTemplate>(_templates);
            } finally {
                _readLock.unlock();
            }

            _executor.execute(new Runnable() {
                @Override
                public void run () {
                    for (LayoutCardTemplate join : joins) {
                        try {
                            // Each join is saved before its card template; a failure is logged and
                            // the loop continues with the next join.
                            join.persist();
                            join.getCardTemplate().persist();
                        } catch (SQLException e) {
                            DpsLog.e(DpsLogCategory.DATABASE, e, "Failed to add CardTemplate and Layout join!");
                        }
                    }
                }
            });
        }
    }

    @Override
    public String getType () {
        return "Layout";
    }

    @Override
    public EntityDescriptor jsonToDescriptor (InputStream json) throws EntityDeliveryServiceParserException {
        return _entityParser.parseLayout(json);
    }

    @Override
    public List<PropertyChange<Layout>> updateWith (ModificationKey key, Object source, EntityDescriptor entityDescriptor,
            boolean suppressChangeSignal) {
        // Any other descriptor type is rejected with IllegalArgumentException before a lock is
        // taken.
        if (!(entityDescriptor instanceof LayoutDescriptor)) {
            throw new IllegalArgumentException("You must provide a LayoutDescriptor to update a Layout");
        }
        LayoutDescriptor layoutDescriptor = (LayoutDescriptor) entityDescriptor;

        _writeLock.lock();
        // Starts empty so the finally block can test it even if the base update throws.
        List<PropertyChange<Layout>> changeList = new ArrayList<>();
        try {
            // The base class is told to suppress its own signal, so its changes and this class's
            // are dispatched together once below.
            changeList = super.updateWith(key, source, entityDescriptor, true);
            // Each field follows one rule: a null descriptor value leaves it unchanged, and an
            // unequal one records old and new values, then assigns. For example, cellsPerLine 4
            // against a stored 3 records 3 to 4, while a null cellsPerLine records nothing.
            if (layoutDescriptor.layoutType != null && !layoutDescriptor.layoutType.equals(_layoutType)) {
                changeList.add(new PropertyChange<Layout> (this, "layoutType", _layoutType, layoutDescriptor.layoutType, source));
                _layoutType = layoutDescriptor.layoutType;
            }

            if (layoutDescriptor.cellsPerLine != null && !layoutDescriptor.cellsPerLine.equals(_cellsPerRow)) {
                changeList.add(new PropertyChange<Layout> (this, "cellsPerRow", _cellsPerRow, layoutDescriptor.cellsPerLine, source));
                _cellsPerRow = layoutDescriptor.cellsPerLine;
            }

            if (layoutDescriptor.lateralMargin != null && !layoutDescriptor.lateralMargin.equals(_lateralMargin)) {
                changeList.add(new PropertyChange<Layout> (this, "lateralMargin", _lateralMargin, layoutDescriptor.lateralMargin, source));
                _lateralMargin = layoutDescriptor.lateralMargin;
            }

            if (layoutDescriptor.topMargin != null && !layoutDescriptor.topMargin.equals(_topMargin)) {
                changeList.add(new PropertyChange<Layout> (this, "topMargin", _topMargin, layoutDescriptor.topMargin, source));
                _topMargin = layoutDescriptor.topMargin;
            }

            if (layoutDescriptor.gutter != null && !layoutDescriptor.gutter.equals(_gutter)) {
                changeList.add(new PropertyChange<Layout> (this, "gutter", _gutter, layoutDescriptor.gutter, source));
                _gutter = layoutDescriptor.gutter;
            }

            if (layoutDescriptor.cellAspectRatio != null && !layoutDescriptor.cellAspectRatio.equals(_cellAspectRatio)) {
                changeList.add(new PropertyChange<Layout> (this, "cellAspectRatio", _cellAspectRatio, layoutDescriptor.cellAspectRatio, source));
                _cellAspectRatio = layoutDescriptor.cellAspectRatio;
            }

            if (layoutDescriptor.backgroundColor != null && !layoutDescriptor.backgroundColor.equals(_backgroundColor)) {
                changeList.add(new PropertyChange<Layout> (this, "backgroundColor", _backgroundColor, layoutDescriptor.backgroundColor, source));
                _backgroundColor = layoutDescriptor.backgroundColor;
            }

            if (layoutDescriptor.useBackgroundImage != null && !layoutDescriptor.useBackgroundImage.equals(_useBackgroundImage)) {
                changeList.add(new PropertyChange<Layout> (this, "useBackgroundImage", _useBackgroundImage, layoutDescriptor.useBackgroundImage, source));
                _useBackgroundImage = layoutDescriptor.useBackgroundImage;
            }

            // Only the links entry is read here; when it is present, the joins are rebuilt from
            // scratch and each card template and join is persisted at once. A failed one is logged
            // and left out of the list.
            if (entityDescriptor.links.get("cardTemplates") != null) {
                List<CardTemplateDescriptor> cardTemplates = (List<CardTemplateDescriptor>) entityDescriptor.links.get("cardTemplates").otherData
                        .get("cardTemplates");

                _templates.clear();
                for (CardTemplateDescriptor descriptor : cardTemplates) {
                    try {
                        CardTemplate cardTemplate = _entityFactory.getOrCreateCardTemplate(descriptor);
                        LayoutCardTemplate join = _entityFactory.getOrCreateLayoutCardTemplate(this, cardTemplate);
                        cardTemplate.persist();
                        join.persist();
                        _templates.add(join);
                    } catch (SQLException e) {
                        DpsLog.e(DpsLogCategory.DATABASE, e, "Failed to add CardTemplate and Layout join!");
                    }
                }
            }

            // Template replacement adds nothing to changeList, so only recorded property changes
            // clear _persisted.
            if (!changeList.isEmpty()) {
                _persisted.set(false);
            }
        } finally {
            // The signal goes out after the unlock, so listeners run without the write lock held,
            // and only when the caller did not ask for suppression.
            _writeLock.unlock();

            if (!changeList.isEmpty() && !suppressChangeSignal) {
                _changedSignal.dispatch(changeList);
            }
        }

        return changeList;
    }

    @Override
    public EntityRefreshOperation refresh () {
        // Holding _refreshLock makes the check and the start one step, so two callers cannot both
        // start a layout refresh.
        synchronized (_refreshLock) {
            // Check to make sure this refresh operation is not already running
            Operation<?> op = getCurrentStateChangingOperation();
            if (op instanceof LayoutRefreshOperation) {
                return (LayoutRefreshOperation) op;
            } else {
                op = _operationFactory.createLayoutRefreshOperation(this);
                try {
                    op.start(_executor);
                } catch (Operation.DoubleStartException ex) {
                    // The operation was just created, so it cannot have been started already.
                    DpsLog.e(DpsLogCategory.OPERATIONS, ex, "Unexpected DoubleStartException");
                }
                return (EntityRefreshOperation) op;
            }
        }
    }

    /**
     * These getters read under the read lock, so a read waits while updateWith holds the write
     * lock.
     */
    public int getBackgroundColor () {
        _readLock.lock();
        try {
            return _backgroundColor;
        } finally {
            _readLock.unlock();
        }
    }

    public boolean useBackgroundImage () {
        _readLock.lock();
        try {
            return _useBackgroundImage;
        } finally {
            _readLock.unlock();
        }
    }

    public int getCellsPerRow () {
        _readLock.lock();
        try {
            return _cellsPerRow;
        } finally {
            _readLock.unlock();
        }
    }

    public String getLateralMargin () {
        _readLock.lock();
        try {
            return _lateralMargin;
        } finally {
            _readLock.unlock();
        }
    }

    public String getTopMargin () {
        _readLock.lock();
        try {
            return _topMargin;
        } finally {
            _readLock.unlock();
        }
    }

    public String getGutter () {
        _readLock.lock();
        try {
            return _gutter;
        } finally {
            _readLock.unlock();
        }
    }

    public float getCellAspectRatio () {
        _readLock.lock();
        try {
            return _cellAspectRatio;
        } finally {
            _readLock.unlock();
        }
    }

    /**
     * Lock order is _hasLoadedTemplates, then the write lock, then CardTemplate.DATABASE_LOCK. getAndSet inside the
     * block ensures only one database load.
     */
    public List<LayoutCardTemplate> getCardTemplates () {
        // Concurrent callers block on this monitor until the single load has filled the list.
        synchronized (_hasLoadedTemplates) {
            if (!_hasLoadedTemplates.getAndSet(true)) {
                _writeLock.lock();
                try {
                    synchronized (CardTemplate.DATABASE_LOCK) {
                        try {
                            _templates.clear();
                            // Loads every join whose layoutId column refers to this Layout,
                            // replacing whatever the list held.
                            _templates.addAll(LayoutCardTemplate.getDao().queryForEq("layoutId", this));
                        } catch (SQLException e) {
                            DpsLog.e(DpsLogCategory.DATABASE, e, "Failed to load LayoutCardTemplates from Database for: " + this);
                        }
                    }
                } finally {
                    _writeLock.unlock();
                }
            }
        }

        _readLock.lock();
        try {
            // Returns a copy, so callers can iterate while updateWith clears and refills the list.
            return new ArrayList<LayoutCardTemplate>(_templates);
        } finally {
            _readLock.unlock();
        }
    }

    /**
     * Scans a copy from getCardTemplates, so the first call may trigger the database load.
     */
    public boolean hasTemplate (CardTemplate template) {
        for (LayoutCardTemplate layoutCardTemplate : getCardTemplates()) {
            if (layoutCardTemplate.getCardTemplate().equals(template)) {
                return true;
            }
        }
        return false;
    }

    public Signal<Void> getInvalidateSignal () {
        return _invalidateSignal;
    }

    /**
     * Dispatches a null payload on the invalidate signal.
     */
    public void invalidate () {
        _invalidateSignal.dispatch(null);
    }

    /**
     * Gives the Entity base class the Layout DAO, and below the lock to use with it.
     */
    @Override
    protected Dao<Layout, String> getInternalDao () throws SQLException {
        return Layout.getDao();
    }

    @Override
    protected Object getDatabaseLock () {
        return DATABASE_LOCK;
    }
}
