/*
 * Shows a threaded comment list inside CommentsActivity: each row has author, HTML content with
 * inline images, indentation by level, and a relative date. One answer layout is inflated once and
 * moved into the row at answerPosition. While it is open, other rows are dimmed and the activity's
 * main input is hidden. Row clicks call showAnswerLayout or hideAnswerBlock, which change that
 * state and call notifyDataSetChanged, so getView attaches the answer layout to the chosen row or
 * removes it from the others. The context must be a CommentsActivity, because the constructor
 * casts it and focus, answer and scroll requests go back to it.
 */
package ru.tornevio.adapter;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.text.Html;
import android.text.method.LinkMovementMethod;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.AlphaAnimation;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.view.inputmethod.InputMethodManager;
import android.widget.ArrayAdapter;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.androidquery.AQuery;
import com.androidquery.callback.AjaxCallback;
import com.androidquery.callback.AjaxStatus;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import ru.tornevio.R;
import ru.tornevio.activity.CommentsActivity;
import ru.tornevio.dto.CommentDto;
import ru.tornevio.util.SLog;
import ru.tornevio.util.TypefaceUtil;

public class CommentsAdapter extends ArrayAdapter<CommentDto>{
    private LayoutInflater inflater;

    /**
     * Pixel paddings read once from dimension resources; basePadding is also the base for
     * per-level indentation.
     */
    private int basePadding;
    private int topPadding;
    private int bottomPadding;
    /**
     * The same context as passed to super, cast so the adapter can call activity methods; any
     * other Context type throws ClassCastException in the constructor.
     */
    private CommentsActivity contex;
    private Callback callback;
    /**
     * True while the answer layout is open; together with answerPosition it decides which row gets
     * the layout and which rows are dimmed.
     */
    private boolean showAnswerBlock = false;
    /**
     * Alpha used for rows other than the one being answered, and the low end of both fade
     * animations.
     */
    private float fadingValue = 0.3f;
    Animation fadingAnimationIn;
    Animation fadingAnimationOut;
    Animation slideAnimations;
    /**
     * A single shared View; since a View can have only one parent, getView detaches it from its
     * old row before adding it to another.
     */
    LinearLayout answerLayout;
    InputMethodManager InputManager;
    /**
     * Only meaningful while showAnswerBlock is true; the send button reads it at click time, so a
     * reply always targets the row currently showing the layout.
     */
    private int answerPosition;
    /**
     * Read on each bind: when false, getView sets no click listener on the row it binds.
     */
    public Boolean canAnswer = true;

    public CommentsAdapter(Context context, List<CommentDto> objects, Callback callback) {
        super(context, R.layout.activity_comments_item, objects);
        this.contex = (CommentsActivity) context;
        this.inflater = LayoutInflater.from(context);
        this.basePadding = context.getResources().getDimensionPixelSize(R.dimen.comments_padding);
        this.topPadding = context.getResources().getDimensionPixelSize(R.dimen.comments_top_padding);
        this.bottomPadding = context.getResources().getDimensionPixelSize(R.dimen.comments_bottom_padding);
        this.callback = callback;
        // Runs after inflater and contex are assigned, since initAnswerLayout uses both.
        initAnswerLayout();
    }


    private void initAnswerLayout() {
        SLog.d("HITECH", "initAnswerLayout");
        fadingAnimationIn = new AlphaAnimation(fadingValue, 1.0f);
        fadingAnimationIn.setDuration(200);
        fadingAnimationIn.setFillAfter(true);

        fadingAnimationOut = new AlphaAnimation(1.0f, fadingValue);
        fadingAnimationOut.setDuration(200);
        fadingAnimationOut.setFillAfter(true);

        // Inflated without a parent, so the layout params are set by hand: full width, wrapped
        // height, placed BELOW comment_item_layout inside the row's RelativeLayout.
        answerLayout = (LinearLayout)inflater.inflate(R.layout.answer_layout, null, false);
        RelativeLayout.LayoutParams lp = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.MATCH_PARENT, RelativeLayout.LayoutParams.WRAP_CONTENT);
        lp.addRule(RelativeLayout.BELOW, R.id.comment_item_layout);
        answerLayout.setLayoutParams(lp);

        // The slide-in animation is attached now and started again in getView when the layout is
        // added to a row that does not yet show it.
        slideAnimations = AnimationUtils.loadAnimation(contex, R.anim.enter_comment_animation_up);
        answerLayout.setAnimation(slideAnimations);



        if (answerLayout != null) {
            final EditText comment = (EditText)answerLayout.findViewById(R.id.answer_text);
            // Gaining focus asks the activity to check authorization; getView requests this focus
            // when it attaches the layout, so opening a reply triggers the check.
            comment.setOnFocusChangeListener(new View.OnFocusChangeListener() {
                @Override
                public void onFocusChange(View view, boolean b) {
                    SLog.d("LOGIN", "onFocusChange " + ((b)?"true" : "false  "));
                    if(b) {
                        contex.checkAuth(1);
                    }

                }
            });

            ImageButton answer_button = (ImageButton)answerLayout.findViewById(R.id.answer_button);
            answer_button.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    SLog.d("HITECH", "ansPos " + answerPosition);
                    // Sends the typed text together with the row position being answered; the
                    // adapter itself does not clear or close the layout afterwards.
                    contex.answer(comment.getText().toString(), answerPosition);
                }
            });
        }
    }


    @Override
    public View getView(final int position, View convertView, ViewGroup parent) {
        SLog.d("HITECH", "CommentsAdapter getView");
        ViewHolder holder;

        // Inflating Layout
        if (convertView == null) {
            SLog.d("HITECH", "CommentsAdapter getView convertView is null");
            convertView = inflater.inflate(R.layout.activity_comments_item, parent, false);
            holder = new ViewHolder(convertView);
            convertView.setTag(holder);
        } else {
            SLog.d("HITECH", "CommentsAdapter getView convertView NOT null");
            holder = (ViewHolder) convertView.getTag();
        }


        final View finalConvertView = convertView;

        // Populating Layout
        final CommentDto item = getItem(position);

        if (item != null) {

            // A null or empty author shows the comments_user_noname string; any other name is
            // shown uppercased.
            if(item.getAuthor() != null) {
                if (item.getAuthor().isEmpty()) {
                    holder.author.setText(getContext().getString(R.string.comments_user_noname));
                }
                else {
                    holder.author.setText(item.getAuthor().toUpperCase());
                }

            } else {
                holder.author.setText(getContext().getString(R.string.comments_user_noname));
            }
            if(canAnswer) {
                convertView.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        SLog.d("HITECH", "onCommentClick" + view.getId());

                        // Clicking the row that already has the open answer layout closes it;
                        // clicking any other row moves the layout there.
                        if (showAnswerBlock && position == answerPosition) {
                            hideAnswerBlock();
                        } else {
                            showAnswerLayout(position);
                        }
                    }
                });
            }



            // Forwards touches on the content to the row so row clicks still work over the text;
            // returning false lets the TextView handle link taps itself.
            holder.content.setOnTouchListener(new View.OnTouchListener()
            {
                @Override
                public boolean onTouch(View v, MotionEvent event)
                {
                    finalConvertView.onTouchEvent(event);
                    return false;
                }
            });


            // Newlines become <br/> because Html.fromHtml treats raw newlines as whitespace and
            // would merge lines.
            String commentContent = item.getContent().replaceAll("\n", "<br/>");

            holder.content.setText(Html.fromHtml(commentContent, imgGetter, null));
            // Size is reset to wrap content on every bind so a recycled row does not keep
            // dimensions from an earlier comment.
            holder.content.getLayoutParams().height = android.view.ViewGroup.LayoutParams.WRAP_CONTENT;
            holder.content.getLayoutParams().width = android.view.ViewGroup.LayoutParams.WRAP_CONTENT;
            holder.content.setMovementMethod(LinkMovementMethod.getInstance());

            RelativeLayout layout = holder.layout;

            // Indent is 35 px per level, capped at 140: level 3 gives basePadding + 105, and level
            // 4 and deeper all give basePadding + 140.
            layout.setPadding(basePadding + (item.getLvl() < 5 ?  (item.getLvl() * 35) : 140),
                topPadding,
                basePadding,
                bottomPadding);
            // The level marker is shown only for replies; top-level comments at level 0 hide it.
            if (item.getLvl() == 0) {
                holder.level.setVisibility(View.GONE);
            } else {
                holder.level.setVisibility(View.VISIBLE);
            }

            // If the date cannot be parsed, the date view keeps whatever text the recycled row
            // last had.
            try {
                SimpleDateFormat formatter = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
                Date date = formatter.parse(item.getDate());
                holder.date.setText(getDate(date));
            } catch (ParseException e) {
                e.printStackTrace();
            }

        }
        // Clearing any running animation before setting alpha keeps an unfinished fade from
        // overriding the value set below.
        convertView.clearAnimation();
        // While answering, every other row is dimmed to fadingValue; otherwise alpha is put back
        // to fully opaque.
        if(showAnswerBlock && answerPosition != position) {
            convertView.setAlpha(fadingValue);

        } else if(convertView.getAlpha() != 1.0) {
            convertView.setAlpha(1.0f);
        }
        if(showAnswerBlock && answerPosition == position && answerLayout != null) {
            if(convertView.findViewById(R.id.answer_layout) ==null) {
                SLog.d("HITECH", "CommentsAdapter answer_layout is NULL");
                // Detaches the shared layout from the row that last held it; the cast assumes that
                // parent is a RelativeLayout row.
                if(answerLayout.getParent() != null){
                    ((RelativeLayout)answerLayout.getParent()).removeView(answerLayout);
                }

                final EditText answerEdit = (EditText)answerLayout.findViewById(R.id.answer_text);
                SLog.d("HITECH", "CommentsAdapter answerEdit settingText");

                ((RelativeLayout)convertView).addView(answerLayout);
                // The slide animation runs only when the layout was not already visible, so
                // rebinding an open row does not replay it.
                if(!answerLayout.isShown()) answerLayout.startAnimation(slideAnimations);
                // Requesting focus starts the focus listener's authorization check and puts the
                // cursor in the answer field.
                answerEdit.requestFocus();
            } else {
                SLog.d("HITECH", "CommentsAdapter answerLayout already exists");
            }
        } else {
            // Any row that is not the answer target, including a recycled row that used to be, has
            // the shared layout removed.
            if(convertView.findViewById(R.id.answer_layout) != null){
                RelativeLayout layout = (RelativeLayout)convertView;
                layout.removeView(answerLayout);
            }
        }
        return convertView;
    }


    /**
     * Enables or disables both the answer field and its send button together.
     */
    public void setAnswerBlockEnabled(boolean enabled) {
        SLog.d("HITECH", "setAnswerBlockEnabled");
        final EditText answerEdit = (EditText)answerLayout.findViewById(R.id.answer_text);
        answerEdit.setEnabled(enabled);

        ImageButton answer_button = (ImageButton)answerLayout.findViewById(R.id.answer_button);
        answer_button.setEnabled(enabled);
    }

    public interface Callback {
        void onClick(int position);
    }

    /**
     * Clears the open state and shows the activity's main input; notifyDataSetChanged makes
     * getView detach the layout and restore full alpha on every row.
     */
    public void hideAnswerBlock() {
        showAnswerBlock = false;
        contex.setMainInputVisibilyty(true);
        notifyDataSetChanged();
    }

    public void showAnswerLayout(Integer position) {
        SLog.d("HITECH", "showAnswerLayout at position " + position);
        // Does nothing if the layout is already open at this position, so repeated calls do not
        // clear a reply being typed.
        if(!showAnswerBlock || position != answerPosition) {
            final EditText answerEdit = (EditText)answerLayout.findViewById(R.id.answer_text);

            // The answer field is cleared before the layout moves, so text typed for one comment
            // is not carried to another.
            answerEdit.setText("");
            contex.setMainInputVisibilyty(false);
            showAnswerBlock = true;
            answerPosition = position;
            // Rebinding attaches the layout to the new row and dims the others; then the activity
            // scrolls that row into view.
            notifyDataSetChanged();
            contex.scrollTo(position);
        }
    }

    /**
     * Each image loads once, on its own; until it is there the getter gives null and Html shows
     * its placeholder. A loaded image, sized to its bitmap, redraws the rows.
     */
    private Html.ImageGetter imgGetter = new Html.ImageGetter() {
        private final Map<String, Drawable> drawables = new HashMap<String, Drawable>();

        @Override
        public Drawable getDrawable(final String source) {
            if (drawables.containsKey(source)) {
                return drawables.get(source);
            }
            // The null entry marks the source as requested, so further calls for the same image
            // while it loads return null without starting another request.
            drawables.put(source, null);
            AQuery aq = new AQuery(getContext());
            aq.ajax(source, Bitmap.class, new AjaxCallback<Bitmap>() {
                @Override
                public void callback(String url, Bitmap bm, AjaxStatus status) {
                    // A failed load leaves the null entry in place, so that image is never
                    // requested again and keeps its placeholder.
                    if (bm == null) return;
                    Drawable d = new BitmapDrawable(getContext().getResources(), bm);
                    // Bounds are set to the bitmap's intrinsic size because Html draws a drawable
                    // using its bounds, which start out empty.
                    d.setBounds(0, 0, d.getIntrinsicWidth(), d.getIntrinsicHeight());
                    drawables.put(source, d);
                    // Rebinding runs Html.fromHtml again, and this time the getter finds the
                    // drawable in the map.
                    notifyDataSetChanged();
                }

            });
            // Returns what the map holds now: null while loading, or the drawable if the callback
            // has already run.
            return drawables.get(source);
        }
    };

    /**
     * Caches a comment row's views and applies their typefaces once per inflated row.
     */
    private class ViewHolder {
        private TextView author;
        private TextView content;
        private TextView date;
        private RelativeLayout level;
        private RelativeLayout layout;

        public ViewHolder(View view) {
            this.layout = (RelativeLayout) view.findViewById(R.id.comment_item_layout);

            this.level = (RelativeLayout) view.findViewById(R.id.comment_item_level_layout);
            this.author = (TextView) view.findViewById(R.id.comment_author);
            this.content = (TextView) view.findViewById(R.id.comment_content);
            this.date = (TextView) view.findViewById(R.id.comment_date);

            author.setTypeface(TypefaceUtil.get(getContext(), TypefaceUtil.ROBOTO_CONDENSED_BOLD));
            content.setTypeface(TypefaceUtil.get(getContext(), TypefaceUtil.ROBOTO));
            date.setTypeface(TypefaceUtil.get(getContext(), TypefaceUtil.ROBOTO_CONDENSED_REGULAR));
        }
    }

    /**
     * Returns date_format filled with the today or yesterday label and HH:mm, or "dd MMM yyyy,
     * HH:mm" for any other day. Yesterday is recognized only when both dates fall in the same year
     * and the day-of-year differs by one, so the last day of the previous year gets the full
     * format.
     */
    private String getDate(Date date) {
        Calendar cal1 = Calendar.getInstance();
        cal1.setTime(date);
        Calendar cal2 = Calendar.getInstance();
        String dateFormat = getContext().getText(R.string.date_format).toString();
        if (cal1.get(Calendar.YEAR) == cal2.get(Calendar.YEAR)) {
            if (cal1.get(Calendar.DAY_OF_YEAR) == cal2.get(Calendar.DAY_OF_YEAR)) {
                return String.format(dateFormat, getContext().getText(R.string.date_today),
                        new SimpleDateFormat("HH:mm").format(date));
            } else if (cal1.get(Calendar.DAY_OF_YEAR) + 1 == cal2.get(Calendar.DAY_OF_YEAR)) {
                return String.format(dateFormat, getContext().getText(R.string.date_yesterday),
                        new SimpleDateFormat("HH:mm").format(date));
            }
        }
        return new SimpleDateFormat("dd MMM yyyy, HH:mm").format(date);
    }
}
