/*
 * Shows received push messages as list rows, each with a title, a formatted time and a body. A
 * recycled row is handed back unchanged when its tag holds a message with the same id; otherwise a
 * new row is inflated and tagged with its message.
 */
package md.msoft.orasulprotejat.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import java.text.SimpleDateFormat;
import java.util.ArrayList;

import md.msoft.orasulprotejat.R;
import md.msoft.orasulprotejat.data.model.PushMessage;

public class PushHistoryAdapter extends BaseAdapter {
    private Context context;

    public ArrayList<PushMessage> data;

    public PushHistoryAdapter(Context context, ArrayList<PushMessage> data) {
        super();
        this.context = context;
        this.data = data;
    }

    @Override
    public int getCount() {
        return data.size();
    }

    @Override
    public Object getItem(int position) {
        return data.get(position);
    }

    @Override
    public long getItemId(int arg0) {
        // Every position reports id 0.
        return 0;
    }

    @Override
    public View getView(int i, View view, ViewGroup viewGroup) {
        final PushMessage item = data.get(i);

        // Reuse rests on the tag set below. A row tagged with a message of equal id is returned
        // untouched, so later changes to that message's title, date or body do not reach it. The
        // tag's id must be non-null for equals to be called.
        if(view != null && view.getTag() != null && ((PushMessage) view.getTag()).id.equals(item.id))
            return view;

        LayoutInflater inflater = (LayoutInflater) context
                .getSystemService(Context.LAYOUT_INFLATER_SERVICE);

        View rowView = inflater.inflate(R.layout.list_item_push_history, null);

        rowView.setTag(item);

        // Day.month.year with a 24-hour clock, in the device's default time zone.
        SimpleDateFormat sdf = new SimpleDateFormat("dd.MM.yyyy HH:mm");

        TextView pushDataTitle = rowView.findViewById(R.id.pushDataTitle);
        pushDataTitle.setText(item.title);

        TextView pushDataTime = rowView.findViewById(R.id.pushDataTime);
        pushDataTime.setText(sdf.format(item.date));

        TextView pushDataText = rowView.findViewById(R.id.pushDataText);
        pushDataText.setText(item.body);

        return rowView;
    }
}
