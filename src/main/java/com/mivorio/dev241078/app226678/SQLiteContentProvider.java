/*
 * Abstract ContentProvider base holding one Boolean flag per thread through ThreadLocal.
 */
package com.mivorio.dev241078.app226678;

import android.content.ContentProvider;

public abstract class SQLiteContentProvider extends ContentProvider {
    private final ThreadLocal<Boolean> transactionActive = new ThreadLocal<Boolean>();
}
