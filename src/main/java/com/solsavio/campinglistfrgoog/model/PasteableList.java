/*
 * Adds nothing to Pasteable; the subtype alone marks the entry as a list.
 */
package com.solsavio.campinglistfrgoog.model;

public class PasteableList extends Pasteable {
}
