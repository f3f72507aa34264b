/*
 * An event bus message: a BusHelper type code and an optional payload.
 */
package com.torravel.snaptik.bus

class BusEvent(val eventType: Int, val data: Any? = null)
