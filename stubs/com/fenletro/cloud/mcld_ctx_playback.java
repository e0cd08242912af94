// Stand-in: a message of the cloud service, which can't be had here (see mcld_agent and README).

package com.fenletro.cloud;

import android.os.Handler;

public class mcld_ctx_playback {
	public String sn;
	/** <dev_sn>_<cluster_id>_<seg_id> of a segment. */
	public String token;
	public String protocol;
	public Handler handler;
}
