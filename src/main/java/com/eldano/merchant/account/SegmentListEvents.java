package com.eldano.merchant.account;

import com.eldano.model.Segment;

/**
 * Class for events to dispatch from a segment list.
 *
 */
public class SegmentListEvents
{
    ///
    /// Classes definition
    ///
    public interface FragmentListener
    {
        /**
         * Receives the segment bound to the clicked row.
         */
        public void onSegmentClicked (Segment segment);
    }
}
