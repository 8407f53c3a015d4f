package com.sysato.kspf04aplus.comman;

import android.widget.TextView;

/**
 * Groups three TextView fields for reuse; it has no methods.
 */
class ViewHolder {

    public TextView tvPlanIndex;
    public TextView tvStartTime;
    public TextView tvVolume;

}
