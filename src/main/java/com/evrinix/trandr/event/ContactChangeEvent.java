/*
 * An empty type with no fields; its class alone carries meaning.
 */
package com.evrinix.trandr.event;

public class ContactChangeEvent {
}
