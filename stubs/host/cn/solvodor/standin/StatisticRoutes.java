/*
 * Stand-in of the vendor's statistics server (part of VendorServer): /statistic/upload takes the
 * form field statistic_info and keeps each one in memory, for the tests to read; while sDown it
 * answers 503 and keeps nothing.
 */
package cn.solvodor.standin;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

public class StatisticRoutes {
	/** The statistic_info bodies received, oldest first. */
	public static final List<String> received = Collections.synchronizedList(new ArrayList<String>());
	public static volatile boolean sDown;

	public static void register(VendorServer server) {
		server.route("/statistic/upload", new VendorServer.Route() {
			@Override
			public VendorServer.Response handle(VendorServer.Request request) {
				if (sDown) {
					return VendorServer.Response.status(503);
				}
				String info = request.params.get("statistic_info");
				if (!"POST".equals(request.method) || info == null) {
					return VendorServer.Response.status(400);
				}
				received.add(info);
				return VendorServer.Response.json("{\"code\":200}");
			}
		});
	}
}
