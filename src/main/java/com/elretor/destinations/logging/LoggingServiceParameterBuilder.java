/*
 * Collects the fields of one client event through chained setters and passes them to
 * LoggingService's detailed logClientEvent when send is called. Each setter stores one value and
 * returns the same builder, so calls can be chained in any order. send can run more than once and
 * resends the current values each time.
 */
package com.elretor.destinations.logging;

import com.elretor.destinations.debug.log.DpsLog;
import com.elretor.destinations.debug.log.DpsLogCategory;

/**
 * Builder for the parameters of a client event. Call send() to pass them to the LoggingService.
 * */
public class LoggingServiceParameterBuilder {
  private String _entityId;
  private LoggingService.ClientEvent _event;
  private LoggingService.ClientEventErrorType _errorType;
  private String _integratorId = null;
  private String _articleId = null;
  private String _responseSizeExpected = null;
  private String _responseSizeActual = null;
  /**
   * The message defaults to "" rather than null, and getKeyValuePairsString skips only nulls, so
   * an unset message still adds "message=" to the data string.
   */
  private String _message = "";
  /**
   * The service is fixed in the constructor and receives every send.
   */
  private LoggingService _service;
  private LoggingService.ClientEventUnderlyingReason _reason;
  private LoggingService.ClientEventPayload _payload;

  public LoggingServiceParameterBuilder(LoggingService service) {
    _service = service;
  }

  public LoggingServiceParameterBuilder setEntityId(String entityId) {
    _entityId = entityId;
    return this;
  }

  public LoggingServiceParameterBuilder setClientEvent(LoggingService.ClientEvent event) {
    _event = event;
    return this;
  }

  public LoggingServiceParameterBuilder setClientEventErrorType(LoggingService.ClientEventErrorType errorType) {
    _errorType = errorType;
    return this;
  }

  public LoggingServiceParameterBuilder setMessage(String message) {
    _message = message;
    return this;
  }

  public LoggingServiceParameterBuilder setClientEventUnderlyingReason(LoggingService.ClientEventUnderlyingReason reason) {
    _reason = reason;
    return this;
  }

  public LoggingServiceParameterBuilder setPayload(LoggingService.ClientEventPayload payload) {
    _payload = payload;
    return this;
  }

  public void send() {
    // Writes every value to the debug log before sending; enum values print through their
    // toString.
    DpsLog.d(DpsLogCategory.LOGGING, "entityId: " + _entityId + " _event: " + _event + " _errorType: " + _errorType
        + " _integratorId: " + _integratorId + " _articleId: " + _articleId + " _responseSizeExpected: "
        + _responseSizeExpected + " _responseSizeActual: " + _responseSizeActual + "_message: " + _message
        + " _reason: " + _reason + " _payload: " + _payload);

    // Returns once the event is queued on the service's background executor; the HTTP request
    // happens later on that thread.
    _service.logClientEvent(_entityId, _event, _errorType, _integratorId, _articleId, _responseSizeExpected,
        _responseSizeActual, _message, _reason, _payload);
  }
}
