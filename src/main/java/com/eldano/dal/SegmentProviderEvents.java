/*
 * Callback reporting whether a segment list request finished successfully.
 */
package com.eldano.dal;

public class SegmentProviderEvents {
	
	public interface DataListener {
		public void onSegmentListRetrieved(Boolean success);
	}

}
