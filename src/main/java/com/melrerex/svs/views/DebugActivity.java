/*
 * Screen that lists the entries held by Logger and offers a button to clear them. onCreate binds
 * the views, takes the list from Logger.getList and gives it to an inner adapter, which renders
 * each entry as a time, a tag and a message. The clear button calls Logger.clear and then empties
 * the adapter's list and refreshes the view.
 */
package com.melrerex.svs.views;

import android.app.Activity;
import android.content.Context;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.ListView;
import android.widget.TextView;

import com.melrerex.svs.R;
import com.tellefen.tymappplatform.utils.Logger;

import java.util.List;

public class DebugActivity extends Activity {
    private ListView logList;
    private Button clearButton;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_debug);

        logList = (ListView) findViewById(R.id.logList);
        clearButton = (Button) findViewById(R.id.clear);
        clearButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                Logger.clear();
                // logAdapter is assigned later in onCreate, but clicks can only arrive after
                // onCreate returns, so it is set by then.
                logAdapter.clearLogs();
            }

        });


        // The adapter's constructor only stores this reference, so it renders this same list
        // object.
        logs = Logger.getList();
        logAdapter = new LogListAdapter(this, logs);
        logList.setAdapter(logAdapter);

    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
    }

    @Override
    protected void onResume() {
        super.onResume();
    }

    @Override
    protected void onStart() {
        super.onStart();
    }

    @Override
    protected void onStop() {
        super.onStop();
    }

    /**
     * Raw List; every element is cast to Logger.myLog when its row is drawn, so the list must hold
     * only that type.
     */
    List logs;

    LogListAdapter logAdapter;

    class LogListAdapter extends BaseAdapter{
        private LayoutInflater inflater;
        private List logs;

        public LogListAdapter (Context context, List logs) {
            inflater = LayoutInflater.from(context);
            this.logs = logs;
        }

        public void clearLogs() {
            // notifyDataSetChanged is called even when the list is null, so the view always
            // refreshes.
            if (this.logs != null) this.logs.clear();
            notifyDataSetChanged();
        }

        public final class LogItemViewHolder {
          public TextView timeView;
          public TextView tagView;
          public TextView msgView;
        }

        @Override
        public int getCount() {
          return this.logs.size();
        }

        @Override
        public Object getItem(int position) {
            return logs.get(position);
        }

        @Override
        public long getItemId(int position) {
            // The position doubles as the id, so ids follow row order rather than the entries
            // themselves.
            return position;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            LogItemViewHolder holder = null;

            // View recycling: a new row is inflated and its three text views cached in a holder
            // stored as the view tag; a recycled row reuses that holder instead of looking the
            // views up again.
            if (convertView == null) {

                holder = new LogItemViewHolder();
                convertView = inflater.inflate(R.layout.log_item, null);

                holder.timeView = (TextView)convertView.findViewById(R.id.time);
                holder.tagView = (TextView)convertView.findViewById(R.id.tag);
                holder.msgView = (TextView)convertView.findViewById(R.id.msg);

                convertView.setTag(holder);

            } else {
                holder = (LogItemViewHolder) convertView.getTag(); 
            }

            // A row is drawn as "[time]->", "tag-->" and the message; for example, time 12:00 and
            // tag BLE give "[12:00]->" and "BLE-->".
            holder.timeView.setText("[" + ((Logger.myLog)logs.get(position)).getTime() + "]" + "->");
            holder.tagView.setText(((Logger.myLog)logs.get(position)).getTag() + "-->");
            holder.msgView.setText(((Logger.myLog)logs.get(position)).getMsg());

            return convertView;
        }

    }
}
