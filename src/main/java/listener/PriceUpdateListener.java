package listener;

/**
 * Receives the prices that a PriceUpdateTask fetched, on the main thread. error is "" on success;
 * then -1 marks a station the price service doesn't know and -2 a closed one.
 */
public interface PriceUpdateListener {

    /**
     * stationIds and last come unchanged from the task; only stationIds[0] was fetched.
     */
    void onPricesUpdated(String[] stationIds, double superPrice, double superEPrice, double dieselPrice, boolean last, String error);
}
