package com.eldano.merchant.account;

import android.content.Context;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import com.eldano.merchant.EldanoApp;
import com.eldano.merchant.R;
import com.eldano.model.Segment;

import java.util.ArrayList;
import java.util.List;

/**
 * Adapter for showing segments inside a list view.
 *
 */
public class SegmentListAdapter
        extends BaseAdapter
{
    ///
    /// Constants
    ///
    private static final String TAG = "SegmentListAdapter";
    private static final int LAYOUTID = R.layout.segment_list_row;
    private static final int RESID_NAME = R.id.segment_list_name;


    ///
    /// Members
    ///
    private LayoutInflater inflater;


    ///
    /// Members
    ///
    private ArrayList<Segment> listSegment;
    /**
     * listSegment holds every segment. listSegmentFiltered is what the list shows and is replaced
     * by each filter result.
     */
    private ArrayList<Segment> listSegmentFiltered;
    private SegmentListFilter filter;
    private SegmentListEvents.FragmentListener viewListener;


    ///
    /// Constructors
    ///
    public SegmentListAdapter (EldanoApp app, Context context, List<Segment> segments)
    {
        // Both lists are new ArrayLists, so later changes to the caller's list are not seen, and
        // filtering never alters listSegment. The filter must be built after listSegment is set,
        // since its constructor copies getList().
        super ();

        // Validate arguments.
        if (context == null) {
            throw new IllegalArgumentException ("Can't provide a null context.");
        }
        if (segments == null) {
            throw new IllegalArgumentException ("Can't provide a null staff list.");
        }

        // Store arguments
        listSegment = new ArrayList<> (segments);

        // Build the filtered list
        listSegmentFiltered = new ArrayList<> (listSegment);

        // Build the filter object to be able to use it for filtering and publishing to the list.
        filter = new SegmentListFilter (this);

        // Create an inflater to build views.
        inflater = (LayoutInflater) context.getSystemService (Context.LAYOUT_INFLATER_SERVICE);
    }


    ///
    /// Inherited methods
    ///
    @Override
    public View getView (int position, View convertView, ViewGroup parent)
    {
        // Retrieve the current item for this position.
        Segment s = listSegmentFiltered.get (position);

        // Retrieve the view used by this row or inflate the default one
        // if it is the first time for this list.
        View view;
        ViewHolder holder;
        // A recycled row already has its holder and click handler, so only the data below is
        // refreshed.
        if (convertView != null) {
            view = convertView;
            holder = (ViewHolder) view.getTag();
        }
        else {
            // attachToRoot is false because the ListView adds the row itself.
            view = inflater.inflate (LAYOUTID, parent, false);

            holder = new ViewHolder();
            holder.name = (TextView) view.findViewById (RESID_NAME);

            view.setClickable (true);
            // One handler per row. It reads the segment from the holder at click time, so a
            // recycled row reports what it currently shows.
            view.setOnClickListener (new SegmentClickedHandler());
            view.setTag (holder);
        }

        // Update the holder with proper data every refresh.
        holder.segment = s;
        // Set on every bind, or a recycled row would report the segment it showed before.
        holder.name.setText (s.name);

        return view;
    }

    @Override
    public int getCount()
    {
        return listSegmentFiltered.size();
    }

    @Override
    public Object getItem (int position)
    {
        return listSegmentFiltered.get (position);
    }

    @Override
    public long getItemId (int position)
    {
        // Item ids are segment ids, not positions.
        return listSegmentFiltered.get (position).id;
    }


    ///
    /// Public methods
    ///
    public ArrayList<Segment> getList()
    {
        // Returns the full list itself, not a copy.
        return listSegment;
    }

    protected void onFiltered (ArrayList<Segment> filteredResults)
    {
        // The results list is kept by reference. For an empty prefix it is the filter's own
        // unfiltered list, so clearing one clears the other.
        listSegmentFiltered = filteredResults;
        notifyDataSetChanged();
    }

    public SegmentListFilter getFilter()
    {
        return filter;
    }

    public void setViewListener (SegmentListEvents.FragmentListener listener)
    {
        // Null is rejected here, yet the click handler still checks, since no listener may have
        // been set yet.
        if (listener == null) {
            throw new IllegalArgumentException ("Can't set a null ViewListener to the segment list adapter.");
        }
        viewListener = listener;
    }

    /**
     * Afterwards getFilter returns null and new rows cannot be inflated.
     */
    public void destroy()
    {
        // Clear the list of data associated with this item.
        listSegment.clear();
        listSegmentFiltered.clear();

        if (filter != null) {
            filter.destroy();
            filter = null;
        }

        inflater = null;
    }


    ///
    /// Classes
    ///
    private static class ViewHolder
    {
        Segment segment;
        TextView name;
    }

    class SegmentClickedHandler
    implements View.OnClickListener
    {

        @Override
        public void onClick (View v)
        {
            ViewHolder h = (ViewHolder) v.getTag();
            // A row without a bound segment is logged and its click ignored.
            if (h.segment == null) {
                Log.e (TAG, "SegmentClickedHandler:onClick - segment should not be empty.");
                return;
            }
            if (viewListener != null) {
                viewListener.onSegmentClicked (h.segment);
            }
        }

    }
}
