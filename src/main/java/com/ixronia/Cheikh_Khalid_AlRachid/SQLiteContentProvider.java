/*
 * Abstract ContentProvider base that holds one Boolean per thread in a ThreadLocal, so each thread
 * sees only its own value.
 */
package com.ixronia.Cheikh_Khalid_AlRachid;

import android.content.ContentProvider;

public abstract class SQLiteContentProvider extends ContentProvider {
    private final ThreadLocal<Boolean> inTransaction = new ThreadLocal<Boolean>();
}
