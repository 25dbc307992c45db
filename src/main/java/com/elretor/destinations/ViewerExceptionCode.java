package com.elretor.destinations;

/**
 * Numbers are grouped by category: 1000s connectivity, 1400s bad arguments and store access, 1500s
 * purchases, 1600s responses, 1800s internal errors, 2000s operation state, 2200–2800 updates,
 * storage and fulfillment, and 3000 search. Values step by 10 within a group, leaving room for new
 * codes.
 */
public enum ViewerExceptionCode
{
	// Connectivity/IO
	/**
	 * No network connection
	 */
	NETWORK_UNAVAILABLE(1000),
	/**
	 * Unexpected/unknown error.
	 */
	UNKNOWN_ERROR(1200),
	/**
	 * Invalid ticket.
	 */
	INVALID_TICKET(1210),

	// Bad arguments or request data.
	/**
	 * Method receives invalid arguments.
	 */
	INVALID_ARGUMENTS(1400), NOT_FOUND(1410),
	/**
	 * Service is unavailable.
	 */
	SERVICE_UNAVAILABLE(1420),
	/**
	 * Unauthorized to make request.
	 */
	UNAUTHORIZED(1430),
	/**
	 * Invalid purchase.
	 */
	INVALID_PURCHASE(1440),
	/**
	 * Invalid license broker.
	 */
	INVALID_BROKER(1450),
	/**
	 * Store is not accessible
	 */
	STORE_DOWN(1460),
	/**
	 * Invalid project configuration
	 */
	PROJECT_CONFIGURATION(1470),
	/**
	 * Store verification failed
	 */
	VERIFICATION_FAILED(1480),
	/**
	 * Invalid credentials
	 */
	INVALID_CREDENTIALS(1490),

	// Purchases
	PAYMENT_CANCELLED(1500), PRODUCT_NOT_AVAILABLE(1510), STORE_ERROR(1520),

	// Response Errors
	/**
	 * The request returned an undesirable HTTP status code
	 */
	BAD_RESPONSE(1600),
	/**
	 * The request did not return the type of content expected
	 */
	UNEXPECTED_CONTENT_TYPE(1610),

	// Internal errors.
	/**
	 * An internal server error occurred.
	 */
	INTERNAL_SERVER_ERROR(1800), PARSE_ERROR(1810),

	// Operation state
	/**
	 * Operation has already completed.
	 */
	DOUBLE_COMPLETION(2000), INVALID_OPERATION_STATE(2010),

	// Updates and verification.
	APP_VERSION_NOT_SUPPORTED(2200),

	/**
	 * The download complete request was not accepted.
	 */
	DOWNLOAD_COMPLETE_NOT_ACCEPTED(2210), DOWNLOAD_VERIFICATION_FAILED(2220), ENTITLEMENT_VERIFICATION_FAILED(2230), NOT_ENOUGH_SPACE_TO_DOWNLOAD(2240), SD_FILESYSTEM_ERROR(
			2250), EXTERNAL_STORAGE_ERROR(2260), FOLIO_FORMAT_VERSION_NOT_SUPPORTED(2270), DOWNLOAD_ARTICLE_ASSETS_FAILED(2280), NO_FREE_DISK_SPACE(2400),

	FULFILLMENT_ERROR(2410), ENTITLEMENT_ERROR(2420),

	INTERNAL_FILESYSTEM_EXCEPTION(2600), EXTRACTION_EXCEPTION(2610), INVALID_MD5(
			2620),

	PURCHASING_EXCEPTION(2800),

	// Search exceptions
	SEARCH_COLLECTION_NO_RESULTS(3000);

	/**
	 * ViewerException messages show the constant name, not this number.
	 */
	private final int _code;

	ViewerExceptionCode(int code)
	{
		_code = code;
	}

}
