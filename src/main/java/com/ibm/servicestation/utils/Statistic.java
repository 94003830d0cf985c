package com.ibm.servicestation.utils;

/**
 * Compute simple statistics based on samples.
 */
public class Statistic {
	static final String COPYRIGHT =
		"IBM Confidential\n" +
		"Technical Support Appliance Version 2 Release 11 Modification 0\n" +
		"(C) Copyright IBM Corp. 2011, 2022";

	/**
	 * Number of samples.
	 */
	private long numSamples;

	/**
	 * Mean value.
	 */
	private double mean;

	/**
	 * Second central moment.
	 */
	private double moment2;

	/**
	 * Constructor.
	 */
	public Statistic() {
		// Fields are reset to NaN so that an empty statistic reads as NaN, not 0.
		super();

		clear();
	} // Statistic()

	/**
	 * Constructor.
	 *
	 * @param sample Initial sample (initial number of samples is taken as 1).
	 */
	public Statistic(double sample) {
		super();

		addSample(sample);
	} // Statistic(double)

	/**
	 * Constructor. Compute statistics based on values in the passed array.
	 *
	 * @param population Array containing sample values.
	 */
	public Statistic(double[] population) {
		super();

		evaluate(population);
	} // Statistic(double[])

	/**
	 * Evaluate statistics based on passed data array.
	 *
	 * @param population Array containing sample values for evaluation.
	 */
	private void evaluate(double[] population) {
		mean = 0d;

		moment2 = 0d;

		// An empty array leaves mean and moment2 at 0, not the NaN that clear() sets. getVariance
		// then gives 0/0 = NaN.
		numSamples = population.length;

		if (numSamples != 0) {
			for (double observation : population) {
				mean += observation;
			} // for (Sample iteration over data array)

			mean /= numSamples;

			for (double observation : population) {
				final double diff = (observation - mean);

				moment2 += (diff * diff);
			} // for (Sample iteration over data array)
		} // if (Evaluate only if at least one sample is available)
	} // evaluate(double[])

	/**
	 * Add single sample to data set for evaluation of statistics.
	 *
	 * @param sample Sample value.
	 */
	public void addSample(double sample) {
		// After clear() both fields are NaN. Resetting them on the first sample stops NaN from
		// spreading into every later result.
		if (numSamples == 0) {
			mean = 0d;
			moment2 = 0d;
		} // if (Set initial values when processing first sample)

		++numSamples;

		// This is a one-pass running (Welford) update, and moment2 accumulates the sum of squared
		// deviations. Example: samples 2 then 4 give mean 2 and moment2 0. The second sample has
		// diff 2 and normalized 1, so mean becomes 3 and moment2 becomes 0 + 2*1*1 = 2, giving
		// variance 2/2 = 1.
		final double diff = (sample - mean);
		final double normalized = (diff / numSamples);

		mean += normalized;
		moment2 += (diff * normalized * (numSamples - 1));
	} // addSample(double)

	/**
	 * Get number of samples.
	 *
	 * @return Number of samples.
	 */
	public long getNumSamples() {
		return(numSamples);
	} // getNumSamples()

	/**
	 * Get mean value.
	 *
	 * @return Mean.
	 */
	public double getMean() {
		return(mean);
	} // getMean()

	/**
	 * Get second central moment.
	 *
	 * @return Second central moment.
	 */
	public double getSecondCentralMoment() {
		return(moment2);
	} // getSecondCentralMoment()

	/**
	 * Get variance.
	 *
	 * @return Variance (NaN if no sample added).
	 */
	public double getVariance() {
		// Divides by n, not n - 1. With no samples the result is NaN, either NaN/0 or 0/0.
		return(getSecondCentralMoment() / getNumSamples());
	} // getVariance()

	/**
	 * Get standard deviation.
	 *
	 * @return Standard deviation (NaN if no sample added).
	 */
	public double getStdDeviation() {
		return(Math.sqrt(getVariance()));
	} // getStdDeviation()

	/**
	 * Clear all statistics.
	 */
	public void clear() {
		mean = Double.NaN;

		moment2 = Double.NaN;

		numSamples = 0;
	} // clear()

	/**
	 * Print out dump.
	 *
	 * @return Dump string.
	 */
	@Override
	public String toString() {
		final StringBuilder builder = new StringBuilder();

		builder.append("Statistic [");
		builder.append("numSamples=");
		builder.append(numSamples);
		builder.append(", mean=");
		builder.append(mean);
		builder.append(", 2nd moment=");
		builder.append(moment2);
		builder.append(", variance=");
		builder.append(getVariance());
		builder.append(", deviation=");
		builder.append(getStdDeviation());
		builder.append("]");

		return(builder.toString());
	} // toString()
} // class Statistic
