/*
 * Base list-row holder: attachToView lets a subclass find its controls in the row view, then
 * stores the holder as that view's tag.
 */
package eu.branebex.labs.android.robotools.ui.lists;

import android.view.View;

import java.io.Serializable;

public abstract class RTListHolder<T> implements Serializable
{

    public void attachToView(View rootView)
    {
        inflateControlsFromView(rootView);
        rootView.setTag(this);
    }

    public abstract void inflateControlsFromView(View rootView);
    public abstract void set(T object, int index, RTListAdapter<T> adapter);

}
