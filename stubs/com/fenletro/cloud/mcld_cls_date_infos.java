// Stand-in: a message of the cloud service, which can't be had here (see mcld_agent and README).

package com.fenletro.cloud;

public class mcld_cls_date_infos {
	/** A day that holds recordings: its local midnight, in seconds. */
	public long date;
}
