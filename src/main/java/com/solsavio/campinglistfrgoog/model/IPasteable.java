/*
 * Pasteable implements this interface. Through it, the copy-or-move flag, id and name can be read
 * back, but the Context can only be set.
 */
package com.solsavio.campinglistfrgoog.model;

import android.content.Context;

/**
 * What getPasteable hands back: the list, category or item waiting to be pasted, and whether it
 * is copied (1) or moved (2).
 */
public interface IPasteable {
    void setCopyOrMove(int copyOrMove);
    int getCopyOrMove();
    void setId(long id);
    long getId();
    void setName(String name);
    String getName();
    void setContext(Context context);
}
