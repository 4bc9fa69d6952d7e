/*
 * Shows a title-less popup with a transparent background for one post, with a favorite row and a
 * share row. The favorite row's icon and text reflect the post's favorite flag, which is read once
 * when the dialog is created. Both rows pass their clicks to the same listener supplied by the
 * caller, and that listener receives the clicked row's view.
 */
package ru.tornevio.dialog;

import android.app.Dialog;
import android.content.Context;
import android.graphics.drawable.ColorDrawable;
import android.os.Bundle;
import android.view.View;
import android.view.Window;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import ru.tornevio.R;
import ru.tornevio.dto.PostDto;
import ru.tornevio.util.TypefaceUtil;

public class LongClickDialog extends Dialog
{
	private Context context;
	private PostDto post;
	/**
	 * Shared by both rows, so it gets the clicked RelativeLayout as its view argument and has to
	 * tell the rows apart from that view.
	 */
	private View.OnClickListener onClickListener;

	public LongClickDialog(Context context, PostDto post, View.OnClickListener onClickListener)
	{
		super(context);
		this.context = context;
		this.post = post;
		this.onClickListener = onClickListener;
	}

	@Override
	protected void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);

		// Window features must be requested before any content is set, so this call has to stay
		// ahead of setContentView.
		this.requestWindowFeature(Window.FEATURE_NO_TITLE);
		this.setContentView(R.layout.dialog_news_long_click);

		// Transparent background
		this.getWindow().setBackgroundDrawable(new ColorDrawable(0));

		TextView textFavorite = (TextView) this.findViewById(R.id.dialog_long_click_favorite_txt);
		TextView textShare = (TextView) this.findViewById(R.id.dialog_long_click_share_txt);
		TextView title = (TextView) this.findViewById(R.id.dialog_long_click_title);
		title.setTypeface(TypefaceUtil.get(context, TypefaceUtil.ROBOTO));
		textFavorite.setTypeface(TypefaceUtil.get(context, TypefaceUtil.ROBOTO));
		textShare.setTypeface(TypefaceUtil.get(context, TypefaceUtil.ROBOTO));

		ImageView imgFavorite = (ImageView) this.findViewById(R.id.dialog_long_click_favorite_star);
		// The flag is a Boolean that is unboxed here, so the post must carry a non-null value. It
		// picks between the remove icon and label and the add icon and label.
		if(post.getIsFavorite())
		{
			imgFavorite.setImageDrawable(context.getResources().getDrawable(R.drawable.dialog_favorite_delete));
			textFavorite.setText(context.getString(R.string.dialog_favorite_remove_text));
		}
		else
		{
			imgFavorite.setImageDrawable(context.getResources().getDrawable(R.drawable.dialog_favorite_add));
			textFavorite.setText(context.getString(R.string.dialog_favorite_add_text));
		}

		RelativeLayout linearFavorite = (RelativeLayout) this.findViewById(R.id.dialog_long_click_linear_favorite);
		linearFavorite.setOnClickListener(onClickListener);

		RelativeLayout linearShare = (RelativeLayout) this.findViewById(R.id.dialog_long_click_linear_share);
		linearShare.setOnClickListener(onClickListener);
	}
}
