/*
 * Supplies the rows of a ListView from a list of maps, one map per plan. getView reuses recycled
 * row views and keeps their TextViews in a ViewHolder stored as the view's tag. setPlans swaps in
 * a new list and redraws.
 */
package com.sysato.kspf04aplus.comman;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import com.sysato.kspf04aplus.R;

import java.util.List;
import java.util.Map;

/**
 * Rows of the custom plan list: number from 1, start time HH:MM from "timeh" and "timem", and
 * "volume".
 */
public class AutoPlanListAdapter extends BaseAdapter {

    private LayoutInflater inflater = null;
    /**
     * The caller's list itself is kept, not a copy, so outside changes show after
     * notifyDataSetChanged or setPlans.
     */
    private List<Map<String, Object>> plans = null;

    public AutoPlanListAdapter(Context context, List<Map<String, Object>> plans) {
        inflater = LayoutInflater.from(context);
        this.plans = plans;
    }

    public void setPlans(List<Map<String, Object>> plans) {
        this.plans = plans;
        notifyDataSetChanged();
    }

    @Override
    public int getCount() {
        return plans.size();
    }

    @Override
    public Object getItem(int position) {
        return plans.get(position);
    }

    @Override
    public long getItemId(int position) {
        // The id is only the position, so it changes when rows above are removed.
        return position;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        ViewHolder holder;
        // The list passes null only when it has no recycled row; otherwise the holder in the tag
        // saves the findViewById calls.
        if (convertView == null) {
            convertView = inflater.inflate(R.layout.auto_plan_list_item, parent, false);
            holder = new ViewHolder();
            holder.tvPlanIndex = (TextView) convertView.findViewById(R.id.tv_plan_index);
            holder.tvStartTime = (TextView) convertView.findViewById(R.id.tv_start_time);
            holder.tvVolume = (TextView) convertView.findViewById(R.id.tv_volume);
            convertView.setTag(holder);
        } else {
            holder = (ViewHolder) convertView.getTag();
        }
        // The number follows the row position, so it stays in order after a plan is removed.
        Map<String, Object> plan = plans.get(position);
        holder.tvPlanIndex.setText(String.format("%d", position + 1));
        // The %02d format needs Integer values under "timeh" and "timem"; for example 7 and 5 give
        // "07:05". Any other type throws IllegalFormatConversionException.
        holder.tvStartTime.setText(String.format("%02d:%02d", plan.get("timeh"), plan.get("timem")));
        // A missing "volume" key shows as the text "null".
        holder.tvVolume.setText(String.valueOf(plan.get("volume")));
        return convertView;
    }
}
