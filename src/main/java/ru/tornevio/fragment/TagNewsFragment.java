package ru.tornevio.fragment;

import android.os.Bundle;

import ru.tornevio.util.SLog;

public class TagNewsFragment extends AllNewsFragment {
    /**
     * The tag travels in the arguments bundle under "tag", the key the constructor reads back.
     */
    public static TagNewsFragment newInstance(String tagName) {
        TagNewsFragment f = new TagNewsFragment();
        SLog.d("HITECH", "newInstance TagNewsFragment " + tagName);
        // Supply tag input as an argument.
        Bundle args = new Bundle();
        args.putString("tag", tagName);
        f.setArguments(args);
        return f;
    }

    public TagNewsFragment() {
        if (getArguments() != null) {
            tagName = getArguments().getString("tag");
        }

        SLog.d("HITECH", "TagNewsFragment " + tagName);
    }
}
