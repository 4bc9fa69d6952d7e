package ru.tornevio.exception;

/**
 * Unchecked: thrown when a request is about to start and no network is connected.
 */
public class InternetConnectionException extends RuntimeException
{
}
