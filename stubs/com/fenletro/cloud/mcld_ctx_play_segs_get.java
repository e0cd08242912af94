// Stand-in: a message of the cloud service, which can't be had here (see mcld_agent and README).

package com.fenletro.cloud;

public class mcld_ctx_play_segs_get {
}
