/*
 * Parses a response string into a Serializable T; every implementation must itself be
 * Serializable.
 */
package ru.tornevio.command.parser;

import java.io.Serializable;

import org.json.JSONException;

import ru.tornevio.exception.RegistrationAndAuthException;

public interface Parser<T extends Serializable> extends Serializable {
    T parse(String response) throws JSONException, RegistrationAndAuthException;
}
