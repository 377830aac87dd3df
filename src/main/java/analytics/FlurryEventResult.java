package analytics;

/**
 * This enum contains the information regarding Flurry Event (know if the event was recorded properly)
 */
public enum FlurryEventResult {
    // Analytic Event could not be recorded
    kFlurryEventFailed,
    // Analytic Event was recorded successfully
    kFlurryEventRecorded,
    // Analytic Event track failed because the limit of unique Event names was exceeded
    kFlurryEventUniqueCountExceeded,
    // Analytic Event track failed because the limit of Event parameters was exceeded
    kFlurryEventParamsCountExceeded,
    // Analytic Event log count exceeded
    kFlurryEventLogCountExceeded,
    // Analytic Event logging is delayed
    kFlurryEventLoggingDelayed,
    // Analytic Event analytics is disabled
    kFlurryEventAnalyticsDisabled,
    // Analytic Event parameters do not match
    kFlurryEventParamsMismatched;
}
