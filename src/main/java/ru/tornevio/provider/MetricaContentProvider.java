/*
 * Subclasses the library MetricaContentProvider with an empty body, inheriting all its behaviour.
 */
package ru.tornevio.provider;

public class MetricaContentProvider extends com.yandex.metrica.MetricaContentProvider {
}
