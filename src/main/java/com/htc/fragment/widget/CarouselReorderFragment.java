package com.htc.fragment.widget;

import com.htc.view.tabbar.TabReorderFragment;

/**
 * The carousel's edit panel. Each time it resumes, its adapter loads the tabs afresh, the shown
 * and the hidden ones.
 */
public class CarouselReorderFragment extends TabReorderFragment {

    @Override
    public void onResume() {
        super.onResume();
        if (getAdapter() instanceof CarouselReorderAdapter) {
            ((CarouselReorderAdapter) getAdapter()).onResume();
        }
    }
}
