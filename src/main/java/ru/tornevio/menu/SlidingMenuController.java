/*
 * Builds and runs the side menu for one host activity. It sizes the menu and adds a zoom effect,
 * fills a tag list, wires the link icons, styles the search box and shows login or logout controls
 * from the default preferences. It also sends menu button clicks to the matching activities. Tags
 * load through a chain of BackgroundService requests: updateTags chooses either a server fetch or
 * a database count, and the callbacks then either save the fetched tags and read them back, or
 * read the database directly. Each path ends by refilling allTags and resizing the list. The State
 * object owns the four result receivers, and init attaches them before the first request is sent.
 */
package ru.tornevio.menu;

import android.app.Activity;
import android.app.SearchManager;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.preference.PreferenceManager;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.CookieManager;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.SearchView;
import android.widget.Toast;

import com.google.android.apps.iosched.util.DetachableResultReceiver;
import com.jeremyfeinstein.slidingmenu.lib.SlidingMenu;
import com.nostra13.universalimageloader.core.assist.FailReason;
import com.nostra13.universalimageloader.core.assist.SimpleImageLoadingListener;

import java.util.ArrayList;
import java.util.Date;

import ru.tornevio.HitechApp;
import ru.tornevio.R;
import ru.tornevio.activity.AboutActivity;
import ru.tornevio.activity.AuthTabActivity;
import ru.tornevio.activity.BasicNewsListActivity;
import ru.tornevio.activity.FavoritesListActivity;
import ru.tornevio.activity.MainActivity;
import ru.tornevio.activity.NotificationsActivity;
import ru.tornevio.activity.SettingsActivity;
import ru.tornevio.activity.TagNewsActivity;
import ru.tornevio.activity.VideoListActivity;
import ru.tornevio.adapter.TagAgapter;
import ru.tornevio.command.ErrorProcessor;
import ru.tornevio.command.GetTagsCommand;
import ru.tornevio.command.dbcommand.GetTagsCount;
import ru.tornevio.command.dbcommand.GetTagsFromDbCommand;
import ru.tornevio.command.dbcommand.SaveTagsInDbCommmand;
import ru.tornevio.dialog.CustomYesNoDialog;
import ru.tornevio.dto.TagDto;
import ru.tornevio.service.BackgroundService;
import ru.tornevio.util.Gravatar;
import ru.tornevio.util.RestTemplateFactory;
import ru.tornevio.util.SLog;
import ru.tornevio.util.Tools;

/**
 * Most methods use the menu or the views set up in init, so init must run first. Only the
 * constructor and the click handlers that open dialogs work without it.
 */
public class SlidingMenuController {

    //Width of the sliding menu, in dp
    public static int MENU_WIDTH=300;

    /**
     * The host activity serves as the context for view lookups, preferences, service requests,
     * toasts and every startActivity call.
     */
    Activity activity;

    /**
     * Holds the result receivers that BackgroundService answers through. Each one is tied to one
     * step of the tag-loading chain.
     */
    private State state;

    private ListView tagsListView;
    /**
     * This is the same list object that tagAgapter displays. The receivers change its contents in
     * place, so the field must never be reassigned after init.
     */
    private ArrayList<TagDto> allTags;
    private TagAgapter tagAgapter;
    /**
     * The field has the same name as its type. An instance call such as toggle goes to the menu
     * stored in init, while SlidingMenu.CanvasTransformer still resolves as the nested type.
     */
    private SlidingMenu SlidingMenu;
    private SearchView searchView;
    /**
     * Set only by updateSearch, and only when the platform's internal search text view is found.
     * setSearchInput depends on it being non-null.
     */
    EditText searchText;
    private Button userName;
    private ImageButton logOutButton;
    private ImageView userImageView;
    /**
     * Kept in fields so the anonymous button listeners can cancel the dialog. on101mClick and
     * onGoncharovClick share this field, and each call replaces the previous dialog.
     */
    private CustomYesNoDialog dialog;
    private CustomYesNoDialog dialogLogout;


    // Local Constants
    public static final Long UPDATE_TAGS_TIMEOUT = 3600000L; // один час

    /**
     * State builds its Handler on the calling thread, so the controller must be created on a
     * thread with a Looper. The receiver callbacks are then posted back to that thread.
     */
    public SlidingMenuController(Activity activity) {
        this.activity = activity;
        this.state = new State();
    }

    public void setMenuWidth() {
        // This dereferences the menu field, so it fails if called before init has stored the menu.
        SlidingMenu.setBehindWidth((int) Tools.convertDpToPixel(MENU_WIDTH,activity.getApplicationContext()));
    }

    /**
     * Call init once, after the activity's content and the menu layout exist. It looks up views in
     * both, and updateSearch in particular searches the activity rather than the menu.
     */
    public void init(SlidingMenu sm) {
        SlidingMenu = sm;

        setMenuWidth();
        SlidingMenu.setTouchModeAbove(SlidingMenu.TOUCHMODE_MARGIN);
        SlidingMenu.CanvasTransformer mTransformer = new SlidingMenu.CanvasTransformer() {
            public void transformCanvas(Canvas canvas, float percentOpen) {
                // Maps the open fraction to a scale from 0.75 when closed to 1.0 when fully open.
                // For example, a menu that is half open gives 0.5 * 0.25 + 0.75 = 0.875. The
                // canvas is scaled about its centre.
                float scale = (float) (percentOpen * 0.25 + 0.75);
                canvas.scale(scale, scale, canvas.getWidth() / 2,
                        canvas.getHeight() / 2);
            }
        };
        SlidingMenu.setBehindCanvasTransformer(mTransformer);

        // - установка списока тэгов в левое меню
        tagsListView = (ListView) SlidingMenu.findViewById(R.id.sm_tags_listview);
        allTags = new ArrayList<TagDto>();
        // The adapter starts with an empty list. The tags appear later, when TagsGetFromDbReceiver
        // fills allTags.
        tagAgapter = new TagAgapter(this.activity, allTags);
        tagsListView.setAdapter(tagAgapter);

        tagsListView.setOnItemClickListener(tagClickListener);

        // установка иконки 101media в сайдбар
        ImageButton m101media_sidebar = (ImageButton) SlidingMenu.findViewById(R.id.m101media_sidebar);
        // Each of the three sidebar icons opens a fixed external page in the host activity,
        // without asking for confirmation.
        m101media_sidebar.setOnClickListener(new View.OnClickListener() {
            public void onClick(View view)
            {
                Tools.openWebPage("http://studio.example/", activity);
            }
        });

        // установка иконки дизайнеров в сайдбар
        ImageButton designer_sidebar = (ImageButton) SlidingMenu.findViewById(R.id.designer_sidebar);
        designer_sidebar.setOnClickListener(new View.OnClickListener() {
            public void onClick(View view)
            {
                Tools.openWebPage("http://designer.example",  activity);
            }
        });

        // установка иконки i10 в сайдбар
        ImageButton i10 = (ImageButton) SlidingMenu.findViewById(R.id.i10_sidebar);
        i10.setOnClickListener(new View.OnClickListener() {
            public void onClick(View view) {
                Tools.openWebPage("http://publisher.example", activity);
            }
        });

        // The receivers must be attached before updateTags sends its first request. Otherwise a
        // result that comes back has no handler.
        this.state.attach();
        this.updateUserInfo();
        this.updateTags();
        this.updateSearch();
    }

    // - пихает в input слева поисковое слово
    public void setSearchInput(String phrase) {
        // Throws if updateSearch could not find the platform's search text view, because
        // searchText is then still null.
        searchText.setText(phrase);
    }

    // - обновление поиска
    private void updateSearch() {
        // Associate searchable configuration with the SearchView
        SearchManager searchManager =
                (SearchManager) activity.getSystemService(Context.SEARCH_SERVICE);
        // The SearchView comes from the activity's layout. Its searchable configuration comes from
        // the activity's own component, so the system routes submitted queries to the activity
        // declared searchable for it.
        searchView = (SearchView) activity.findViewById(R.id.search_view);
        searchView.setSearchableInfo(searchManager.getSearchableInfo(activity.getComponentName()));
        searchView.setIconifiedByDefault(false);

        // These are internal platform ids looked up by name at run time. They may not exist on
        // every platform version, which is why each view found through them is null-checked before
        // it is styled.
        int id = searchView.getContext().getResources()
                .getIdentifier("android:id/search_plate", null, null);
        View searchElem = searchView.findViewById(id);
        // When the plate is missing, none of the styling below runs, and searchText stays null.
        if(searchElem!=null) {
            searchElem.setBackgroundResource(R.drawable.nodrawble);

            int textId = searchElem.getContext().getResources()
                    .getIdentifier("android:id/search_src_text", null, null);
            searchText = (EditText)searchElem.findViewById(textId);
            if(searchText != null) {
                searchText.setTextColor(Color.WHITE);
                searchText.setBackgroundColor(Color.TRANSPARENT);
                searchText.setBackgroundDrawable(null);
                LinearLayout.LayoutParams lp = (LinearLayout.LayoutParams) searchText.getLayoutParams();
            }

            int imgOpenId = searchElem.getContext().getResources()
                    .getIdentifier("android:id/search_mag_icon", null, null);
            final ImageView searchIcon = (ImageView) searchView.findViewById(imgOpenId);
            if(searchIcon != null) {
                searchIcon.setImageDrawable(activity.getResources().getDrawable(R.drawable.search_icon));
                LinearLayout.LayoutParams lp = (LinearLayout.LayoutParams) searchIcon.getLayoutParams();
                // Pulls the magnifier icon slightly to the left with a small negative margin
                // computed by Tools.convertPixelsToDp.
                lp.leftMargin = -Math.round(Tools.convertPixelsToDp(2f, activity));
                searchIcon.setLayoutParams(lp);

                if(searchText != null) {
                    // Shows the active icon while the text field has focus and switches back to
                    // the normal icon when focus leaves. The listener captures searchIcon, so it
                    // only exists when both views were found.
                    searchText.setOnFocusChangeListener(new View.OnFocusChangeListener() {
                        @Override
                        public void onFocusChange(View v, boolean hasFocus) {
                            if (hasFocus) {
                                searchIcon.setImageDrawable(activity.getResources().getDrawable(R.drawable.search_icon_active));
                            } else {
                                searchIcon.setImageDrawable(activity.getResources().getDrawable(R.drawable.search_icon));
                            }
                        }
                    });
                }
            }

            int imgCloseId = searchElem.getContext().getResources()
                    .getIdentifier("android:id/search_close_btn", null, null);
            ImageView closeIcon = (ImageView) searchView.findViewById(imgCloseId);
            if(closeIcon != null) {
                closeIcon.setImageDrawable(activity.getResources().getDrawable(R.drawable.close_icon));
            }
        }
    }

    @Override
    protected void finalize() {
        // Clears all four receivers when the controller is garbage-collected, so a result that
        // arrives later is not delivered to this controller.
        this.state.detach();
    }

    // - изменение информации о пользователе
    public void updateUserInfo() {
        // This method can run many times, for example after logout. Each run re-reads the default
        // preferences and rebuilds the click handlers from scratch.
        SharedPreferences sp = PreferenceManager.getDefaultSharedPreferences(this.activity);

        String email = sp.getString("email", null);
        // The display name comes from the "name" key, falls back to "login", and is null when
        // neither is set. A null value means the user is treated as logged out.
        String login = sp.getString("name", sp.getString("login",null));

        // The three views are looked up once and then cached. If a view is absent from the layout,
        // the lookup repeats on later calls.
        if(this.userName == null) {
            this.userName = (Button) this.activity.findViewById(R.id.slider_menu_username);
        }
        if(this.logOutButton == null) {
            this.logOutButton = (ImageButton) this.activity.findViewById(R.id.slider_menu_logout);
        }
        if(this.userImageView == null) {
            this.userImageView = (ImageView) this.activity.findViewById(R.id.slider_menu_userimg);
        }

        // Resets the avatar to the login icon and gives it a do-nothing click handler, so nothing
        // from an earlier logged-in state remains.
        userImageView.setImageResource(R.drawable.login_icon);
        userImageView.setOnClickListener(new View.OnClickListener() {
            public void onClick(View view) {
            }
        });

        // Logged-out state: the logout button is hidden, and both the name button and the avatar
        // open the login screen. If the name button is missing from the layout, neither this
        // branch nor the next one runs.
        if(this.userName != null && login == null) {
            logOutButton.setVisibility(View.GONE);
            userName.setText(R.string.slider_menu_auth_title);
            userName.setOnClickListener(new View.OnClickListener() {
                public void onClick(View view) {
                    logIn();
                }
            });
            userImageView.setOnClickListener(new View.OnClickListener() {
                public void onClick(View view) {
                    logIn();
                }
            });
        }

        // Logged-in state: the name button shows the stored name and does nothing when tapped, and
        // the logout button becomes visible and asks for confirmation.
        if(this.userName != null && login != null) {
            this.userName.setText(login);
            this.userName.setOnClickListener(new View.OnClickListener() {
                public void onClick(View view) {
                }
            });
            this.logOutButton.setVisibility(View.VISIBLE);
            this.logOutButton.setOnClickListener(new View.OnClickListener() {
                public void onClick(View view) {
                    logOut();
                }
            });
        }

        // The email check is separate from the login check. When an email is stored, the avatar is
        // loaded from the Gravatar link at size 100, and its click handler replaces the one set
        // above, even in the logged-out branch.
        if(email != null) {
            String avaUri = new Gravatar(email).getGravatarHref(100);
            HitechApp.getInstance().loadImage(this.userImageView, avaUri, new SimpleImageLoadingListener() {
                @Override
                public void onLoadingComplete(String imageUri, View view, Bitmap loadedImage) {
                }

                @Override
                public void onLoadingFailed(String imageUri, View view, FailReason failReason) {
                }
            });
            userImageView.setOnClickListener(new View.OnClickListener() {
                public void onClick(View view) {
                    activity.startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse("http://gravatar.com/")));
                }
            });
        }
    }

    // - обновление списка тэгов
    public void updateTags() {

        // Chooses where tags come from. The last-update timestamp is stored in milliseconds, with
        // 0 meaning never updated. For example, a timestamp of 0 gives 0 + 3600000 < now, so the
        // server is asked when the network is up. A timestamp 30 minutes old gives T + 3600000 > T
        // + 1800000, so the database path is used. Without a network, the database path is always
        // taken.
        SLog.d("HITECH", "updateTags");

        // This is the same preferences file and key that TagsSaveReceiver writes after a
        // successful save.
        SharedPreferences prefs = this.activity.getSharedPreferences(BasicNewsListActivity.class.getSimpleName(), Context.MODE_PRIVATE);

        Long lastUpdateTimestamp = prefs.getLong("tag_last_update", 0);
        Long curDate = new Date().getTime();

        SLog.d("HITECH", "updateTags lastUpdateTimestamp: " + lastUpdateTimestamp +
                ", curDate:" + curDate + ", delta: " + SlidingMenuController.UPDATE_TAGS_TIMEOUT);

        if(lastUpdateTimestamp + SlidingMenuController.UPDATE_TAGS_TIMEOUT < curDate && Tools.isNetworkAvailable(this.activity)) {

            SLog.d("HITECH", "updateTags server update");

            // The server result goes to TagsReceiver, which saves the tags before anything is
            // shown.
            BackgroundService.request(this.activity, this.state.smTagsReceiver,
                    new GetTagsCommand());
        } else {

            SLog.d("HITECH", "updateTags database update");

            // The count result goes to TagsCountFromDbReceiver, which decides between reading the
            // database and fetching from the server.
            BackgroundService.request(this.activity, this.state.getTagsCountInDbReceiver,
                    new GetTagsCount());
        }
    }

    // - показ тэгов из базы
    private void showTagsFromDb() {

        SLog.d("HITECH", "showTagsFromDb");

        // The rows read from the database go to TagsGetFromDbReceiver, which replaces the
        // displayed list.
        BackgroundService.request(this.activity, this.state.tagsGetFromDbReceiver,
                new GetTagsFromDbCommand());

        BackgroundService.request(this.activity, this.state.tagsGetFromDbReceiver,
                new GetTagsFromDbCommand());
    }

    // - авторизоваться
    private void logIn() {
        Intent intent = new Intent(this.activity.getApplicationContext(), AuthTabActivity.class);
        this.activity.startActivity(intent);
    }

    // - разлогиниться
    public void logOut() {
        // Nothing changes until the user confirms. A new dialog is created on every call and
        // stored in dialogLogout so its own buttons can close it.
        dialogLogout = new CustomYesNoDialog(this.activity);
        dialogLogout.setOnYesButtonListener(new View.OnClickListener() {
            public void onClick(View view) {

                SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(activity);

                SharedPreferences.Editor editor = prefs.edit();
                // These are exactly the keys updateUserInfo reads, so removing them makes it show
                // the logged-out state.
                editor.remove("email");
                editor.remove("login");
                editor.remove("name");
                // commit writes synchronously, so the updateUserInfo call below already sees the
                // keys as removed.
                editor.commit();

                // Clears cookies both in the shared HTTP client from RestTemplateFactory and in
                // the WebView cookie store, so neither one still carries the session.
                org.apache.http.impl.client.DefaultHttpClient httpClient = RestTemplateFactory.getClient();
                org.apache.http.client.CookieStore cs = httpClient.getCookieStore();
                cs.clear();
                CookieManager.getInstance().removeAllCookie();

                dialogLogout.cancel();

                updateUserInfo();
            }
        });
        dialogLogout.setOnNoButtonListener(new View.OnClickListener() {
            public void onClick(View view) {
                dialogLogout.cancel();
            }
        });
        dialogLogout.setTitleDialog(R.string.dialog_title_logout);
        dialogLogout.show();
    }


    // для дальнейшей работы с меню
    // ========================================================================================
    public void onSlidingMenuButtonClick(View view) {

        // getLocalClassName returns the class name without the application package prefix, so it
        // is compared against strings such as "activity.MainActivity".
        String localClassName = this.activity.getLocalClassName();

        switch (view.getId()) {
            case R.id.slider_menu_news:
                // When the tapped item is the current screen, the menu is simply toggled closed.
                // Otherwise the menu closes without animation and the target activity starts.
                if(!localClassName.equals("activity.MainActivity")) {
                    SlidingMenu.toggle(false);
                    Intent intent = new Intent(this.activity, MainActivity.class);
                    intent.putExtra("LOAD_LOCAL", true);
                    // REORDER_TO_FRONT brings an existing MainActivity instance to the top instead
                    // of stacking a new one. LOAD_LOCAL is passed along for MainActivity to read.
                    intent.setFlags(Intent.FLAG_ACTIVITY_REORDER_TO_FRONT);
                    this.activity.startActivity(intent);
                } else {
                    SlidingMenu.toggle();
                }
                break;
            case R.id.slider_menu_video:
                if(!localClassName.equals("activity.VideoListActivity")) {
                    SlidingMenu.toggle(false);
                    Intent intent = new Intent(this.activity, VideoListActivity.class);
                    this.activity.startActivity(intent);
                } else {
                    SlidingMenu.toggle();
                }
                break;
            case R.id.slider_menu_favorites:
                if(!localClassName.equals("activity.FavoritesListActivity")) {
                    SlidingMenu.toggle(false);
                    this.activity.startActivity(new Intent(this.activity, FavoritesListActivity.class));
                } else {
                    SlidingMenu.toggle();
                }
                break;
            case R.id.slider_menu_notices:
                if(!localClassName.equals("activity.NotificationsActivity")) {
                    SlidingMenu.toggle(false);
                    this.activity.startActivity(new Intent(this.activity, NotificationsActivity.class));
                } else {
                    SlidingMenu.toggle();
                }
                break;
            case R.id.slider_menu_settings:
                if(!localClassName.equals("activity.SettingsActivity")) {
                    SlidingMenu.toggle(false);
                    this.activity.startActivity(new Intent(this.activity, SettingsActivity.class));
                } else {
                    SlidingMenu.toggle();
                }
                break;
            case R.id.slider_menu_about:
                if(!localClassName.equals("activity.AboutActivity")) {
                    SlidingMenu.toggle(false);
                    this.activity.startActivity(new Intent(this.activity, AboutActivity.class));
                } else {
                    SlidingMenu.toggle();
                }
                break;
            default:
                break;
        }
    }

    // активное меню
    public void setActiveMenuItem(int menu_item_id) {

        // The id must refer to a Button in the activity's layout, otherwise this throws. Only this
        // item is recoloured and given its active icon; the other items keep their look.
        Button button = (Button) this.activity.findViewById(menu_item_id);
        button.setTextColor(Color.WHITE);

        switch(menu_item_id) {
            case R.id.slider_menu_news:
                button.setCompoundDrawablesWithIntrinsicBounds(R.drawable.news_icon_active,0,0,0);
                break;
            case R.id.slider_menu_video:
                button.setCompoundDrawablesWithIntrinsicBounds(R.drawable.video_icon_active,0,0,0);
                break;
            case R.id.slider_menu_favorites:
                button.setCompoundDrawablesWithIntrinsicBounds(R.drawable.favorites_icon_active,0,0,0);
                break;
            case R.id.slider_menu_notices:
                button.setCompoundDrawablesWithIntrinsicBounds(R.drawable.notice_icon_active,0,0,0);
                break;
            case R.id.slider_menu_settings:
                button.setCompoundDrawablesWithIntrinsicBounds(R.drawable.settings_icon_active,0,0,0);
                break;
            case R.id.slider_menu_about:
                button.setCompoundDrawablesWithIntrinsicBounds(R.drawable.aboutas_icon_active,0,0,0);
                break;
            default:
                break;
        }
    }

    // видеоканал 101media
    public void on101mClick(View view) {
        // Asks for confirmation before leaving the app for the external page. Both buttons close
        // the dialog.
        dialog = new CustomYesNoDialog(this.activity);
        dialog.setOnYesButtonListener(new View.OnClickListener() {
            public void onClick(View view) {
                Tools.openWebPage("http://studio.example/", activity);
                dialog.cancel();
            }
        });
        dialog.setOnNoButtonListener(new View.OnClickListener() {
            public void onClick(View view) {
                dialog.cancel();
            }
        });
        dialog.setTitleDialog(R.string.dialog_title_goto_101m);
        dialog.show();
    }

    // сайт дизайнеров
    public void onGoncharovClick(View view) {
        // Follows the same confirm-then-open pattern as on101mClick, with a different page and
        // title.
        dialog = new CustomYesNoDialog(this.activity);
        dialog.setOnYesButtonListener(new View.OnClickListener() {
            public void onClick(View view) {
                Tools.openWebPage("http://designer.example", activity);
                dialog.cancel();
            }
        });
        dialog.setOnNoButtonListener(new View.OnClickListener() {
            public void onClick(View view) {
                dialog.cancel();
            }
        });
        dialog.setTitleDialog(R.string.dialog_title_goncharov);
        dialog.show();
    }

    // перейти на tagNews если на тэг
    private AdapterView.OnItemClickListener tagClickListener = new AdapterView.OnItemClickListener() {
        @Override
        public void onItemClick(AdapterView<?> adapterView, View view, int i, long l) {
            // The position indexes the adapter, which is backed by allTags. The tag's name is
            // passed to TagNewsActivity under the extra "TAG_NAME".
            TagDto tagDto = (TagDto) tagAgapter.getItem(i);
            String tagName = tagDto.getName();

            SLog.d("HITECH", "Tag selected: " + tagName);

            Intent intent = new Intent(activity, TagNewsActivity.class);
            intent.putExtra("TAG_NAME", tagName);
            activity.startActivity(intent);
        }
    };


    // - вычисление высоты listView
    private void updateTagListViewHeight() {

        // Sizes the list to show every row at once. Each row is inflated fresh and measured with
        // no height limit, and one divider height per row is added. For example, three 48 px rows
        // with a 1 px divider give 144 + 3 = 147 px.
        if (this.tagAgapter == null) {
            return;
        }

        int totalHeight = 0;

        for (int i = 0; i < this.tagAgapter.getCount(); i++) {
            View listItem = this.tagAgapter.getView(i, null, this.tagsListView);
            listItem.measure(View.MeasureSpec.makeMeasureSpec(0, View.MeasureSpec.UNSPECIFIED),
                    View.MeasureSpec.makeMeasureSpec(0, View.MeasureSpec.UNSPECIFIED));

            int itemHeight = listItem.getMeasuredHeight();
            totalHeight += itemHeight;
        }

        ViewGroup.LayoutParams params = this.tagsListView.getLayoutParams();
        params.height = totalHeight + (this.tagsListView.getDividerHeight() * (this.tagAgapter.getCount()));
        this.tagsListView.setLayoutParams(params);
        this.tagsListView.requestLayout();
    }

    // =========================================================================
    // Callbacks
    // =========================================================================

    // - тэги получил из базы
    private class TagsGetFromDbReceiver implements DetachableResultReceiver.Receiver {
        @Override
        public void onReceiveResult(int resultCode, Bundle resultData) {
            switch (resultCode){
                case BackgroundService.STATUS_FINISHED:{ // готово
                    // RESULT holds a serialized ArrayList of TagDto, cast here without a type
                    // check.
                    ArrayList<TagDto> tagList = (ArrayList) resultData.getSerializable("RESULT");

                    SLog.d("HITECH", "TagsGetFromDbReceiver getted: " + tagList.size());

                    // The list is updated in place so the adapter keeps its reference. The height
                    // is recalculated only after the adapter has been notified, so the new rows
                    // are the ones measured.
                    allTags.clear();
                    allTags.addAll(tagList);
                    tagAgapter.notifyDataSetChanged();
                    updateTagListViewHeight();

                    SLog.d("HITECH", "TagsGetFromDbReceiver tagAgapter: " + tagAgapter.getCount());

                    break;
                }
                case BackgroundService.STATUS_ERROR:{ // ошибка
                    Toast.makeText(activity, activity.getString(R.string.error_get_dbtags), Toast.LENGTH_SHORT).show();
                    break;
                }
                default:
                    break;
            }
        }
    }

    // - тэги получил из сервера
    private class TagsReceiver implements DetachableResultReceiver.Receiver {
        @Override
        public void onReceiveResult(int resultCode, Bundle resultData) {
            switch (resultCode){
                case BackgroundService.STATUS_FINISHED:{ // готово
                    ArrayList<TagDto> tagList =  (ArrayList) resultData.getSerializable("RESULT");

                    SLog.d("HITECH", "TagsReceiver tags getted: " + tagList.size());

                    // Server tags are not shown directly. They are saved first, and
                    // TagsSaveReceiver then reads them back from the database, so the screen
                    // always shows the database contents.
                    BackgroundService.request(activity, state.tagsSaveInDbReceiver,
                            new SaveTagsInDbCommmand(tagList));
                    break;
                }
                case BackgroundService.STATUS_ERROR:{ // ошибка
                    // Only server and connection errors show a toast, and other codes pass
                    // silently. In every error case the list falls back to whatever the database
                    // already holds.
                    switch (resultData.getInt("CODE")) {
                        case ErrorProcessor.SERVER_ERROR: // ошибка сервера
                            Toast.makeText(activity, activity.getString(R.string.error_server), Toast.LENGTH_SHORT).show();
                            break;
                        case ErrorProcessor.CONNECTION_ERROR: // ошибка соединения
                            Toast.makeText(activity, activity.getString(R.string.error_connection), Toast.LENGTH_SHORT).show();
                            break;
                    }

                    showTagsFromDb();
                    break;
                }
                default:
                    break;
            }
        }
    }

    // - тэги сохранил в базу
    private class TagsSaveReceiver implements DetachableResultReceiver.Receiver {
        @Override
        public void onReceiveResult(int resultCode, Bundle resultData) {
            switch (resultCode){
                case BackgroundService.STATUS_FINISHED:{ // готово
                    SharedPreferences prefs = activity.getSharedPreferences(BasicNewsListActivity.class.getSimpleName(), Context.MODE_PRIVATE);
                    SharedPreferences.Editor editor = prefs.edit();
                    // The timestamp is written only after a successful save. A failed save keeps
                    // the old value, so the next updateTags tries the server again. apply writes
                    // in the background.
                    editor.putLong("tag_last_update", new Date().getTime());
                    editor.apply();

                    showTagsFromDb();
                    break;
                }
                case BackgroundService.STATUS_ERROR:{ // ошибка
                    Toast.makeText(activity, activity.getString(R.string.error_save_dbtags), Toast.LENGTH_SHORT).show();
                    break;
                }
                default:
                    break;
            }
        }
    }

    // - тэги получил количество из базы
    private class TagsCountFromDbReceiver implements DetachableResultReceiver.Receiver {
        @Override
        public void onReceiveResult(int resultCode, Bundle resultData) {
            switch (resultCode){
                case BackgroundService.STATUS_FINISHED:{ // готово
                    Long tagsCount = (Long)resultData.getSerializable("RESULT");
                    // An empty database triggers a server fetch, but only when the network is up.
                    // Offline with an empty database, no request is made and the list stays empty.
                    if(tagsCount == 0){
                        if(Tools.isNetworkAvailable(activity)) {
                            BackgroundService.request(activity, state.smTagsReceiver, new GetTagsCommand());
                        }
                    } else {
                        showTagsFromDb();
                    }
                    break;
                }
                case BackgroundService.STATUS_ERROR:{ // ошибка
                    Toast.makeText(activity, activity.getString(R.string.error_save_dbtags), Toast.LENGTH_SHORT).show();
                    // Even when the count request fails, a database read is still attempted.
                    showTagsFromDb();
                    break;
                }
                default:
                    break;
            }
        }
    }

    // =========================================================================
    // Initialization
    // =========================================================================

    private class State {
        /**
         * All four receivers share one Handler, so every callback runs on the thread that created
         * the controller.
         */
        public DetachableResultReceiver smTagsReceiver;
        public DetachableResultReceiver getTagsCountInDbReceiver;
        public DetachableResultReceiver tagsSaveInDbReceiver;
        public DetachableResultReceiver tagsGetFromDbReceiver;

        public ArrayList<TagDto> smTags = new ArrayList<TagDto>();

        public State() {
            final Handler handler = new Handler();

            this.getTagsCountInDbReceiver = new DetachableResultReceiver(handler);
            this.smTagsReceiver = new DetachableResultReceiver(handler);
            this.tagsSaveInDbReceiver = new DetachableResultReceiver(handler);
            this.tagsGetFromDbReceiver = new DetachableResultReceiver(handler);
        }

        public void attach() {
            // Each call to attach installs new callback instances. The callbacks are inner
            // classes, so they reach the controller's fields and the activity directly.
            this.getTagsCountInDbReceiver.setReceiver(new TagsCountFromDbReceiver());
            this.smTagsReceiver.setReceiver(new TagsReceiver());
            this.tagsSaveInDbReceiver.setReceiver(new TagsSaveReceiver());
            this.tagsGetFromDbReceiver.setReceiver(new TagsGetFromDbReceiver());
        }

        public void detach() {
            // After detach, results for these receivers reach no callback until attach is called
            // again.
            this.getTagsCountInDbReceiver.clearReceiver();
            this.smTagsReceiver.clearReceiver();
            this.tagsSaveInDbReceiver.clearReceiver();
            this.tagsGetFromDbReceiver.clearReceiver();
        }
    }
}
