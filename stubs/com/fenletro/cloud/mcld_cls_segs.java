// Stand-in: a message of the cloud service, which can't be had here (see mcld_agent and README).

package com.fenletro.cloud;

public class mcld_cls_segs {
	/** In ms. */
	public long start_time;
	public long end_time;
	/** 1 for an alarm recording. */
	public int flag;
	public int cluster_id;
	public int seg_id;
}
