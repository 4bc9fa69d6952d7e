/*
 * Shows the news list for one tag from the "TAG_NAME" extra, under a custom action bar title such
 * as "#ANDROID" for the tag "android". It turns on the progress indicator feature before the base
 * setup and switches the bar to standard navigation.
 */
package ru.tornevio.activity;

import android.app.ActionBar;
import android.content.Context;
import android.os.Bundle;
import android.view.Window;

import ru.tornevio.R;
import ru.tornevio.dto.PostDto;
import ru.tornevio.fragment.AllNewsFragment;

public class TagNewsActivity extends BasicNewsListActivity {

	private Context ctx;
	
	AllNewsFragment allNewsFragment;
	private String previousActivityClass;
	private PostDto previousPostDto;
	
	public TagNewsActivity(int viewID) {
		super(viewID);
	}
	public TagNewsActivity() {
		super(0);
	}
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		// Window features must be requested before content is set, so this comes before
		// super.onCreate and setContentView.
		requestWindowFeature(Window.FEATURE_INDETERMINATE_PROGRESS);
		super.onCreate(savedInstanceState);
		ctx = this;
		setContentView(R.layout.activity_main);
		
		bar = getActionBar();
		bar.setNavigationMode(ActionBar.NAVIGATION_MODE_STANDARD);
		
		setActiveMenuItem(R.id.slider_menu_news);
		
		String tagName = getIntent().getStringExtra("TAG_NAME");
		// The tag is upper-cased and prefixed with "#".
		initCustomActionBarWithTitle("#" + tagName.toUpperCase());
		
		allNewsFragment = AllNewsFragment.newInstance();
	}
}
