package com.htc.fragment.widget;

/**
 * A carousel whose tabs live in the task provider of the given authority.
 */
public class CarouselInternalFragment extends CarouselFragment {

    public CarouselInternalFragment(String authority) {
        super(authority);
    }
}
