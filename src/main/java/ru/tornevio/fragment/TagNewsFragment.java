package ru.tornevio.fragment;

import android.os.Bundle;

import ru.tornevio.util.SLog;

public class TagNewsFragment extends AllNewsFragment {
    /**
     * The tag travels in the arguments bundle under "tag", the key onCreate reads back.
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

    /**
     * Arguments are attached after construction, and AllNewsFragment.onCreate takes the tag from
     * the intent, so the argument is read after it. As there, only an untagged feed has the header
     * slider.
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        if (getArguments() != null) {
            tagName = getArguments().getString("tag");
            showHeaderSlider = tagName == null;
        }

        SLog.d("HITECH", "TagNewsFragment " + tagName);
    }
}
