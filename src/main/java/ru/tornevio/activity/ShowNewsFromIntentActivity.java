/*
 * Reuses ShowNewsActivity unchanged, since onCreate only calls the superclass.
 */
package ru.tornevio.activity;

import android.os.Bundle;

public class ShowNewsFromIntentActivity extends ShowNewsActivity {

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }
}
