/*
 * Adds nothing to Pasteable; the subtype alone marks the entry as a category.
 */
package com.solsavio.campinglistfrgoog.model;

public class PasteableCategory extends Pasteable {
}
