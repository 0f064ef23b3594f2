/*
 * Wraps a message id that logging prints unchanged through toString.
 */
package com.ibm.mesa.core.catalogs;

/**
 * Message id of a system event
 */
public class EventId
{
    private final String messageId;

    public EventId(String messageId)
    {
        this.messageId = messageId;
    }

    public String toString()
    {
        return messageId;
    }
}
