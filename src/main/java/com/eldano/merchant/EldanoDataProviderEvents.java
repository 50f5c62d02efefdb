package com.eldano.merchant;

/**
 * Class {@code EldanoDataProviderEvents} defines all events related to
 * {@link EldanoDataProvider}.
 */
public class EldanoDataProviderEvents {
	/**
	 * Listener interface for objects that needs to track the preloading of a
	 * data set.
	 */
	public interface DataSetPreloadListener {
		/**
		 * Invoked after the application has preloaded its data set.
		 *
		 * @param success
		 *            a value indicating whether the data set loaded
		 *            successfully or not
		 * @param aborted a value indicating whether the preload was aborted
		 */
		public void onDataSetPreloaded(boolean success, boolean aborted);
	}

}
