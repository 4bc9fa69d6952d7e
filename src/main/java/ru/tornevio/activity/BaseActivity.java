/*
 * Base for screens with a custom action bar. It forwards a layout id to BaseSlidingMenuActivity,
 * swaps the standard bar for a custom view with a clickable home block and a title, and offers a
 * helper that tiles a bitmap as a view's background across platform versions.
 */
package ru.tornevio.activity;

import android.app.ActionBar;
import android.graphics.Shader;
import android.graphics.drawable.BitmapDrawable;
import android.os.Build;
import android.os.Bundle;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;

import ru.tornevio.R;

public class BaseActivity extends BaseSlidingMenuActivity {
    public BaseActivity(int layout_id) {
        super(layout_id);
    }

    public BaseActivity() {
        super(0);
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }

    /*
 *  Custom action bar
 */
    protected void initCustomActionBar(View.OnClickListener backAction, int title) {
        // Resolves the string resource and delegates to the String overload.
        initCustomActionBar(backAction, getString(title));
    }

    protected void initCustomActionBar(View.OnClickListener backAction, String title) {
        ActionBar topActionBar = getActionBar();
        // Logo, home and default title are turned off, so only the custom view shows. Its views
        // are looked up only after it has been inflated.
        topActionBar.setCustomView(R.layout.custom_action_bar);
        topActionBar.setDisplayShowCustomEnabled(true);
        topActionBar.setDisplayUseLogoEnabled(false);
        topActionBar.setDisplayShowHomeEnabled(false);
        topActionBar.setDisplayShowTitleEnabled(false);

        LinearLayout homeBlockLayout = (LinearLayout) findViewById(R.id.home_block);
        homeBlockLayout.setOnClickListener(backAction);

        TextView actionBarTitle = (TextView) findViewById(R.id.ab_text);
        actionBarTitle.setText(title);
    }

    // pre-API 16
    @SuppressWarnings("deprecation")
    public static void setRepeatBackground(View v, BitmapDrawable part) {
        // Tiles the bitmap in both directions. setBackground exists from API 16 on, and older
        // versions fall back to the deprecated setBackgroundDrawable.
        part.setTileModeXY(Shader.TileMode.REPEAT, Shader.TileMode.REPEAT);
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN) {
            v.setBackground(part);
        } else {
            v.setBackgroundDrawable(part);
        }
    }
}
