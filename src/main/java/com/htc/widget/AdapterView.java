package com.htc.widget;

/**
 * Marks the adapter-backed views of this package, whose children come and go with their adapter.
 */
public interface AdapterView {
}
