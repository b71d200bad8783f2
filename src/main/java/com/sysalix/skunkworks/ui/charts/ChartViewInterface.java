/*
 * Contract for chart views. Each view observes its data sets, is configured with data, selection
 * handling and axis scaling, and reports selections as row indices to a SelectionDelegate.
 */
package com.sysalix.skunkworks.ui.charts;

import java.util.ArrayList;
import java.util.Observer;

public interface ChartViewInterface extends Observer {

    /**
     * Sentinel for setScaling meaning "follow the data range". Since it is -1, a fixed bound of -1
     * cannot be requested.
     */
    public static final int SCALE_AUTOSCALE = -1;

    enum SelectionBehavior {
        NotSelectable,
        SelectSingle,
        SelectMultiple,
    }

    public interface SelectionDelegate {
        /**
         * aryselected holds indices into ds's point list.
         */
        void onChartSelectionChanged(ChartDataSetColumn ds, ArrayList<Integer> aryselected);
    }

    //==========================================================================
    //
    // CLEAR / RESET -----------------------------------------------------------
    //
    //==========================================================================
    public abstract void clear();


    //==========================================================================
    //
    // CONFIGURATION -----------------------------------------------------------
    //
    //==========================================================================
    public abstract void addDataSet(ChartDataSetColumn ds, String label, int strokeColor);
    public abstract void setupSelection(SelectionBehavior sb, SelectionDelegate delegate, int color);
    public abstract void setScaling(int scaleXMin, int scaleXMax, int scaleYMin, int scaleYMax);

}
