/*
 * Holds an ordered list of chart points and notifies Observers, such as chart views, after each
 * add or replace so they can recompute. Each point carries raw x and y, rounded copies, labels and
 * selection flags, and the list order is the row order a bar chart draws. sortBy reorders the list
 * in place.
 */
package com.sysalix.skunkworks.ui.charts;

import com.sysalix.skunkworks.utils.Logger;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.Observable;

public class ChartDataSetColumn extends Observable {

    /**
     * Immutable apart from its tag. The y label is the rounded y as a decimal string: y = 12.5
     * rounds to 13 and shows "13", while -2.5 rounds to -2.
     */
    public static class Point {

        final double x, y;
        final long roundedX;
        public final long roundedY;
        final String xLabel, yLabel;

        /**
         * When selectable is false, taps on this row are ignored. selectedInitially seeds the
         * view's selection and bolds the label.
         */
        final boolean selectable;
        final boolean selectedInitially;

        /**
         * Arbitrary caller data attached to the point.
         */
        private Object mTag;

        public Point(String xl, double _x, double _y, boolean _selectable, boolean _selectedInitially) {
            x = _x;
            roundedX = Math.round(_x);
            xLabel = xl;

            y = _y;
            roundedY = Math.round(_y);
            yLabel = String.valueOf(roundedY);

            selectable = _selectable;
            selectedInitially = _selectedInitially;
        }

        public void setTag(Object tag) {
            mTag = tag;
        }

        public Object getTag() {
            return mTag;
        }
    }

    public enum SortDimension {
        SortX,
        SortY
    }

    private final ArrayList<Point> mPoints = new ArrayList<Point>();

    public void addPoint(Point p) {
        mPoints.add(p);
        triggerObservers();
    }

    public Point addPoint(String xl, double x, double y, boolean selectable, boolean selectedInitially) {
        Point p = new Point(xl, x, y, selectable, selectedInitially);
        mPoints.add(p);
        triggerObservers();
        return p;
    }

    /**
     * Copying first lets callers pass the list from getPoints itself. Without the copy, clear
     * would empty the argument before addAll runs.
     */
    public void setPoints(ArrayList<Point> pts) {
        ArrayList<Point> copy = new ArrayList<Point>(pts);
        mPoints.clear();
        mPoints.addAll(copy);
        triggerObservers();
    }

    /**
     * Unlike the add and set methods, this does not notify observers.
     */
    public void clear() {
        mPoints.clear();
    }

    /**
     * Returns the live list, so changes made through it skip observer notification.
     */
    public ArrayList<Point> getPoints() {
        return mPoints;
    }

    public int getPointsCount() {
        return mPoints.size();
    }

    public boolean isEmpty() {
        return mPoints.isEmpty();
    }

    /**
     * Sorts in place with Collections.sort, which is stable, and does not notify observers.
     */
    public void sortBy(SortDimension axis, final boolean ascending) {
        switch (axis) {
            case SortX:
                Collections.sort(mPoints, new Comparator<Point>() {
                    @Override
                    public int compare(Point lhs, Point rhs) {
                        // Equal values compare as 0 and keep their current order. Descending order
                        // just flips the comparison.
                        if (lhs.x == rhs.x) {
                            return 0;
                        } else if (ascending) {
                            return lhs.x < rhs.x ? -1 : 1;
                        } else {
                            return lhs.x > rhs.x ? -1 : 1;
                        }
                    }
                });
                break;
            case SortY:
                Collections.sort(mPoints, new Comparator<Point>() {
                    @Override
                    public int compare(Point lhs, Point rhs) {
                        if (lhs.y == rhs.y) {
                            return 0;
                        } else if (ascending) {
                            return lhs.y < rhs.y ? -1 : 1;
                        } else {
                            return lhs.y > rhs.y ? -1 : 1;
                        }
                    }
                });
                break;
            default:
                Logger.notImplemented("sorting");
                break;
        }
    }

    /**
     * setChanged must come first, because Observable.notifyObservers does nothing unless the
     * changed flag is set.
     */
    private void triggerObservers() {
        setChanged();
        notifyObservers();
    }
}
