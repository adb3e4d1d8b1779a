/*
 * Adds nothing to Pasteable; the subtype alone marks the entry as an item.
 */
package com.solsavio.campinglistfrgoog.model;

public class PasteableItem extends Pasteable {
}
