// Stands in for baoyz's SwipeMenuListView library (no registry serves it): builds the menu of a row.
package com.baoyz.swipemenulistview;

public interface SwipeMenuCreator {
    void create(SwipeMenu menu);
}
