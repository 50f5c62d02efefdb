/*
 * Wraps one app-private SharedPreferences file, named when the object is built, behind typed
 * getters and setters. Getters read the file directly and return the caller's default when the key
 * is absent. Each setter writes through one shared editor and commits straight away, so every put
 * is stored before it returns.
 */
package com.eldano.merchant;

import android.annotation.TargetApi;
import android.content.Context;
import android.content.SharedPreferences;
import android.os.Build;

import java.util.Map;
import java.util.Set;

public class Persistence {
    /* Fields */
    private Context                    appContext  ;
    private SharedPreferences          appPersistence  ;
    /**
     * Created once in the constructor and reused by every put method; each put commits right after
     * writing, so no change stays pending between calls.
     */
    private SharedPreferences.Editor   editorPreferences ;
    
    /* Constructor */
    protected Persistence(Context ctx, String fileName)
    {
        // Make sure that the provided context is not null.
        if (ctx == null) {
            throw new IllegalArgumentException("The provided context cannot be null.");
        }
        // Null and empty names are rejected before any preferences file is opened.
        if (fileName == null) throw new IllegalArgumentException("The provided fileName cannot be null.") ;
        if (fileName.isEmpty()) throw new IllegalArgumentException("The provided fileName cannot be empty.") ;
        
        this.appContext = ctx ;
        // MODE_PRIVATE keeps the file readable only by this app.
        this.appPersistence = this.appContext.getSharedPreferences(fileName, Context.MODE_PRIVATE) ;
        this.editorPreferences = this.appPersistence.edit() ;
    }
    
    /* Methods */
    protected boolean contains(String key) {
        return this.appPersistence.contains(key) ;
    }
    
    /**
     * Returns a new editor, separate from editorPreferences; its changes are saved only when the
     * caller commits or applies it.
     */
    protected SharedPreferences.Editor edit() {
        return this.appPersistence.edit() ;
    }
    
    protected Map<String, ?> getAll() {
        return this.appPersistence.getAll() ;
    }

    protected void putBoolean(String key, boolean value) {
        this.editorPreferences.putBoolean(key, value) ;
        // commit writes to disk on the calling thread, so each put blocks until the value is
        // stored.
        this.editorPreferences.commit();
    }

    protected boolean getBoolean(String key, boolean defValue) {
        return this.appPersistence.getBoolean(key, defValue) ;
    }
    
    protected void putFloat(String key, float value) {
        this.editorPreferences.putFloat(key, value) ;
        this.editorPreferences.commit();
    }

    protected float getFloat(String key, float defValue) {
        return this.appPersistence.getFloat(key, defValue) ;
    }

    protected void putInt(String key, int value) {
        this.editorPreferences.putInt(key, value) ;
        this.editorPreferences.commit() ;
    }

    protected int getInt(String key, int defValue) {
        return this.appPersistence.getInt(key, defValue) ;
    }
    
    protected void putLong(String key, long value) {
        this.editorPreferences.putLong(key, value) ;
        this.editorPreferences.commit() ;
    }

    protected long getLong(String key, long defValue) {
        return this.appPersistence.getLong(key, defValue) ;
    }
    
    protected void putString(String key, String value) {
        this.editorPreferences.putString(key, value) ;
        this.editorPreferences.commit() ;
    }
    
    protected String getString(String key, String defValue) {
        return this.appPersistence.getString(key, defValue) ;
    }
    
    @TargetApi(Build.VERSION_CODES.HONEYCOMB)
    protected void putStringSet(String key, Set<String> values) {
        this.editorPreferences.putStringSet(key, values) ;
        this.editorPreferences.commit() ;
    }
    
    @TargetApi(Build.VERSION_CODES.HONEYCOMB)
    protected Set<String> getStringSet(String key, Set<String> values) {
        return this.appPersistence.getStringSet(key, values);
    }
}
