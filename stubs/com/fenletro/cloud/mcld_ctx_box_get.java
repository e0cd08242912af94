// Stand-in: a message of the cloud service, which can't be had here (see mcld_agent and README).

package com.fenletro.cloud;

import android.os.Handler;

public class mcld_ctx_box_get {
	public String sn;
	public String dev_sn;
	/** 2: the days that hold recordings; 8: the segments in [start_time, end_time). */
	public int flag;
	public long start_time;
	public long end_time;
	public Handler handler;
}
