/*
 * Makes sure a collection descriptor has its elements, a loaded layout, an optional
 * restricted-content visibility result and, for a top-level collection, one fully loaded first
 * viewable entry. updateDependencies runs up to three tasks on the background executor and waits
 * on a latch for all of them. It then copies their results into the descriptor. The tasks share
 * results and failures through atomic references, and the top-level entry is loaded last because
 * it is chosen from the merged elements.
 */
package com.elretor.destinations.operation.helpers;

import com.elretor.destinations.configuration.SettingsService;
import com.elretor.destinations.debug.log.DpsLog;
import com.elretor.destinations.debug.log.DpsLogCategory;
import com.elretor.destinations.entitlement.ContentVisibilityResponse;
import com.elretor.destinations.entitlement.EntitlementHelper;
import com.elretor.destinations.entitlement.EntitlementService;
import com.elretor.destinations.model.Collection;
import com.elretor.destinations.model.Entity;
import com.elretor.destinations.model.Layout;
import com.elretor.destinations.model.factory.EntityFactory;
import com.elretor.destinations.model.vo.ArticleDescriptor;
import com.elretor.destinations.model.vo.CollectionDescriptor;
import com.elretor.destinations.model.vo.ContentDescriptor;
import com.elretor.destinations.model.vo.ElementsDescriptor;
import com.elretor.destinations.model.vo.LayoutDescriptor;
import com.elretor.destinations.model.vo.LinkDescriptor;
import com.elretor.destinations.operation.OperationState;
import com.elretor.destinations.operation.VersionedEntityMimeTypes;
import com.elretor.destinations.operation.exceptions.DistributionException;
import com.elretor.destinations.operation.exceptions.OperationException;
import com.elretor.destinations.operation.refresh.EntityRefreshOperation;
import com.elretor.destinations.utils.EntityDeliveryServiceParser;
import com.elretor.destinations.utils.EntityDeliveryServiceParserException;
import com.elretor.destinations.utils.HttpUtils;
import com.elretor.destinations.utils.concurrent.BackgroundExecutor;

import java.io.IOException;
import java.sql.SQLException;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.atomic.AtomicReference;

import javax.inject.Inject;
import javax.inject.Singleton;

import okhttp3.ResponseBody;

/**
 * Helper class to update the dependencies of a collection, including its
 * elements, layout, contents, etc
 */
@Singleton
public class CollectionDependencyHelper {

	/**
	 * Fields are package-private so the inject adapter can assign them directly; a helper built
	 * with the bare constructor has none of them set.
	 */
	@Inject
	EntityDeliveryServiceParser _entityParser;

	@Inject
	EntityFactory _entityFactory;

	@Inject
	BackgroundExecutor _executor;

	@Inject
	SettingsService _settingsService;

	@Inject
	HttpUtils _httpUtils;

	@Inject
	EntitlementService _entitlementService;

	@Inject
	EntitlementHelper _entitlementHelper;

	@Inject
	public CollectionDependencyHelper() {
	}

	/**
	 * Blocks the calling thread until every started task finishes, then throws the last failure
	 * any task recorded. On success it may replace desc.elements and
	 * desc.contentVisibilityResponse, and it throws if a top-level collection has no viewable
	 * element.
	 */
	public void updateDependencies(final CollectionDescriptor desc,
			final Collection collection, boolean isTopLevelCollection,
			boolean shouldCheckForContentVisibility) throws Exception {
		boolean shouldCheckForElementsAndLayout = true;
		// If the elements have been loaded from (and therefore made up of full
		// entities) or lifted from an already existing Collection:
		if (desc.elements != null && desc.layout != null) {
			// Elements and layout already present mean nothing must be fetched, so the descriptor
			// is marked as fully loaded and the two fetch tasks are skipped.
			desc.isShell = false;
			shouldCheckForElementsAndLayout = false;

			// If CardTemplates are lifted from an existing Layout as well,
			// carry them across:
			if (desc.cardTemplates != null) {
				desc.layout.cardTemplates = desc.cardTemplates;
				desc.layout.isShell = false;
			}

			// Create Layout first for use by cards or layout loading logic
			// below.
			Layout layout = _entityFactory.getOrCreateLayout(desc.layout);
			// This runs on the caller's thread, so an exception from persist propagates before any
			// background task is started.
			layout.persist();
		}

		// One count per task that will run: with the visibility check on and nothing preloaded the
		// latch starts at 3, and with elements and layout preset and no check it starts at 0, so
		// await returns at once.
		final CountDownLatch latch = new CountDownLatch(
				(shouldCheckForContentVisibility ? 1 : 0)
						+ (shouldCheckForElementsAndLayout ? 2 : 0));
		final AtomicReference<ElementsDescriptor> elementsDesc = new AtomicReference<ElementsDescriptor>();
		final AtomicReference<ContentVisibilityResponse> contentVisibilityResponse = new AtomicReference<ContentVisibilityResponse>();
		// Each failing task sets this reference, so when several fail only the last write survives
		// and is thrown.
		final AtomicReference<Exception> exception = new AtomicReference<Exception>();
		if (shouldCheckForElementsAndLayout) {
			if (desc.links == null) {
				throw new Exception("No links in Collection descriptor.");
			}
			// A missing elements or layout link is allowed; its task then only counts down,
			// leaving the matching descriptor field unchanged.
			final LinkDescriptor elementsLink = desc.links
					.get("elements");

			final LinkDescriptor layoutLink = desc.links
					.get("layout");

			_executor.execute(new Runnable() {
				@Override
				public void run() {
					DpsLog.i(DpsLogCategory.PERFORMANCE,
							"Requesting Elements: %s", desc.name);

					try {
						if (elementsLink != null) {
							String elementsHref = _settingsService
									.createDeliveryUrl(elementsLink.href);
							final String mimetype = VersionedEntityMimeTypes.VIEW_ELEMENTS;
							EntitlementHelper.TokenResponse tokenResponse = _entitlementHelper
									.performMetadataHttpRequest(elementsHref,
											collection, mimetype);
							ResponseBody body = tokenResponse.response.body();

							try {

								DpsLog.i(DpsLogCategory.PERFORMANCE,
										"Elements Response: %s", desc.name);

								// A status outside 2xx, or a content type other than the elements
								// mime type, is recorded as a failure carrying the status code
								// instead of being parsed.
								if (tokenResponse.response.isSuccessful()
										&& _httpUtils.isContentTypeValid(
												tokenResponse.response,
												mimetype)) {

									elementsDesc.set(_entityParser
											.parseElements(body.byteStream()));

									DpsLog.i(DpsLogCategory.PERFORMANCE,
											"Elements Done Parsing: %s",
											desc.name);
								} else {
									exception
											.set(new Exception(
													"Elements update failed",
													new Exception(
															"Invalid Server Response: "
																	+ tokenResponse.response
																			.code())));
								}
							} finally {
								if (body != null) {
									body.close();
								}
							}
						}
					} catch (IOException | EntityDeliveryServiceParserException
							| DistributionException e) {
						// Only these checked exceptions become recorded failures; the finally
						// still counts down, so await does not hang if this task throws something
						// else.
						exception.set(new Exception("Elements update failed", e));

					} finally {
						latch.countDown();
					}
				}

			});

			_executor.execute(new Runnable() {
				@Override
				public void run() {
					try {
						// Inside this branch the local desc is the layout descriptor built from
						// the link, and it hides the enclosing collection descriptor.
						if (layoutLink != null) {
							// Create Layout first for use cards or layout
							// loading logic below.
							LayoutDescriptor desc = _entityParser
									.linkToLayoutDescriptor(layoutLink);
							Layout layout = _entityFactory
									.getOrCreateLayout(desc);
							try {
								layout.persist();
							} catch (SQLException e) {
								exception.set(e);
							}

							// Fully Load Layout Entity if it is a shell:
							if (layout.isShell()) {
								try {
									EntityRefreshOperation op = layout.refresh();
									// Waits inside the task, so this task counts down only once
									// the layout refresh has finished or failed.
									op.waitForCompletion();
									if (!op.getState().equals(
											OperationState.COMPLETED)) {
										// TODO: Proper error from operation
										exception
												.set(new Exception(
														"Failed to update Layout"));
									}
								} catch (InterruptedException e) {
									exception.set(new Exception(
											"Layout update was interrupted", e));
								} catch (OperationException e) {
									exception
											.set(new Exception(
													"Layout update didn't start correctly",
													e));
								}

							}
						}
					} finally {
						latch.countDown();
					}
				}
			});
		}

		if (shouldCheckForContentVisibility) {
			_executor.execute(new Runnable() {
				@Override
				public void run() {
					DpsLog.i(DpsLogCategory.PERFORMANCE,
							"Content Visibility Check: %s", desc.name);

					try {
						// A null result, meaning the descriptor has no restricted collection map,
						// leaves the descriptor's previous response in place later.
						contentVisibilityResponse
								.set(checkRestrictedContentVisibility(desc));
					} catch (IOException e) {
						exception.set(new Exception(
								"Check content visibility failed", e));
					} finally {
						latch.countDown();
					}

				}
			});
		}

		// block until operations complete.
		latch.await();

		// The failure is checked before any result is copied, so a failed run leaves desc.elements
		// and desc.contentVisibilityResponse untouched.
		if (exception.get() != null) {
			throw exception.get();
		}
		if (elementsDesc.get() != null) {
			desc.elements = elementsDesc.get();
		}

		if (contentVisibilityResponse.get() != null) {
			desc.contentVisibilityResponse = contentVisibilityResponse.get();
			DpsLog.i(DpsLogCategory.PERFORMANCE,
					"Content Visibility Check Done: %s", desc.name);
		}

		// Runs after the elements are merged, because the first viewable entry is picked from
		// desc.elements.
		if (isTopLevelCollection) {
			updateTLCDependencies(desc);
		}
	}

	public ContentVisibilityResponse checkRestrictedContentVisibility(
			CollectionDescriptor desc) throws IOException {
		// Returns null without a request when there is no restricted collection map; otherwise
		// asks the entitlement service for the visibility of that map.
		ContentVisibilityResponse response = null;
		if (desc.restrictedCollectionMap != null) {
			response = _entitlementService
					.getContentVisibility(desc.restrictedCollectionMap);
		}
		return response;
	}

	/**
	 * Picks the first viewable entry and, if it is only a shell, refreshes it synchronously so it
	 * is fully loaded before returning; an entry that is already loaded needs no work.
	 */
	private void updateTLCDependencies(CollectionDescriptor desc)
			throws Exception {
		ContentDescriptor cd = getFirstViewableContentDescriptor(desc.elements);
		if (cd == null) {
			throw new Exception("Top level collection " + desc.title
					+ " does not contain any viewable elements");
		}

		Entity firstViewableEntity = _entityFactory.getOrCreateEntity(cd);
		if (firstViewableEntity != null && firstViewableEntity.isShell()) {
			try {
				EntityRefreshOperation op = firstViewableEntity.refresh();
				op.waitForCompletion();
				if (!op.getState().equals(OperationState.COMPLETED)) {
					// TODO: Proper error from operation
					throw new Exception(
							"Failed to update first top level entity");
				}
			} catch (InterruptedException e) {
				throw new Exception("Entity update was interrupted", e);
			} catch (OperationException e) {
				throw new Exception("Entity update didn't start correctly", e);
			}

		}

	}

	/**
	 * Scans in order and returns the first element that is a collection or an article, so for
	 * [other, article A, collection B] it returns A; null elements or no match give null.
	 */
	private ContentDescriptor getFirstViewableContentDescriptor(
			ElementsDescriptor elementsDescriptor) {
		if (elementsDescriptor != null) {
			for (ContentDescriptor descriptor : elementsDescriptor.elements) {
				if (descriptor instanceof CollectionDescriptor) {
					return descriptor;
				}

				if (descriptor instanceof ArticleDescriptor) {
					return descriptor;
				}
			}
		}

		// none found.
		return null;
	}

}
