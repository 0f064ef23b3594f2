/*
 * Routes system events to java.util.logging through one logger, fetched by name at construction.
 * Each event becomes one INFO record with MessageFormat placeholders.
 */
package com.ibm.mesa;

import com.ibm.mesa.core.catalogs.EventId;

import java.util.HashMap;
import java.util.logging.Level;
import java.util.logging.Logger;

/**
 * Writes system events to the java.util.logging log of the given name
 */
public class MesaLog
{
    private final Logger logger;

    public MesaLog(String name)
    {
        logger = Logger.getLogger(name);
    }

    // one record an event: its message id, the log it belongs to and its params
    public void logSystemEvent(EventId eventId, String logName, HashMap<String, String> params)
    {
        // The parameters stay unformatted in the record; formatting yields, for example,
        // "CWSVA0073I GLG_events {user=admin}".
        logger.log(Level.INFO, "{0} {1} {2}", new Object[] {eventId, logName, params});
    }
}
