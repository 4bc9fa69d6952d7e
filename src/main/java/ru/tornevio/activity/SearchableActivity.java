/*
 * Shows news search results. On a search intent it reads the query, shows it in a toast and in the
 * action bar title, and passes it to the sliding menu controller's search input.
 */
package ru.tornevio.activity;

import android.app.SearchManager;
import android.content.Intent;
import android.os.Bundle;
import android.view.Window;
import android.widget.Toast;

import ru.tornevio.R;

public class SearchableActivity extends BasicNewsListActivity {


  public SearchableActivity(int titleRes) { super(titleRes);}

  public SearchableActivity() { super(0);}

            @Override
            public void onCreate(Bundle savedInstanceState) {
                // Window features must be requested before super.onCreate and setContentView add
                // content, otherwise the platform throws.
                requestWindowFeature(Window.FEATURE_INDETERMINATE_PROGRESS);
                super.onCreate(savedInstanceState);
                setContentView(R.layout.search_activity);

                bar = getActionBar();
                initCustomActionBarWithTitle("Поиск");

                Intent intent = getIntent();

                // For any other launch action, the title and the search input keep the values set
                // above.
                if (Intent.ACTION_SEARCH.equals(intent.getAction())) {
                    String query = intent.getStringExtra(SearchManager.QUERY);
                    Toast.makeText(this, query, Toast.LENGTH_SHORT).show();
                    actionBarTitle.setText("Поиск: " + query);
                    slidingMenuController.setSearchInput(query);
                }

        }



}
