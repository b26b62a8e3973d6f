package com.evtalio.core.osm

/**
 * Сервер Overpass отказался исполнить запрос.
 */
class OverpassRejectedException(message: String) : Exception(message)
