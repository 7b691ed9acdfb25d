/*
 * Reads and writes the auth token and PIN in a private preferences file named after the app-name
 * string, returning an empty string for any missing key.
 */
package com.cylarix.userapp.extras;

import android.content.Context;
import android.content.SharedPreferences;

import com.cylarix.userapp.R;

public class SharedPreferenceManager {
    private final SharedPreferences sharedPreferences;
    /**
     * One editor made in the constructor serves every write; apply saves in the background and
     * returns at once.
     */
    private SharedPreferences.Editor editor;
    public SharedPreferenceManager(Context context){
        this.sharedPreferences=context.getSharedPreferences(context.getString(R.string.app_name),Context.MODE_PRIVATE);
        this.editor=sharedPreferences.edit();
    }
    public void store_auth_token(String value){
        editor.putString("auth_token",value);
        editor.apply();
    }
    public String get_auth_token(){
        return sharedPreferences.getString("auth_token","");
    }
    public void store_pin(String value){
        editor.putString("user_pin",value);
        editor.apply();
    }
    public String get_pin(){
        return sharedPreferences.getString("user_pin","");
    }
    /**
     * Removes every key in the file, not just the token and PIN.
     */
    public void clearData() {
        editor.clear();
        editor.apply();
    }
}
