// Stand-in for the cloud agent: the cloud service and the camera behind it can't be had here.

package com.fenletro.cloud;

import android.os.Handler;
import android.os.Message;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileReader;
import java.io.IOException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Collections;
import java.util.Comparator;
import java.util.Date;
import java.util.List;
import java.util.TreeSet;

/**
 * Answers from the camera's SD card, kept as a plain text file <dev_sn>.txt in the folder that the
 * system property mcld.sdc names ("sdc" by default). One segment a line, "start,end,flag", times as
 * yyyy/M/d HH:mm:ss and flag 1 for an alarm. A segment's seg_id is its line number and its
 * cluster_id its day as yyyyMMdd. Answers reach the request's handler as a Message.
 */
public class mcld_agent {
	private final File mDir = new File(System.getProperty("mcld.sdc", "sdc"));

	public void box_get(mcld_ctx_box_get ctx) {
		mcld_ret_box_get ret = new mcld_ret_box_get();
		List<mcld_cls_segs> segs = readSegs(ctx.dev_sn);
		if (segs == null) {
			ret.result = "no_record";
		} else if (ctx.flag == 2) {
			TreeSet<Long> days = new TreeSet<Long>();
			for (mcld_cls_segs seg : segs) {
				days.add(midnight(seg.start_time));
			}
			ret.date_infos = new mcld_cls_date_infos[days.size()];
			int i = 0;
			for (long day : days) {
				ret.date_infos[i] = new mcld_cls_date_infos();
				ret.date_infos[i++].date = day / 1000;
			}
		} else if (ctx.flag == 8) {
			List<mcld_cls_segs> found = new ArrayList<mcld_cls_segs>();
			for (mcld_cls_segs seg : segs) {
				if (seg.start_time >= ctx.start_time && seg.start_time < ctx.end_time) {
					found.add(seg);
				}
			}
			ret.segs_sdc = found.toArray(new mcld_cls_segs[found.size()]);
		}
		answer(ctx.handler, ret);
	}

	public void playback(mcld_ctx_playback ctx) {
		mcld_ret_playback ret = new mcld_ret_playback();
		ret.result = "invalid_token";
		int segAt = ctx.token.lastIndexOf('_');
		int clusterAt = ctx.token.lastIndexOf('_', segAt - 1);
		List<mcld_cls_segs> segs = clusterAt < 0 ? null : readSegs(ctx.token
				.substring(0, clusterAt));
		if (segs != null) {
			String ids = ctx.token.substring(clusterAt + 1);
			for (mcld_cls_segs seg : segs) {
				if (ids.equals(seg.cluster_id + "_" + seg.seg_id)) {
					ret.result = null;
					ret.url = ctx.protocol + "://" + ctx.sn + "/" + ctx.token;
				}
			}
		}
		answer(ctx.handler, ret);
	}

	private static void answer(Handler handler, Object ret) {
		Message msg = handler.obtainMessage();
		msg.obj = ret;
		handler.sendMessage(msg);
	}

	/**
	 * The device's segments in start order, or null when it has no recordings file.
	 */
	private List<mcld_cls_segs> readSegs(String devSn) {
		List<mcld_cls_segs> segs = new ArrayList<mcld_cls_segs>();
		SimpleDateFormat clusterFormat = new SimpleDateFormat("yyyyMMdd");
		try (BufferedReader reader = new BufferedReader(new FileReader(new File(
				mDir, devSn + ".txt")))) {
			String line;
			for (int number = 1; (line = reader.readLine()) != null; number++) {
				String[] fields = line.split(",");
				if (fields.length < 3) {
					continue;
				}
				mcld_cls_segs seg = new mcld_cls_segs();
				seg.start_time = Utils.dateToMs(fields[0].trim());
				seg.end_time = Utils.dateToMs(fields[1].trim());
				seg.flag = Integer.parseInt(fields[2].trim());
				seg.cluster_id = Integer.parseInt(clusterFormat.format(new Date(
						seg.start_time)));
				seg.seg_id = number;
				segs.add(seg);
			}
		} catch (IOException e) {
			return null;
		}
		Collections.sort(segs, new Comparator<mcld_cls_segs>() {

			@Override
			public int compare(mcld_cls_segs a, mcld_cls_segs b) {
				return Long.compare(a.start_time, b.start_time);
			}
		});
		return segs;
	}

	private static long midnight(long ms) {
		Calendar calendar = Calendar.getInstance();
		calendar.setTimeInMillis(ms);
		calendar.set(Calendar.HOUR_OF_DAY, 0);
		calendar.set(Calendar.MINUTE, 0);
		calendar.set(Calendar.SECOND, 0);
		calendar.set(Calendar.MILLISECOND, 0);
		return calendar.getTimeInMillis();
	}
}
