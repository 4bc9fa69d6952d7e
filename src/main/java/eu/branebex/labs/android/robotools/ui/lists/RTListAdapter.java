package eu.branebex.labs.android.robotools.ui.lists;

import android.widget.BaseAdapter;

/**
 * List adapter whose rows are filled by RTListHolder objects.
 */
public abstract class RTListAdapter<T> extends BaseAdapter
{
}
