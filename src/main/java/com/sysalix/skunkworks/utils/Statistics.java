package com.sysalix.skunkworks.utils;

import java.util.Arrays;

/**
 * Static helpers over double samples. No state is kept between calls.
 */
@SuppressWarnings("WeakerAccess")
public class Statistics {

    //
    // Stats - this is the object that will be returned after computeStatistics() call - see below
    // the data structure will help callers avoids traversing it repeatedly in order to get the info they need
    //
    public static class Stats{

        public int size = 0;
        /**
         * The field initialisers use size 0, so both arrays start empty.
         */
        public double[] sortedData = new double[size];
        public double[] unsortedData = new double[size]; // copy of the data in its original order
        public double min = 0.0;
        public double max = 0.0;
        public double mean = 0.0;
        public double stdDev = 0.0;
        public double median = 0.0;
        public int zeroSampleCounter = 0;
        public boolean validMean = false;
        public boolean validStdDev = false;
        public boolean validMedian = false;

        public void dumpToLog(String title){
            Logger.warn("" + "n: " + size + ", mean: " + mean
                       + ", dev: " + stdDev + ", median: " + median + ", #0's: " + zeroSampleCounter
                       + ", min: " + min + ", max: " + max);
        }
    }

    //
    // static computeStatistics(): arg = all of the raw data (sorted in place).
    // The standard deviation is the Bessel 'unbiased' one.
    //
    public static Stats computeStatistics(double[] rawData){

        Stats statsRes = new Stats();

        // set dataCount and sort the rawData
        statsRes.size = rawData.length;

        // The copy keeps the sample order. computeCorrelation() pairs samples by index, so it
        // needs this copy.
        statsRes.unsortedData = rawData.clone(); // keep the original order for pairing
        // This sorts the caller's array in place, and sortedData refers to that same array.
        Arrays.sort(rawData);
        statsRes.sortedData = rawData; // the same array, now sorted

        int N = statsRes.size; // statsRes.size is what we have - Could be 0, 1 or more...

        // With no samples, every number stays 0 and every valid flag stays false.
        if (N < 1){
            Logger.warn("Asking for a mean with an empty list. Returning 0.");
            return(statsRes);
        }

        // With one sample, min, max, mean and median are all that value. stdDev is 0 but marked
        // invalid.
        if (N == 1){
            statsRes.median = rawData[0];
            statsRes.max = rawData[0];
            statsRes.min = rawData[0];
            statsRes.mean = rawData[0];
            statsRes.stdDev = 0;
            // The counting loop below is not reached for one sample, so the zero count is set
            // here.
            statsRes.zeroSampleCounter = (rawData[0] == 0.0) ? 1 : 0;
            statsRes.validMean = true;
            statsRes.validStdDev = false; // only 1 sample: (n-1) would be 0
            statsRes.validMedian = true;
            return(statsRes);
        }

        // extract some data from the rawData sorted data
        statsRes.min = statsRes.sortedData[0];
        statsRes.max = statsRes.sortedData[statsRes.size - 1];

        // compute data loops

        //
        // Arithmetic mean calculation
        //
        double mean = 0.0;

        // mean core loop:
        for (double measurement : rawData){
            mean += measurement;
            if (measurement == 0.0){ // only really makes sense for doubles...
                statsRes.zeroSampleCounter++;
            }
        }

        mean /= N;
        statsRes.mean = mean;
        statsRes.validMean = true;

        //
        // Bessel 'unbiased' standard deviation
        //
        double stdDev = 0.0;

        // difference of each observation from the mean
        // core loop:
        for (double measurement : rawData){
            stdDev += ((measurement - statsRes.mean) * (measurement - statsRes.mean));
        }

        // gotta have here N >= 2  (otherwise (N-1) = 0 or less and we will fail
        stdDev /= (double)(N-1); // dataCount - 1 gives the unbiased estimate
        // Example for {2, 4, 6}: the mean is 4, the squared deviations add up to 4+0+4 = 8, and 8
        // / (3-1) = 4, so stdDev = 2.
        stdDev = Math.sqrt(stdDev);

        statsRes.stdDev = stdDev;
        statsRes.validStdDev = true;

        //
        // Median calculation
        //
        if (statsRes.size % 2 == 1){
            // odd
            statsRes.median = statsRes.sortedData[statsRes.size / 2];
        }
        else{
            // even
            double o1 = statsRes.sortedData[(statsRes.size / 2) - 1];
            // With an even size the median averages the two middle samples. For {1, 3, 5, 7},
            // indices 1 and 2 give (3+5)/2 = 4.
            double o2 = statsRes.sortedData[(statsRes.size / 2)];
            statsRes.median = (o1 + o2) / 2.0;
        }

        statsRes.validMedian = true;
        return(statsRes);
    }

    //
    // computeCorrelation()
    //
    @SuppressWarnings("unused")
    public static Double computeCorrelation(Stats X, Stats Y){

        // Lengths are compared through sortedData, but the pairing uses unsortedData. X[i] and
        // Y[i] must therefore be samples taken together. Both inputs need at least two samples, or
        // null is returned.
        int size = X.sortedData.length;

        if (!X.validStdDev || !Y.validStdDev || (size != Y.sortedData.length)){
            Logger.warn("Can't compute correlation of different (or invalid) data sets");
            return(null);
        }

        double accum = 0.0;

        for (int i = 0 ; i < size ; i++){
        	accum += (X.unsortedData[i] - X.mean) * (Y.unsortedData[i] - Y.mean);
        }
        // This is the sample covariance, with the same (n-1) divisor as the Bessel stdDev.
        accum /= (double)(size - 1);

        // Dividing by the product of the two stdDevs gives the Pearson coefficient, which lies
        // between -1 and 1.
        return(accum / (X.stdDev * Y.stdDev));
    }

    //
    // Histogram - this is the object that will be returned after computeHistogram() call
    // currently always empty and not valid
    //
    public static class Histogram{

        final double[] bins;
        final double[] densities;
        final double remainingDensity;
        final boolean valid;

        public Histogram(){
            this.bins = new double[0];
            this.densities = new double[0];
            this.remainingDensity = 0.0;
            this.valid = false;
        }
    }
    private static Histogram computeHistogram(double[] bins, double[] rawData){

        Histogram histRes = new Histogram();

        if ((bins.length < 1) || (rawData.length < 1)){
            Logger.warn("Invalid inputs");
            return(histRes);
        }

        return(histRes);
    }

    @SuppressWarnings("unused")
    public static Histogram computeHistogramForRange(double start, double end, int bins, double[] sampleDataSet){

        Histogram histRes = null;
        double[] tempBins;

        // build the bin array according to the range specs
        if ((end <= start) || (bins < 1)){
            Logger.warn("Invalid bin range");
            return(new Histogram());
        }

        // Produces bins+1 edges for bins intervals. For start 0, end 10 and bins 4 the edges are
        // 0, 2.5, 5, 7.5, 10.
        tempBins = new double[bins + 1];
        tempBins[0] = start;

        // in general here, we want to worry about X bins as the number of intervals between the
        // first and last element

        double k = end - start;

        for (int i = 0 ; i < (bins - 1) ; i++){
            // Multiplying before dividing keeps every inner edge an exact fraction of the range.
            tempBins[i+1] = start + ((i + 1) * k) / bins;
        }

        // The last edge is set to end directly rather than computed, so rounding can't move it.
        tempBins[tempBins.length - 1] = end;
        histRes = computeHistogram(tempBins, sampleDataSet);

        return(histRes);
    }
}
