package ru.tornevio.exception;

/**
 * Checked exception for a failed data transfer.
 */
public class TransportException extends Exception
{
}
