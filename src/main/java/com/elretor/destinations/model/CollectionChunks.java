/*
 * Keeps the ordered list of page chunks that make up one collection's feed, loading persisted
 * chunks from the database on first use and inserting new ones by the sort value of their first
 * element. loadAt finds or fetches the chunk around a target through a cached lookup, a
 * FindElement or GetEntity request, or a local-cache read, and each new chunk goes through
 * addChunkSorted. After a chunk loads more pages, mergeChunkIfOverlapped stitches it to an
 * overlapping neighbour and records the merge in the updater. handleUpdate then signals, removes
 * and unpersists the absorbed chunk. The static signal factory must be injected before any
 * instance is built.
 */
package com.elretor.destinations.model;

import com.elretor.destinations.ViewerExceptionCode;
import com.elretor.destinations.collectionview.controller.LoadAt;
import com.elretor.destinations.collectionview.controller.LoadAtTarget;
import com.elretor.destinations.configuration.SettingsService;
import com.elretor.destinations.debug.log.DpsLog;
import com.elretor.destinations.debug.log.DpsLogCategory;
import com.elretor.destinations.entitlement.EntitlementHelper;
import com.elretor.destinations.model.enums.EntityType;
import com.elretor.destinations.model.factory.EntityFactory;
import com.elretor.destinations.model.joins.CollectionElement;
import com.elretor.destinations.model.vo.ArticleDescriptor;
import com.elretor.destinations.model.vo.CollectionDescriptor;
import com.elretor.destinations.model.vo.ContentDescriptor;
import com.elretor.destinations.model.vo.ElementsDescriptor;
import com.elretor.destinations.operation.VersionedEntityMimeTypes;
import com.elretor.destinations.operation.exceptions.DistributionException;
import com.elretor.destinations.operation.helpers.CollectionDependencyHelper;
import com.elretor.destinations.signal.PropertyChange;
import com.elretor.destinations.signal.Signal;
import com.elretor.destinations.signal.SignalFactory;
import com.elretor.destinations.signal.collection.ISignalingPagedChunk;
import com.elretor.destinations.utils.DatabaseUtils;
import com.elretor.destinations.utils.EntityDeliveryServiceParser;
import com.elretor.destinations.utils.EntityDeliveryServiceParserException;
import com.elretor.destinations.utils.ExceptionUtils;
import com.elretor.destinations.utils.HttpUtils;

import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.io.Serializable;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;
import java.util.ListIterator;
import java.util.concurrent.atomic.AtomicBoolean;

import javax.inject.Inject;

import okhttp3.Request;
import okhttp3.Response;
import okhttp3.ResponseBody;

/**
 * Manages a list of chunks for a particular Collection instance. A Chunk (PagedChunk) contains
 * a list of elements (Collections or Articles) to represent each page of the Collection's feed
 */
public class CollectionChunks implements IChunkList, Serializable
{
  /**
   * Also written as the first value by writeObject; readObject reads it back and ignores it.
   */
  private static final long serialVersionUID = 1L;

  /**
   * injector fields
   */
  @Inject DatabaseUtils            _databaseUtils;
  @Inject EntityDeliveryServiceParser _entityParser;
  @Inject EntityFactory            _entityFactory;
  @Inject static SignalFactory     _signalFactory;
  @Inject CollectionDependencyHelper _helper;
  @Inject HttpUtils                _httpUtils;
  @Inject ExceptionUtils            _exceptionUtils;
  @Inject SettingsService          _settingsService;
  @Inject EntitlementHelper        _entitlementHelper;

  /**
   * member variables
   */
  private String             _collectionId    = null;
  /**
   * Loaded lazily from _collectionId by getCollection whenever it is null, which is the case after
   * deserialization because only the id is serialized.
   */
  private Collection         _collection      = null;

  /**
   * Kept in ascending order of each chunk's first sort value and guarded by _chunksLock;
   * getChunksInternal hands out this live list, so callers must hold the lock while iterating it.
   */
  private final LinkedList<ISignalingPagedChunk> _chunks = new LinkedList<>();
  private final Object _chunksLock = new Object();
  /**
   * Also serves as the monitor for the one-time database load, separate from _chunksLock, which
   * addChunkSorted takes while this monitor is held.
   */
  private final AtomicBoolean        _hasLoadedChunks = new AtomicBoolean(false);

  /**
   * These initializers run on construction and call the static factory, so building an instance
   * before static injection throws a NullPointerException.
   */
  private final SignalFactory.SignalImpl<PropertyChange<IChunkList>> _chunkMergedSignal = _signalFactory.createSignal();
  private final SignalFactory.SignalImpl<ISignalingPagedChunk> _chunkAddedSignal  = _signalFactory.createSignal();
  private final SignalFactory.SignalImpl<ISignalingPagedChunk> _chunkRemovedSignal = _signalFactory.createSignal();

  /**
   * Constructors
   */
  public CollectionChunks( Collection currentCollection )
  {
    _collection = currentCollection;
    _collectionId = currentCollection.getId();
  }

  /**
   * Wraps a page of parsed elements in a new signaling chunk and inserts it in sorted order; this
   * method does not call persist on it, unlike the private single-element overload.
   */
  public PagedChunk createPagedChunk(ElementsDescriptor elementsDesc)
  {
    PagedChunk chunk = _entityFactory.createSignalingChunk(this, elementsDesc);
    addChunkSorted(chunk);
    return chunk;
  }
  
  public PagedChunk createPagedChunk(List<CollectionElement> elements)
  {
    PagedChunk chunk = _entityFactory.createSignalingChunk(this, elements);
    addChunkSorted(chunk);
    return chunk;
  }

  /**
   * Returns the live list and loads persisted chunks on the first call only. The flag is set
   * before the query runs, so other callers wait on its monitor until the load ends, and a failed
   * query is logged and not repeated.
   */
  private LinkedList<ISignalingPagedChunk> getChunksInternal()
  {
    synchronized (_hasLoadedChunks)
    {
      if ( !_hasLoadedChunks.getAndSet(true) )
      {
        Collection collection = getCollection();

        synchronized (PagedChunk.DATABASE_LOCK)
        {
          try
          {
            // Persisted chunks come back ordered by id, but each is then placed by sort value, so
            // id order only decides the order in which they are inserted.
            List<PagedChunk> dbChunks = PagedChunk.getDao().queryBuilder()
                    .orderBy("id", true)
                    .where()
                    .eq("collectionId", collection)
                    .query();
            if (dbChunks != null)
            {
              for (PagedChunk chunk : dbChunks)
              {
                // The two-argument overload adds straight into _chunks under _chunksLock and fires
                // the chunk-added signal for each loaded chunk.
                addChunkSorted(
                        chunk,
                        _chunks);
              }
            }
          }
          catch (SQLException e)
          {
            DpsLog.e(DpsLogCategory.DATABASE, e, "Unable to load CollectionChunk for Collection: %s", _collectionId);
          }
        }
      }
    }

    return _chunks;
  }

  @Override
  public List<ISignalingPagedChunk> getChunks()
  {
    // Loads the list first if needed, then copies it under _chunksLock so callers can iterate the
    // snapshot while merges change the live list.
    LinkedList<ISignalingPagedChunk> chunks = getChunksInternal();
    synchronized (_chunksLock)
    {
      return new ArrayList<>(chunks);
    }
  }

  /**
   * The leading chunk is the first one with no previous page; the result is null when the list is
   * empty or every chunk has a previous page.
   */
  @Override
  public ISignalingPagedChunk getLeadingChunk()
  {
    ISignalingPagedChunk leadingChunk = null;
    LinkedList<ISignalingPagedChunk> chunks = getChunksInternal();
    synchronized (_chunksLock)
    {
      for (ISignalingPagedChunk chunk : chunks)
      {
        if ( chunk.getPrevPage() == null)
        {
          leadingChunk = chunk;
          break;
        }
      }
    }

    return leadingChunk;
  }

  /**
   * Double-checked lazy load of the collection by id under Collection.DATABASE_LOCK. On
   * SQLException it logs and returns null, and since the field stays null a later call tries the
   * query again.
   */
  public Collection getCollection()
  {
    if (_collection == null)
    {
      synchronized (Collection.DATABASE_LOCK)
      {
        if (_collection == null)
        {
          try
          {
            _collection = Collection.getDao().queryForId(_collectionId);
          }
          catch (SQLException e)
          {
            DpsLog.e( DpsLogCategory.DATABASE, e, "Unable to load Collection: %s", _collectionId );
          }
        }
      }
    }

    return _collection;
  }

  /**
   * Loads the chunk containing the given target, either through a FindElement request,
   * a GetEntity request or from the local cache, depending on the target's load type.
   */
  @Override
  public ISignalingPagedChunk loadAt( LoadAtTarget loadAtTarget )
      throws Throwable
  {
    ISignalingPagedChunk chunk = null;
    // Each load type has its own branch, and a type that matches none of them returns null.
    if ( LoadAt.Type.LOAD_VIA_FIND_ELEMENT == loadAtTarget.type )
    {
      //
      // case 1.1: try the local cache
      //
      chunk = findChunk( loadAtTarget.target );

      // ok let's query dps
      if ( null == chunk )
      {
        //
        // case 1.2: perform a findElement call
        //
        EntityType entityType = EntityType.parse( loadAtTarget.target.type.name );
        // The FindElement path is built from the parent collection, the parsed entity type and the
        // target name, and only a non-null parsed page becomes a chunk.
        String targetPath = _httpUtils.createFindElementHref( getCollection(), entityType, loadAtTarget.target.name );
        ElementsDescriptor elements = findElement(targetPath, getCollection() );

        if ( elements != null )
        {
          // Uses the public overload, so the whole returned page becomes one chunk inserted in
          // sort order.
          chunk = createPagedChunk( elements );
        }
      }
    } // LOAD_VIA_FIND_ELEMENT
    else if ( LoadAt.Type.LOAD_VIA_GET_ENTITY == loadAtTarget.type )
    {
      //
      // case 2: perform a getEntity on the target entity
      //
      EntityType entityType = EntityType.parse(loadAtTarget.target.type.name);
      // The GetEntity path has no parent collection but does include the configured segment name.
      String targetPath = _httpUtils.createGetEntityHref( entityType, loadAtTarget.target.name, _settingsService.getSegmentName() );
      ContentDescriptor content = getEntity(targetPath, loadAtTarget);

      if ( content != null )
      {
        // Calls the private overload, which turns the single entity into a one-element chunk and
        // persists it.
        chunk = createPagedChunk( content );
      }
    }
    //
    // case 3: load from the local cache
    //
    else if ( LoadAt.Type.LOAD_VIA_LOCAL_CACHE == loadAtTarget.type )
    {
      // Unlike the other branches, this one throws NOT_FOUND instead of returning null when the
      // content is not cached.
      chunk = loadFromLocalCache(loadAtTarget);
    }
    return chunk;
  }

  /**
   * Finds the neighbours of the updated chunk and merges whichever one overlaps it in the
   * direction it grew: PREV checks only the previous chunk, NEXT only the next, and INIT both.
   * Overlap means the previous chunk's last sort value is at or past the chunk's first, or the
   * next chunk's first value is at or before the chunk's last. For example, a previous chunk
   * ending at "c" and a chunk starting at "b" overlap. Each merge records itself in the updater so
   * handleUpdate can finish it.
   */
  @Override
  public void mergeChunkIfOverlapped(PagedChunkUpdater chunkUpdater)
  {
    ISignalingPagedChunk.LoadMoreOption loadOption = chunkUpdater.loadOption;
    ISignalingPagedChunk chunk = chunkUpdater.thisChunk;

    ISignalingPagedChunk prevChunk = null;
    ISignalingPagedChunk thisChunk = null;
    ISignalingPagedChunk nextChunk = null;

    synchronized (_chunksLock)
    {
      // The first pass walks the list with prevChunk one step behind and stops once the updated
      // chunk is found, with nextChunk set to its successor or null.
      ListIterator<ISignalingPagedChunk> chunkItr = _chunks.listIterator();
      boolean beforeNewChunkInserted = false;
      while (chunkItr.hasNext())
      {
        prevChunk = thisChunk;
        thisChunk = chunkItr.next();
        if (thisChunk == chunk)
        {
          beforeNewChunkInserted = true;
          if (chunkItr.hasNext())
          {
            nextChunk = chunkItr.next();
          }
          else
          {
            nextChunk = null;
          }
          break;
        }
      }
  
      if (ISignalingPagedChunk.LoadMoreOption.INIT == loadOption)
      {
        // this chunk is already in the list
        if (beforeNewChunkInserted)
        {
          // remove the chunk
          _chunks.remove(chunk);
          // re-add the chunk
          addChunkSorted(chunk);
  
          // find prevChunk and nextChunk
          thisChunk = null;
          // The remove and re-add may have moved the chunk, so its neighbours are looked up again
          // from the start of the list.
          chunkItr = _chunks.listIterator();
          while (chunkItr.hasNext())
          {
            prevChunk = thisChunk;
            thisChunk = chunkItr.next();
            if (thisChunk == chunk)
            {
              if (chunkItr.hasNext())
              {
                nextChunk = chunkItr.next();
              }
              else
              {
                nextChunk = null;
              }
  
              break;
            }
          }
        }
        else // main case: chunk is not in the list
        {
          
          // A chunk not yet in the list is placed by its first sort value: the first chunk sorting
          // strictly after it becomes nextChunk, and the chunk before that becomes prevChunk. For
          // example, firsts "a" and "d" with a new "c" give prev "a" and next "d". getFirst
          // requires the new chunk to hold at least one element.
          String targetSortValue = chunk.getElements().getFirst().getSortValue();
  
          thisChunk = null;
          chunkItr = _chunks.listIterator();
          while (chunkItr.hasNext())
          {
            prevChunk = thisChunk;
            thisChunk = chunkItr.next();
            String currentSortValue = thisChunk.getElements().getFirst().getSortValue();
            if (currentSortValue.compareTo(targetSortValue) > 0)
            {
              nextChunk = thisChunk;
              break;
            }
          }
        }


      }

      // merge previous chunk if we need to
      if ((null != prevChunk) && ((ISignalingPagedChunk.LoadMoreOption.PREV == loadOption) || (ISignalingPagedChunk.LoadMoreOption.INIT == loadOption)))
      {
        // getFirst and getLast throw on an empty list, so both chunks need elements here; a null
        // last sort value on the previous chunk skips the merge.
        String lastElementSortValue = prevChunk.getElements().getLast().getSortValue();
        String firstElementSortValueToMatch = chunk.getElements().getFirst().getSortValue();
        if ((null != lastElementSortValue) && (lastElementSortValue.compareTo(firstElementSortValueToMatch) >= 0))
        {
          // The previous chunk's elements are folded into the updated chunk, so the updated chunk
          // survives and the previous one is recorded as merged.
          mergePreviousChunkIntoNextChunk((PagedChunk) prevChunk,
              (PagedChunk) chunk,
                                          chunkUpdater);
        }
      }
  
      // merge next chunk if we need to
      if ((null != nextChunk) && ((ISignalingPagedChunk.LoadMoreOption.NEXT == loadOption) || (ISignalingPagedChunk.LoadMoreOption.INIT == loadOption)))
      {
        String firstElementSortValue = nextChunk.getElements().getFirst().getSortValue();
        String lastElementSortValueToMatch = chunk.getElements().getLast().getSortValue();
        if ((null != firstElementSortValue) && (firstElementSortValue.compareTo(lastElementSortValueToMatch) <= 0))
        {
          // Mirror case: the next chunk's elements are appended to the updated chunk, which
          // survives while the next chunk is recorded as merged.
          mergeNextChunkIntoPreviousChunk((PagedChunk) nextChunk,
              (PagedChunk) chunk,
                                          chunkUpdater);
        }
      }
    }
  }

  /**
   * Finishes what mergeChunkIfOverlapped recorded. An INIT chunk is inserted first, which does
   * nothing if it is already present. Then, for each absorbed chunk, the merge signal fires with
   * the absorbed and surviving chunks, the absorbed chunk leaves the list with a removed signal,
   * and it is unpersisted; a failure there is only logged.
   */
  @Override
  public void handleUpdate(PagedChunkUpdater updater)
  {
    // add chunk - if this is an initial load
    if (ISignalingPagedChunk.LoadMoreOption.INIT == updater.loadOption)
    {
      addChunkSorted(updater.thisChunk);
    }

    // next handle any merges etc
    if (null != updater.prevChunkMerged)
    {
      // Dispatched before removeChunk, so listeners receive the merge signal while the absorbed
      // chunk is still in the list.
      PropertyChange<IChunkList> propertyChange = new PropertyChange<>(this, "chunkMerge",
          updater.prevChunkMerged, updater.thisChunk, this);

      _chunkMergedSignal.dispatch(propertyChange);

      removeChunk(updater.prevChunkMerged);
      try
      {
        ((PagedChunk) updater.prevChunkMerged).unpersist();
      }
      catch (SQLException e)
      {
        DpsLog.e(DpsLogCategory.DATABASE, e, "Failed to unpersist chunk %d", updater.prevChunkMerged.getId());
      }
    }
    if (null != updater.nextChunkMerged)
    {
      PropertyChange<IChunkList> propertyChange = new PropertyChange<>(this, "chunkMerge", 
          updater.nextChunkMerged, updater.thisChunk, this);

      _chunkMergedSignal.dispatch(propertyChange);

      removeChunk(updater.nextChunkMerged);
      try
      {
        ((PagedChunk) updater.nextChunkMerged).unpersist();
      }
      catch (SQLException e)
      {
        DpsLog.e(DpsLogCategory.DATABASE, e, "Failed to unpersist chunk %d", updater.nextChunkMerged.getId());
      }
    }
  }

  /**
   * Stitches the previous chunk onto the front of the next one at their shared element. Example:
   * previous [a,b,c] and next [b,c,d,e] match at c, so c and b are dropped from next and
   * unpersisted. The previous elements are then prepended to give [a,b,c,d,e], which is re-indexed
   * 0 to 4 under next's id and persisted. If no element of next equals previous's last sort value,
   * nothing changes and the updater is left unset.
   */
  private void mergePreviousChunkIntoNextChunk( PagedChunk previousChunk,
                                                PagedChunk nextChunk,
                                                PagedChunkUpdater status)
  {
    DpsLog.d(DpsLogCategory.CHUNKS, "mergePreviousChunkIntoNextChunk - previousChunk:%s, nextChunk:%s", previousChunk, nextChunk);

    synchronized (_chunksLock)
    {
      boolean stitchElementFound = false;

      String sortValueToMatch = previousChunk.getElements().getLast().getSortValue();
      LinkedList<CollectionElement> nextElementList = nextChunk.getElements();
      ListIterator<CollectionElement> nextElementsIt = nextElementList.listIterator();
      while (nextElementsIt.hasNext())
      {
        CollectionElement element = nextElementsIt.next();
        // Only an exact string match counts as the stitch point, even though the caller's overlap
        // test compared order only.
        int val = element.getSortValue().compareTo(sortValueToMatch);
        if (0 == val)
        {
          stitchElementFound = true;
          break;
        }
      }
      if (!stitchElementFound)
      {
        return;
      }

      // remove and unpersist the matching element and all elements that come BEFORE it
      List<CollectionElement> overlappedElementList = new ArrayList<>();
      // The iterator sits just after the match, so walking backwards removes the match and every
      // element before it.
      while (nextElementsIt.hasPrevious())
      {
        CollectionElement element = nextElementsIt.previous();
        overlappedElementList.add(element);

        nextElementsIt.remove();
      }
      _databaseUtils.unPersistCollectionElementsInBatch(overlappedElementList);

      LinkedList<CollectionElement> previousElementList = previousChunk.getElements();
      // Walking the previous list backwards with addFirst keeps its original order at the front.
      Iterator<CollectionElement> prevElementsIt = previousElementList.descendingIterator();
      while (prevElementsIt.hasNext())
      {
        CollectionElement element = prevElementsIt.next();
        nextElementList.addFirst(element);
      }

      // Indexes restart at 0 across the combined list so positions stay contiguous after the
      // prefix was added.
      int index = 0;
      for (CollectionElement element : nextElementList)
      {
        element.setChunkId(nextChunk.getId());
        element.setIndex(index);
        index++;
      }

      nextChunk.updateViewableElementsList();
      // The survivor takes the previous chunk's prevPage, so paging backwards continues from where
      // the absorbed chunk left off.
      nextChunk.setPrevPage(previousChunk.getPrevPage());

      // The absorbed chunk's page links are overwritten with a marker string, and it stays in the
      // chunk list until handleUpdate removes it.
      previousChunk.setPrevPage("deprecated");
      previousChunk.setNextPage("deprecated");

      _databaseUtils.persistCollectionElementsInBatch(nextElementList);
    }

    // Set after the lock is released and only when a merge happened; handleUpdate reads it.
    status.prevChunkMerged = previousChunk;
  }

  /**
   * Mirror of the method above: appends the next chunk onto the end of the previous one. Example:
   * previous [a,b,c,d] and next [c,d,e] match at c, so c and d are removed from previous and
   * unpersisted. The next chunk's elements are then appended to give [a,b,c,d,e], which is
   * re-indexed under previous's id and persisted.
   */
  private void mergeNextChunkIntoPreviousChunk( PagedChunk nextChunk,
                                                PagedChunk previousChunk,
                                                PagedChunkUpdater status )
  {
    DpsLog.d(DpsLogCategory.CHUNKS, "mergeNextChunkIntoPreviousChunk - nextChunk:%s, previousChunk:%s", nextChunk, previousChunk);

    synchronized (_chunksLock)
    {
      boolean stitchElementFound = false;

      String sortValueToMatch = nextChunk.getElements().getFirst().getSortValue();
      LinkedList<CollectionElement> prevElementList = previousChunk.getElements();
      ListIterator<CollectionElement> prevElementsIt = prevElementList.listIterator();
      while (prevElementsIt.hasNext())
      {
        CollectionElement element = prevElementsIt.next();
        int val = element.getSortValue().compareTo(sortValueToMatch);
        if (0 == val)
        {
          stitchElementFound = true;
          break;
        }
      }
      if (!stitchElementFound)
      {
        return;
      }

      // remove and unpersist the matching element and all elements that come AFTER it
      List<CollectionElement> overlappedElementList = new ArrayList<>();
      // Steps back over the match so the forward loop removes it together with every element after
      // it.
      prevElementsIt.previous();
      while (prevElementsIt.hasNext())
      {
        CollectionElement element = prevElementsIt.next();
        overlappedElementList.add(element);
        prevElementsIt.remove();
      }

      _databaseUtils.unPersistCollectionElementsInBatch(overlappedElementList);

      // now add all elements to the previous chunk
      LinkedList<CollectionElement> nextElementsList = nextChunk.getElements();
      Iterator<CollectionElement> nextElementsIt = nextElementsList.iterator();
      while (nextElementsIt.hasNext())
      {
        CollectionElement element = nextElementsIt.next();
        prevElementList.addLast(element);
      }

      int index = 0;
      for (CollectionElement element : prevElementList)
      {
        element.setChunkId(previousChunk.getId());
        element.setIndex(index);
        index++;
      }

      previousChunk.updateViewableElementsList();
      // The survivor takes the next chunk's nextPage, so paging forward continues beyond the
      // absorbed chunk.
      previousChunk.setNextPage(nextChunk.getNextPage());

      nextChunk.setPrevPage("deprecated");
      nextChunk.setNextPage("deprecated");

      _databaseUtils.persistCollectionElementsInBatch(prevElementList);
    }

    status.nextChunkMerged = nextChunk;
  }

  /**
   * The removed signal fires after _chunksLock is released, and it fires even when the chunk was
   * not in the list.
   */
  private void removeChunk(ISignalingPagedChunk chunk)
  {
    synchronized (_chunksLock)
    {
      _chunks.remove(chunk);
    }
    _chunkRemovedSignal.dispatch(chunk);
  }

  @Override
  public Signal<PropertyChange<IChunkList>> getChunkMergedSignal()
  {
    return _chunkMergedSignal;
  }

  @Override
  public Signal<ISignalingPagedChunk> getChunkAddedSignal()
  {
    return _chunkAddedSignal;
  }

  @Override
  public Signal<ISignalingPagedChunk> getChunkRemovedSignal()
  {
    return _chunkRemovedSignal;
  }
  
  /**
   * Java Methods
   */

  private void writeObject( ObjectOutputStream out )
      throws IOException
  {
    // Only the collection id is written; the chunks, the injected services and the collection
    // object itself are not serialized.
    out.writeLong( serialVersionUID );
    out.writeObject(_collectionId);
  }

  private void readObject( ObjectInputStream in )
      throws IOException, ClassNotFoundException
  {
    // Reads and discards the version value written first.
    in.readLong();
    _collectionId = (String) in.readObject();
  }
  
  /**
   * Goes through getChunksInternal so persisted chunks are loaded before the new one is placed
   * among them.
   */
  private void addChunkSorted(ISignalingPagedChunk newChunk)
  {
    addChunkSorted(newChunk, getChunksInternal());
  }
  
  /**
   * Inserts the chunk before the first chunk whose first sort value is greater, comparing strings
   * with compareTo. Example: with firsts "b" and "d" and a new "c", "b" is smaller so i becomes 1,
   * then "d" is greater so the chunk goes in at 1. A chunk already in the list returns early with
   * no signal. Otherwise the added signal fires after the lock is released, including when a
   * matching duplicate is found.
   */
  private void addChunkSorted(ISignalingPagedChunk newChunk, LinkedList<ISignalingPagedChunk> chunks)
  {
    synchronized (_chunksLock)
    {
      if ( chunks.contains(newChunk) )
      {
        return;
      }

      if (chunks.isEmpty())
      {
        DpsLog.d( DpsLogCategory.CHUNKS, "Internal chunks are empty. Adding chunk %s", newChunk );

        chunks.add(newChunk);
      }
      else
      {
        boolean addedChunk = false;

        // insertion index, ordered by the sort value of each chunk's first element
        int i = 0;

        LinkedList<CollectionElement> newChunkElements = newChunk.getElements();
        if ( !newChunkElements.isEmpty() )
        {
          String newSortValue = newChunkElements.getFirst().getSortValue();

          for (ISignalingPagedChunk chunk : chunks)
          {
            LinkedList<CollectionElement> elements = chunk.getElements();

            // check if the current page isn't empty
            if ( elements.isEmpty() )
            {
              // Chunks with no elements are passed over without advancing i.
              continue;
            }
            else
            {
              String currentSortValue = (elements.getFirst()).getSortValue();

              int val = currentSortValue.compareTo(newSortValue);
              if (val > 0)
              {
                DpsLog.d( DpsLogCategory.CHUNKS, "Adding chunk at chunk index %d. %s", i, newChunk );

                // add new chunk before current chunk
                chunks.add(i, newChunk);
                addedChunk = true;
                break;
              }
              else if (val < 0)
              {
                // continue through the loop until you find a chunk that comes afterwards and add there
                i++;
                continue;
              }
              else
              { // val == 0

                // The same first sort value and the same size are taken as a duplicate, and
                // nothing is inserted. With a different size the loop moves on without advancing
                // i, so a later insertion lands before the chunk with the equal value.
                if (newChunk.getElements().size() == chunk.getElements().size())
                {
                  DpsLog.w( DpsLogCategory.CHUNKS, "Chunk is already added. %s", newChunk );
                  addedChunk = true;
                  break;
                }
              }
            }
          } // for ( Chunk :
        }

        if (!addedChunk)
        {
          DpsLog.d( DpsLogCategory.CHUNKS, "Adding chunk to the end of the chunk list. %s", newChunk );

          // When no greater chunk is found, i counts the non-empty chunks that sorted before the
          // new one, so it goes after them. A new chunk with no elements never enters the loop and
          // goes in at index 0.
          chunks.add(i,
                          newChunk);
        }

      }
    }

    _chunkAddedSignal.dispatch(newChunk);
  }

  /**
   * Returns the first chunk that holds an element whose content name equals the target name. An
   * ARTICLE target only matches articles and a VIEW target only collections. Elements with null
   * names are skipped, and null means no loaded chunk contains the target.
   */
  private ISignalingPagedChunk findChunk(LoadAt.Target target)
  {
    LinkedList<ISignalingPagedChunk> chunks = getChunksInternal();
    synchronized (_chunksLock)
    {
      for (ISignalingPagedChunk chunk : chunks)
      {
        LinkedList<CollectionElement> list = chunk.getElements();

        for (CollectionElement element : list)
        {
          ContentElement<?> content = element.getContentElement();

          if ( ( (target.type == LoadAt.TargetType.ARTICLE) && ( content instanceof Article ) ) ||
               ( (target.type == LoadAt.TargetType.VIEW) && ( content instanceof Collection ) ) )
          {
            if ( content.getName() == null )
            {
              continue;
            }
            else
            {
              if (content.getName()
                      .equals(target.name))
              {
                return chunk;
              }
            }
          }
        }
      }
    }

    return null;
  }

  /**
   * Performs a GetEntity request and parses the body as a collection or an article, depending on
   * the target's class. For article targets, the entitled product ids are fetched first, sent as
   * request headers and stored on the parsed result. A 404 becomes NOT_FOUND and any other
   * unsuccessful code BAD_RESPONSE. I/O failures go through ExceptionUtils, and parser failures
   * become PARSE_ERROR with status -1.
   */
  @SuppressWarnings("resource")
  private ContentDescriptor getEntity( String targetPath, LoadAtTarget target )
      throws Throwable
  {
    Request request = null;
    ContentDescriptor result = null;
    List<String> productIds = new ArrayList<>();
    try
    {
      if (target.target instanceof LoadAt.ArticleTarget)
      {
        productIds = _entitlementHelper.getArticleProductIds(target.target.name);
      }


      DpsLog.d(DpsLogCategory.CHUNKS, "Loading via GetEntity around element \"%s\"", targetPath);

      Request.Builder requestBuilder = _httpUtils.createRequestBuilder();
      requestBuilder.url(_settingsService.createDeliveryUrl(targetPath));
      _entitlementHelper.addGetEntityHeaders(requestBuilder, productIds);

      // Captured before the call so the edge auth token expiration can be converted using both the
      // local request time and the server's Date header.
      final long requestTimestampMillis = System.currentTimeMillis();

      // perform http request
      request = requestBuilder.build();
      Response response = _httpUtils.getHttpClient().newCall(request).execute();
      // try-with-resources closes the body on every exit, including the error throws below.
      try(final ResponseBody body = response.body())
      {
        if (!response.isSuccessful())
        {
          if (response.code() == 404)
          {
            // server response indicates 'not found'
            throw new DistributionException( ViewerExceptionCode.NOT_FOUND,
                                             "Http request failed",
                                             new IOException(),
                                             request == null ? null : request.url().toString(),
                                             response.code() );
          }
          else
          {
            // server response indicates bad request
            throw new DistributionException( ViewerExceptionCode.BAD_RESPONSE,
                                             "Http request failed",
                                             new IOException(),
                                             request == null ? null : request.url().toString(),
                                             response.code() );
          }
        }

        if (target.target instanceof LoadAt.CollectionTarget)
        {
          result = _entityParser.parseCollection(body.byteStream());
        }
        else if (target.target instanceof LoadAt.ArticleTarget)
        {
          result = _entityParser.parseArticle(body.byteStream());
          result.productIds = productIds;
        }
        _entityParser.convertEdgeAuthTokenExpirationToTimestampAndDuration( result,
                                                                            requestTimestampMillis,
                                                                            _httpUtils.getMillisecondsFromDateHeader( response ) );
      }
    }
    catch (IOException ioe)
    {
      throw _exceptionUtils.convertIOException(ioe);
    }
    catch ( EntityDeliveryServiceParserException e )
    {
      throw new DistributionException( ViewerExceptionCode.PARSE_ERROR,
                                       "EntityDeliveryServiceParserException when parsing a page from a paged collection",
                                       e,
                                       request.url().toString(),
                                       -1 );
    }

    return result;
  }

  // performs a FindElement request and parses the returned page of elements
  private ElementsDescriptor findElement(String targetPath, Collection parentCollection)
      throws Throwable
  {
    // Declared outside the try so the parse-error handler can report the request URL that the
    // token response carries.
    EntitlementHelper.TokenResponse tokenResponse = null;
    try
    {
      DpsLog.d(DpsLogCategory.CHUNKS, "Loading via FindElement around element \"%s\"", targetPath);

      String completeUrl = _settingsService.createDeliveryUrl(targetPath);

      // perform http request
      tokenResponse = _entitlementHelper.performMetadataHttpRequest(completeUrl, parentCollection,
                                                                    VersionedEntityMimeTypes.VIEW_ELEMENTS);
      ElementsDescriptor result;
      try (final ResponseBody body = tokenResponse.response.body())
      {
        // Status handling matches getEntity: 404 becomes NOT_FOUND and other failures
        // BAD_RESPONSE, using the URL from the token response.
        if (!tokenResponse.response.isSuccessful())
        {
          if (tokenResponse.response.code() == 404)
          {
            // server response indicates 'not found'
            throw new DistributionException(ViewerExceptionCode.NOT_FOUND, "Http request failed", new IOException(),
                tokenResponse.requestUrl, tokenResponse.response.code());
          }
          else
          {
            // server response indicates bad request
            throw new DistributionException(ViewerExceptionCode.BAD_RESPONSE, "Http request failed", new IOException(),
                tokenResponse.requestUrl, tokenResponse.response.code());
          }
        }

        // parse results
        result = _entityParser.parseElements(body.byteStream());
      }
      return result;
    }
    catch (IOException ioe)
    {
      throw _exceptionUtils.convertIOException(ioe);
    }
    catch ( EntityDeliveryServiceParserException e )
    {
      throw new DistributionException(ViewerExceptionCode.PARSE_ERROR,
                                      "EntityDeliveryServiceParserException when parsing a page from a paged collection",
                                      e,
                                      tokenResponse.requestUrl,
                                      -1);
    }
  }
  /**
   * Builds a one-element chunk from a GetEntity result. A collection first gets its dependencies
   * updated, where a failure is logged without stopping, and is then fetched or created filtered;
   * an article is fetched or created. Any other descriptor, null included, is logged and returns
   * null. The content and its collection element, at index 0 with the descriptor's sort value, are
   * persisted before the chunk exists, and a failure there returns null with nothing added. The
   * chunk is inserted before it is persisted, so a failed chunk persist leaves it in the list and
   * still returns it.
   */
  private ISignalingPagedChunk createPagedChunk( ContentDescriptor descriptor )
  {
    PagedChunk result = null;
    ContentElement contentElement;
    List<CollectionElement> collectionElements = new ArrayList<>();
    if (descriptor instanceof CollectionDescriptor)
    {
      try
      {
        _helper.updateDependencies((CollectionDescriptor) descriptor, null, false, true);
      }
      catch (Exception e)
      {
        DpsLog.e( DpsLogCategory.CHUNKS, e, "Failed to update Collection dependencies." );
      }

      contentElement = _entityFactory.getOrCreateFilteredCollection((CollectionDescriptor) descriptor);
    }
    else if (descriptor instanceof ArticleDescriptor)
    {
      contentElement = _entityFactory.getOrCreateArticle((ArticleDescriptor) descriptor);
    }
    else
    {
      DpsLog.e( DpsLogCategory.CHUNKS, "CollectionChunks.createPagedChunk: invalid ContentDescriptor %s", (null == descriptor) ? null : descriptor.getClass().getSimpleName() );
      return result;
    }

    CollectionElement collectionElement = _entityFactory.createCollectionElement(getCollection(), contentElement,
                                                                                 0, 0,descriptor.sortValue,null);
    try
    {
      contentElement.persist();
      collectionElement.persist();
    }
    catch (Exception e)
    {
      DpsLog.e( DpsLogCategory.DATABASE, e, "Failed to persist content or collection element." );
      return null;
    }

    collectionElements.add(collectionElement);

    // create signaling chunk
    result = _entityFactory.createSignalingChunk(this, collectionElements);
    addChunkSorted(result);

    try
    {
      result.persist();
    }
    catch (SQLException e)
    {
      DpsLog.e(DpsLogCategory.DATABASE, e, "Failed to persist chunk %d", result.getId());
    }
    
    return result;
  }

  /**
   * Builds a one-element chunk from the newest stored article or collection with the target's
   * name. An unknown target type or missing content throws NOT_FOUND. The collection element has a
   * null sort value, and a failure persisting it is rethrown instead of returning null as the
   * GetEntity path does. As in that path, the chunk is inserted before it is persisted, and a
   * failed chunk persist is only logged.
   */
  private PagedChunk loadFromLocalCache( LoadAtTarget loadAtTarget )
      throws Throwable
  {
    PagedChunk result;

    ContentElement contentElement = null;
    List<CollectionElement> collectionElements = new ArrayList<>();
    if ( loadAtTarget.target instanceof LoadAt.ArticleTarget )
    {
        contentElement = _databaseUtils.getLatestArticleByName( loadAtTarget.target.name );
    }
    else if ( loadAtTarget.target instanceof LoadAt.CollectionTarget )
    {
      contentElement = _databaseUtils.getLatestCollectionByName( loadAtTarget.target.name );
    }
    else
    {
      DpsLog.e( DpsLogCategory.CHUNKS, "CollectionChunks.loadFromLocalCache: invalid load target type %s", loadAtTarget.target );
    }

    if ( null == contentElement )
    {
      // elements aren't in local cache.
      throw new DistributionException( ViewerExceptionCode.NOT_FOUND, "Content is not in local cache", null, null, -1 );
    }
    else
    {
      CollectionElement collectionElement = _entityFactory.createCollectionElement(
                  getCollection(),
                  contentElement,
          0,
          0,
                  null,
                  null );
      try
      {
        collectionElement.persist();
      }
      catch (Exception e)
      {
        DpsLog.e( DpsLogCategory.DATABASE, e, "Failed to persist collection element from local cache." );
        throw e;
      }

      collectionElements.add(collectionElement);

      // create signaling chunk
      result = _entityFactory.createSignalingChunk(this, collectionElements);
      addChunkSorted(result);

      try
      {
        result.persist();
      }
      catch (SQLException e)
      {
        DpsLog.e(DpsLogCategory.DATABASE, e, "Failed to persist chunk %d", result.getId());
      }
    }

    return result;
  }
}
