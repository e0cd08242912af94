// Stand-in: a message of the cloud service, which can't be had here (see mcld_agent and README).

package com.fenletro.cloud;

public class mcld_ret_box_get {
	/** null on success, else a result code. */
	public String result;
	public mcld_cls_date_infos[] date_infos;
	public mcld_cls_segs[] segs_sdc;
}
